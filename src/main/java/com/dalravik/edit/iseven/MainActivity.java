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
import com.dalravik.edit.iseven.fragment.AudioFragment;
import com.dalravik.edit.iseven.fragment.PlayFrament;
import com.dalravik.edit.iseven.fragment.SettingFragment;
import com.dalravik.edit.iseven.fragment.ToolFrament;
import com.qmuiteam.qmui.g.e_2;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.qmuiteam.qmui.widget.tab.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import premiere.audio.video.editing.R;

public class MainActivity extends AdActivity {

    @BindView
    QMUITabSegment tabSegment;

    @BindView
    QMUIViewPager viewPager;

    @BindView
    FrameLayout bannerView;

    private ArrayList<BaseFragment> fragments;

    public MainActivity() {
        new HashMap<String, String>();
    }

    /**
     * Fragment order must match the tab order built in initTabSegment: tools, audio, local
     * playback, settings.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(new ToolFrament());
        fragments.add(new AudioFragment());
        fragments.add(new PlayFrament());
        fragments.add(new SettingFragment());
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
        // Swiping is off so pages change only through the tab bar.
        viewPager.setSwipeable(false);
        // Binds the tabs to the pager; the tabs must already have been added, which is why
        // setupViews builds them first.
        tabSegment.M(viewPager, false);
    }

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
        // One builder is reused: each tab takes the builder's state when a(this) is called, so the
        // icon, text and flag setters must precede each call.
        final c tabBuilder = tabSegment.G();
        tabBuilder.j(null, Typeface.DEFAULT_BOLD);
        tabBuilder.g(1f);
        // Same 13 sizing for both normal and selected states so text does not jump on selection.
        tabBuilder.i(e_2.l(this, 13), e_2.l(this, 13));
        tabBuilder.b(false);
        tabBuilder.e(ContextCompat.getDrawable(this, R.mipmap.tab1_nor));
        tabBuilder.f(ContextCompat.getDrawable(this, R.mipmap.tab1_sel));
        tabBuilder.h("视频");
        tabBuilder.b(false);
        tabBuilder.k(false);
        com.qmuiteam.qmui.widget.tab.a index0 = tabBuilder.a(this);
        tabBuilder.e(ContextCompat.getDrawable(this, R.mipmap.tab2_nor));
        tabBuilder.f(ContextCompat.getDrawable(this, R.mipmap.tab2_sel));
        tabBuilder.h("音频");
        tabBuilder.b(false);
        tabBuilder.k(false);
        com.qmuiteam.qmui.widget.tab.a index1 = tabBuilder.a(this);
        tabBuilder.e(ContextCompat.getDrawable(this, R.mipmap.tab3_nor));
        tabBuilder.f(ContextCompat.getDrawable(this, R.mipmap.tab3_sel));
        tabBuilder.h("本地播放");
        tabBuilder.b(false);
        tabBuilder.k(false);
        com.qmuiteam.qmui.widget.tab.a index2 = tabBuilder.a(this);
        tabBuilder.e(ContextCompat.getDrawable(this, R.mipmap.tab5_nor));
        tabBuilder.f(ContextCompat.getDrawable(this, R.mipmap.tab5_sel));
        tabBuilder.h("我的");
        tabBuilder.b(false);
        tabBuilder.k(false);
        com.qmuiteam.qmui.widget.tab.a index3 = tabBuilder.a(this);
        // Adding order sets tab indices 0 to 3, matching the fragment list positions.
        tabSegment.p(index0);
        tabSegment.p(index1);
        tabSegment.p(index2);
        tabSegment.p(index3);
        // Applies the added tabs; without it they are not shown.
        tabSegment.A();
    }

    private void initAdBanner() {
        // Nothing is loaded or shown when ads are disabled.
        if (AdConfig.adsDisabled) return;
        // Ad type 2 needs the manager initialised and preloaded before the banner is requested.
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
    protected void setupViews() {
        // Set before the views are built so the entry uses a fade instead of the default
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);//淡入淡出效果
        initTabSegment();
        initFragments();
        initAdBanner();
    }

}
