/*
 * Runs the crop, format conversion and speed/tone screens from the Audio tab's buttons through a
 * one-file pick to the saved output. Each output is checked for length, format and pitch with
 * ffmpeg. setUp opens one MainActivity on tab 1 for every test. open() taps a button in
 * AudioFragment, answers the picker, builds the started screen and keeps its controller in screen,
 * which playPauseAndLeave later drives through pause, stop and destroy. Players are reached by
 * reflection on a field named player. saved() requires exactly one file in the music folder and
 * resets the event count, so a test that saves twice deletes its first output in between.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.activity.AdjustActivity;
import com.dalravik.edit.iseven.activity.CropActivity;
import com.dalravik.edit.iseven.activity.SpeedActivity;
import com.dalravik.edit.iseven.activity.TransformActivity;
import com.dalravik.edit.iseven.entity.UpdateDataEvent;
import com.dalravik.edit.iseven.fragment.AudioFragment;
import com.quexin.pickmedialib.MediaModel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import premiere.audio.video.editing.R;

/** Issue 7, jobs 1-3: crop, format conversion, speed and tone, each from the Audio tab to its saved file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CropConvertSpeedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A separate subscriber object whose count saved() checks and resets after each save.
     */
    public static class Updates {
        int count;

        @Subscribe
        public void on(UpdateDataEvent event) {
            count++;
        }
    }

    private final Updates updates = new Updates();
    private MainActivity main;
    /**
     * Controller of the screen opened last. open() replaces it, and testing the adjust screen sets
     * it directly.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        // Registered before MainActivity is built, so no UpdateDataEvent from any screen is
        // missed.
        EventBus.getDefault().register(updates);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is the audio tab, which holds the crop, transform and speed buttons that open()
        // taps.
        main.tabSegment.selectTab(1);
        idle();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(updates);
    }

    @Test
    public void cropTrimsToTheHandlesInWholeSeconds() throws Exception {
        Activity crop = open(R.id.crop, TestMedia.audio(tmp.getRoot(), "a.mp3", 10), CropActivity.class);
        // The right handle rests at the track's end, so its x is the track width in pixels. On the
        // 10 s clip, 0.25 of it is 2.5 s.
        float track = crop.findViewById(R.id.iv_crop_right).getX();
        drag(crop, R.id.iv_crop_left, 0.25f * track);   // 2500 ms: -ss 2
        drag(crop, R.id.iv_crop_right, -0.14f * track); // 8600 ms: -t 6
        // 2.5 s to 8.6 s spans 6.1 s, and the label shows it in whole seconds as six.
        assertEquals("已选：00:00:06", text(crop, R.id.tv_crop));
        tap(crop, R.id.tv_save);
        assertEquals(6, TestMedia.duration(saved(crop)), 0.15);
    }

    @Test
    public void cropRefusesUnderASecondAndReloadsOnAnotherPick() throws Exception {
        Activity crop = open(R.id.crop, TestMedia.audio(tmp.getRoot(), "a.mp3", 10), CropActivity.class);
        drag(crop, R.id.iv_crop_left, 10_000); // stops at the right handle, well under a second
        refused(crop, R.id.tv_save, "裁剪时长最短1秒钟");

        // The new file is made playable before it is picked, so the screen's reloaded player can
        // load it.
        File b = TestMedia.audio(tmp.getRoot(), "b.mp3", 4);
        TestMedia.playable(b);
        tap(crop, R.id.ll_pick);
        answer(crop, shadowOf(crop).getNextStartedActivity(), b);
        // Picking again rebuilds the player, which needs its own prepared event before the labels
        // show b's title and length.
        prepared(crop);
        assertEquals("b.mp3", text(crop, R.id.tv_title));
        assertEquals("全部：00:00:04", text(crop, R.id.tv_all));
        drag(crop, R.id.iv_crop_right, -0.2f * crop.findViewById(R.id.iv_crop_right).getX()); // 0..3200 ms of b
        tap(crop, R.id.tv_save);
        // 0 to 3.2 s of b is saved as a 3 s file.
        assertEquals(3, TestMedia.duration(saved(crop)), 0.15);
    }

    @Test
    public void transformConvertsTheRangeToTheChosenFormat() throws Exception {
        Activity t = open(R.id.transform, TestMedia.audio(tmp.getRoot(), "a.mp3", 8), TransformActivity.class);
        choose(t, "FLAC");
        drag(t, R.id.iv_crop_left, 0.3f * t.findViewById(R.id.iv_crop_right).getX()); // 2400..8000 ms: -ss 2 -t 5
        tap(t, R.id.tvSwitch);
        File out = saved(t);
        // Converting also changes the file extension to match the chosen format.
        assertTrue(out.getName(), out.getName().endsWith(".flac"));
        assertEquals("flac", TestMedia.probe(out, "format=format_name"));
        // 2.4 to 8 s is cut as -ss 2 -t 5, so the output lasts about 5 s.
        assertEquals(5, TestMedia.duration(out), 0.15);
    }

    @Test
    public void transformRefusesItsOwnFormatAndUnderASecond() throws Exception {
        Activity t = open(R.id.transform, TestMedia.audio(tmp.getRoot(), "a.mp3", 8), TransformActivity.class);
        refused(t, R.id.tvSwitch, "未改变格式，无需转换"); // MP3 is chosen at first
        choose(t, "WAV");
        // Forcing the left handle past the right one leaves under a second, so the same button now
        // gives the short-range tip.
        drag(t, R.id.iv_crop_left, 10_000);
        refused(t, R.id.tvSwitch, "裁剪时长最短1秒钟");
    }

    @Test
    public void speedAndToneTogetherGoThroughATemporaryFile() throws Exception {
        Activity s = open(R.id.speed, TestMedia.audio(tmp.getRoot(), "a.mp3", 4), SpeedActivity.class);
        tap(s, R.id.qib_add_speed);                 // 0.5
        tap(s, R.id.qib_add_tone);
        tap(s, R.id.qib_add_tone);                  // +2 semitones
        tap(s, R.id.qtv_save);
        File temp = new File(App.getInstance().getTempDir());
        boolean[] tempSeen = {false};
        // The |= latches true once the temp folder is seen non-empty on any poll, so the temporary
        // file of the tone pass still counts after it is deleted. The wait ends only when the
        // screen has finished.
        TestMedia.waitUntil("both passes", () -> (tempSeen[0] |= temp.list().length > 0) && s.isFinishing());
        assertTrue("the tone pass wrote to the temporary folder", tempSeen[0]);
        File out = saved(s);
        // At speed 0.5 the 4 s clip plays for 4 / 0.5 = 8 s.
        assertEquals(8, TestMedia.duration(out), 0.2);
        // +2 semitones scales 440 Hz by 2^(2/12), giving about 493.9 Hz, within 4 Hz.
        assertEquals(440 * Math.pow(2, 2 / 12.0), pitch(out), 4);
        // Both passes done, the temporary file must have been removed.
        assertEquals(0, temp.list().length);
    }

    @Test
    public void speedOnlyOverARangeAndToneOnly() throws Exception {
        File in = TestMedia.audio(tmp.getRoot(), "a.mp3", 8);
        Activity s = open(R.id.speed, in, SpeedActivity.class);
        drag(s, R.id.iv_crop_left, 0.5f * s.findViewById(R.id.iv_crop_right).getX()); // 4000..8000 ms
        for (int i = 0; i < 4; i++) {
            tap(s, R.id.qib_add_speed);             // 2.0
        }
        tap(s, R.id.qtv_save);
        File out = saved(s);
        // The 4 s range at speed 2.0 lasts 4 / 2 = 2 s.
        assertEquals(2, TestMedia.duration(out), 0.15);
        assertEquals("the pitch kept, give or take the encoder's lead-in", 440, pitch(out), 8);
        // Deleting the first output lets saved() again find exactly one file after the second
        // save.
        assertTrue(out.delete());

        // Reopening the same file starts from untouched speed and tone.
        s = open(R.id.speed, in, SpeedActivity.class);
        for (int i = 0; i < 3; i++) {
            tap(s, R.id.qib_reduce_tone);           // -3 semitones
        }
        tap(s, R.id.qtv_save);
        out = saved(s);
        assertEquals(8, TestMedia.duration(out), 0.15);
        // -3 semitones gives 440·2^(-3/12), about 370.0 Hz, within 4 Hz; the length stays 8 s.
        assertEquals(440 * Math.pow(2, -3 / 12.0), pitch(out), 4);
    }

    @Test
    public void speedRefusesNoChangeAndItsButtonsStopAtTheirEnds() throws Exception {
        Activity s = open(R.id.speed, TestMedia.audio(tmp.getRoot(), "a.mp3", 4), SpeedActivity.class);
        // With neither speed nor tone moved, saving is refused with the no-change tip.
        refused(s, R.id.qtv_save, "未改变，无需保存");
        // Reducing from the start leaves the label at "0", so the start is already the lowest
        // speed.
        tapTimes(s, R.id.qib_reduce_speed, 1);
        assertEquals("0", text(s, R.id.tv_speed_v));
        // Five additions reach 2.0, and five reductions bring it back to "0".
        tapTimes(s, R.id.qib_add_speed, 5);
        assertEquals("2.0", text(s, R.id.tv_speed_v));
        tapTimes(s, R.id.qib_reduce_speed, 5);
        assertEquals("0", text(s, R.id.tv_speed_v));
        // Eleven reductions stop at -10, and twenty-one additions from there stop at 10, one tap
        // past each end.
        tapTimes(s, R.id.qib_reduce_tone, 11);
        assertEquals("-10", text(s, R.id.tv_tone_v));
        tapTimes(s, R.id.qib_add_tone, 21);
        assertEquals("10", text(s, R.id.tv_tone_v));
    }

    @Test
    public void pauseKeepsItsPlaceAndLeavingStopsTheTickerAndThePlayer() throws Exception {
        File in = TestMedia.audio(tmp.getRoot(), "a.mp3", 8);
        // Each screen is tested with its own play button id, since the ids differ between screens.
        open(R.id.crop, in, CropActivity.class);
        playPauseAndLeave(R.id.btn_play);
        open(R.id.transform, in, TransformActivity.class);
        playPauseAndLeave(R.id.btnPlay);
        open(R.id.speed, in, SpeedActivity.class);
        playPauseAndLeave(R.id.qib_play);
        // The adjust screen has no picker, so it is started directly and its controller stored by
        // hand for playPauseAndLeave.
        AdjustActivity.Companion.start(main, new MediaModel(in.getName(), in.getPath()));
        screen = Robolectric.buildActivity(AdjustActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        prepared(screen.get());
        playPauseAndLeave(R.id.btnPlayer);
    }

    /** Plays 2 s, pauses, plays 1 s more and leaves the screen; the ticks that follow change nothing. */
    private void playPauseAndLeave(int play) throws Exception {
        Activity a = screen.get();
        // Each screen class must declare a field named player itself, since getDeclaredField does
        // not search superclasses.
        Field field = a.getClass().getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(a);
        tap(a, play);
        ticks(2);
        assertEquals("播放：00:00:02", text(a, R.id.tv_play));
        tap(a, play);
        // No time passes, yet the timer thread still gets a chance to tick; a paused screen must
        // keep showing 2 s.
        ticks(0);
        assertEquals(a.getClass().getSimpleName(), "播放：00:00:02", text(a, R.id.tv_play));
        // The player itself must hold its position at 2000 ms, within 100 ms.
        assertEquals(2000, player.getCurrentPosition(), 100);
        tap(a, play);
        ticks(1);
        // Playing 1 s more and then leaving must stop the label at 3 s, even though the following
        // ticks still run.
        screen.pause().stop().destroy();
        ticks(0);
        assertEquals("播放：00:00:03", text(a, R.id.tv_play));
        // Leaving must also release the player; END is the shadow state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Lets the player run for the given seconds, then lets the timer's thread tick a few times. */
    private static void ticks(int seconds) throws InterruptedException {
        // Advances the main looper's clock, which the shadow player's position follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // A real sleep lets a timer running on its own thread post its updates; idle() then runs
        // them on the main looper.
        Thread.sleep(200);
        idle();
    }

    /** The Audio tab's button, the ad stand-in, the picker answered with the file, then the screen it opens. */
    private Activity open(int button, File file, Class<? extends Activity> screen) throws Exception {
        // If several AudioFragment instances exist, the last one found is used.
        AudioFragment audio = null;
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioFragment) {
                audio = (AudioFragment) f;
            }
        }
        tap(audio.requireView().findViewById(button));
        // The first intent main starts after the tap is answered as the picker, with the one file.
        answer(main, shadowOf(main).getNextStartedActivity(), file);
        // Only after the pick does main start the screen itself, so this is the next intent.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), start.getComponent().getClassName());
        // Must come before setup, because the screen loads the file into its player while it is
        // created.
        TestMedia.playable(file);
        this.screen = Robolectric.buildActivity(screen, start).setup();
        Activity a = this.screen.get();
        idle();
        prepared(a);
        return a;
    }

    private static void answer(Activity host, Intent picker, File file) {
        ArrayList<MediaModel> picked = new ArrayList<>(Collections.singletonList(new MediaModel(file.getName(), file.getPath())));
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("picker_result", picked)
                .putExtra("picker_request_code", picker.getIntExtra("picker_request_code", 0)));
        idle();
    }

    /** The player reports prepared, as a device does after the screen's prepare(). */
    private static void prepared(Activity a) throws Exception {
        // Uses the same declared player field as playPauseAndLeave.
        Field player = a.getClass().getDeclaredField("player");
        player.setAccessible(true);
        shadowOf((MediaPlayer) player.get(a)).invokePreparedListener();
        idle();
    }

    /** Waits for the screen to finish and returns the one file it saved, with its toast and UpdateDataEvent. */
    private File saved(Activity a) {
        TestMedia.waitUntil("the saved file", a::isFinishing);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Exactly one event per save; resetting lets a later save in the same test expect 1 again.
        assertEquals(1, updates.count);
        updates.count = 0;
        File[] files = new File(App.getInstance().getMusicDir()).listFiles();
        // The music folder must hold only the one output, so each test must start with it empty.
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * The latest dialog must be showing the given tip, the screen must stay open and the music
     * folder must stay empty.
     */
    private void refused(Activity a, int button, String tip) {
        tap(a, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()), texts(dialog.getWindow().getDecorView()).contains(tip));
        assertFalse(a.isFinishing());
        assertEquals(0, new File(App.getInstance().getMusicDir()).list().length);
    }

    /**
     * Only rows the RecyclerView has laid out are searched, and each row's joined, trimmed text
     * must equal the format name.
     */
    private static void choose(Activity a, String format) {
        RecyclerView list = a.findViewById(R.id.recycler_transform);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).trim().equals(format)) {
                tap(list.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no " + format + " in " + texts(list));
    }

    /** A finger put on a crop handle where it shows in the window, and moved dx pixels. */
    private static void drag(Activity a, int handle, float dx) {
        // Events go through the activity in window coordinates, starting from the handle's centre,
        // so the touch is dispatched as on a device. Move comes 20 ms after down and up 20 ms
        // later.
        View v = a.findViewById(handle);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    private static void tapTimes(Activity a, int id, int times) {
        for (int i = 0; i < times; i++) {
            tap(a, id);
        }
    }

    private static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** A touch down and up, so a disabled button ignores it as on a device. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Joins the texts of all TextViews under the view, depth-first, each followed by a space.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The main frequency, from the zero crossings of the file decoded to mono 48 kHz. */
    private double pitch(File audio) throws Exception {
        File raw = new File(tmp.getRoot(), "pitch.raw");
        TestMedia.run("ffmpeg", "-y", "-v", "error", "-i", audio.getPath(), "-ac", "1", "-ar", "48000", "-f", "s16le", raw.getPath());
        ShortBuffer s = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        for (int i = 1; i < s.limit(); i++) {
            // A crossing is counted wherever the sign changes between neighbouring samples; zero
            // counts with the non-negative side.
            crossings += (s.get(i - 1) < 0) != (s.get(i) < 0) ? 1 : 0;
        }
        return crossings / 2.0 / (s.limit() / 48000.0);
    }

    private static void idle() {
        // Runs only what is due now without moving the clock, unlike the 100 ms step in
        // AudioJoinToolsTest.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
