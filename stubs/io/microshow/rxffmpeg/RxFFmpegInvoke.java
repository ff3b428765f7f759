// Stand-in for RxFFmpeg's RxFFmpegInvoke (which ran a bundled native ffmpeg): runs the system's
// ffmpeg (path from the system property "ffmpeg.path", default "ffmpeg" on the PATH) with the
// caller's arguments and overwrite on (-y), on an io thread; progress is read from ffmpeg's
// output and every event reaches the subscriber on the main thread. A non-zero exit reports
// ffmpeg's last message through onError; cancelling the subscription stops the process.
package io.microshow.rxffmpeg;

import android.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final String TAG = "RxFFmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+:\\d+:\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+:\\d+:\\d+(?:\\.\\d+)?)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private volatile boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** When on, every line ffmpeg prints is logged. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return runCommandRxJava(command, 0L);
    }

    /**
     * As {@link #runCommandRxJava(String[])}; {@code totalMillis} > 0 is the output length that
     * progress is measured against (otherwise it is taken from -t or from the first input).
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command, long totalMillis) {
        final List<String> args = new ArrayList<>(Arrays.asList(command));
        // some callers give the program name as argv[0]
        if (!args.isEmpty() && "ffmpeg".equals(args.get(0))) {
            args.remove(0);
        }
        return Flowable.<RxFFmpegProgress>create(emitter -> run(args, totalMillis, emitter),
                        BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void run(List<String> args, long totalMillis, FlowableEmitter<RxFFmpegProgress> emitter) {
        List<String> argv = new ArrayList<>();
        argv.add(System.getProperty("ffmpeg.path", "ffmpeg"));
        argv.add("-y");
        argv.add("-nostdin");
        argv.addAll(args);
        if (debug) {
            Log.d(TAG, "run: " + argv);
        }
        final Process process;
        try {
            process = new ProcessBuilder(argv).redirectErrorStream(true).start();
        } catch (IOException e) {
            emitter.tryOnError(e);
            return;
        }
        emitter.setCancellable(process::destroy);

        long total = totalMillis > 0 ? totalMillis : optionMillis(args, "-t");
        long start = optionMillis(args, "-ss");
        int lastProgress = -1;
        String lastMessage = null;
        // BufferedReader splits on '\r' too, which is how ffmpeg separates its progress lines
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (debug) {
                    Log.d(TAG, line);
                }
                Matcher d = DURATION.matcher(line);
                if (total <= 0 && d.find()) {
                    total = parseMillis(d.group(1)) - Math.max(start, 0);
                    continue;
                }
                Matcher t = TIME.matcher(line);
                if (t.find()) {
                    long time = parseMillis(t.group(1));
                    int progress = total > 0 ? (int) Math.min(100, time * 100 / total) : 0;
                    if (progress != lastProgress && !emitter.isCancelled()) {
                        lastProgress = progress;
                        emitter.onNext(new RxFFmpegProgress(progress, time));
                    }
                } else if (!line.trim().isEmpty()) {
                    lastMessage = line.trim();
                }
            }
        } catch (IOException e) {
            // the stream closes when the process is destroyed; the exit code decides below
        }
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            // the job was cancelled while waiting
            process.destroy();
            return;
        }
        if (emitter.isCancelled()) {
            return;
        }
        if (exit == 0) {
            if (lastProgress < 100) {
                emitter.onNext(new RxFFmpegProgress(100, Math.max(total, 0)));
            }
            emitter.onComplete();
        } else {
            emitter.tryOnError(new RuntimeException(
                    lastMessage != null ? lastMessage : "ffmpeg exited with code " + exit));
        }
    }

    /** The value of an option as milliseconds, or -1 when it is absent or not a time. */
    private static long optionMillis(List<String> args, String option) {
        int i = args.indexOf(option);
        return i >= 0 && i + 1 < args.size() ? parseMillis(args.get(i + 1)) : -1;
    }

    /** Parses ffmpeg's time forms "[HH:]MM:SS[.frac]" and "SS[.frac]" into milliseconds; -1 if neither. */
    private static long parseMillis(String value) {
        try {
            double seconds = 0;
            for (String part : value.trim().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return seconds < 0 ? -1 : Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
