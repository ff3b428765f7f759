/*
 * Checks the Play tab's local video list, the full list screen, and the simple player both lists
 * open, with a fake content provider supplying the rows. Store is registered under the "media"
 * authority before the main screen starts, so the tab's query reads Store's static file list.
 * playTab selects the tab and returns that fragment's view. storageAccess sets the
 * all-files-access app op, which decides whether the tab shows its permission prompt or the list.
 */
package com.dalravik.edit.iseven;

import static com.dalravik.edit.iseven.GraffitiTest.idle;
import static com.dalravik.edit.iseven.GraffitiTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.activity.PlayerActivity;
import com.dalravik.edit.iseven.activity.SimplePlayer;
import com.dalravik.edit.iseven.fragment.PlayFrament;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import premiere.audio.video.editing.R;

/** Job 5: the Play tab's local videos, the whole list, and the player they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalPlaybackTest {
    /**
     * A fresh directory per test for the generated videos.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** MediaStore as the device has it: a row for each video in shared storage. */
    public static class Store extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test see one list. Each
         * test clears it first because static state outlives a single test.
         */
        static final List<File> videos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns name and path columns only, one row per file in list order, whatever
            // projection, selection or order is asked.
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            for (File video : videos) {
                rows.addRow(new Object[]{video.getName(), video.getPath()});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void playTabListsSixVideosAndOpensThePlayer() throws Exception {
        Store.videos.clear();
        File first = TestMedia.video(tmp.getRoot(), "v1.mp4", 1, false);
        Store.videos.add(first);
        // v2 to v7 are copies of v1, giving seven playable files.
        for (int i = 2; i <= 7; i++) {
            Store.videos.add(Files.copy(first.toPath(), new File(tmp.getRoot(), "v" + i + ".mp4").toPath()).toFile());
        }
        // Registers Store under the authority MediaStore URIs use, so the app's video query
        // reaches it.
        Robolectric.setupContentProvider(Store.class, "media");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = playTab(main);
        RecyclerView list = page.findViewById(R.id.rv1);
        // The tab holds six items even though the store has seven; the full list below shows all
        // seven.
        TestMedia.waitUntil("the videos", () -> list.getAdapter().getItemCount() == 6);

        idle();
        // Position 1 is v2, so the tab keeps the store's order.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(SimplePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("v2.mp4", play.getStringExtra("title"));
        TestMedia.playable(Store.videos.get(1));
        SimplePlayer player = Robolectric.buildActivity(SimplePlayer.class, play).setup().get();
        idle();
        assertEquals("v2.mp4", ((QMUITopBarLayout) player.findViewById(R.id.topBar)).getTopBar().getTitle().toString());
        // The player starts playing as soon as it is set up.
        assertTrue(((NiceVideoPlayer) player.findViewById(R.id.videoPlayer)).isPlaying());

        // The tab's more button opens the full list.
        page.findViewById(R.id.qtv_more).performClick();
        idle();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), more.getComponent().getClassName());
        PlayerActivity all = Robolectric.buildActivity(PlayerActivity.class, more).setup().get();
        RecyclerView allList = all.findViewById(R.id.rv1);
        TestMedia.waitUntil("the whole list", () -> allList.getAdapter().getItemCount() == 7);
        idle();
        // findViewHolderForAdapterPosition only sees laid-out items, so the seventh row is
        // scrolled into view first.
        allList.scrollToPosition(6);
        idle();
        allList.findViewHolderForAdapterPosition(6).itemView.performClick();
        idle();
        Intent last = shadowOf(all).getNextStartedActivity();
        assertEquals(SimplePlayer.class.getName(), last.getComponent().getClassName());
        assertEquals("v7.mp4", last.getStringExtra("title"));
        // The VIDEO extra carries the file's path, next to its name in title.
        assertEquals(Store.videos.get(6).getPath(), last.getStringExtra("VIDEO"));
    }

    @Test
    public void withoutStorageAccessItExplainsAndAsksThenShowsTheEmptyStore() {
        Store.videos.clear();
        Robolectric.setupContentProvider(Store.class, "media");
        // Access is refused before the main screen starts, so the tab shows its empty view with
        // the permission message.
        storageAccess(AppOpsManager.MODE_ERRORED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = playTab(main);
        View empty = page.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(withText(empty, "未授予储存权限，无法获取本地数据"));

        // The grant button raises an explanation dialog, and its confirm button then opens the
        // all-files-access settings screen for a result.
        withText(empty, "去授权").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(dialog, "存储权限/照片权限说明:用于在添加本地书籍场景中读取和写入相册和文件内容"));
        withText(dialog, "是").performClick();
        idle();
        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        // Access is granted before the result arrives, so the check made on return sees it; a
        // cancelled result still leads to that check.
        storageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        RecyclerView list = page.findViewById(R.id.rv1);
        // With an empty store the list shows its own empty layout, and the permission view is
        // hidden.
        TestMedia.waitUntil("the empty layout", () -> withText(list, "暂无视频") != null);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void simplePlayerWithoutPathCloses() {
        // Started with no extras, the player closes itself during setup.
        assertTrue(Robolectric.buildActivity(SimplePlayer.class).setup().get().isFinishing());
    }

    private static View playTab(MainActivity main) {
        // Tab index 2 is the Play tab. Its fragment is found among those the manager holds.
        main.tabSegment.selectTab(2);
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayFrament) {
                return fragment.requireView();
            }
        }
        throw new AssertionError("no Play tab");
    }

    private static void storageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is keyed by op name, the app's uid and its package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
