/*
 * Runs the widget on Host using command-line properties and records each state. The steps string
 * is split on whitespace and each step goes to Host.step. After the widget is added and after
 * every step, show prints a text summary and writes a PNG. A leading main-absent token starts the
 * run without the main app installed.
 */
package com.brinedor.weather.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the widget on its host and takes the steps given:
 * mvn -q test -Dtest=HomeScreen -Dweather=stubs/weather.json -Dsteps="tap:iv_refresh wait:6 tap:iv_skin"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        String[] steps = System.getProperty("steps", "").trim().split("\\s+");
        // An empty steps property splits into one empty token, so steps[0] always exists.
        boolean mainAbsent = steps[0].equals("main-absent");
        Host host = new Host(System.getProperty("weather", "stubs/weather.json"), !mainAbsent).addWidget();
        show(host, 0, "add widget");
        int n = 0;
        for (String step : steps) {
            // main-absent is skipped wherever it appears, so it never reaches Host.step, which
            // would reject it as unknown.
            if (!step.isEmpty() && !step.equals("main-absent")) {
                host.step(step);
                show(host, ++n, step);
            }
        }
    }

    private static void show(Host host, int n, String step) throws Exception {
        View view = host.view();
        StringBuilder out = new StringBuilder("== " + n + ". " + step + "\n");
        // A removed widget has no view, so only the alarm count is printed and no PNG is written.
        if (view == null) {
            System.out.println(out + "no widget; alarms: " + host.alarms());
            return;
        }
        if (host.shows(R.id.relativeLayout)) {
            out.append(Host.text(view, R.id.city)).append(": ").append(Host.text(view, R.id.weather_des))
                    .append(", today ").append(Host.text(view, R.id.max_min)).append('\n');
            ViewGroup rows = view.findViewById(R.id.linearLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                out.append("  ").append(Host.text(rows.getChildAt(i), R.id.item_week)).append(' ')
                        .append(Host.text(rows.getChildAt(i), R.id.item_temp)).append('\n');
            }
        } else {
            out.append(Host.text(view, R.id.loading_error)).append('\n');
        }
        out.append(host.shows(R.id.progress) ? "spinner" : "").append(host.shows(R.id.iv_refresh) ? "refresh icon" : "")
                .append("; last activity: ").append(host.lastActivity()).append("; alarms: ").append(host.alarms());
        System.out.println(out);

        // The host view has no size until it is measured and laid out, so it is forced to exactly
        // 500 by 360 pixels before drawing.
        int width = 500, height = 360;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Files are named by step number, with widget-0.png for the added widget, under target,
        // which must already exist.
        Files.write(Paths.get("target/widget-" + n + ".png"), png.toByteArray());
    }
}
