/*
 * Lazily loads two typefaces from the app's assets/fonts folder and caches each in its own static
 * field, keyed by exact file name, so later calls reuse the loaded object. Any other name is
 * logged and yields null.
 */
package com.zalbeVio.utils;

import android.graphics.Typeface;

import com.zalbeVio.ZalbeVioApplication;

public class StaticSingletonCustomFonts {

    private static Typeface helveticaNeue;
    private static Typeface helveticaNeueLight;

    /**
     * typefaceName must be non-null and match a case-sensitive file name. For example,
     * "helvetica_neue.ttf" loads fonts/helvetica_neue.ttf on the first call and returns the cached
     * object afterwards.
     */
    public static Typeface getTypeface(String typefaceName) {
        Typeface typeface = null;
        if (typefaceName.equals("helvetica_neue.ttf")) {
            if (helveticaNeue == null) {
                typeface = initializeTypeface(typefaceName);
                helveticaNeue = typeface;
            } else {
                typeface = helveticaNeue;
            }
        } else if(typefaceName.equals("helvetica_neue_light.ttf")) {
            if (helveticaNeueLight == null) {
                typeface = initializeTypeface(typefaceName);
                helveticaNeueLight = typeface;
            } else {
                typeface = helveticaNeueLight;
            }
        } else {
            Log.d("Font " + typefaceName + " is not present. Check StaticSingletonCustomFonts class and assets folder.");
        }
        return typeface;
    }

    private static Typeface initializeTypeface(String typefacePath) {
        // Resolves against the application context from ZalbeVioApplication, so no activity is
        // needed.
        return Typeface.createFromAsset(ZalbeVioApplication.getContext().getAssets(), "fonts/" + typefacePath);
    }
}
