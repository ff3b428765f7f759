package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalravik.edit.iseven.activity.LauncherActivity;
import com.dalravik.edit.iseven.activity.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import premiere.audio.video.editing.R;

/** The start as a user sees it: consent, splash, main screen; writes a PNG of each screen to target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void consentSplashThenMainScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        shot(consent.getWindow().getDecorView(), "1-consent");
        consent.findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(start).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), splash.getComponent().getClassName());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, splash).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shot(launcher, "2-splash");
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int tab = 0; tab < 4; tab++) {
            home.tabSegment.selectTab(tab);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab, home.viewPager.getCurrentItem());
            shot(home, "3-main-tab" + tab);
        }
    }

    static void shot(Activity activity, String name) throws Exception {
        shot(activity.getWindow().getDecorView(), name);
    }

    static void shot(View view, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(new File(dir, name + ".png").length() > 0);
    }
}
