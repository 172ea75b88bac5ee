/*
 * Loads each asset font once and reuses it; the check and the put run under one lock on the map,
 * so concurrent callers never create the same typeface twice.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    private static final Hashtable<String, Typeface> typefaces = new Hashtable<>();

    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(assetPath)) {
                Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                typefaces.put(assetPath, t);
            }
            return typefaces.get(assetPath);
        }
    }
}
