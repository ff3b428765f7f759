package com.dalravik.edit.iseven.ad;

/**
 * Ad and analytics settings read at start-up.
 */
public final class AdConfig {
    /**
     * When true no ad is requested: showAd goes straight to onAdClosed and banners stay empty.
     */
    public static boolean adsDisabled = false;

    /**
     * Ad type 2 needs the manager initialised and preloaded before a banner is requested.
     */
    public static int adType = 2;

    /**
     * Key handed to the analytics SDK's preInit; the analytics service is a stand-in, so no key
     * is shipped.
     */
    public static String umengAppKey = "";

    /**
     * Holds only static settings, so it is never instantiated.
     */
    private AdConfig() {
    }
}
