/*
 * Bitmap helpers for the widget: decoding a file, blurring with a two-pass box blur, and drawing
 * text into a bitmap sized to fit it. applyEffect reads the pixels once, runs boxBlur horizontally
 * and then vertically over int arrays, and builds a new ARGB_8888 bitmap from the result.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtils {

    public static Bitmap loadBitmap(String path) {
        // BitmapFactory returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 换肤效果: 半径为 radius 的盒式模糊
     */
    public static Bitmap applyEffect(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // A horizontal pass followed by a vertical one averages a (2 * radius + 1) square, clipped
        // at the edges, at far lower cost than one two-dimensional pass.
        pixels = boxBlur(boxBlur(pixels, width, height, radius, true), width, height, radius, false);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -radius; k <= radius; k++) {
                    int sx = horizontal ? x + k : x;
                    int sy = horizontal ? y : y + k;
                    // Samples outside the image are skipped and not counted. At x = 0 with radius
                    // 2, only x = 0 to 2 are averaged, and n = 3.
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                        continue;
                    }
                    int color = pixels[sy * width + sx];
                    // >>> keeps the alpha byte unsigned; each channel average is then truncated by
                    // integer division.
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                    n++;
                }
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return out;
    }

    /**
     * 把文字画进刚好容纳它的位图
     */
    public static Bitmap renderText(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline is placed at -ascent, so the tallest glyphs start at the top edge; max(1,
        // ...) keeps the size valid for empty text.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
