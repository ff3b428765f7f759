// Stand-in for QMUI arch's swipe-back activity manager init (SwipeBackActivityManager.init(app)):
// the real one tracks activities for swipe-back; there is no swipe-back here, so it only keeps
// the application.
package com.qmuiteam.qmui.arch;

import android.app.Application;

public final class SwipeBackActivityManager {
    private static Application application;

    private SwipeBackActivityManager() {
    }

    public static void init(Application app) {
        application = app;
    }
}
