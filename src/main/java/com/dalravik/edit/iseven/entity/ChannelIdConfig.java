/*
 * Maps channel names to integer ids. getValue reads the app's channel string resource and looks it
 * up in the static table, returning null for a name not listed. All state is static, and INSTANCE
 * with the private constructor makes just one object available.
 */
package com.dalravik.edit.iseven.entity;

import com.dalravik.edit.iseven.App;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

import premiere.audio.video.editing.R;

public final class ChannelIdConfig {

    public static final ChannelIdConfig INSTANCE = new ChannelIdConfig();

    private ChannelIdConfig(){}

    private static final HashMap<String,Integer> channelIds = MapsKt.hashMapOf(
            TuplesKt.to("huawei",8),
            TuplesKt.to("vivo",9),
            TuplesKt.to("xiaomi",11),
            TuplesKt.to("oppo",12),
            TuplesKt.to("tecent",13),
            TuplesKt.to("wandoujia",14),
            TuplesKt.to("three",15),
            TuplesKt.to("baidu",16),
            TuplesKt.to("meizu",17)
    );


    /**
     * Unboxing this result into an int throws when the channel is not in the table.
     */
    public static final Integer getValue() {
        return channelIds.get(App.getInstance().getString(R.string.channel));
    }

}
