// Stand-in for the maple recorder's WAV Recorder (com.maple.recorder.a, not served):
// startRecording() records from android.media.AudioRecord on a worker thread into the file (each
// start replaces it), handing the chunks to the transport on the main thread; stopRecording()
// stops and waits until the file is a complete WAV (RIFF header, 16-bit PCM).
package com.maple.recorder.a;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Recorder {
    private static final String TAG = "WavRecorder";
    private static final long STOP_WAIT_MS = 3000;

    private final File file;
    private final AudioRecordConfig config;
    private final PullTransport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private Thread worker;

    Recorder(File file, AudioRecordConfig config, PullTransport transport) {
        this.file = file;
        this.config = config;
        this.transport = transport;
    }

    /** Starts recording, unless it is running. */
    public void startRecording() {
        if (worker != null && worker.isAlive()) return;
        running = true;
        worker = new Thread(this::record, "WavRecorder");
        worker.start();
    }

    /** Stops recording and waits until the file is written out. */
    public void stopRecording() {
        running = false;
        Thread thread = worker;
        if (thread == null) return;
        try {
            thread.join(STOP_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void record() {
        int channels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        int minBuffer = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
        if (minBuffer <= 0) {
            Log.e(TAG, "unsupported recording settings");
            return;
        }
        AudioRecord record;
        try {
            record = new AudioRecord(config.audioSource, config.sampleRate, config.channelConfig,
                    config.audioFormat, minBuffer * 2);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot open the microphone", e);
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("microphone not initialised");
            out.setLength(0);
            out.write(new byte[44]);
            record.startRecording();
            short[] buffer = new short[minBuffer / 2];
            ByteBuffer bytes = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (running) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) throw new IOException("read failed: " + read);
                bytes.clear();
                bytes.asShortBuffer().put(buffer, 0, read);
                out.write(bytes.array(), 0, read * 2);
                short[] chunk = new short[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                main.post(() -> transport.onChunk(chunk));
            }
            long dataBytes = out.length() - 44;
            int blockAlign = channels * 2;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes())
                    .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(config.sampleRate).putInt(config.sampleRate * blockAlign)
                    .putShort((short) blockAlign).putShort((short) 16)
                    .put("data".getBytes()).putInt((int) dataBytes);
            out.seek(0);
            out.write(header.array());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "recording into " + file + " failed", e);
        } finally {
            try {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
            } catch (RuntimeException ignored) {
            }
            record.release();
            running = false;
        }
    }
}
