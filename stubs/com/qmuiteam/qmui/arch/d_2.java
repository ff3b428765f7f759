// Stand-in for QMUI arch's swipe-back activity manager init (com.qmuiteam.qmui.arch.d_2.d(app)):
// the real one tracks activities for swipe-back; there is no swipe-back here, so it only keeps
// the application.
package com.qmuiteam.qmui.arch;

import android.app.Application;

public final class d_2 {
    private static Application application;

    private d_2() {
    }

    public static void d(Application app) {
        application = app;
    }
}
