// Stand-in for NoneVideoPlayerController (com.xiao.nicevideoplayer, not served): a controller
// that shows nothing; the video tools subclass it to hear the player's states and progress.
package com.xiao.nicevideoplayer;

import android.content.Context;

public class NoneVideoPlayerController extends NiceVideoPlayerController {

    public NoneVideoPlayerController(Context context) {
        super(context);
    }

    @Override
    protected void onPlayStateChanged(int playerState) {
    }
}
