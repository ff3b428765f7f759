/*
 * Application subclass that keeps itself in a static field for global access, installs multidex
 * before anything else runs, starts the app's libraries in onCreate, and hands out storage paths.
 * The path getters build directory strings and create the directories on demand through
 * FileNameUtil.makeDirs, so callers can write into the returned path at once.
 */
package com.dalravik.edit.iseven;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.dalravik.edit.iseven.util.FileNameUtil;
import com.dalravik.edit.iseven.util.SdkInitializer;
import com.dalravik.edit.iseven.ad.AdConfig;
import com.qmuiteam.qmui.arch.SwipeBackActivityManager;
import com.umeng.commonsdk.UMConfigure;

import lib.permissions.core.PermissionRequester;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import org.litepal.LitePal;

import premiere.audio.video.editing.R;

import tech.oom.idealrecorder.RecorderContext;

public class App extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public void copyToClipboard(String content) {
        ClipboardManager cm = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
        ClipData clipData = ClipData.newPlainText("text", content);
        cm.setPrimaryClip(clipData);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because multidex needs the attached base context, and
        // before onCreate so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    public String getMusicDir() {
        // The result is the public Music directory plus the app name, such as .../Music/<app
        // name>; the printed value is whatever makeDirs returns.
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileNameUtil.makeDirs(dir));
        return dir;
    }

    public String getCacheDirPath() {
        File file = getExternalCacheDir();
        String path;
        // Falls back to the internal cache when external storage gives null or a directory that
        // does not exist.
        if (file != null && file.exists()) {
            path = file.getAbsolutePath();
        } else {
            path = getCacheDir().getAbsolutePath();
        }
        return path;
    }

    public String getTempDir() {
        String path = getCacheDirPath() + "/temp";
        FileNameUtil.makeDirs(path);
        return path;
    }

    public String getMoviesDir() {
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileNameUtil.makeDirs(dir));
        return dir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PermissionRequester.setScopedStorage(true);
        SwipeBackActivityManager.init(this);
        SdkInitializer.init(this);
        LitePal.initialize(this);
        RecorderContext.init(this);
        UMConfigure.preInit(this, AdConfig.umengAppKey, getString(premiere.audio.video.editing.R.string.channel));
        RxFFmpegInvoke.getInstance().setDebug(false);
    }
}
