/*
 * Opens MainActivity on a chosen tab by tapping its tab view, then checks how the feedback screen
 * refuses and accepts text, the intents the policy rows start, the provider text, and the
 * personalised-recommendation toggle against RecommendPrefs. The test sets RecommendPrefs before
 * building the screen, so the toggle's starting icon is known. home and texts are package-visible
 * helpers built on FirstStartTest's collect, idle and tap.
 */
package com.dalravik.edit.iseven;

import static com.dalravik.edit.iseven.FirstStartTest.collect;
import static com.dalravik.edit.iseven.FirstStartTest.idle;
import static com.dalravik.edit.iseven.FirstStartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravik.edit.iseven.activity.FeedbackActivity;
import com.dalravik.edit.iseven.activity.PrivacyActivity;
import com.dalravik.edit.iseven.ad.RecommendPrefs;
import com.qmuiteam.qmui.widget.tab.QMUITabView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import premiere.audio.video.editing.R;

/** The 我的 page: advice, the policy rows, the personalised-recommendation switch (xiaomi channel), the record number. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** MainActivity with the tab at index shown; returns the activity. */
    static MainActivity home(int index) {
        // Tab views are collected from the tab segment in view-tree order, and index picks from
        // that list, so 3 means the fourth tab view found.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        List<QMUITabView> tabs = new ArrayList<>();
        collect(home.tabSegment, QMUITabView.class, tabs);
        tap(tabs.get(index));
        return home;
    }

    /**
     * Joins the text of every TextView under root, each followed by a newline, so a dialog's
     * message can be checked with contains.
     */
    static String texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        StringBuilder all = new StringBuilder();
        for (TextView v : views) all.append(v.getText()).append('\n');
        return all.toString();
    }

    @Test
    public void adviceRefusesEmptyTextAndAcceptsText() {
        MainActivity home = home(3);
        home.findViewById(R.id.qib_advice).performClick();
        Intent advice = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), advice.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, advice).setup().get();

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("   ");
        feedback.findViewById(R.id.btn_submit).performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入您的意见或建议"));
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("导出时能选码率就好了");
        feedback.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void policyRowsSwitchAndRecordNumber() {
        // Starting with the setting off makes the first tap turn it on and the second turn it off
        // again.
        RecommendPrefs.setPersonalized(false);
        MainActivity home = home(3);
        home.findViewById(R.id.qib_private).performClick();
        // The qib_private row's intent carries type 0 and the qib_user row's carries 1, both read
        // with -1 as the default when the extra is absent.
        assertEquals(0, shadowOf(home).getNextStartedActivity().getIntExtra("type", -1));
        idle();
        home.findViewById(R.id.qib_user).performClick();
        idle();
        Intent user = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(1, user.getIntExtra("type", -1));

        TextView provider = home.findViewById(R.id.tv_provider);
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(provider.isShown());
        assertEquals("粤ICP备2023133403号-3A", provider.getText().toString());

        ImageView notice = home.findViewById(R.id.qib_user_notice);
        assertTrue(notice.isShown());
        // The icon starts on the closed resource, matching the stored off value.
        assertEquals(R.mipmap.icon_set_notice_close, shadowOf(notice.getDrawable()).getCreatedFromResId());
        boolean[] states = {true, false};
        // Each tap must flip the stored value, the icon resource and the toast together: on first,
        // then off.
        for (boolean on : states) {
            notice.performClick();
            idle();
            assertEquals(on, RecommendPrefs.isPersonalized());
            assertEquals(on ? R.mipmap.icon_set_notice_open : R.mipmap.icon_set_notice_close,
                    shadowOf(notice.getDrawable()).getCreatedFromResId());
            assertEquals(on ? "个性化推荐已开启" : "个性化推荐已关闭", ShadowToast.getTextOfLatestToast());
        }
    }
}
