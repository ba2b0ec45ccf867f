/*
 * Loads Roboto typefaces from the app's assets once and keeps them in a static map keyed by asset
 * path, so every widget shares one Typeface per font for the life of the process.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class CustomFontCache{

    private static final String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    private static final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * Returns null when the asset can't be loaded and caches nothing then, so each later call
     * tries the asset again; it shares its key with getRegularTypeface, so either method can fill
     * the cache for the other.
     */
    static Typeface getTypeface(Context context){
        Typeface typeface = fontCache.get(ROBOTO_REGULAR);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(),ROBOTO_REGULAR);
            }
            catch (Exception e) {
                return null;
            }
            fontCache.put(ROBOTO_REGULAR,typeface);
        }
        return typeface;
    }

    public static Typeface getRegularTypeface(Context context) {
        Typeface typeface = fontCache.get(ROBOTO_REGULAR);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),ROBOTO_REGULAR);
            fontCache.put(ROBOTO_REGULAR,typeface);
        }
        return typeface;
    }

    public static Typeface getBoldTypeface(Context context) {
        Typeface typeface = fontCache.get(ROBOTO_BOLD);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),ROBOTO_BOLD);
            fontCache.put(ROBOTO_BOLD,typeface);
        }
        return typeface;
    }
}
