/*
 * Stores the application context in a static field, so every instance shares the last one set,
 * whether by the constructor or by initialize, which also marks the library initialized.
 */
package com.quadavan;

import android.content.Context;

/**
 * The library's core: holds the application context once initialized.
 */
public class QuadaVanCore {

    private static Context applicationContext;
    private static boolean initialized;

    public QuadaVanCore(Context context) {
        // The application context outlives any activity passed in, so keeping it never holds an
        // activity past its life.
        applicationContext = context.getApplicationContext();
    }

    public void initialize(Context context, boolean fromPush) {
        applicationContext = context.getApplicationContext();
        initialized = true;
    }
}
