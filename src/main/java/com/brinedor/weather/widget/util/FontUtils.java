/*
 * Supplies the platform's default typeface for widget text.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtils {

    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }
}
