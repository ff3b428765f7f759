package com.dalravik.edit.iseven.util;

import android.app.Application;

/**
 * Sets up the network SDKs at application start. The HTTP stand-in (j.f.i) reads its base address
 * from ApiConfig.baseUrl, or the "api.baseUrl" system property, on each request and builds its own
 * client, so it needs nothing set up here.
 */
public final class SdkInitializer {
    private SdkInitializer() {
    }

    public static void init(Application app) {
    }
}
