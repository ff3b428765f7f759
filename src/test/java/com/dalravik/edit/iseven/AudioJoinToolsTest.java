/*
 * Drives the adjust, join and mix screens under Robolectric from their launch to the audio file
 * each writes, then measures that file with ffmpeg through TestMedia. Each test builds generated
 * clips in a temporary folder and opens a screen, either through MainActivity and its picker or,
 * for adjust, directly. It then fires the prepared event on every captured shadow MediaPlayer,
 * drags crop handles, sets controls and taps save. Success is read from the toast, the
 * UpdateDataEvent count kept by onUpdate and the single new name in the music folder. A refusal is
 * read from a showing dialog and an unchanged folder. setUp must install the player listener
 * before any screen is built.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.activity.AdjustActivity;
import com.dalravik.edit.iseven.activity.MergeActivity;
import com.dalravik.edit.iseven.activity.MixActivity;
import com.dalravik.edit.iseven.entity.UpdateDataEvent;
import com.quexin.pickmedialib.MediaModel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import premiere.audio.video.editing.R;

/** Parameter adjustment, join and mix: from their start to the file ffmpeg writes in the music folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioJoinToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the create listener from setUp, in creation order. preparePlayers prepares each
     * entry, and the mix test searches it for the deleted row's player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Counts UpdateDataEvent posts seen by onUpdate. It is never reset, so a test that saves once
     * expects exactly 1.
     */
    private int updates;
    /**
     * Holds the launching MainActivity, so the intents it starts can be read back through its
     * shadow.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // Must run before any activity is built; a player created earlier would never reach the
        // list and would never get its prepared event.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Lets onUpdate count the screens' events. tearDown unregisters so the default bus does
        // not hold this test instance into the next test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onUpdate(UpdateDataEvent event) {
        updates++;
    }

    @Test
    public void adjustWritesTheChosenSampleRateAndBitrate() {
        AdjustActivity adjust = openAdjust(audio("a.mp3", 3));
        adjust.findViewById(R.id.qtv_ar).performClick();
        choose(6); // 11025
        adjust.findViewById(R.id.qtv_ab).performClick();
        choose(1); // 32 kbit/s
        // Snapshot of the music folder before saving, so newOutput can single out the one file the
        // save adds.
        List<String> before = outputs();
        adjust.findViewById(R.id.btnSave).performClick();
        // Saving finishes the screen, so waiting on isFinishing waits for the ffmpeg run to end
        // before the file is probed.
        TestMedia.waitUntil("saved", adjust::isFinishing);

        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        File out = newOutput(before);
        assertEquals("11025", TestMedia.probe(out, "stream=sample_rate", "a:0"));
        // ffprobe reports bit rate in bits per second, so the 32 kbit/s chosen above reads as
        // 32000.
        assertEquals("32000", TestMedia.probe(out, "stream=bit_rate", "a:0"));
        // Adjusting only re-encodes, so the 3 s clip stays about 3 s, within 0.2 s.
        assertEquals(3, TestMedia.duration(out), 0.2);
    }

    @Test
    public void adjustRefusesUnderOneSecond() {
        AdjustActivity adjust = openAdjust(audio("a.mp3", 3));
        View right = adjust.findViewById(R.id.iv_crop_right);
        // Moving the right handle left by its own x brings it back to the track's left edge, so
        // the selection shrinks below one second.
        drag(right, -right.getX());
        List<String> before = outputs();
        adjust.findViewById(R.id.btnSave).performClick();
        // Lets the tip dialog show before tipShown looks for it.
        idle();
        assertTrue(tipShown("裁剪时长最短1秒钟"));
        assertFalse(adjust.isFinishing());
        // A refused save must leave the music folder exactly as it was.
        assertEquals(before, outputs());
    }

    @Test
    public void joinTrimsSetsVolumeAndConcatenatesInOrder() {
        File first = audio("first.mp3", 4);
        File second = audio("second.mp3", 3);
        MergeActivity merge = open(R.id.merge, MergeActivity.class, 2, first, second);
        LinearLayout rows = merge.findViewById(R.id.ll_music_list);
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(0);
        View left = row.findViewById(R.id.iv_crop_left);
        View right = row.findViewById(R.id.iv_crop_right);
        // The right handle rests at the track's end, so its x serves as the track width in pixels.
        // On the 4 s clip, 0.3 of the width is 1.2 s.
        float width = right.getX();
        drag(left, width * 0.3f);    // start 1.2 s -> -ss 1
        drag(right, -width * 0.2f);  // end 3.2 s -> -t 2
        ((SeekBar) row.findViewById(R.id.sb_volume)).setProgress(50);
        // Setting the progress must update the percentage label at once, before any save.
        assertEquals("50%", ((TextView) row.findViewById(R.id.tv_volume_p1)).getText().toString());

        List<String> before = outputs();
        merge.findViewById(R.id.qib_save).performClick();
        TestMedia.waitUntil("joined", merge::isFinishing);

        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // One save posts exactly one UpdateDataEvent.
        assertEquals(1, updates);
        File out = newOutput(before);
        // The trimmed first part runs from 1 s for 2 s; the 3 s second file follows whole, giving
        // 2 + 3 = 5 s.
        assertEquals(5, TestMedia.duration(out), 0.3);
        // the halved first part (2 s) comes before the second file at full volume
        double drop = meanVolume(out, 2.5, 2) - meanVolume(out, 0.2, 1.5);
        // A 50% volume halves the amplitude, and 20·log10(0.5) ≈ -6.0 dB. So the mean over 2.5–4.5
        // s (second file) minus the mean over 0.2–1.7 s (first part) should be about 6 dB, within
        // 1.5 dB.
        assertEquals(6, drop, 1.5);
        // Intermediate files from trimming and volume must be gone from the temp folder once the
        // join is done.
        assertTempFilesGone();
    }

    @Test
    public void joinRefusesShortRowAndHidesSaveBelowTwoRows() {
        MergeActivity merge = open(R.id.merge, MergeActivity.class, 2, audio("a.mp3", 3), audio("b.mp3", 3));
        LinearLayout rows = merge.findViewById(R.id.ll_music_list);
        View save = merge.findViewById(R.id.qib_save);
        // The second row's handle is collapsed, so the refusal cannot come only from the first
        // row.
        View right = rows.getChildAt(1).findViewById(R.id.iv_crop_right);
        drag(right, -right.getX());
        List<String> before = outputs();
        save.performClick();
        idle();
        assertTrue(tipShown("裁剪时长最短1秒钟"));
        assertFalse(merge.isFinishing());
        assertEquals(before, outputs());

        // Deleting a row leaves one, and joining needs at least two, so the save button must be
        // hidden.
        rows.getChildAt(1).findViewById(R.id.qib_delete).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals(View.GONE, save.getVisibility());
    }

    @Test
    public void mixTrimsWithVolumesAndRunsAsLongAsTheLongest() {
        // The picker for mix allows up to 5 files, against 2 for join.
        MixActivity mix = open(R.id.mix, MixActivity.class, 5, audio("a.mp3", 2), audio("b.mp3", 3), audio("c.mp3", 6));
        // Row 2 holds the 6 s clip, the longest of the three.
        View row = ((LinearLayout) mix.findViewById(R.id.ll_music_list)).getChildAt(2);
        View right = row.findViewById(R.id.iv_crop_right);
        drag(right, -right.getX() * 0.25f); // end 4.5 s -> -t 4
        ((SeekBar) row.findViewById(R.id.sb_volume)).setProgress(0);

        List<String> before = outputs();
        mix.findViewById(R.id.qib_save).performClick();
        TestMedia.waitUntil("mixed", mix::isFinishing);

        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(1, updates);
        File out = newOutput(before);
        // The other tracks last 2 and 3 s, so the trimmed third track's 4 s sets the output
        // length.
        assertEquals(4, TestMedia.duration(out), 0.3);
        // the last second holds only the silenced third track
        assertTrue(meanVolume(out, 0.2, 1.5) > -40);
        // Over 3.3–3.8 s only the muted third track remains. Digital silence reports -inf, which
        // meanVolume maps to -200, so it is below -80.
        assertTrue(meanVolume(out, 3.3, 0.5) < -80);
        assertTempFilesGone();
    }

    @Test
    public void mixRefusesShortRowThenStopsAtTheShortest() {
        File third = audio("c.mp3", 3);
        MixActivity mix = open(R.id.mix, MixActivity.class, 5, audio("a.mp3", 2), audio("b.mp3", 4), third);
        LinearLayout rows = mix.findViewById(R.id.ll_music_list);
        View right = rows.getChildAt(2).findViewById(R.id.iv_crop_right);
        // Collapsing the third row's range makes the first save attempt fail with the short-range
        // tip.
        drag(right, -right.getX());
        List<String> before = outputs();
        mix.findViewById(R.id.qib_save).performClick();
        idle();
        assertTrue(tipShown("裁剪时长最短1秒钟"));
        assertEquals(before, outputs());

        rows.getChildAt(2).findViewById(R.id.qib_delete).performClick();
        // Finds the shadow player whose data source is the deleted file's path; get() fails the
        // test if no player loaded it.
        ShadowMediaPlayer deleted = players.stream()
                .filter(p -> DataSource.toDataSource(third.getPath()).equals(p.getDataSource())).findFirst().get();
        // END is the shadow state after release(), so deleting a row must release its player.
        assertEquals("the deleted row's player is released", ShadowMediaPlayer.State.END, deleted.getState());
        // After switching to the second mix mode the clips left are 2 and 4 s, and the output must
        // match the shorter one, 2 s.
        mix.findViewById(R.id.rb_mix2).performClick();
        mix.findViewById(R.id.qib_save).performClick();
        TestMedia.waitUntil("mixed", mix::isFinishing);
        assertEquals(2, TestMedia.duration(newOutput(before)), 0.3);
    }

    /**
     * Makes a clip of the given length and passes it to TestMedia.playable before any screen opens
     * it.
     */
    private File audio(String name, double seconds) {
        File file = TestMedia.audio(tmp.getRoot(), name, seconds);
        TestMedia.playable(file);
        return file;
    }

    /**
     * The adjust screen is started through its companion start from a fresh MainActivity. No
     * picker is involved; the intent is taken from the home shadow and built into a full activity.
     */
    private AdjustActivity openAdjust(File file) {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdjustActivity.Companion.start(home, new MediaModel(file.getName(), file.getPath()));
        Intent intent = shadowOf(home).getNextStartedActivity();
        AdjustActivity adjust = Robolectric.buildActivity(AdjustActivity.class, intent).setup().get();
        preparePlayers();
        return adjust;
    }

    /** From the Audio tab's button through the ad to the screen, whose picker opens at once; answers it. */
    private <T extends Activity> T open(int button, Class<T> screen, int max, File... files) {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 1 is the audio tab, which holds the join and mix buttons.
        home.tabSegment.selectTab(1);
        idle();
        home.findViewById(button).performClick();
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Confirms the button led to the requested screen and not to some other activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The screen opens the picker during setup, so the picker intent is already waiting among
        // the started-for-result activities.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must be asked for the screen's limit: 2 for join, 5 for mix. A missing extra
        // would read as 1.
        assertEquals(max, picker.getIntExtra("picker_max", 1));
        ArrayList<MediaModel> picked = new ArrayList<>();
        for (File f : files) {
            picked.add(new MediaModel(f.getName(), f.getPath()));
        }
        // The result carries the picked files under picker_result. Each one is expected to create
        // a player, which preparePlayers then fires.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("picker_result", picked));
        preparePlayers();
        return activity;
    }

    /** Delivers each player's prepared event, as a device does after prepare(), and lets the views lay out. */
    private void preparePlayers() {
        // Runs the tasks queued by the result, so the players exist before they are prepared.
        idle();
        for (ShadowMediaPlayer player : players) {
            // Fires on every player collected so far, including any from screens opened earlier in
            // the test.
            player.invokePreparedListener();
        }
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, so posted tasks delayed by less than that
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a row of the bottom sheet shown now and confirms it. */
    private static void choose(int position) {
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recycler_adjust);
        // A RecyclerView only binds rows it has laid out, so the row is scrolled into view and
        // laid out first. Otherwise findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Picking a row alone is not enough; the sheet's submit button applies the choice.
        sheet.findViewById(R.id.btnSubmit).performClick();
        idle();
    }

    /**
     * Sends down at x 0, then move and up at x dx, all in the handle's own coordinates with y
     * fixed at 10 and one shared timestamp.
     */
    private static void drag(View handle, float dx) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], step[1] * dx, 10, 0);
            handle.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Looks through every dialog shown so far, counting only those still showing, so a dismissed
     * dialog with the same text does not match.
     */
    private static boolean tipShown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> outputs() {
        String[] names = new File(App.getInstance().getMusicDir()).list();
        // A missing folder lists as null and counts as empty. The result is a fresh ArrayList
        // because the fixed-size list from Arrays.asList would reject removeAll in newOutput.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    private static File newOutput(List<String> before) {
        List<String> now = outputs();
        now.removeAll(before);
        // Exactly one new name must appear; no new file, or more than one, fails here.
        assertEquals(1, now.size());
        return new File(App.getInstance().getMusicDir(), now.get(0));
    }

    private static void assertTempFilesGone() {
        String[] left = new File(App.getInstance().getTempDir()).list();
        // A missing temp folder counts as empty.
        assertEquals(0, left == null ? 0 : left.length);
    }

    /** Mean volume in dB of a stretch of the file, by ffmpeg's volumedetect. */
    private static double meanVolume(File file, double from, double length) {
        // -ss before -i seeks the input, and -f null discards the decoded audio. The info log
        // level is kept so the volumedetect summary reaches the captured log.
        String log = TestMedia.run("ffmpeg", "-v", "info", "-nostdin", "-ss", "" + from, "-t", "" + length, "-i", file.getPath(),
                "-af", "volumedetect", "-f", "null", "-");
        // Matches a signed decimal or -inf, the value ffmpeg prints for pure silence.
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+|-inf) dB").matcher(log);
        assertTrue(log, m.find());
        // -inf becomes -200 so it still compares as a number, below any threshold used here.
        return m.group(1).equals("-inf") ? -200 : Double.parseDouble(m.group(1));
    }
}
