/*
 * Data binding mapper for a module that owns no bound layouts of its own. It forwards dependency
 * lookups to two library mappers and names only the default binding id. It resolves no layout
 * tags, so every lookup falls through to a default of null or 0.
 */
package com.dalravik.edit.iseven;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.chad.library.DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int id) {
        return BrNames.brNameArray.get(id);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutResId) {
        // emptyIdArray holds no keys, so get returns 0 and the tag check never throws. The method
        // always yields null, which leaves binding to the dependency mappers.
        if (emptyIdArray.get(layoutResId) > 0 && view.getTag() == null)
            throw new RuntimeException("view must have a tag");
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
                                         int layoutResId) {
        if (views != null && views.length != 0 && emptyIdArray.get(layoutResId) > 0) {
            if (views[0].getTag() == null)
                throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag gives 0, and so does any other tag, because layoutIdMap is empty.
        if (tag == null) return 0;
        Integer tmpVal = LayoutIds.layoutIdMap.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    private static final SparseIntArray emptyIdArray = new SparseIntArray(0);

    private static class BrNames {
        final static SparseArray<String> brNameArray = new SparseArray<>(1);

        static {
            // Id 0 is the catch-all name that data binding uses for all properties.
            brNameArray.put(0, "_all");
        }
    }

    private static class LayoutIds {
        final static HashMap<String, Integer> layoutIdMap = new HashMap<>(0);
    }
}
