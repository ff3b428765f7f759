/*
 * Spaces a grid so neighbouring items sit totalSpacing apart with no inset at the outer left and
 * right edges, and every row after the first gets rowSpacing on top. The column is the adapter
 * position modulo spanCount, so each item must take exactly one column.
 */
package com.dalravik.edit.iseven.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表item间距
 */


public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;//列数
    private int rowSpacing;//垂直间隔
    private int totalSpacing;//水平方向的总间隔

    /**
     * All three values are used directly as pixels.
     */
    public GridSpaceItemDecoration(int spanCount, int rowSpacing , int totalSpacing) {
        this.spanCount = spanCount;
        this.rowSpacing = rowSpacing;
        this.totalSpacing = totalSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int interNum = parent.getChildAdapterPosition(view);//当前的位置
        int mod = interNum % spanCount;//第几列

        //(a+b+c)/3=[a/3]+[b/3]+[c/3]=[(a+1)/3]+[(b+1)/3]+[c/3] 注解：[]表示向下取整的操作符
        outRect.left = totalSpacing * mod / spanCount;//0份、1份、2份
        // With totalSpacing 30 and 3 columns, the columns get 0/20, 10/10 and 20/0: each item
        // gives up 20 of width and each neighbour gap is 20 + 10 = 30.
        outRect.right = totalSpacing - (totalSpacing * (mod + 1) / spanCount);//3份、2份、1份

        if (interNum >= spanCount){//第一行不需要设置top
            outRect.top = rowSpacing;//垂直间隔
        }
    }
}
