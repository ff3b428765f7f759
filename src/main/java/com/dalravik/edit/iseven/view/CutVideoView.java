package com.dalravik.edit.iseven.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalravik.edit.iseven.util.MediaUtil;

import premiere.audio.video.editing.R;

/**
 * The video trimmer: CropView's two handles over a strip of the video's frames. The handles report
 * the selected range in milliseconds through the listener, as CropView does.
 */
public class CutVideoView extends CropView {

    private ImageView mTrack;
    private Bitmap mStrip;

    public CutVideoView(@NonNull Context context) {
        super(context);
    }

    public CutVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CutVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after layout, like CropView.refreshView(); then fills the track with frames taken
     * evenly from the video at path, one square cell each, stretched to the track's width.
     */
    public void refreshView(String path) {
        refreshView();
        mTrack = findViewById(R.id.iv_crop_music);
        int height = mTrack.getHeight() > 0 ? mTrack.getHeight() : getHeight();
        if (height <= 0) {
            return;
        }
        int count = Math.max(1, Math.min(20, Math.round(mTrack.getWidth() / (float) height)));
        mStrip = Bitmap.createBitmap(count * height, height, Bitmap.Config.ARGB_8888);
        mTrack.setScaleType(ImageView.ScaleType.FIT_XY);
        mTrack.setImageBitmap(mStrip);
        final Bitmap strip = mStrip;
        final int[] loaded = {0};
        MediaUtil.getVideoFrames(path, count, new MediaUtil.FrameListener() {
            @Override
            public void loadItemFrame(final Bitmap bitmap) {
                // Frames arrive off the main thread; each is drawn into its cell on the main one.
                post(() -> {
                    if (strip != mStrip || loaded[0] >= count) {
                        return;
                    }
                    drawCell(strip, loaded[0]++, bitmap);
                    mTrack.invalidate();
                });
            }

            @Override
            public void loadOver() {
            }
        });
    }

    /**
     * Draws the frame centre-cropped into the square cell at index.
     */
    private static void drawCell(Bitmap strip, int index, Bitmap frame) {
        int cell = strip.getHeight();
        int side = Math.min(frame.getWidth(), frame.getHeight());
        int left = (frame.getWidth() - side) / 2;
        int top = (frame.getHeight() - side) / 2;
        Rect src = new Rect(left, top, left + side, top + side);
        Rect dst = new Rect(index * cell, 0, (index + 1) * cell, cell);
        new Canvas(strip).drawBitmap(frame, src, dst, null);
    }

    public interface Listener extends CropView.Listener {
    }
}
