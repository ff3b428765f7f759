// Stand-in for Umeng's UMConfigure (analytics SDK, not served): preInit only logs the app key and
// channel it is given; nothing is sent anywhere.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    public static void preInit(Context context, String appKey, String channel) {
        Log.i("UMConfigure", "preInit appKey=" + appKey + " channel=" + channel);
    }
}
