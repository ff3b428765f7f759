/*
 * Drives the video drawing screen under Robolectric with native graphics, from picking a video on
 * the main screen through drawing strokes to checking the exported file with ffmpeg. Each test
 * reaches the screen through open(Intent), which hands the VideoView's prepared listener a player
 * reporting 320x240 so the drawing view takes the video's aspect. stroke, drag and touch then send
 * touch events, and colour picks a palette swatch by adapter position. Assertions read the drawing
 * view's own bitmap, the latest toast or dialog, the movies directory, and single pixels of
 * decoded frames.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.activity.video.GraffitiActivity;
import com.dalravik.edit.iseven.view.GraffitiView;
import com.quexin.pickmedialib.MediaModel;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import premiere.audio.video.editing.R;

/** Job 4: drawing on a video (GraffitiActivity), from the Video tab's button to the exported file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GraffitiTest {
    /**
     * Gives each test a fresh directory for its generated source video, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void drawingFromVideoTabIsExportedOverTheVideo() throws Exception {
        // The source clip; the duration check below expects about 2 s, so the export must keep the
        // clip's length.
        File video = TestMedia.video(tmp.getRoot(), "my holiday.mp4", 2, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The Video tab's button starts the picker for a result. The result below must echo
        // request code 4, or the main screen would not route it to the drawing screen.
        main.findViewById(R.id.qib4).performClick();
        idle();
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, picker.intent.getIntExtra("picker_request_code", 0));
        ArrayList<MediaModel> picked = new ArrayList<>();
        picked.add(new MediaModel(video.getName(), video.getPath()));
        // Replays the picker's answer: a list holding one MediaModel with the video's name and
        // path.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("picker_result", picked).putExtra("picker_request_code", 4));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GraffitiActivity.class.getName(), open.getComponent().getClassName());

        // Building the screen from the intent the main screen started means it opens the path the
        // picker returned.
        GraffitiActivity screen = open(open);
        GraffitiView graffiti = screen.findViewById(R.id.graffiti_view);
        // 320 / 240 = 1.333, the size the stub player reports, so the view must match the video's
        // aspect within 0.01.
        assertEquals(4 / 3f, graffiti.getWidth() / (float) graffiti.getHeight(), 0.01f);
        // The frame checks below expect near-black along the stroke, so the swatch at position 2
        // must draw a dark colour.
        colour(screen, 2).performClick();
        int w = graffiti.getWidth(), h = graffiti.getHeight();
        // A horizontal stroke from a quarter to three quarters of the width at mid-height. On the
        // 320x240 frame it spans roughly x 80..240 at y 120, which is why x 100, 160 and 220 must
        // come out dark.
        stroke(graffiti, w / 4f, h / 2f, w * 3 / 4f, h / 2f);
        withText(screen.findViewById(R.id.topBar), "导出").performClick();
        // The export runs off the main thread; the screen finishing marks its end.
        TestMedia.waitUntil("the export", screen::isFinishing);

        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast());
        // Exactly one .mp4 is expected, so the test counts on no earlier export lying in the
        // movies directory.
        File[] out = new File(App.getInstance().getMoviesDir()).listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, out.length);
        // The exported path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out[0].getPath()));
        // The output keeps the source's 320x240 size, not the drawing view's pixel size.
        assertEquals("320\n240", TestMedia.probe(out[0], "stream=width,height", "v:0"));
        // Within 0.2 s of the 2 s source.
        assertEquals(2.0, TestMedia.duration(out[0]), 0.2);
        // the stroke across the middle of the view lies across the middle of the frame
        for (int x : new int[]{100, 160, 220}) {
            // The source is bright at each point, so darkness in the output can only come from the
            // stroke.
            assertTrue(max(pixel(video, x, 120)) > 200);
            assertTrue("black at " + x, max(pixel(out[0], x, 120)) < 80);
        }
        // x 40 lies left of where the stroke starts (about 80), so it must stay bright; a darkened
        // frame overall would fail here.
        assertTrue(max(pixel(out[0], 40, 120)) > 200);
    }

    @Test
    public void coloursEraserAndWidthsDrawOnTheView() throws Exception {
        GraffitiActivity screen = open(tmp.getRoot());
        GraffitiView graffiti = screen.findViewById(R.id.graffiti_view);
        TextView size = screen.findViewById(R.id.tv_graffiti_size);
        View rubber = screen.findViewById(R.id.ib_graffiti_rubber);
        View seek = screen.findViewById(R.id.seek_bar_graffiti);
        // The pen starts at width 10.
        assertEquals("粗细：10", size.getText().toString());

        colour(screen, 3).performClick();
        // Sliding the thumb to the bar's right end sets the largest width, 50.
        drag(seek, seek.getWidth());
        assertEquals("粗细：50", size.getText().toString());
        // Width 50 around y 100 paints rows of about 75..125, so row 123 is inside the stroke and
        // row 128 is outside it.
        stroke(graffiti, 100, 100, 500, 100);
        int orange = Color.parseColor("#FF9800");
        // getPaintBit is the drawing layer alone. Untouched pixels there stay transparent (0), and
        // position 3 in the palette draws this orange.
        assertEquals(orange, graffiti.getPaintBit().getPixel(300, 100));
        assertEquals(orange, graffiti.getPaintBit().getPixel(300, 123));
        assertEquals(0, graffiti.getPaintBit().getPixel(300, 128));

        // The eraser keeps a width of its own (30), separate from the pen's 50.
        rubber.performClick();
        assertTrue(rubber.isSelected());
        assertEquals("the eraser's own width", "粗细：30", size.getText().toString());
        // A vertical eraser stroke at x 300, width 30, clears about x 285..315 through the orange
        // band. So x 312 is cleared and x 318 keeps its orange.
        stroke(graffiti, 300, 40, 300, 160);
        assertEquals(0, graffiti.getPaintBit().getPixel(300, 100));
        assertEquals(0, graffiti.getPaintBit().getPixel(312, 100));
        assertEquals(orange, graffiti.getPaintBit().getPixel(318, 100));

        // Turning the eraser off restores the pen's width of 50.
        rubber.performClick();
        assertFalse(rubber.isSelected());
        assertEquals("粗细：50", size.getText().toString());
        // Sliding to the left end sets the smallest width, 5.
        drag(seek, 0);
        assertEquals("粗细：5", size.getText().toString());
        colour(screen, 0).performClick();
        // Width 5 around y 300 covers about 297.5..302.5, so y 301 is red and y 305 is empty.
        stroke(graffiti, 100, 300, 500, 300);
        assertEquals(Color.RED, graffiti.getPaintBit().getPixel(300, 301));
        assertEquals(0, graffiti.getPaintBit().getPixel(300, 305));
    }

    @Test
    public void nothingDrawnIsRefused() throws Exception {
        GraffitiActivity screen = open(tmp.getRoot());
        View export = withText(screen.findViewById(R.id.topBar), "导出");
        export.performClick();
        // With nothing drawn, export shows this tip dialog instead of saving.
        assertEquals("未添加涂鸦，无需保存", tip());
        // only rubbing out is no drawing either
        screen.findViewById(R.id.ib_graffiti_rubber).performClick();
        GraffitiView graffiti = screen.findViewById(R.id.graffiti_view);
        stroke(graffiti, 100, 100, 400, 200);
        // Clears the recorded dialogs, so tip() must find a dialog raised by the second click, not
        // the first one.
        ShadowDialog.reset();
        export.performClick();
        assertEquals("未添加涂鸦，无需保存", tip());
        // Leaves time for any background export to show itself before checking that the screen
        // stayed open, no toast appeared and the movies directory is empty.
        Thread.sleep(500);
        idle();
        assertFalse(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, new File(App.getInstance().getMoviesDir()).list().length);
    }

    /** The screen as the app opens it for a video, once its player has reported the video's size. */
    private GraffitiActivity open(File dir) {
        // Starts the screen the way the app does, from the application context, so the launch
        // intent is taken from the application's shadow.
        GraffitiActivity.start(RuntimeEnvironment.getApplication(), TestMedia.video(dir, "v.mp4", 1, false).getPath());
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static GraffitiActivity open(Intent intent) {
        // setup runs create, start, resume and visible, so views are laid out before the listener
        // is fired.
        GraffitiActivity screen = Robolectric.buildActivity(GraffitiActivity.class, intent).setup().get();
        idle();
        // The screen reads the video size from the player given to onPrepared, so the shadow's
        // size fields are set by reflection on a bare MediaPlayer.
        MediaPlayer player = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 320);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 240);
        VideoView video = screen.findViewById(R.id.video_view);
        // Calls the screen's own listener held by the VideoView, as if playback had been prepared.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Lets the layout changes made in onPrepared run before the view sizes are read.
        idle();
        return screen;
    }

    private static View colour(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_graffiti);
        // The holder exists only for positions currently laid out; any other position would throw
        // here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        // One middle move point between down and up makes a straight two-segment stroke.
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /** A finger put on the bar's middle and slid to x. */
    private static void drag(View seekBar, float x) {
        float y = seekBar.getHeight() / 2f;
        // The finger goes down on the middle of the bar, then slides, as a real drag would.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y);
        touch(seekBar, MotionEvent.ACTION_MOVE, x, y);
        touch(seekBar, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0. The event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The text of the tip dialog shown last. */
    private static String tip() {
        // The latest dialog Robolectric saw; the test fails if none was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return TestMedia.texts(dialog.getWindow().getDecorView());
    }

    /** The view under root showing exactly this text. */
    static View withText(View root, String text) {
        // Depth-first search in child order. It returns the first exact text match, or null if
        // none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The brightest channel, so a check works whatever the hue.
     */
    private static int max(int[] rgb) {
        return Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
    }

    /** The colour of one pixel of the frame at 0.5 s. */
    private static int[] pixel(File video, int x, int y) throws Exception {
        // ffmpeg seeks to 0.5 s, crops a 2x2 block at (x, y) and writes raw rgb24 to stdout. The
        // first three bytes are that block's top-left pixel.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "0.5", "-i", video.getPath(), "-frames:v", "1",
                "-vf", "crop=2:2:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // Output is read fully before waitFor, so a full pipe cannot stall the process.
        byte[] b = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // & 255 turns Java's signed bytes into 0..255 channel values.
        return new int[]{b[0] & 255, b[1] & 255, b[2] & 255};
    }
}
