// Stand-in for IdealRecorder's context holder (tech.oom.idealrecorder.a, not served): App hands
// it the application with l(app); IdealRecorder reads it to check the microphone permission.
package tech.oom.idealrecorder;

import android.content.Context;

public final class a {
    private static Context context;

    private a() {
    }

    public static void l(Context app) {
        context = app.getApplicationContext();
    }

    static Context context() {
        return context;
    }
}
