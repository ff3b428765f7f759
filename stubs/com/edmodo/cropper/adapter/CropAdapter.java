// Stand-in for the cropper's ratio list adapter (com.edmodo.cropper.adapter.CropAdapter): a
// RecyclerView adapter listing free, 1:1, 3:4, 4:3, 9:16 and 16:9 as text items built in code.
// setNormalColor(color) colours the items, setSelectedColor(color) the picked one, and the
// listener set with setOnItemClickListener(listener) is told each pick.
package com.edmodo.cropper.adapter;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.edmodo.cropper.b.AspectRatio;

import java.util.Arrays;
import java.util.List;

public class CropAdapter extends RecyclerView.Adapter<CropAdapter.Holder> {

    /** Told the ratio the user picks. */
    public interface OnItemClickListener {
        void onItemClick(AspectRatio ratio);
    }

    private final List<AspectRatio> ratios = Arrays.asList(
            new AspectRatio(),
            new AspectRatio(1, 1),
            new AspectRatio(3, 4),
            new AspectRatio(4, 3),
            new AspectRatio(9, 16),
            new AspectRatio(16, 9));
    private int normalColor = 0xFF999999;
    private int selectedColor = 0xFF000000;
    private int selected = 0;
    private OnItemClickListener listener;

    /** Text colour of the items not picked. */
    public void setNormalColor(int color) {
        normalColor = color;
        notifyDataSetChanged();
    }

    /** Text colour of the picked item. */
    public void setSelectedColor(int color) {
        selectedColor = color;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        int horizontal = dp(parent, 16);
        int vertical = dp(parent, 8);
        text.setPadding(horizontal, vertical, horizontal, vertical);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AspectRatio ratio = ratios.get(position);
        holder.text.setText(ratio.isFixed() ? ratio.getWidth() + ":" + ratio.getHeight() : "自由");
        holder.text.setTextColor(position == selected ? selectedColor : normalColor);
        holder.text.setOnClickListener(view -> {
            int pos = holder.getLayoutPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            selected = pos;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(ratios.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return ratios.size();
    }

    private static int dp(ViewGroup parent, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                parent.getResources().getDisplayMetrics()));
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
