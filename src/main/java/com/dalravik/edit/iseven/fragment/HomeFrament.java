/*
 * Lets the user drag an image. The image is sized to 300 by 300 pixels, and on each move event it
 * is animated over 50 ms from its last translation to one derived from the finger's raw screen
 * position. lastX and lastY hold the previous target so the next animation starts from it.
 */
package com.dalravik.edit.iseven.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.dalravik.edit.iseven.ad.AdFragment;

import premiere.audio.video.editing.R;

public class HomeFrament extends AdFragment
{

    @BindView(R.id.image)
    ImageView imageView;
    @BindView(R.id.layout)
    RelativeLayout relativeLayout;
    /**
     * Both start at 0, so the first move animates from the image's laid-out position.
     */
    private int lastX = 0;
    private int lastY = 0;
    private int offsetX;
    private int offsetY;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_ui;
    }

    @Override
    protected void initViews() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(300, 300);
        imageView.setLayoutParams(layoutParams);
        // 设置触控监听事件，拖动时图片跟随手指移动，Y轴额外减去36像素
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The target uses raw screen coordinates minus the offsets.
                        int x = (int)(event.getRawX())-offsetX;
                        // With offsetX and offsetY at their initial 0, a finger at raw (500, 800)
                        // gives a target translation of (500, 764).
                        int y = (int)(event.getRawY())-offsetY-36;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView,"translationX", lastX, x) ;
                        animator.setDuration(50) ;
                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(imageView,"translationY", lastY, y) ;
                        animator2.setDuration(50) ;
                        AnimatorSet set = new AnimatorSet() ;
                        set.play(animator) ;
                        set.play(animator2) ;
                        set.start() ;
                        lastX = x;
                        lastY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Reports a click when the finger lifts, since this listener consumes
                        // every event.
                        imageView.performClick();
                        break;
                }
                // Returning true for ACTION_DOWN is what makes the view receive the later move and
                // up events.
                return true;
            }
        });
    }

    @Override
    protected void onAdClosed() {

    }

}
