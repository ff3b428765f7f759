package com.dalravik.edit.iseven;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media files for tests, made with Debian's ffmpeg, read back with ffprobe; waits that idle the main looper. */
public final class TestMedia {
    private TestMedia() {
    }

    /** A sine tone of the given length; the extension picks the format. */
    public static File audio(File dir, String name, double seconds) {
        File out = new File(dir, name);
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-ar", "44100", out.getPath());
        return out;
    }

    /** A test-pattern video, with or without a tone as its audio track. */
    public static File video(File dir, String name, double seconds, boolean withAudio) {
        File out = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds));
        if (withAudio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        }
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-shortest", out.getPath()));
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** One ffprobe value, e.g. probe(f, "format=duration") or probe(f, "stream=sample_rate", "a:0"). */
    public static String probe(File file, String entry, String... stream) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1"));
        if (stream.length > 0) {
            cmd.addAll(Arrays.asList("-select_streams", stream[0]));
        }
        cmd.add(file.getPath());
        return run(cmd.toArray(new String[0])).trim();
    }

    public static double duration(File file) {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /** Lets a player opened on this file prepare, as a device would, with the file's real length. */
    public static void playable(File file) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) (duration(file) * 1000), 0));
    }

    /** Idles the main looper until the condition holds (work off the main thread posts back to it). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** All the text a view shows, its children's in order. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(String.join(" ", cmd) + ": " + out, p.waitFor() == 0);
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
