package com.calletro.util;

import android.content.Context;

/**
 * The application context, set by the application at start.
 */
public class AppContext {

    private static Context context;

    /**
     * Null until the application has set it.
     */
    public static Context get() {
        return context;
    }

    /**
     * The context is kept in a static field for the life of the process, so it should be the
     * application context.
     */
    public static void set(Context applicationContext) {
        context = applicationContext;
    }
}
