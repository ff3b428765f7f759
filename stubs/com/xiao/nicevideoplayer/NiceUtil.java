// Stand-in for NiceVideoPlayer's time helper (com.xiao.nicevideoplayer, not served):
// formatTime(ms) gives the time as mm:ss, or HH:mm:ss from one hour on.
package com.xiao.nicevideoplayer;

import java.util.Locale;

public final class NiceUtil {
    private NiceUtil() {
    }

    public static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
