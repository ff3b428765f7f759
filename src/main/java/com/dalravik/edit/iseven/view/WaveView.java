package com.dalravik.edit.iseven.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;

/**
 * Draws the most recent audio samples as vertical lines around the middle of the view, newest on
 * the right; each line's height is the sample's share of the loudest possible sample. Samples may
 * be added from any thread.
 */
public class WaveView extends View {

    /** Horizontal distance between two sample lines, in pixels. */
    private static final int LINE_STEP = 4;
    /** Samples kept before the view has a width. */
    private static final int DEFAULT_CAPACITY = 256;

    private final ArrayDeque<Short> mSamples = new ArrayDeque<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.parseColor("#FB476A"));
        mPaint.setStrokeWidth(2);
    }

    private int capacity() {
        int width = getWidth();
        return width > 0 ? width / LINE_STEP + 1 : DEFAULT_CAPACITY;
    }

    public void addData(short data) {
        synchronized (mSamples) {
            mSamples.addLast(data);
            int capacity = capacity();
            while (mSamples.size() > capacity) {
                mSamples.removeFirst();
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY, getWidth(), centerY, mPaint);
        Short[] samples;
        synchronized (mSamples) {
            samples = mSamples.toArray(new Short[0]);
        }
        // The newest sample sits at the right edge; older ones run leftwards.
        float x = getWidth() - (samples.length - 1) * LINE_STEP;
        for (Short sample : samples) {
            float half = Math.abs(sample) / (float) Short.MAX_VALUE * centerY;
            canvas.drawLine(x, centerY - half, x, centerY + half, mPaint);
            x += LINE_STEP;
        }
    }
}
