/*
 * Range selector with two draggable handles over a track image. Dragging a handle moves it within
 * fixed bounds, widens a shade over the excluded part of the track, and reports the selected start
 * and end times scaled from a duration. refreshView records the handles' laid-out positions as the
 * drag bounds, so it has to run after layout and before any drag. setListener supplies the
 * duration and the listener that the times are computed from and reported to. Start and end are
 * kept in fields so each move reports both ends together.
 */
package com.dalravik.edit.iseven.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import premiere.audio.video.editing.R;

public class CropView extends FrameLayout {
    private static final String TAG = CropView.class.getSimpleName();

    private ImageView mCropLeft;
    private ImageView mCropMusic;
    private ImageView mCropRight;

    private View mMusicLeft;
    private View mMusicRight;

    /**
     * Left and right drag limits, the handles' X positions captured by refreshView; mRightCutX is
     * also the length that a handle's X is divided by when it is converted to a time.
     */
    private float mLeftCutX;
    private float mRightCutX;
    /**
     * Touch X inside the handle at ACTION_DOWN. It is not updated on move: the handle follows the
     * finger, so the finger's offset inside it stays near this value, and the difference is the
     * step still to move.
     */
    private float mLastLeftX;
    private float mLastRightX;
    /**
     * -1 until setListener first supplies a duration; times are reported only while it is
     * positive.
     */
    private int mDuration = -1;
    private Listener mListener;
    private int mStartTime;
    private int mEndTime;

    public CropView(@NonNull Context context) {
        this(context, null);
    }

    public CropView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The handle stays at or right of mLeftCutX and at least one handle width left of the right
     * handle, and the left shade spans from 0 to its X. Example: with mRightCutX 600 and duration
     * 10000, moving the left handle to X 150 gives start 150 / 600 * 10000 = 2500.
     */
    private boolean onLeftCropTouch(View v, MotionEvent event) {
        float x = event.getX();
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            mLastLeftX = x;
        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - mLastLeftX;
            if(mCropLeft.getX() + dx<mLeftCutX){
                mCropLeft.setX(mLeftCutX);
            }else {
                mCropLeft.setX(Math.min(mCropLeft.getX() + dx, mCropRight.getX() - mCropLeft.getWidth()));
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMusicLeft.getLayoutParams();
            params.width = (int) mCropLeft.getX();
            mMusicLeft.setLayoutParams(params);
            if (mListener != null && mDuration > 0) {
                mStartTime = (mCropLeft.getX() == 0) ? 0 : (int) (mCropLeft.getX() / mRightCutX * mDuration);
                mListener.onUpdateTime(mStartTime, mEndTime);
            }
        }
        // Returning true consumes the DOWN, so the MOVE events of the same gesture keep arriving
        // at this handle.
        return true;
    }

    /**
     * The handle stays at or left of mRightCutX and at least one handle width right of the left
     * handle, and the right shade spans from its X to the end of the track. Example: with
     * mRightCutX 600 and duration 10000, a right handle at X 450 gives end 10000 - (600 - 450) /
     * 600 * 10000 = 7500; at X 600 the end is exactly the duration.
     */
    private boolean onRightCropTouch(View v, MotionEvent event) {
        float x = event.getX();
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            mLastRightX = x;
        }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - mLastRightX;
            if(mCropRight.getX() + dx>mRightCutX){
                mCropRight.setX(mRightCutX);
            }else {
                mCropRight.setX(Math.max(mCropRight.getX() + dx, mCropLeft.getX() + mCropLeft.getWidth()));
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMusicRight.getLayoutParams();
            params.width = (int) (mCropMusic.getWidth() - mCropRight.getX());
            mMusicRight.setLayoutParams(params);
            if (mListener != null && mDuration > 0) {
                mEndTime = (mCropRight.getX() == mRightCutX) ? mDuration : ((int) (mDuration - ((mRightCutX - mCropRight.getX()) / mRightCutX * mDuration)));
                mListener.onUpdateTime(mStartTime, mEndTime);
            }
        }
        return true;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_crop, this);
        mCropMusic = findViewById(R.id.iv_crop_music);
        mCropLeft = findViewById(R.id.iv_crop_left);
        mCropRight = findViewById(R.id.iv_crop_right);
        mMusicLeft = findViewById(R.id.v_music_left);
        mMusicRight = findViewById(R.id.v_music_right);
        initEvent();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        mCropLeft.setOnTouchListener((v, event) -> onLeftCropTouch(v, event));
        mCropRight.setOnTouchListener((v, event) -> onRightCropTouch(v, event));
    }

    /**
     * Resets to a full selection for a new duration: times go to 0 and the duration, both shades
     * to zero width, and the handles back to the bounds saved by refreshView.
     */
    private void setDuration(int duration) {
        mDuration = duration;
        mStartTime = 0;
        mEndTime = duration;
        mLastLeftX = 0;
        mLastRightX = 0;

        ViewGroup.LayoutParams params = mMusicLeft.getLayoutParams();
        params.width = 0;
        mMusicLeft.setLayoutParams(params);

        params = mMusicRight.getLayoutParams();
        params.width = 0;
        mMusicRight.setLayoutParams(params);

        mCropLeft.setX(mLeftCutX);
        mCropRight.setX(mRightCutX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is sized to the track's layout, which holds the track inset by half a handle on
        // each side and the handles at its ends, and to the handle's height.
        setMeasuredDimension(((View) mCropMusic.getParent()).getMeasuredWidth(), mCropLeft.getMeasuredHeight());
    }

    /**
     * Reads widths and positions that are zero before layout, so it has to be called once the view
     * has been laid out. Insetting the track and both shades by half a handle width on each side
     * makes the track's ends meet the handle centres at the extremes; the shades also take the
     * track's height.
     */
    public void refreshView() {
        int marginX = mCropLeft.getWidth() / 2;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCropMusic.getLayoutParams();
        params.setMarginStart(marginX);
        params.setMarginEnd(marginX);
        mCropMusic.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) mMusicLeft.getLayoutParams();
        params.height = mCropMusic.getHeight();
        params.setMarginStart(marginX);
        params.setMarginEnd(marginX);
        mMusicLeft.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) mMusicRight.getLayoutParams();
        params.height = mCropMusic.getHeight();
        params.setMarginStart(marginX);
        params.setMarginEnd(marginX);
        mMusicRight.setLayoutParams(params);

        mLeftCutX = mCropLeft.getX();
        mRightCutX = mCropRight.getX();
        Log.i(TAG, "mLeftCutX=" + mLeftCutX + ", mRightCutX=" + mRightCutX);
    }

    public void setCropMusicResource(@DrawableRes int resId) {
        mCropMusic.setImageResource(resId);
    }

    public void setCropLeftResource(@DrawableRes int resId) {
        mCropLeft.setImageResource(resId);
    }

    public void setCropRightResource(@DrawableRes int resId) {
        mCropRight.setImageResource(resId);
    }

    /**
     * Colours the two shades that cover the parts of the track outside the selection.
     */
    public void setViewColor(@ColorInt int color) {
        mMusicLeft.setBackgroundColor(color);
        mMusicRight.setBackgroundColor(color);
    }

    /**
     * The first call stores the duration, the full-range end time and the listener. Any later call
     * only resets through setDuration, and its listener argument is not stored.
     */
    public void setListener(int duration, Listener listener) {
        if (mDuration == -1) {
            mDuration = duration;
            mEndTime = duration;
            mListener = listener;
        } else {
            setDuration(duration);
        }
    }

    /**
     * Called after each handle move with both ends, in the same units as the duration.
     */
    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }
}
