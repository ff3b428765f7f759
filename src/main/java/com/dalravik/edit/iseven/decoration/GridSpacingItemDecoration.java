/*
 * Spaces grid items evenly after skipping headerCount leading positions, which get zero insets.
 * Without reverse, neighbours sit spacing apart with no outer inset, and rows after the first get
 * rowSpacing on top. With reverse, the outer edges get spacing as well, the first row gets
 * rowSpacing on top and every item gets spacing below.
 */
package com.dalravik.edit.iseven.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;
    private boolean reverse;
    private int rowSpacing;

    /**
     * Stays 0 with the four-argument constructor, so every position is treated as a grid item.
     */
    private int headerCount = 0;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean reverse,int rowSpacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.reverse = reverse;
        this.rowSpacing = rowSpacing;
    }

    /**
     * headerCount comes before rowSpacing here, which is the last argument in both constructors.
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean reverse, int headerCount , int rowSpacing) {
        this(spanCount,spacing,reverse,rowSpacing);
        this.headerCount = headerCount;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int interNum = parent.getChildAdapterPosition(view) - headerCount;
        if (interNum >= 0) {
            int mod = interNum % spanCount;
            if (reverse) {
                // With spacing 30 and 3 columns this gives 30/10, 20/20 and 10/30, so edges and
                // gaps are all 30 while each item gives up 40.
                outRect.left = spacing - (mod * spacing) / spanCount;
                outRect.right = ((mod + 1) * spacing) / spanCount;
                if (interNum < spanCount) { //top edge
                    outRect.top = rowSpacing;
                }
                outRect.bottom = spacing; //item bottom
            } else {
                // The same inputs here give 0/20, 10/10 and 20/0: gaps of 30 and no outer inset.
                outRect.left = (mod * spacing) / spanCount;
                outRect.right = spacing - ((mod + 1) * spacing) / spanCount;
                if (interNum >= spanCount) {
                    outRect.top = rowSpacing;
                }

            }
        }

        else {
            // Header items get no offsets
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }

}
