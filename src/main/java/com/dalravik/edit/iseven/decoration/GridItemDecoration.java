/*
 * Draws divider strips from one Drawable and reserves space for them in a RecyclerView.
 * getItemOffsets leaves the item at position 0 alone and gives every later item a gap. The gap is
 * the drawable's intrinsic height on top when orientation is VERTICAL, or its intrinsic width on
 * the left when HORIZONTAL; any other orientation value reserves nothing. onDrawOver then paints,
 * for every attached child, a vertical strip ending at its left edge and a horizontal strip ending
 * at its top, whatever the orientation. A null drawable makes both methods return at once.
 */
package com.dalravik.edit.iseven.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Instructions for use 使用说明:
 * 添加item间的分割线
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable drawable;//分割线
    private int orientation;//方向

    /**
     * orientation is LinearLayoutManager.VERTICAL or HORIZONTAL: the side of each item, after the
     * first, that gets the drawable's gap.
     */
    public GridItemDecoration(Drawable drawable, int orientation) {
        this.drawable = drawable;
        this.orientation = orientation;
    }

    /**
     * Runs after the items are drawn, so the strips land on top of any item content they overlap.
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        //没有Drawable 时直接返回
        if (drawable == null) {
            return;
        }

        //垂直方向分割线的X坐标相关
        int left;
        int right;

        //垂直方向分割线的Y坐标相关
        int top;
        int bottom;

        int childCount = parent.getChildCount();//子类个数
        int parentWidth = parent.getWidth();//RecyclerView 的宽度
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

            //水平方向的线 y 轴 上下依赖于 child getTop()，//只绘制内部分割线
            int lineLeft = parent.getPaddingLeft() + child.getPaddingLeft();
            // The horizontal strip's bottom sits at the child's top minus its top margin and it
            // rises one intrinsic height from there; its right end is the parent's full width,
            // with no right padding taken off.
            int lineBottom = child.getTop() - layoutParams.topMargin;
            int lineTop = lineBottom - drawable.getIntrinsicHeight();

            //垂直方向的线 x 轴 左右依赖于child getLeft()
            top = child.getTop() + layoutParams.topMargin;
            bottom = child.getBottom() + layoutParams.bottomMargin;
            // Likewise the vertical strip ends at the child's left minus its left margin and
            // reaches one intrinsic width further left.
            right = child.getLeft() - layoutParams.leftMargin;
            left = right - drawable.getIntrinsicWidth();

            // One drawable serves both strips, so its bounds are reset before each draw call.
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);

            //水平方向的线
            drawable.setBounds(lineLeft, lineTop, parentWidth, lineBottom);
            drawable.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //没有Drawable 时直接返回
        if (drawable == null) {
            return;
        }

        // getChildLayoutPosition returns -1 for a view without a position, which the check below
        // skips as well as position 0.
        int position = parent.getChildLayoutPosition(view);//当前View的位置
//第一个位置不需要绘制
        if (position < 1 ) {
            return ;
        }

        //水平方向,空白的地方画上去
        if (orientation == LinearLayoutManager.VERTICAL) {

            //  这里相当于只在每个子类内部绘制线
            outRect.top = drawable.getIntrinsicHeight();

        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            //  这里相当于只在每个子类内部绘制线
            outRect.left = drawable.getIntrinsicWidth();

        }
    }
}
