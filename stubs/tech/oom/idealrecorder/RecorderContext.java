// Stand-in for IdealRecorder's context holder (tech.oom.idealrecorder, not served): App hands
// it the application with init(app); IdealRecorder reads it to check the microphone permission.
package tech.oom.idealrecorder;

import android.content.Context;

public final class RecorderContext {
    private static Context context;

    private RecorderContext() {
    }

    public static void init(Context app) {
        context = app.getApplicationContext();
    }

    static Context context() {
        return context;
    }
}
