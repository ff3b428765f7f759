/*
 * Gives each item in a sectioned grid its insets, where a section is the run of non-header items
 * between two header items of a BaseSectionQuickAdapter laid out by a GridLayoutManager. On the
 * first getItemOffsets call, and whenever the adapter instance changes, it registers an observer
 * whose every callback rebuilds the list of section ranges. On that first call it also converts
 * the four dp sizes to pixels. Each item then gets left and right insets summing to averageGap and
 * rowSpacing on top, with sectionSpacing above its section's first row and below its last. Header
 * items get zero insets, and with any other layout manager or adapter the default offsets are
 * used.
 */
package com.dalravik.edit.iseven.decoration;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GridSectionAverageGapItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * An inclusive range of adapter positions: startPos 3 and endPos 5 give a size of 3. It keeps
     * Object identity for equals.
     */
    private class SectionRange {
        public int startPos = 0;
        public int endPos = 0;

        public boolean contains(int pos) {
            return pos >= startPos && pos <= endPos;
        }

        public int getSize() {
            return endPos - startPos + 1;
        }

        @Override
        public String toString() {
            return "Section{" +
                    "startPos=" + startPos +
                    ", endPos=" + endPos +
                    '}';
        }
    }

    /**
     * Sizes as passed in, in dp; updateSpacing turns them into the pixel fields below.
     */
    private float itemSpacingDp;
    private float rowSpacingDp;
    private float edgeSpacingDp;
    private float sectionSpacingDp;
    /**
     * -1 until updateSpacing has converted the dp values.
     */
    private int itemSpacing = -1;
    private int rowSpacing = -1;
    private int sectionSpacing;

    /**
     * Horizontal inset taken by every item in a row, computed by updateSpacing from the edge and
     * item spacings and the column count.
     */
    private int averageGap;

    private int edgeSpacing;
    /**
     * 用于检测大小变化的section信息列表
     */
    private List<SectionRange> sections;
    /**
     * 用于检测大小变化的适配器
     */
    private BaseSectionQuickAdapter adapter;

    /**
     * 用于检测大小变化的数据改变监听器
     */
    private RecyclerView.AdapterDataObserver adapterObserver;

    public GridSectionAverageGapItemDecoration(float itemSpacingDp, float rowSpacingDp, float edgeSpacingDp, float sectionSpacingDp) {
        this.itemSpacingDp = itemSpacingDp;
        this.rowSpacingDp = rowSpacingDp;
        this.edgeSpacingDp = edgeSpacingDp;
        this.sectionSpacingDp = sectionSpacingDp;
        this.sections = new ArrayList<>();
        this.adapterObserver = new SectionDataObserver() {
            @Override
            public void onChanged() {
                // 数据有变化，需要重新计算section信息
                rebuildSections();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // 数据有变化，需要重新计算section信息
                rebuildSections();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // 数据有变化，需要重新计算section信息
                rebuildSections();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // 数据有变化，需要重新计算section信息
                rebuildSections();
            }
        };
    }


    /**
     * Returns the first range holding pos, or null when none does.
     */
    private SectionRange findSection(int pos) {
        for (SectionRange sr : sections) {
            if (sr.contains(pos)) {
                return sr;
            }
        }
        return null;
    }

    /**
     * pos is the 1-based index inside the section. The last row holds sectionSize % column items,
     * or a full row when that is 0; with 7 items in 3 columns only index 7 counts, and with 6
     * items indexes 4 to 6 do.
     */
    private boolean isLastRow(int pos, int column, int sectionSize) {
        int c = sectionSize % column;
        c = c == 0 ? column : c;
        return pos > sectionSize - c;
    }

    /**
     * Every header item closes the running range at the previous position and starts a
     * new range after it. Does nothing until an adapter is set.
     */
    private void rebuildSections() {
        if (adapter == null) {
            return;
        }

        // Cleared first so ranges from earlier data do not linger.
        sections.clear();

        SectionRange sr = new SectionRange();

        int count = adapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            // Every item must be a SectionEntity or this cast throws.
            com.chad.library.adapter.base.entity.SectionEntity item = (com.chad.library.adapter.base.entity.SectionEntity) adapter.getItem(i);

            if (item != null && item.isHeader()) {
                if (i != 0) {
                    sr.endPos = i - 1;
                    sections.add(sr);
                }

                sr = new SectionRange();
                sr.startPos = i + 1;
            } else {
                sr.endPos = i;
            }
        }

        // Appends the last range, which no later header closed. Tracing header, item, item,
        // header, item gives the ranges 1 to 2 and 4 to 4.
        if (!sections.contains(sr)) {
            sections.add(sr);
        }
    }

    /**
     * Unregisters from the previous adapter so its changes stop rebuilding these ranges, then
     * registers on the new one and builds its ranges at once.
     */
    private void setAdapter(BaseSectionQuickAdapter<com.chad.library.adapter.base.entity.SectionEntity, BaseViewHolder> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        this.adapter = adapter;
        adapter.registerAdapterDataObserver(adapterObserver);
        rebuildSections();
    }

    /**
     * On API 17 and later the metrics come from the RecyclerView's display, which exists only
     * while the view is attached. averageGap spreads 2 edges plus column - 1 inner gaps over the
     * columns with integer division: edge 16, item 8 and 3 columns give (32 + 16) / 3 = 16.
     */
    private void updateSpacing(RecyclerView rv, int column) {
        DisplayMetrics d = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 取得当前的视窗资讯
            rv.getDisplay().getMetrics(d);
        }

        itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemSpacingDp, d);
        rowSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowSpacingDp, d);
        edgeSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, edgeSpacingDp, d);
        sectionSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionSpacingDp, d);

        averageGap = (2 * edgeSpacing + itemSpacing * (column - 1)) / column;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView rv, RecyclerView.State state) {
        if (!(rv.getLayoutManager() instanceof GridLayoutManager) || !(rv.getAdapter() instanceof BaseSectionQuickAdapter)) {
            super.getItemOffsets(outRect, view, rv, state);
            return;
        }

        GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
        BaseSectionQuickAdapter sectionAdapter = (BaseSectionQuickAdapter) rv.getAdapter();

        // A new adapter instance moves the observer over and rebuilds the ranges.
        if (this.adapter != sectionAdapter) {
            setAdapter(sectionAdapter);
        }

        int lmColumn = lm.getSpanCount();

        // 获取去掉header后的位置
        int pos = rv.getChildAdapterPosition(view);
        // Removes the adapter's header layouts so pos indexes the data list that getItem and the
        // ranges use.
        pos = pos - adapter.getHeaderLayoutCount();

        com.chad.library.adapter.base.entity.SectionEntity item = (com.chad.library.adapter.base.entity.SectionEntity) sectionAdapter.getItem(pos);

        if (item == null || item.isHeader()) {
            outRect.set(0, 0, 0, 0);
            return;
        }

        SectionRange sr = findSection(pos);

        // Runs only while the pixel fields still hold -1, so averageGap keeps the span count seen
        // on that first call.
        if (itemSpacing < 0 || rowSpacing < 0) {
            updateSpacing(rv, lmColumn);
        }

        outRect.top = rowSpacing;
        outRect.bottom = 0;
        // Example: in a range starting at position 4, pos 4 gives index 1 and pos 6 gives index 3.
        int indexInSection = (pos + 1) - sr.startPos;
        // Every item's left plus right equals averageGap, and each left is itemSpacing less the
        // right of the item before it. With edge 16, item 8 and average 16, the first column gets
        // 16/0, a middle one 8/8 and the last 0/16, so neighbours are 8 apart. With one column,
        // only the second branch runs, giving edge/edge.
        if (indexInSection % lmColumn == 1) {
            outRect.left = edgeSpacing;
            outRect.right = averageGap - edgeSpacing;
        } else if (indexInSection % lmColumn == 0) {
            outRect.left = averageGap - edgeSpacing;
            outRect.right = edgeSpacing;
        } else {
            // This is edge plus one (itemSpacing - averageGap) step for each column before this
            // one, so the left inset shifts by a fixed amount across the row.
            outRect.left = edgeSpacing + ((indexInSection - 1) % lmColumn) * (itemSpacing - averageGap);
            outRect.right = averageGap - outRect.left;
        }

        // Indexes 1 to lmColumn form the section's first row, which gets sectionSpacing on top in
        // place of rowSpacing.
        if (indexInSection - lmColumn <= 0) {
            outRect.top = sectionSpacing;
        }

        // The section's last row gets sectionSpacing below; other rows keep 0 there because the
        // next row's top carries the gap.
        if (isLastRow(indexInSection, lmColumn, sr.getSize())) {
            outRect.bottom = sectionSpacing;
        }
    }
}
