package com.dalravik.edit.iseven.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Plain stand-in for the ad network, which is not rebuilt: it shows nothing, and reports every
 * interstitial and splash ad closed at once, so the screens carry on as after a real ad.
 */
public final class AdManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final AdManager INSTANCE = new AdManager();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in needs no set-up.
     */
    public void init(Context context) {
    }

    /**
     * Preloads the ads; the stand-in has nothing to fetch.
     */
    public void load(boolean force) {
    }

    /**
     * Shows nothing and runs onClosed at once, as when the user closes the ad.
     */
    public void showInterstitial(Activity activity, Runnable onClosed) {
        // onClosed runs on the caller's thread before this returns. A caller's follow-up, such as
        // LauncherActivity.openMain, therefore runs inside the show call.
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * Leaves the banner container empty.
     */
    public void showBanner(Activity activity, ViewGroup container) {
    }

    /**
     * Leaves the feed container empty.
     */
    public void showFeed(Activity activity, ViewGroup container) {
    }

    /**
     * Leaves the splash container empty and runs onClosed at once.
     */
    public void showSplash(Activity activity, ViewGroup container, Runnable onClosed) {
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
