/*
 * Checks the three paths of StartActivity's consent dialog and the main screen's four tabs. The
 * consent choice is stored in shared preferences, so each StartActivity built later sees what the
 * one before it stored. Link taps are placed on the link's characters using native text layout,
 * and tab taps and the swipe are sent as raw touch events.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravik.edit.iseven.activity.LauncherActivity;
import com.dalravik.edit.iseven.activity.PrivacyActivity;
import com.dalravik.edit.iseven.activity.StartActivity;
import com.dalravik.edit.iseven.fragment.AudioFragment;
import com.dalravik.edit.iseven.fragment.PlayFrament;
import com.dalravik.edit.iseven.fragment.SettingFragment;
import com.dalravik.edit.iseven.fragment.ToolFrament;
import com.qmuiteam.qmui.widget.tab.QMUITabView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import premiere.audio.video.editing.R;

/** Consent branches (disagree, asked again, straight on after agreeing, the two links) and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstStartTest {

    @Test
    public void disagreeClosesAndAsksAgainAgreeOnceGoesStraightOn() {
        // On the first start, disagreeing must finish the activity and start nothing.
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.disagree).performClick();
        idle();
        assertTrue(first.isFinishing());
        assertFalse(consent.isShowing());
        assertNull(shadowOf(first).getNextStartedActivity());

        // Disagreeing stored nothing, so a second start shows a fresh dialog.
        StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != consent && again.isShowing());
        again.findViewById(R.id.agree).performClick();
        idle();
        // Agreeing stores false under first in LuckyPrivacy; the default of true means the flag
        // was never written.
        assertFalse(second.getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).getBoolean("first", true));
        assertEquals(LauncherActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // With the flag stored, no new dialog is shown, so the latest dialog is still the one from
        // the second start, and the screen finishes straight into LauncherActivity.
        StartActivity third = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertSame(again, ShadowDialog.getLatestDialog());
        assertTrue(third.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics, so a tap lands on the link's words
    public void consentLinksOpenAgreementAndPolicy() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // Lets the message lay out, since tapText needs its Layout.
        idle();
        String[][] links = {{"《用户协议》", "1"}, {"《隐私政策》", "0"}};
        for (String[] link : links) {
            tapText(message, link[0]);
            Intent opened = shadowOf(start).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), opened.getComponent().getClassName());
            // The user agreement opens PrivacyActivity with type 1, the privacy policy with type
            // 0.
            assertEquals(Integer.parseInt(link[1]), opened.getIntExtra("type", -1));
        }
    }

    @Test
    public void fourTabsShowTheirPagesOnTapNotOnSwipe() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        String[] names = {"视频", "音频", "本地播放", "我的"};
        Class<?>[] pages = {ToolFrament.class, AudioFragment.class, PlayFrament.class, SettingFragment.class};
        List<QMUITabView> tabs = new ArrayList<>();
        collect(home.tabSegment, QMUITabView.class, tabs);
        assertEquals(4, tabs.size());
        // Tabs are tapped from last to first, so every tap moves away from the start page 0. Each
        // page's left edge must then equal the pager's scroll offset, which places that page in
        // view.
        for (int i = 3; i >= 0; i--) {
            assertEquals(names[i], home.tabSegment.getTab(i).getText().toString());
            tap(tabs.get(i));
            assertEquals(i, home.viewPager.getCurrentItem());
            androidx.fragment.app.Fragment page = ((androidx.fragment.app.FragmentPagerAdapter) home.viewPager.getAdapter()).getItem(i);
            assertTrue(pages[i].isInstance(page));
            assertEquals(home.viewPager.getScrollX(), page.getView().getLeft());
        }
        swipe(home.viewPager);
        // The swipe ends the loop on page 0 and must leave it there, so swiping does not change
        // pages.
        assertEquals(0, home.viewPager.getCurrentItem());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects matches in depth-first order, parent before children.
     */
    static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /**
     * Each event shares the gesture's down time but takes the current time as its event time.
     */
    static void touch(View v, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger tap at (x, y) in the view's own coordinates. */
    static void tap(View v, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, y, down);
        touch(v, MotionEvent.ACTION_UP, x, y, down);
        idle();
    }

    static void tap(View v) {
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    static void tapText(TextView view, String text) {
        Layout layout = view.getLayout();
        // +1 aims inside the link's text, past its first character.
        int off = view.getText().toString().indexOf(text) + 1;
        while (layout.getLineForOffset(off) != layout.getLineForOffset(off + 1)) off++; // a letter not split by a line end
        int line = layout.getLineForOffset(off);
        // Taps the middle of that character horizontally and of its line vertically, shifted by
        // the padding because Layout coordinates exclude it.
        tap(view, (layout.getPrimaryHorizontal(off) + layout.getPrimaryHorizontal(off + 1)) / 2 + view.getTotalPaddingLeft(),
                (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop());
    }

    /** A quick right-to-left fling across the view. */
    static void swipe(View v) {
        long down = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // The finger starts at 90% of the width and moves 10% every 10 ms for eight steps, down to
        // 10%.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() * 0.9f, y, down);
        for (int i = 1; i <= 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            touch(v, MotionEvent.ACTION_MOVE, v.getWidth() * (0.9f - 0.1f * i), y, down);
        }
        touch(v, MotionEvent.ACTION_UP, v.getWidth() * 0.1f, y, down);
        idle();
        // Runs a further second of looper time so any scrolling set off by the fling can settle
        // before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
