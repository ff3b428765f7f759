package com.dalravik.edit.iseven.ad;

import android.view.ViewGroup;

import com.dalravik.edit.iseven.base.BaseFragment;

/**
 * A page that shows ads through AdManager: showAd shows an interstitial and onAdClosed runs once
 * it is closed; showFeedAd fills a feed container.
 */
public abstract class AdFragment extends BaseFragment {

    public void showAd() {
        if (AdConfig.adsDisabled) {
            onAdClosed();
            return;
        }
        // requireActivity throws once the page is detached, so showAd is meant for an attached
        // page.
        AdManager.getInstance().showInterstitial(requireActivity(), this::onAdClosed);
    }

    /**
     * Runs after the ad that showAd shows is closed.
     */
    protected void onAdClosed() {
    }

    public void showFeedAd(ViewGroup container) {
        // With ads off or no container, the page gets no feed ad.
        if (AdConfig.adsDisabled || container == null) {
            return;
        }
        AdManager.getInstance().showFeed(requireActivity(), container);
    }
}
