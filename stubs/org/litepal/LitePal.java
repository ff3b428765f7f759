// Stand-in for LitePal (ORM, not served): initialize keeps the application context; the project
// stores nothing through LitePal.
package org.litepal;

import android.content.Context;

public class LitePal {
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
