package com.dalravik.edit.iseven.entity;

import com.dalravik.edit.iseven.App;

import g.r;
import g.x.b0;

import java.util.HashMap;

import premiere.audio.video.editing.R;

public final class ChannelIdConfig {

    public static final ChannelIdConfig INSTANCE = new ChannelIdConfig();

    private ChannelIdConfig(){}

    /**
     * Keys must match the channel string resource exactly, including case.
     */
    private static final HashMap<String,Integer> values = b0.e(
            r.a("huawei",8),
            r.a("vivo",9),
            r.a("xiaomi",11),
            r.a("oppo",12),
            r.a("tecent",13),
            r.a("wandoujia",14),
            r.a("three",15),
            r.a("baidu",16),
            r.a("meizu",17)
    );


    /**
     * Returns null for any channel name not in the map, so check for null before unboxing.
     */
    public static final Integer getValue() {
        return values.get(App.getInstance().getString(R.string.channel));
    }

}
