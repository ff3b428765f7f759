package com.dalravik.edit.iseven.decoration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 用于观察section数据变化的监听器
 */
class SectionDataObserver extends RecyclerView.AdapterDataObserver {

}
