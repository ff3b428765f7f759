package com.dalravik.edit.iseven.ad;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalravik.edit.iseven.base.BaseActivity;
import com.dalravik.edit.iseven.view.ImageLayout;
import com.dalravik.edit.iseven.view.ImageLayout2;

import premiere.audio.video.editing.R;

/**
 * A screen that shows ads through AdManager: showAd shows an interstitial and onAdClosed runs
 * once it is closed; showBannerAd fills banner containers.
 */
public abstract class AdActivity extends BaseActivity {

    /**
     * A screen that implements the quick-action overlay's interface listens to the overlay its
     * layout places.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view and runs initViews, so the overlay can be looked up
        // right after.
        super.onCreate(savedInstanceState);
        View overlay = findViewById(R.id.image_layout);
        // The overlay is wired only when its view type matches the listener type this screen
        // implements. A mismatched pair is left without a listener.
        if (overlay instanceof ImageLayout && this instanceof ImageLayout.OnItemClickListener) {
            ((ImageLayout) overlay).setOnItemClickListener((ImageLayout.OnItemClickListener) this);
        } else if (overlay instanceof ImageLayout2 && this instanceof ImageLayout2.OnItemClickListener) {
            ((ImageLayout2) overlay).setOnItemClickListener((ImageLayout2.OnItemClickListener) this);
        }
    }

    public void showAd() {
        // With ads off, onAdClosed runs at once, so the screen's follow-up still happens.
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
        // With ads off, neither container gets a banner.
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
