// Stand-in for IdealRecorder (tech.oom.idealrecorder, not served): records from
// android.media.AudioRecord on a worker thread into a WAV file (RIFF header, 16-bit PCM) at the
// path given, handing the samples to the StatusListener every interval and reporting start,
// stop and the saved file on the main thread.
package tech.oom.idealrecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IdealRecorder {
    private static IdealRecorder instance;

    /** Recording settings: source, sample rate in Hz, channel mask and encoding (16-bit PCM). */
    public static final class RecordConfig {
        final int audioSource;
        final int sampleRate;
        final int channelConfig;
        final int audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private String path;
    private RecordConfig config;
    /** 0: no limit. */
    private long maxTimeMs;
    private long intervalMs = 200;
    private StatusListener listener;
    private Session session;

    private IdealRecorder() {
    }

    public static synchronized IdealRecorder getInstance() {
        if (instance == null) instance = new IdealRecorder();
        return instance;
    }

    public void setRecordFilePath(String path) {
        this.path = path;
    }

    public void setRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void setMaxRecordTime(long maxTimeMs) {
        this.maxTimeMs = maxTimeMs;
    }

    public void setDataInterval(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /** Starts recording unless a recording is running. */
    public void start() {
        if (session != null && session.running) return;
        StatusListener callback = listener != null ? listener : new StatusListener() {
        };
        Context context = RecorderContext.context();
        if (path == null || config == null) {
            callback.onFileSaveFailed(path == null ? "未设置录音文件" : "未设置录音参数");
            return;
        }
        if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onFileSaveFailed("没有录音权限");
            return;
        }
        session = new Session(path, config, maxTimeMs, intervalMs, callback);
        new Thread(session, "IdealRecorder").start();
    }

    /**
     * Stops the running recording; the listener then hears onStopRecording() and
     * onFileSaveSuccess(path) or onFileSaveFailed(error).
     */
    public void stop() {
        if (session != null) session.running = false;
    }

    private final class Session implements Runnable {
        volatile boolean running = true;
        private final String path;
        private final RecordConfig config;
        private final long maxTimeMs;
        private final long intervalMs;
        private final StatusListener callback;

        Session(String path, RecordConfig config, long maxTimeMs, long intervalMs, StatusListener callback) {
            this.path = path;
            this.config = config;
            this.maxTimeMs = maxTimeMs;
            this.intervalMs = intervalMs;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (config.audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
                fail(false, "只支持16位PCM录音");
                return;
            }
            int channels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            int minBuffer = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
            if (minBuffer <= 0) {
                fail(false, "不支持的录音参数");
                return;
            }
            AudioRecord record;
            try {
                record = new AudioRecord(config.audioSource, config.sampleRate, config.channelConfig,
                        config.audioFormat, minBuffer * 2);
            } catch (RuntimeException e) {
                fail(false, "录音初始化失败: " + e.getMessage());
                return;
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                fail(false, "录音初始化失败");
                return;
            }
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            String error = null;
            boolean started = false;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(0);
                out.write(new byte[44]);
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("麦克风不可用");
                }
                started = true;
                main.post(callback::onStartRecording);
                short[] buffer = new short[minBuffer / 2];
                ByteBuffer bytes = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                short[] pending = new short[buffer.length * 4];
                int pendingLength = 0;
                long frames = 0;
                long maxFrames = maxTimeMs > 0 && maxTimeMs < Long.MAX_VALUE / config.sampleRate
                        ? maxTimeMs * config.sampleRate / 1000 : Long.MAX_VALUE;
                // No voice volume is computed here; IdealRecorder reports it through
                // onVoiceVolume.
                long framesPerDelivery = Math.max(1, intervalMs * config.sampleRate / 1000);
                long framesSinceDelivery = 0;
                while (running && frames < maxFrames) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) throw new IOException("录音读取失败: " + read);
                    bytes.clear();
                    bytes.asShortBuffer().put(buffer, 0, read);
                    out.write(bytes.array(), 0, read * 2);
                    frames += read / channels;
                    if (pendingLength + read > pending.length) {
                        short[] bigger = new short[Math.max(pending.length * 2, pendingLength + read)];
                        System.arraycopy(pending, 0, bigger, 0, pendingLength);
                        pending = bigger;
                    }
                    System.arraycopy(buffer, 0, pending, pendingLength, read);
                    pendingLength += read;
                    framesSinceDelivery += read / channels;
                    if (framesSinceDelivery >= framesPerDelivery) {
                        deliver(pending, pendingLength);
                        pendingLength = 0;
                        framesSinceDelivery = 0;
                    }
                }
                if (pendingLength > 0) deliver(pending, pendingLength);
                writeWavHeader(out, config.sampleRate, channels, out.length() - 44);
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                try {
                    if (started) record.stop();
                } catch (RuntimeException ignored) {
                }
                record.release();
                running = false;
            }
            if (error != null) {
                fail(started, error);
            } else {
                main.post(() -> {
                    callback.onStopRecording();
                    callback.onFileSaveSuccess(path);
                });
            }
        }

        private void deliver(short[] samples, int length) {
            short[] copy = new short[length];
            System.arraycopy(samples, 0, copy, 0, length);
            main.post(() -> callback.onRecordData(copy, length));
        }

        private void fail(boolean started, String message) {
            running = false;
            main.post(() -> {
                if (started) callback.onStopRecording();
                callback.onFileSaveFailed(message);
            });
        }
    }

    /** Writes the 44-byte RIFF/WAVE header for {@code dataBytes} of 16-bit PCM at the file's start. */
    private static void writeWavHeader(RandomAccessFile out, int sampleRate, int channels, long dataBytes) throws IOException {
        int blockAlign = channels * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) 16)
                .put("data".getBytes()).putInt((int) dataBytes);
        out.seek(0);
        out.write(header.array());
    }
}
