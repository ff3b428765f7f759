package com.dalravik.edit.iseven.ad;

import android.view.ViewGroup;

import com.dalravik.edit.iseven.base.BaseActivity;

/**
 * A screen that shows ads through AdManager: showAd shows an interstitial and onAdClosed runs
 * once it is closed; showBannerAd fills banner containers.
 */
public abstract class AdActivity extends BaseActivity {

    public void showAd() {
        if (AdConfig.adsDisabled) {
            onAdClosed();
            return;
        }
        AdManager.getInstance().showInterstitial(this, this::onAdClosed);
    }

    /**
     * Runs after the ad that showAd shows is closed.
     */
    protected void onAdClosed() {
    }

    public void showBannerAd(ViewGroup container) {
        showBannerAd(container, null);
    }

    /**
     * Shows a banner in container, and another in extra when one is given.
     */
    public void showBannerAd(ViewGroup container, ViewGroup extra) {
        if (AdConfig.adsDisabled) {
            return;
        }
        if (container != null) {
            AdManager.getInstance().showBanner(this, container);
        }
        if (extra != null) {
            AdManager.getInstance().showBanner(this, extra);
        }
    }
}
