/*
 * Holds one clip in a merge: the picked MediaModel, fixed and non-null from construction, plus
 * mutable start and end times, a volume, an optional MediaPlayer and a prepared flag. Nothing here
 * checks the values, links them to one another or drives the player; callers set and read each
 * field.
 */
package com.dalravik.edit.iseven.entity;

import android.media.MediaPlayer;

import com.quexin.pickmedialib.MediaModel;

import kotlin.jvm.internal.Intrinsics;

public final class MergeModel {
    private final MediaModel mediaModel;
    /**
     * Both times start at 0 and any value is accepted, including an end before the start.
     */
    private int startTime;
    private int endTime;
    /**
     * A plain flag that changes only through setPrepared.
     */
    private boolean isPrepared;
    private MediaPlayer mediaPlayer;
    private float volume;

    public MergeModel(MediaModel mediaModel) {
        Intrinsics.checkNotNullParameter(mediaModel, "mediaModel");
        this.mediaModel = mediaModel;
        // Volume starts at 1.0 and is not applied to mediaPlayer here.
        this.volume = 1.0f;
    }


    public final int getEndTime() {
        return this.endTime;
    }

    public final MediaModel getMediaModel() {
        return this.mediaModel;
    }

    public final MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    public final int getStartTime() {
        return this.startTime;
    }

    public final float getVolume() {
        return this.volume;
    }

    public final boolean isPrepared() {
        return this.isPrepared;
    }

    public final void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public final void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public final void setPrepared(boolean isPrepared) {
        this.isPrepared = isPrepared;
    }

    public final void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public final void setVolume(float volume) {
        this.volume = volume;
    }
}
