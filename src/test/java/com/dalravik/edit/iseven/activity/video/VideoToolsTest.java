/*
 * Each test makes a small video with TestMedia in a temporary folder, and known registers its real
 * size, length, frames and tracks with the media shadows so the screens read it as a device would.
 * open reaches a tool from MainActivity's button by answering the media picker with that file, and
 * the test then drives the screen through clicks and synthetic drags. export presses the export
 * label, waits for the screen to finish and returns the single file written to the movies
 * directory, which ffprobe then checks. A create listener set before each test gathers every
 * player, and last gives the newest. Because export expects exactly one file, each test exports at
 * most once.
 */
package com.dalravik.edit.iseven.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravik.edit.iseven.App;
import com.dalravik.edit.iseven.MainActivity;
import com.dalravik.edit.iseven.TestMedia;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickerMediaActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import premiere.audio.video.editing.R;

/** The Video tab's crop, splice and cut tools, from the tab's button to the file FFmpeg writes. */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    /**
     * A fresh folder for each test, deleted afterwards, holds the source videos.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Every MediaPlayer the screens open, in order. */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void hearPlayers() {
        // The listener is set before each test, so the list gains only players created during this
        // test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void cropFitsTheFrameToTheVideoAndExportsTheChosenRatio() {
        File video = known(TestMedia.video(tmp.getRoot(), "a.mp4", 4, true));
        CropVideoActivity crop = open(R.id.qib1, video, CropVideoActivity.class);
        View frame = crop.findViewById(R.id.crop_view);
        // The crop frame must keep the video's 4:3 shape, within 0.02.
        assertEquals(320 / 240.0, frame.getWidth() / (double) frame.getHeight(), 0.02);
        MediaPlayer player = last();
        // Mute sets the player's volume to 0, and the voice control sets it back to 1.
        crop.findViewById(R.id.qtv_mute).performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        crop.findViewById(R.id.qtv_voice).performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

        ViewGroup strip = crop.findViewById(R.id.ll_beautify_frame);
        // A 4-second video must give four children in the frame strip.
        TestMedia.waitUntil("frame strip", () -> strip.getChildCount() == 4);
        // One second of video is 50 dp of scroll, so the scroll offset follows position × second /
        // 1000: with second at 100 px, 1500 ms scrolls to 150 px, checked within a fifth of a
        // second.
        int second = QMUIDisplayHelper.dp2px(crop, 50);
        View scroll = crop.findViewById(R.id.hsv_beautify_frame);
        idle(2000);
        assertEquals(player.getCurrentPosition() * second / 1000, scroll.getScrollX(), second / 5);
        // After the play control is pressed, the strip is dragged back one second's width; the
        // player's position must follow the scroll to within 1 ms.
        crop.findViewById(R.id.qib_play).performClick();
        drag(scroll, -second);
        idle(200);
        assertEquals(scroll.getScrollX() * 1000 / second, player.getCurrentPosition(), 1);

        // Choosing 1:1 on a 320×240 video gives the largest square that fits, 240×240.
        byText(crop.findViewById(R.id.recycler_crop), "1:1").performClick();
        File out = export(crop);
        assertEquals("240", TestMedia.probe(out, "stream=width", "v:0"));
        assertEquals("240", TestMedia.probe(out, "stream=height", "v:0"));
    }

    @Test
    public void spliceScalesToTheFirstVideoAndPlaysThroughTheList() {
        File first = known(TestMedia.video(tmp.getRoot(), "a.mp4", 2, true));
        // The second clip is one second long and scaled to 160×120, so a 320×240 output shows each
        // clip fitted to the first clip's size.
        File small = known(scaled(TestMedia.video(tmp.getRoot(), "b.mp4", 1, true), "b_small.mp4"));
        SplicingActivity splice = open(R.id.qib2, first, SplicingActivity.class);
        assertEquals(DataSource.toDataSource(first.getPath()), source(last()));
        add(splice, small);
        // 2100 ms is past the first clip's 2 s, so by then the screen has moved its player to the
        // next clip.
        idle(2100);
        assertEquals(DataSource.toDataSource(small.getPath()), source(last()));

        File out = export(splice);
        assertEquals("320", TestMedia.probe(out, "stream=width", "v:0"));
        assertEquals("240", TestMedia.probe(out, "stream=height", "v:0"));
        // The spliced length is the sum, 2 + 1 = 3 s, and the output keeps an audio stream because
        // both clips have one.
        assertEquals(3.0, TestMedia.duration(out), 0.15);
        assertEquals("audio", TestMedia.probe(out, "stream=codec_type", "a:0"));
    }

    @Test
    public void spliceRefusesOneVideoAndASixthDeletesOneAndDropsAudioWhenOneHasNone() {
        File first = known(TestMedia.video(tmp.getRoot(), "a.mp4", 2, true));
        File mute = known(TestMedia.video(tmp.getRoot(), "m.mp4", 1, false));
        SplicingActivity splice = open(R.id.qib2, first, SplicingActivity.class);
        // Export with only the first video is refused with a tip, and the screen stays open.
        clickText(splice, "导出");
        assertEquals("未拼接视频，无需导出", tip());
        assertFalse(splice.isFinishing());

        // Four more clips make five in all; a sixth press of add shows the limit tip and starts no
        // picker.
        add(splice, mute);
        add(splice, first);
        add(splice, mute);
        add(splice, first);
        splice.findViewById(R.id.qib_add).performClick();
        idle(0);
        assertEquals("最多5个视频", tip());
        assertNull(shadowOf(splice).getNextStartedActivity());

        // the list is the first item, then a delete button and an item for each added one: child 3
        // deletes the third video, the second copy of the first
        ViewGroup list = splice.findViewById(R.id.ll_splicing);
        // Before the delete there are 1 + 2 × 4 = 9 children; removing one item and its button
        // leaves 7.
        list.getChildAt(3).performClick();
        assertEquals(7, list.getChildCount());
        // The list is now first, mute, mute, first, so after the first clip's 2 s the player is on
        // a mute clip.
        idle(2100);
        assertEquals(DataSource.toDataSource(mute.getPath()), source(last()));

        File out = export(splice);
        // 2 + 1 + 1 + 2 = 6 s; with a silent clip in the list the output has no audio stream, so
        // ffprobe prints nothing for streams of type a.
        assertEquals(6.0, TestMedia.duration(out), 0.15);
        assertEquals("", TestMedia.probe(out, "stream=codec_type", "a"));
    }

    @Test
    public void cutTrimsToTheHandlesRange() {
        File video = known(TestMedia.video(tmp.getRoot(), "a.mp4", 4, true));
        CutActivity cut = open(R.id.qib3, video, CutActivity.class);
        View left = cut.findViewById(R.id.iv_crop_left);
        View right = cut.findViewById(R.id.iv_crop_right);
        // The right handle's starting x is used as the track length. Dragging the left handle a
        // quarter in and the right handle an eighth back marks 1 s and 3.5 s of the 4 s video; the
        // labels read 00:00:01 and 00:00:03, and the output runs 3.5 − 1 = 2.5 s.
        float track = right.getX();
        drag(left, track * 0.25f);
        drag(right, -track * 0.125f);
        assertEquals("00:00:01", ((TextView) cut.findViewById(R.id.tv_time1)).getText().toString());
        assertEquals("00:00:03", ((TextView) cut.findViewById(R.id.tv_time2)).getText().toString());

        File out = export(cut);
        assertEquals(2.5, TestMedia.duration(out), 0.1);
    }

    @Test
    public void cutRefusesAnUntouchedRangeAndAVideoThatNeverLoaded() {
        File video = known(TestMedia.video(tmp.getRoot(), "a.mp4", 2, true));
        CutActivity cut = open(R.id.qib3, video, CutActivity.class);
        // Export with both handles untouched is refused.
        clickText(cut, "导出");
        assertEquals("未裁剪，无需导出", tip());

        File stuck = known(TestMedia.video(tmp.getRoot(), "s.mp4", 2, true));
        // A preparation delay of -1 replaces the 10 ms that known set, so this player never
        // finishes preparing; export then reports a load failure, does not finish the screen and
        // writes nothing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stuck.getPath()), new ShadowMediaPlayer.MediaInfo(2000, -1));
        cut = open(R.id.qib3, stuck, CutActivity.class);
        clickText(cut, "导出");
        assertEquals("视频加载失败", tip());
        assertFalse(cut.isFinishing());
        assertEquals(0, new File(App.getInstance().getMoviesDir()).list().length);
    }

    /**
     * Tells the device's player, metadata, frame reader and extractor about the file as it is; the
     * player prepares it in 10 ms, after the screen's first layout as on a device.
     */
    private static File known(File f) {
        String path = f.getPath();
        // Width, height and length come from ffprobe, so the shadows describe the file as it is.
        int w = Integer.parseInt(TestMedia.probe(f, "stream=width", "v:0"));
        int h = Integer.parseInt(TestMedia.probe(f, "stream=height", "v:0"));
        int ms = (int) (TestMedia.duration(f) * 1000);
        // 10 ms of preparation, so the 100 ms idle in open lets preparation complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 10));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A blank frame of the video's size is registered at every millisecond from 0 to the
        // length, keyed in microseconds as frame times are, so any millisecond position finds one;
        // a 4 s video gets 4001 frames.
        for (long t = 0; t <= ms; t++) {
            ShadowMediaMetadataRetriever.addFrame(path, t * 1000, frame);
        }
        DataSource source = DataSource.toDataSource(path);
        // The extractor always sees a video track, with empty data, and sees an audio track only
        // when ffprobe lists an audio stream.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", w, h), new byte[0]);
        if (!TestMedia.probe(f, "stream=codec_type", "a").isEmpty()) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[0]);
        }
        return f;
    }

    private static File scaled(File f, String name) {
        File out = new File(f.getParentFile(), name);
        try {
            // Rescales to 160×120; the output is read and discarded so the process cannot stall on
            // a full pipe, and a nonzero exit fails the test.
            Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", f.getPath(), "-vf", "scale=160:120", out.getPath())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** From the Video tab: the tool's button, the ad stand-in, the picker answering with the video. */
    private <T extends Activity> T open(int button, File video, Class<T> screen) {
        // Each call builds its own MainActivity; the tool's button opens the picker, which is
        // answered before the tool's intent is read, so the tool must be the next activity started
        // after the picker.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        home.findViewById(button).performClick();
        idle(0);
        answerPicker(home, video);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The tool is built from that intent so it receives the picked file, then 100 ms pass for
        // its player to prepare.
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle(100);
        return activity;
    }

    private void add(SplicingActivity splice, File video) {
        splice.findViewById(R.id.qib_add).performClick();
        answerPicker(splice, video);
    }

    private static void answerPicker(Activity from, File video) {
        // The next started activity must be the picker; the result carries a one-item list and
        // echoes the picker's own request code extra, or -1 if it is absent, and the idle lets the
        // screen act on it.
        Intent picker = shadowOf(from).getNextStartedActivity();
        assertEquals(PickerMediaActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<MediaModel> picked = new ArrayList<>(Collections.singletonList(new MediaModel(video.getName(), video.getPath())));
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("picker_result", picked)
                .putExtra("picker_request_code", picker.getIntExtra("picker_request_code", -1)));
        idle(100);
    }

    /** The export button; waits for the screen to close and returns the one file written. */
    private static File export(Activity screen) {
        clickText(screen, "导出");
        // The screen finishing marks the export as done; the movies directory must then hold
        // exactly one file, and that file must have been passed to the media scanner.
        TestMedia.waitUntil("export", screen::isFinishing);
        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast());
        File[] files = new File(App.getInstance().getMoviesDir()).listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        return files[0];
    }

    private static void drag(View view, float dx) {
        // Down at (100, 10), then move and up dx further along x, each one second apart in event
        // time, all in the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private static DataSource source(MediaPlayer player) {
        return shadowOf(player).getDataSource();
    }

    private static String tip() {
        // Expects a dialog to have been shown; a dismissed dialog reads as empty text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? TestMedia.texts(dialog.getWindow().getDecorView()) : "";
    }

    private static void clickText(Activity screen, String text) {
        byText(screen.getWindow().getDecorView(), text).performClick();
    }

    private static View byText(View view, String text) {
        // contentEquals compares the CharSequence content, styled text included; the search is
        // depth-first and returns null when nothing matches, which clickText does not check.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks due by then; 0 runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
