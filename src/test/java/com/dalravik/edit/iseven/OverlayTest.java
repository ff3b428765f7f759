/*
 * Exercises the floating quick-action overlay (image_layout) on the sound tool screens. One button
 * finishes the tool and switches the main screen's pager, dragging keeps the overlay inside its
 * parent, and the recorder screen's overlay buttons start, stop, delete and save a recording. A
 * fake AudioRecord source feeds a sine wave at real-time pace so the recording has length.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravik.edit.iseven.activity.SoundChangeActivity;
import com.dalravik.edit.iseven.activity.SoundRecordActivity;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import premiere.audio.video.editing.R;

/** The quick-action overlay on the tool screens. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Looks inside the overlay only, so a view with the same id elsewhere on the screen is never
     * returned.
     */
    private static View overlayButton(android.app.Activity activity, int id) {
        return activity.findViewById(R.id.image_layout).findViewById(id);
    }

    private static int icon(ImageView view) {
        // The resource the icon was created from, which tells the record and pause icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void overlayOpensTheMainScreensTab() {
        // The main screen is built first, so the tool's button has a pager to switch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SoundChangeActivity tool = Robolectric.buildActivity(SoundChangeActivity.class).setup().get();
        overlayButton(tool, R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tool.isFinishing());
        // btn3 closes the tool and puts the main pager on page 2.
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    @Test
    public void overlaysStayInSightWhenDraggedPastTheCorner() {
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(SoundChangeActivity.class, SoundRecordActivity.class)) {
            View overlay = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.image_layout);
            View parent = (View) overlay.getParent();
            // The overlay must be laid out; at zero size the clamping checks below would prove
            // nothing.
            assertTrue(overlay.getWidth() > 0 && overlay.getHeight() > 0);
            long t = SystemClock.uptimeMillis();
            // Events go straight to onTouchEvent. A move from (0,0) to (5000,5000) goes far past
            // the bottom-right corner, so x must be clamped to the parent's width minus the
            // overlay's, and y likewise.
            overlay.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
            overlay.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, 5000, 0));
            assertEquals(screen.getSimpleName(), parent.getWidth() - overlay.getWidth(), overlay.getX(), 0);
            assertEquals(parent.getHeight() - overlay.getHeight(), overlay.getY(), 0);
        }
    }

    @Test
    public void recorderOverlayRecordsThenDeletes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each read fills the buffer with a sine of amplitude 8000, then sleeps size / sampleRate
        // seconds. For example, 1600 samples at 16000 Hz sleep 100 ms, so reads keep pace with
        // real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i / 8.0));
                }
                SystemClock.sleep(size * 1000L / record.getSampleRate());
                return size;
            }
        });
        SoundRecordActivity recorder = Robolectric.buildActivity(SoundRecordActivity.class).setup().get();
        File music = new File(App.getInstance().getMusicDir());

        ImageView start = recorder.findViewById(R.id.iv_sound_record_start);
        // btn4 toggles recording. The start button's icon turning to pause shows recording has
        // begun.
        overlayButton(recorder, R.id.btn4).performClick();
        TestMedia.waitUntil("recording", () -> icon(start) == R.mipmap.ic_record_pause);
        // Records about half a second of audio.
        SystemClock.sleep(500);
        overlayButton(recorder, R.id.btn4).performClick();
        TestMedia.waitUntil("the recorder to stop", () -> icon(start) == R.mipmap.ic_record_start);
        // Takes the first file in the music directory, so the test counts on nothing else being
        // there.
        File recording = music.listFiles()[0];
        assertTrue(TestMedia.duration(recording) > 0);

        // Delete removes the file and resets the duration display.
        overlayButton(recorder, R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recording.exists());
        assertEquals("00:00:00", ((TextView) recorder.findViewById(R.id.tv_sound_record_duration)).getText().toString());

        // Save with nothing recorded shows a QMUIDialog rather than saving.
        overlayButton(recorder, R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof QMUIDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
