// Stand-in for NiceVideoFilterPlayer (com.xiao.nicevideoplayer, not served; a renderer, so a
// plain stand-in): the filter-capable player of the video tools, here the plain
// NiceVideoPlayer with the two set-up-and-play calls those screens make. No filters are drawn.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.util.AttributeSet;

public class NiceVideoFilterPlayer extends NiceVideoPlayer {

    public NiceVideoFilterPlayer(Context context) {
        super(context);
    }

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the source and plays it. */
    public void setUpStart(String url) {
        setUp(url, null);
        start();
    }

    /** Drops whatever is playing and plays {@code url} instead. */
    public void setUpResetStart(String url) {
        reopen(url);
    }
}
