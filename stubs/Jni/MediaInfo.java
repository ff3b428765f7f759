// Stand-in for the native media probe Jni.MediaInfo: asks the system's ffmpeg (system property
// "ffmpeg.path", default "ffmpeg") for the file's header and reads its duration.
package Jni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaInfo {
    private static final Pattern DURATION =
            Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /** The file's duration in milliseconds, or 0 when it cannot be read. */
    public static long getDuration(String path) {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("ffmpeg.path", "ffmpeg"),
                "-hide_banner", "-nostdin", "-i", path).redirectErrorStream(true);
        long duration = 0;
        try {
            Process process = pb.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = DURATION.matcher(line);
                    if (duration == 0 && m.find()) {
                        duration = Math.round((Long.parseLong(m.group(1)) * 3600
                                + Long.parseLong(m.group(2)) * 60
                                + Double.parseDouble(m.group(3))) * 1000);
                    }
                }
            }
            // with no output named ffmpeg exits non-zero after printing the header; that is expected
            process.waitFor();
        } catch (IOException e) {
            return 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return duration;
    }
}
