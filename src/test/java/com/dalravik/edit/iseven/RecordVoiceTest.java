/*
 * Drives the Audio tab's recorder and voice-changer screens by clicking their views, with every
 * AudioRecord fed by a synthetic microphone. It then checks the WAV files those screens leave in
 * the music and temp directories through ffprobe and ffmpeg, along with toasts, dialogs, icons,
 * labels, media-scanner paths and the UpdateDataEvent posts collected from EventBus. Before each
 * test, setUp registers this instance on the default bus and installs a working microphone; a test
 * grants RECORD_AUDIO or swaps in a broken microphone before the step that needs it. open keeps
 * the opened screen's controller in the static screen field, so a test can destroy that screen
 * while a take is still running. Recording runs off the main thread, so waits go through
 * waitUntil, which idles the main looper until a condition holds.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalravik.edit.iseven.activity.SoundChangeActivity;
import com.dalravik.edit.iseven.activity.SoundRecordActivity;
import com.dalravik.edit.iseven.entity.UpdateDataEvent;
import com.dalravik.edit.iseven.fragment.AudioFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import premiere.audio.video.editing.R;

/** Recording (SoundRecordActivity) and the voice changer (SoundChangeActivity), from the Audio tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordVoiceTest {
    /**
     * Every UpdateDataEvent received while this instance is registered; a save must add exactly
     * one, and a refused or failed save must add none.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Controller of the screen the last open call started; it is static because open is static,
     * and tests use it to tear the screen down mid-recording.
     */
    private static ActivityController<? extends Activity> screen;

    @Subscribe
    public void onUpdate(UpdateDataEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Registration has to come before any click that saves, and tearDown undoes it so this
        // instance stops collecting once its test ends.
        EventBus.getDefault().register(this);
        // Every test starts with a working microphone; the failure test replaces it with a broken
        // one only after its screen is open.
        microphone(false);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void recordCountsFeedsWaveAndSavesWav() {
        // Granting the permission before opening makes start record at once, instead of showing
        // the explanation dialog seen in the refusal test.
        grantMicrophone();
        SoundRecordActivity rec = open(R.id.record, SoundRecordActivity.class);
        ImageView start = rec.findViewById(R.id.iv_sound_record_start);
        start.performClick();
        // The start icon changing to the pause resource is the first sign the recorder runs; the
        // wave check after it shows that samples reached the waveform view.
        waitUntil("recording", () -> icon(start) == R.mipmap.ic_record_pause);
        waitUntil("wave fed", () -> !waveSamples(rec.findViewById(R.id.wv_sound_record_wave)).isEmpty());
        // Real time has to pass because the fake microphone sleeps for as long as its samples
        // last, so about 1.2 s of audio is produced; the main looper's clock is then moved on 2 s
        // so tasks posted to it can run.
        sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String shown = ((TextView) rec.findViewById(R.id.tv_sound_record_duration)).getText().toString();
        // The label must read one to nine seconds, so a timer stuck at 00:00:00 fails.
        assertTrue(shown, shown.matches("00:00:0[1-9]"));

        start.performClick();
        waitUntil("stopped", () -> icon(start) == R.mipmap.ic_record_start);
        // Exactly one take named record_*.wav must exist; its length must exceed one second,
        // matching the 1.2 s of real time, and it must be 16-bit little-endian PCM at 22050 Hz.
        File[] files = new File(App.getInstance().getMusicDir()).listFiles((d, n) -> n.startsWith("record_") && n.endsWith(".wav"));
        assertEquals(1, files.length);
        assertTrue(TestMedia.duration(files[0]) > 1.0);
        assertEquals("pcm_s16le", TestMedia.probe(files[0], "stream=codec_name", "a:0"));
        assertEquals("22050", TestMedia.probe(files[0], "stream=sample_rate", "a:0"));

        // Saving a stopped take hands its path to the media scanner, shows the saved toast and
        // posts a single event.
        rec.findViewById(R.id.iv_sound_record_save).performClick();
        idle();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        assertEquals("录音已保存！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());

        // a second take is not saved while it still runs, and is closed when the screen goes
        start.performClick();
        waitUntil("recording again", () -> icon(start) == R.mipmap.ic_record_pause);
        // Saving while the second take runs is refused with the same dialog as saving with no
        // take, and no event is posted.
        rec.findViewById(R.id.iv_sound_record_save).performClick();
        idle();
        assertNotNull(find(latestDialog(), "录音未开始或结束！"));
        assertEquals(1, events.size());
        // The screen is destroyed with the take still running; the wait ends once the music
        // directory holds one .wav that starts with RIFF.
        screen.pause().stop().destroy();
        File music = new File(App.getInstance().getMusicDir());
        waitUntil("the take closed", () -> wavs(music).length == 1 && riff(wavs(music)[0]));
    }

    @Test
    public void leavingTheVoiceChangerWhileRecordingClosesTheTake() {
        grantMicrophone();
        File music = new File(App.getInstance().getMusicDir());
        // The voice changer starts recording from its record label, with no separate start icon.
        open(R.id.soundChange, SoundChangeActivity.class).findViewById(R.id.luyin).performClick();
        idle();
        // A .wav longer than 44 bytes, the size of a canonical WAV header, means samples are being
        // written.
        waitUntil("recording", () -> wavs(music).length == 1 && wavs(music)[0].length() > 44);
        screen.pause().stop().destroy();
        // The file left after destroying the voice changer mid-recording must start with RIFF.
        waitUntil("the take closed", () -> riff(wavs(music)[0]));
    }

    @Test
    public void recorderRefusesSaveWithoutRecordingAsksPermissionsAndReportsFailure() {
        SoundRecordActivity rec = open(R.id.record, SoundRecordActivity.class);
        // With nothing recorded, save shows a refusal dialog.
        rec.findViewById(R.id.iv_sound_record_save).performClick();
        idle();
        assertNotNull(find(latestDialog(), "录音未开始或结束！"));

        // no microphone permission: the explanation comes first, nothing records
        ImageView start = rec.findViewById(R.id.iv_sound_record_start);
        // Without RECORD_AUDIO, start shows the explanation dialog and the icon stays on the start
        // resource, so nothing records.
        start.performClick();
        idle();
        Dialog explain = latestDialog();
        assertNotNull(find(explain, "授权提醒：使用该功能需要以下权限："));
        assertEquals(R.mipmap.ic_record_start, icon(start));

        // granted through the dialog, but the microphone fails while recording
        grantMicrophone();
        microphone(true);
        find(explain, "授权").performClick();
        waitUntil("failure toast", () -> "录音保存失败！".equals(ShadowToast.getTextOfLatestToast()));
        // The failed take leaves no .wav in the music directory, a later save shows a different
        // refusal dialog, and no event is posted.
        assertEquals(0, new File(App.getInstance().getMusicDir()).listFiles((d, n) -> n.endsWith(".wav")).length);
        rec.findViewById(R.id.iv_sound_record_save).performClick();
        idle();
        assertNotNull(find(latestDialog(), "录音保存失败，无法进行确认操作！"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void voiceChangerRecordsRunsEachVoicePlaysAndSaves() {
        grantMicrophone();
        SoundChangeActivity change = open(R.id.soundChange, SoundChangeActivity.class);
        File music = new File(App.getInstance().getMusicDir());
        TextView record = change.findViewById(R.id.luyin);
        record.performClick();
        idle();
        assertEquals("停止录制", record.getText().toString());
        // 88200 bytes past the 44-byte header is one second of 16-bit mono audio at 44100 Hz
        // (44100 samples × 2 bytes); the ffprobe length check below confirms at least a second.
        waitUntil("a second recorded", () -> wavs(music).length == 1 && wavs(music)[0].length() > 44 + 88200);
        record.performClick();
        idle();
        assertEquals("开始录制", record.getText().toString());
        File recording = wavs(music)[0];
        assertTrue(TestMedia.duration(recording) >= 1.0);

        File temp = new File(App.getInstance().getTempDir());
        // Each of the eight voice buttons writes its result into the temp directory. The wait
        // needs exactly one .wav there and, because File.equals compares paths, a name different
        // from the previous voice's, so a voice that reused the old name would time out.
        int[] voices = {R.id.i1, R.id.i2, R.id.i3, R.id.i4, R.id.i5, R.id.i6, R.id.i7, R.id.i8};
        File last = null;
        for (int voice : voices) {
            File previous = last;
            change.findViewById(voice).performClick();
            waitUntil("voice " + voice, () -> wavs(temp).length == 1 && !wavs(temp)[0].equals(previous));
            last = wavs(temp)[0];
            assertTrue(TestMedia.duration(last) > 0.5);
            assertEquals("pcm_s16le", TestMedia.probe(last, "stream=codec_name", "a:0"));
            // The first voice must leave the samples untouched: its decoded-audio digest equals
            // the recording's, whatever the headers hold.
            if (voice == R.id.i1) {
                assertEquals(pcmDigest(recording), pcmDigest(last));
            }
        }
        // Running the voices must not change the recording's size.
        assertEquals(recording.length(), wavs(music)[0].length());

        // Registers the last result's real length so the screen's player can prepare; the create
        // listener stores that player's shadow in a one-element array the lambda can write to.
        TestMedia.playable(last);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        change.findViewById(R.id.iv_play).performClick();
        assertEquals(DataSource.toDataSource(last.getPath()), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals("正在播放", ShadowToast.getTextOfLatestToast());

        // Saving adds a second .wav to the music directory; the new one is whichever is not the
        // recording, its size equals the last result's, it is scanned, and the screen closes.
        change.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(2, wavs(music).length);
        File saved = wavs(music)[0].equals(recording) ? wavs(music)[1] : wavs(music)[0];
        assertEquals(last.length(), saved.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
    }

    @Test
    public void voiceChangerRefusesFilterAndSaveWithoutResultAndShowsSettingsOnDenial() {
        SoundChangeActivity change = open(R.id.soundChange, SoundChangeActivity.class);
        // A voice pressed before any recording only shows a toast and writes nothing to the temp
        // directory.
        change.findViewById(R.id.i3).performClick();
        idle();
        assertEquals("您还没有录音，请先录音", ShadowToast.getTextOfLatestToast());
        assertEquals(0, wavs(new File(App.getInstance().getTempDir())).length);

        // Saving with no voice result shows a dialog, and no showing dialog may still carry the
        // saving text afterwards.
        change.findViewById(R.id.btn_save).performClick();
        idle();
        assertNotNull(find(latestDialog(), "未做变音处理"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue("loading left over", !d.isShowing() || find(d, "保存中") == null);
        }
        assertEquals(0, wavs(new File(App.getInstance().getMusicDir())).length);

        // the microphone is asked for and denied: the settings dialog leads to the settings screen
        TextView record = change.findViewById(R.id.luyin);
        record.performClick();
        idle();
        // The screen must have asked for a set including RECORD_AUDIO; the answer is delivered by
        // calling onRequestPermissionsResult directly, with every requested permission denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(change).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        change.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        // After the denial the label still offers to start, and the dialog's button starts an
        // intent for the all-files-access settings screen.
        assertEquals("开始录制", record.getText().toString());
        find(latestDialog(), "去授权").performClick();
        Intent settings = shadowOf(change).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
    }

    /** Opens the Audio tab in the main screen, presses the button and starts the screen it opens. */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        // Builds a fresh MainActivity on each call; tab index 1 is the Audio tab, whose view is
        // taken from the last AudioFragment among the support fragments. If there is none, root
        // stays null and the click throws.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.tabSegment.selectTab(1);
        idle();
        View root = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioFragment) {
                root = f.getView();
            }
        }
        root.findViewById(button).performClick();
        idle();
        // The next started intent must name the expected class; the screen is built from that same
        // intent so its extras reach it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        RecordVoiceTest.screen = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return screen.cast(RecordVoiceTest.screen.get());
    }

    /** The microphone: a 440 Hz tone delivered in real time, or a read error when broken. */
    private static void microphone(boolean broken) {
        // The provider runs for each AudioRecord and gives it a source with its own sample counter
        // n, so the tone's phase carries on across reads.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (broken) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++) {
                    // A 440 Hz sine at amplitude 8000, out of the 16-bit peak of 32767, at the
                    // recorder's own sample rate.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / rate));
                }
                // Sleeps as long as the samples would last: 2048 samples at 22050 Hz give 2048000
                // / 22050 = 92 ms in integer division, so the recorded length follows wall-clock
                // time.
                sleep(size * 1000L / rate);
                return size;
            }
        });
    }

    private static void grantMicrophone() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static File[] wavs(File dir) {
        // listFiles returns null for a missing directory; the empty array keeps callers' length
        // checks working before the first file appears.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".wav"));
        return files == null ? new File[0] : files;
    }

    /** Whether the file starts with its WAV header, which the recorders write when they stop. */
    private static boolean riff(File wav) {
        // readNBytes returns fewer bytes at end of file, so a file shorter than four bytes yields
        // a shorter string and false; an I/O error fails the test.
        try (java.io.FileInputStream in = new java.io.FileInputStream(wav)) {
            return new String(in.readNBytes(4), java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String pcmDigest(File wav) {
        // ffmpeg's md5 output format hashes the decoded audio, so files with different headers but
        // the same samples give the same digest.
        return TestMedia.run("ffmpeg", "-v", "error", "-i", wav.getPath(), "-f", "md5", "-");
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was created from, so icons are compared by resource.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static Collection<Short> waveSamples(View wave) {
        try {
            Field f = wave.getClass().getDeclaredField("mSamples");
            f.setAccessible(true);
            return (Collection<Short>) f.get(wave);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The latest dialog must exist and still be showing, so an earlier dismissed dialog cannot
     * satisfy a check.
     */
    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static View find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Searches the view tree depth-first and returns the first TextView whose text, once
     * zero-width spaces are removed, equals text exactly; returns null when none matches.
     */
    private static View find(View view, String text) {
        // QMUI's dialog title ends in a zero-width space
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().replace("\u200B", ""))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        TestMedia.waitUntil(what, condition);
    }

    private static void idle() {
        // Runs the main looper's tasks that are already due without moving its clock, unlike the
        // idleFor calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and sets the thread's interrupt flag again.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
