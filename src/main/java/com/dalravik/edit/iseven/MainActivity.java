/*
 * Main screen with a bottom tab bar, a four-page pager and a banner ad slot. initViews, called
 * through the AdActivity base, builds the tabs first, then the fragments and adapter, then links
 * the tabs to the pager, so tab i and page i show the same screen. It then sets up the banner and
 * registers for PageEvent messages that switch tabs. The event registration made there is released
 * in onDestroy.
 */
package com.dalravik.edit.iseven;

import android.graphics.Typeface;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.BindView;

import com.dalravik.edit.iseven.ad.AdActivity;
import com.dalravik.edit.iseven.ad.AdConfig;
import com.dalravik.edit.iseven.ad.AdManager;
import com.dalravik.edit.iseven.base.BaseFragment;
import com.dalravik.edit.iseven.entity.PageEvent;
import com.dalravik.edit.iseven.fragment.AudioFragment;
import com.dalravik.edit.iseven.fragment.PlayFrament;
import com.dalravik.edit.iseven.fragment.SettingFragment;
import com.dalravik.edit.iseven.fragment.ToolFrament;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import premiere.audio.video.editing.R;

public class MainActivity extends AdActivity {

    @BindView(R.id.tabs)
    QMUITabSegment tabSegment;

    @BindView(R.id.pager)
    QMUIViewPager viewPager;

    @BindView(R.id.bannerView)
    FrameLayout bannerView;

    /**
     * List order is the page order: ToolFrament, AudioFragment, PlayFrament and SettingFragment
     * match the first to fourth tab added in initTabSegment.
     */
    private ArrayList<BaseFragment> fragments;

    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(new ToolFrament());
        fragments.add(new AudioFragment());
        fragments.add(new PlayFrament());
        fragments.add(new SettingFragment());
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
        // Swiping is off, so pages change only through the tab bar or selectTab.
        viewPager.setSwipeable(false);
        // Binds the tabs to the pager; the tabs must already have been added, which is why
        // initViews builds them first.
        tabSegment.setupWithViewPager(viewPager, false);
    }

    /**
     * Serves the fragments list by position; the count and the items come straight from that list,
     * which the adapter shares rather than copies.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> fragmentList;

        public TabPagerAdapter(@NonNull FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            fragmentList = fragments;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }
    }


    private void initTabSegment() {
        // One builder is reused: each tab takes the builder's state when build(this) is called, so the
        // icon, text and flag setters must precede each call.
        final QMUITabBuilder tabBuilder = tabSegment.tabBuilder();
        tabBuilder.setTypeface(null, Typeface.DEFAULT_BOLD);
        tabBuilder.setSelectedIconScale(1f);
        // Both the normal and the selected text use the same 13sp size, converted to pixels, so a
        // tab's label does not change size when it is selected.
        tabBuilder.setTextSize(QMUIDisplayHelper.sp2px(this, 13), QMUIDisplayHelper.sp2px(this, 13));
        tabBuilder.setDynamicChangeIconColor(false);
        tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab1_nor));
        tabBuilder.setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab1_sel));
        tabBuilder.setText("视频");
        tabBuilder.setDynamicChangeIconColor(false);
        tabBuilder.skinChangeWithTintColor(false);
        QMUITab videoTab = tabBuilder.build(this);
        tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab2_nor));
        tabBuilder.setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab2_sel));
        tabBuilder.setText("音频");
        tabBuilder.setDynamicChangeIconColor(false);
        tabBuilder.skinChangeWithTintColor(false);
        QMUITab audioTab = tabBuilder.build(this);
        tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab3_nor));
        tabBuilder.setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab3_sel));
        tabBuilder.setText("本地播放");
        tabBuilder.setDynamicChangeIconColor(false);
        tabBuilder.skinChangeWithTintColor(false);
        QMUITab playTab = tabBuilder.build(this);
        tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab5_nor));
        tabBuilder.setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab5_sel));
        tabBuilder.setText("我的");
        tabBuilder.setDynamicChangeIconColor(false);
        tabBuilder.skinChangeWithTintColor(false);
        QMUITab settingTab = tabBuilder.build(this);
        // The order of adding fixes each tab's index from 0 to 3, which both PageEvent pages and
        // pager positions use; notifyDataChanged then redraws the bar.
        tabSegment.addTab(videoTab);
        tabSegment.addTab(audioTab);
        tabSegment.addTab(playTab);
        tabSegment.addTab(settingTab);
        tabSegment.notifyDataChanged();
    }

    private void initAdBanner() {
        // Nothing is loaded or shown when ads are disabled.
        if (AdConfig.adsDisabled) return;
        // For ad type 2, the AdManager singleton is bound to this activity and starts a load
        // before the banner is requested; other types go straight to showBannerAd.
        if (AdConfig.adType == 2) {
            AdManager adManager = AdManager.getInstance();
            adManager.init(this);
            adManager.load(false);
        }
        showBannerAd(bannerView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);//淡入淡出效果
        initTabSegment();
        initFragments();
        initAdBanner();
        // Registered last, after the tabs exist, because onPageEvent calls selectTab on them.
        EventBus.getDefault().register(this);
    }

    /**
     * A tool screen's overlay asks for a tab of this screen, then closes itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageEvent(PageEvent event) {
        // The event's page is used as a tab index; for example, page 2 selects the third tab and,
        // through the pager link, the PlayFrament page.
        tabSegment.selectTab(event.getPage());
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from delivering events to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
