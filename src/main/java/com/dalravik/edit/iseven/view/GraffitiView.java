package com.dalravik.edit.iseven.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent drawing surface laid over a video: a finger draws strokes in the brush colour and
 * width, or, in eraser mode, wipes strokes away. The strokes live in a bitmap of the view's size
 * (or the size given to setGraffitiSize), which getPaintBit hands out for export.
 */
public class GraffitiView extends View {

    private final Paint mBrush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Bitmap mBitmap;
    private Canvas mCanvas;

    private int mColor = Color.RED;
    private float mGraffitiWidth = 10f;
    private float mEraserWidth = 30f;
    private boolean mEraser;
    /** True once a stroke has been drawn. */
    private boolean mPainted;
    private float mLastX;
    private float mLastY;

    public GraffitiView(Context context) {
        this(context, null);
    }

    public GraffitiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraffitiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBrush.setStyle(Paint.Style.STROKE);
        mBrush.setStrokeJoin(Paint.Join.ROUND);
        mBrush.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Makes a new, empty drawing bitmap of the given size; strokes drawn before are dropped.
     */
    public void setGraffitiSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPainted = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBitmap == null) {
            setGraffitiSize(w, h);
        }
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setEraser(boolean eraser) {
        mEraser = eraser;
    }

    public boolean isEraser() {
        return mEraser;
    }

    public float getGraffitiWidth() {
        return mGraffitiWidth;
    }

    public void setGraffitiWidth(float width) {
        mGraffitiWidth = width;
    }

    public float getEraserWidth() {
        return mEraserWidth;
    }

    public void setEraserWidth(float width) {
        mEraserWidth = width;
    }

    /**
     * Whether anything has been drawn since the drawing bitmap was made.
     */
    public boolean isPaint() {
        return mPainted;
    }

    /**
     * The drawing: strokes on a transparent background, at the drawing bitmap's size.
     */
    public Bitmap getPaintBit() {
        if (mBitmap == null) {
            setGraffitiSize(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        }
        return mBitmap;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A tap leaves a dot.
                drawSegment(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drawSegment(mLastX, mLastY, x, y);
                break;
            default:
                return true;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    /**
     * Draws one piece of the stroke onto the drawing bitmap; round caps join the pieces.
     */
    private void drawSegment(float fromX, float fromY, float toX, float toY) {
        if (mEraser) {
            mBrush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mBrush.setStrokeWidth(mEraserWidth);
        } else {
            mBrush.setXfermode(null);
            mBrush.setColor(mColor);
            mBrush.setStrokeWidth(mGraffitiWidth);
            mPainted = true;
        }
        mCanvas.drawLine(fromX, fromY, toX, toY, mBrush);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
}
