/*
 * Provides a draggable panel holding four image buttons. Each button's click goes to one
 * registered OnItemClickListener callback, and the host can swap the fourth button's icon between
 * pause and start. All constructors funnel into initView, which inflates the layout into this view
 * and wires the buttons. The listener may be set at any time because each forward checks it for
 * null. Touches that reach the panel itself move it inside its parent, clamped to the parent's
 * bounds.
 */
package com.dalravik.edit.iseven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import premiere.audio.video.editing.R;

public class ImageLayout extends ConstraintLayout implements View.OnClickListener {
    public ImageLayout(Context context) {
        this(context, null);
    }

    public ImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    Context mContext;
    @BindView(R.id.layouPoints)
    ConstraintLayout layouPoints;

    /**
     * Callbacks in button order: onImageClick for btn1, onImageClick1 for btn2, onImageClick2 for
     * btn3 and onImageClick3 for btn4.
     */
    public interface OnItemClickListener {
        void onImageClick();

        void onImageClick1();

        void onImageClick2();

        void onImageClick3();
    }


    /**
     * Inflating with this view as root attaches imgview_point and returns this layout, so
     * layouPoints is looked up inside it. The four lookups assume every button id exists in that
     * layout.
     */
    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        View inflate = inflate(context, R.layout.imgview_point, this);
        layouPoints = inflate.findViewById(R.id.layouPoints);
        ImageView btn1 = layouPoints.findViewById(R.id.btn1);
        ImageView btn2 = layouPoints.findViewById(R.id.btn2);
        ImageView btn3 = layouPoints.findViewById(R.id.btn3);
        ImageView btn4 = layouPoints.findViewById(R.id.btn4);
        btn1.setOnClickListener(v -> notifyImageClick(v));
        btn2.setOnClickListener(v -> notifyImageClick1(v));
        btn3.setOnClickListener(v -> notifyImageClick2(v));
        btn4.setOnClickListener(v -> notifyImageClick3(v));
    }

    /**
     * Passing true shows the pause image on btn4, and false shows the start image. The button is
     * looked up again on each call.
     */
    public void showView(boolean isShow) {
        ImageView btn4 = layouPoints.findViewById(R.id.btn4);
        Log.d("3", "状态" + isShow);
        btn4.setImageResource(isShow ? R.mipmap.ic_ly_pause : R.mipmap.ic_ly_start);
    }

    /**
     * A click that arrives before setOnItemClickListener, or after the listener is set to null, is
     * dropped.
     */
    private void notifyImageClick(View view) {
        if (mclick != null) {
            mclick.onImageClick();
        }
    }

    private void notifyImageClick1(View view) {
        if (mclick != null) {
            mclick.onImageClick1();
        }
    }


    private void notifyImageClick2(View v) {
        if (mclick != null) {
            mclick.onImageClick2();
        }
    }

    private void notifyImageClick3(View v) {
        if (mclick != null) {
            mclick.onImageClick3();
        }
    }

    //监听器
    OnItemClickListener mclick;

    public void setOnItemClickListener(OnItemClickListener mclick) {
        this.mclick = mclick;
    }


    /**
     * 显示被点击控件的标签位置
     *
     * @param v 传入被点击的控件
     */
    @Override
    public void onClick(View v) {
        //获取标签
        final int pos = (int) v.getTag();
        //显示
        Toast.makeText(getContext(), "pos : " + pos, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }


    /**
     * Touch-down point in the panel's own coordinates. The panel moves with the finger, so this
     * point stays under it and is not updated on MOVE.
     */
    private float lastX;
    private float lastY;

    /**
     * Moves the panel by the offset from the touch-down point and clamps each axis to [0, parent
     * size minus own size]. Example: parent height 1000, panel height 200, getY 750 and tranY 100
     * give 850, which is above 800, so Y becomes 800. The parent must be a View or the cast
     * throws. Returning true keeps MOVE events coming here; touches on the clickable buttons are
     * consumed by the buttons and do not drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // 记录按下的事件
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                // 记录移动的距离
                float tranX = event.getX() - lastX;
                float tranY = event.getY() - lastY;

                // 相对移动
                if (getY() + tranY < 0) {//处理顶部view放不进
                    setY(0);
                } else if ((getY() + tranY) > ((View) getParent()).getHeight() - getHeight()) {//处理底部view放不进
                    setY(((View) getParent()).getHeight() - getHeight());
                } else {
                    setY(getY() + tranY);
                }

                //处理左右移动
                if (getX() + tranX < 0) {
                    setX(0);
                } else if (getX() + tranX > ((View) getParent()).getWidth() - getWidth()) {
                    setX(((View) getParent()).getWidth() - getWidth());
                } else {
                    // 相对移动
                    setX(getX() + tranX);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }
}
