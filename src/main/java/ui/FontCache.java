package ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Keeps each font loaded from the assets once, since every createFromAsset call makes a new
 * Typeface.
 */
public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    /**
     * Returns null when the asset cannot be loaded, so the view keeps its default typeface.
     */
    public static synchronized Typeface get(String assetPath, Context context) {
        Typeface typeface = fontCache.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            fontCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
