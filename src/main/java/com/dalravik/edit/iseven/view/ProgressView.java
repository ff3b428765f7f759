/*
 * Draws a horizontal progress bar as a filled rectangle from the left edge. Its width is the view
 * width times progress over 100, in the paint colour, which defaults to red. onSizeChanged caches
 * the size that onDraw uses, and setProgress stores a new value and invalidates so the bar
 * redraws.
 */
package com.dalravik.edit.iseven.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ProgressView extends View {
    private Paint mPaint;//画笔
    /**
     * Percentage; it is not clamped, so values above 100 would draw past the right edge.
     */
    private int progress = 0;//当前进度的值
    private int mWidth;//控件的宽度
    private int mHeight;//控件的高度

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();//初始化
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);//设置防抖动
        mPaint.setAntiAlias(true);//设置抗锯齿
        mPaint.setStrokeWidth(10);//设置画笔的宽度
        mPaint.setColor(Color.RED);//默认画笔的颜色为红色
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 400 and progress 25 give 400*25/100.0 = 100 px filled. Progress 0 draws a
        // zero-width rectangle.
        canvas.drawRect(0, 0, mWidth * progress / 100.0F, mHeight, mPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Until the first layout both sizes are 0, so nothing visible is drawn.
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * 设置画笔的颜色
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * 设置当前进度的值
     */
    public void setProgress(int progress) {
        // invalidate() schedules the redraw that picks up the new value.
        this.progress = progress;
        invalidate();
    }
}
