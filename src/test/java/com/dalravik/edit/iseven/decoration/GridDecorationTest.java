/*
 * Checks, under Robolectric, the offsets two item decorations give to items of a laid-out
 * RecyclerView. A section grid of four columns must leave even gaps between columns. A divider
 * decoration must add nothing to the first item and put its line's height above the second. Each
 * test builds its list with the list helper and then calls getItemOffsets directly on chosen
 * children, comparing the rects it fills.
 */
package com.dalravik.edit.iseven.decoration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid decorations: the gaps they leave between items. */
@RunWith(RobolectricTestRunner.class)
public class GridDecorationTest {

    @Test
    public void sectionGapsAreEvenAcrossFourColumns() {
        List<SectionEntity> data = new ArrayList<>();
        // Position 0 is the section header (the lambda answers true), and positions 1 to 8 are
        // plain items, so positions 1 to 4 are the row this test reads.
        data.add(() -> true);
        for (int i = 0; i < 8; i++) {
            data.add(() -> false);
        }
        RecyclerView list = list(4, new BaseSectionQuickAdapter<SectionEntity, BaseViewHolder>(
                android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1, data) {
            @Override
            protected void convertHeader(BaseViewHolder holder, SectionEntity item) {
            }

            @Override
            protected void convert(BaseViewHolder holder, SectionEntity item) {
            }
        });
        // The 8 and 16 that the assertions below expect are also passed here.
        GridSectionAverageGapItemDecoration decoration = new GridSectionAverageGapItemDecoration(8, 4, 16, 12);
        // The array is indexed by adapter position, so slot 0 stays unused and row[position] lines
        // up with the child read for it.
        Rect[] row = new Rect[5];
        for (int position = 1; position <= 4; position++) {
            row[position] = new Rect();
            // Child index matches adapter position because the freshly laid-out list starts at its
            // top with no scrolling.
            decoration.getItemOffsets(row[position], list.getChildAt(position), list, null);
        }
        assertEquals(16, row[1].left);
        assertEquals(16, row[4].right);
        for (int position = 1; position < 4; position++) {
            // Only the sum of neighbouring offsets is checked, not how it is split: if column 1
            // gets right 6, column 2 must get left 2.
            assertEquals("gap after column " + position, 8, row[position].right + row[position + 1].left);
        }
    }

    @Test
    public void dividerGapGoesBeforeEachItemButTheFirst() {
        List<String> data = new ArrayList<>();
        data.add("a");
        data.add("b");
        RecyclerView list = list(0, new com.chad.library.adapter.base.BaseQuickAdapter<String, BaseViewHolder>(
                android.R.layout.simple_list_item_1, data) {
            @Override
            protected void convert(BaseViewHolder holder, String item) {
            }
        });
        GradientDrawable line = new GradientDrawable();
        // The drawable's intrinsic height, 3, is the top offset the second item is expected to
        // get.
        line.setSize(3, 3);
        GridItemDecoration decoration = new GridItemDecoration(line, LinearLayoutManager.VERTICAL);
        Rect first = new Rect();
        Rect second = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(0), list, null);
        decoration.getItemOffsets(second, list.getChildAt(1), list, null);
        assertEquals(new Rect(), first);
        assertEquals(new Rect(0, 3, 0, 0), second);
    }

    /** A list, in that many columns or in one, shown in a window and laid out; at mdpi one dp is one pixel. */
    private static RecyclerView list(int columns, RecyclerView.Adapter<?> adapter) {
        // setup() takes the activity through its start-up calls, so the content view set below is
        // attached and can be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // A column count of 0 or less gives a plain vertical list in place of a grid.
        list.setLayoutManager(columns > 0 ? new GridLayoutManager(activity, columns) : new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // This runs the queued layout work on the main looper; without it the list would have no
        // children, and getChildAt would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
