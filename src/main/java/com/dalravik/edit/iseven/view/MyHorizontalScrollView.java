package com.dalravik.edit.iseven.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports the user's scrolling: TOUCH_SCROLL while a finger drags it,
 * FLING while it keeps moving after the finger lifts, and IDLE once it has come to rest. Scrolls
 * made by code (smoothScrollTo) are not reported.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    /** How often the position is checked after the finger lifts, in milliseconds. */
    private static final long CHECK_DELAY = 50;

    private ScrollViewListener mListener;
    private ScrollType mScrollType = ScrollType.IDLE;
    private int mLastCheckedX = -1;

    private final Runnable mScrollCheck = new Runnable() {
        @Override
        public void run() {
            int x = getScrollX();
            if (x == mLastCheckedX) {
                mLastCheckedX = -1;
                report(ScrollType.IDLE);
            } else {
                mLastCheckedX = x;
                report(ScrollType.FLING);
                postDelayed(this, CHECK_DELAY);
            }
        }
    };

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                removeCallbacks(mScrollCheck);
                mLastCheckedX = -1;
                report(ScrollType.TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The first check compares against the position at lift-off.
                mLastCheckedX = getScrollX();
                removeCallbacks(mScrollCheck);
                postDelayed(mScrollCheck, CHECK_DELAY);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollCheck);
        super.onDetachedFromWindow();
    }

    private void report(ScrollType type) {
        // TOUCH_SCROLL and FLING repeat while the strip moves; IDLE is reported once per gesture.
        if (type == ScrollType.IDLE && mScrollType == ScrollType.IDLE) {
            return;
        }
        mScrollType = type;
        if (mListener != null) {
            mListener.onScrollChanged(type, getScrollX());
        }
    }

    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType, int scrollX);
    }
}
