/*
 * Writes a two-second tone into the music directory, attaches WorkFragment to a MainActivity and
 * waits for its list to show that file. Pressing the row's load view must then leave a copy of the
 * same size, and that copy must be the only path sent to the media scanner. Pressing the row
 * itself starts a player, and removing the fragment must release it.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.fragment.WorkFragment;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import premiere.audio.video.editing.R;

/** The list of saved audio files (WorkFragment): a copy of one, and playing one. */
@RunWith(RobolectricTestRunner.class)
public class WorkListTest {

    @Test
    public void loadScansTheCopyAndLeavingStopsThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // The all-files-access app op is allowed for this app's uid and package before the
        // fragment is created.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File song = TestMedia.audio(new File(App.getInstance().getMusicDir()), "song.wav", 2);
        // Registering the file's real length lets the player prepare; the create listener keeps
        // the shadow of the player the fragment creates.
        TestMedia.playable(song);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WorkFragment work = new WorkFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, work).commitNow();
        RecyclerView list = work.requireView().findViewById(R.id.recycler_work);
        // One row, because song.wav is the only file in the music directory.
        TestMedia.waitUntil("the list", () -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.load).performClick();
        // Two seconds of main-looper time for the copy to be written and scanned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File[] files = song.getParentFile().listFiles();
        assertEquals(2, files.length);
        File copy = files[0].equals(song) ? files[1] : files[0];
        assertEquals(song.length(), copy.length());
        assertEquals(Collections.singleton(copy.getPath()), ShadowMediaScannerConnection.getSavedPaths());

        list.getChildAt(0).performClick();
        TestMedia.waitUntil("playing", () -> player[0].getState() == ShadowMediaPlayer.State.STARTED);
        main.getSupportFragmentManager().beginTransaction().remove(work).commitNow();
        // END is the state after release, so leaving the list must release the player, not only
        // stop it.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }
}
