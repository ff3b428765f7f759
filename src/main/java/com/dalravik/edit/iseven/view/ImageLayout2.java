/*
 * Provides a draggable panel with four image buttons plus delete and save labels, forwarding every
 * click to one OnItemClickListener. Pressing btn4 also makes the delete and save labels visible;
 * nothing in this class hides them again. showView swaps btn4's icon between pause and start.
 * Touches on the panel itself drag it within its parent, clamped to the parent's bounds. Every
 * forward calls the listener directly, so setOnItemClickListener must run before the first click.
 */
package com.dalravik.edit.iseven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import premiere.audio.video.editing.R;

public class ImageLayout2 extends ConstraintLayout implements View.OnClickListener {
    public ImageLayout2(Context context) {
        this(context, null);
    }

    public ImageLayout2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    Context mContext;
    @BindView(R.id.layouPoints)
    ConstraintLayout layouPoints;

    /**
     * Button callbacks map btn1 to btn4 in order; onTvDelete and onTvSave fire for the delete and
     * save labels.
     */
    public interface OnItemClickListener {
        void onImageClick();

        void onImageClick1();

        void onImageClick2();

        void onImageClick3();

        //点击删除
        void onTvDelete();

        //点击保存
        void onTvSave();
    }

    private void addPoints(int left, int top) {
    }

    /**
     * Inflates imgview_point2 into this view. The tvSave and tvDelete locals are captured by the
     * btn4 lambda so that a btn4 press can reveal them.
     */
    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        View inflate = inflate(context, R.layout.imgview_point2, this);
        layouPoints = inflate.findViewById(R.id.layouPoints);
        ImageView btn1 = layouPoints.findViewById(R.id.btn1);
        ImageView btn2 = layouPoints.findViewById(R.id.btn2);
        ImageView btn3 = layouPoints.findViewById(R.id.btn3);
        ImageView btn4 = layouPoints.findViewById(R.id.btn4);//播放暂停
        TextView tvDelete = layouPoints.findViewById(R.id.delete);//删除
        TextView tvSave = layouPoints.findViewById(R.id.save);//保存
        btn1.setOnClickListener(v -> notifyImageClick(v));
        btn2.setOnClickListener(v -> notifyImageClick1(v));
        btn3.setOnClickListener(v -> notifyImageClick2(v));
        btn4.setOnClickListener(v -> revealControlsAndNotify(tvSave, tvDelete, v));
        tvDelete.setOnClickListener(v -> notifyTvDelete(v));
        tvSave.setOnClickListener(v -> notifyTvSave(v));
    }

    /**
     * Passing true sets btn4 to the pause image, and false sets it to the start image.
     */
    public void showView(boolean isShow) {
        ImageView btn4 = layouPoints.findViewById(R.id.btn4);
        Log.d("3", "状态" + isShow);
        btn4.setImageResource(isShow ? R.mipmap.ic_ly_pause : R.mipmap.ic_ly_start);
    }

    /**
     * The listener is not null-checked here, so a click with no listener set throws
     * NullPointerException.
     */
    private void notifyImageClick(View view) {
        mclick.onImageClick();
    }

    private void notifyImageClick1(View view) {
        mclick.onImageClick1();
    }

    private void notifyImageClick2(View v) {
        mclick.onImageClick2();
    }

    /**
     * The labels become visible before the listener runs, so the callback already sees them shown.
     */
    private void revealControlsAndNotify(TextView tvSave, TextView tvDelete, View v) {
        tvSave.setVisibility(VISIBLE);
        tvDelete.setVisibility(VISIBLE);
        mclick.onImageClick3();
    }

    //删除
    private void notifyTvDelete(View view) {
        mclick.onTvDelete();
    }

    //保存
    private void notifyTvSave(View view) {
        mclick.onTvSave();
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
     * Grab point in view-local coordinates, kept from DOWN through every MOVE because the panel
     * follows the finger.
     */
    private float lastX;
    private float lastY;

    /**
     * Uses the same clamped drag as a single-axis example: parent width 600, panel width 250, getX
     * 20 and tranX −50 give −30, so X is set to 0. The parent must be a View. Returning true on
     * every action is what delivers the MOVE events.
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
