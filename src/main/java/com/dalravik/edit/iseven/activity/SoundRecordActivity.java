/*
 * Records microphone audio into a .wav-named file in the app's music directory, showing a live
 * duration and waveform while it runs. Start, save and delete first store an action code in
 * pendingAction, and onAdClosed carries it out later. startRecording both starts and stops; the
 * IdealRecorder StatusListener callbacks keep isRecording, the button icon, the waveform and
 * recordState up to date. Saving writes no audio itself: it reads recordState, which the
 * recorder's save callbacks set, and on success scans the file and posts EventBus events.
 */
package com.dalravik.edit.iseven.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalravik.edit.iseven.App;
import com.dalravik.edit.iseven.R.id;
import com.dalravik.edit.iseven.util.FileNameUtil;
import com.dalravik.edit.iseven.util.PermissionHelper;
import com.dalravik.edit.iseven.ad.AdActivity;
import com.dalravik.edit.iseven.entity.MessageEvent;
import com.dalravik.edit.iseven.entity.PageEvent;
import com.dalravik.edit.iseven.entity.UpdateDataEvent;
import com.dalravik.edit.iseven.view.ImageLayout2;
import com.dalravik.edit.iseven.view.WaveView;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.quexin.pickmedialib.MediaScanner;

import lib.permissions.core.PermissionRequester;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import premiere.audio.video.editing.R;

import tech.oom.idealrecorder.IdealRecorder;
import tech.oom.idealrecorder.StatusListener;

/**
 * Recording screen; every button sets pendingAction, then showAd(), and the queued action runs
 * later in the runnable posted in onAdClosed.
 */
public final class SoundRecordActivity extends AdActivity implements ImageLayout2.OnItemClickListener {
    /**
     * Outcome of the latest recording. UNKNOWN means nothing started or no save reported yet,
     * SAVED follows onFileSaveSuccess, and SAVE_FAILED follows onFileSaveFailed or a delete;
     * showSaveResultDialog branches on it.
     */
    private static final int RECORD_STATE_UNKNOWN = 0;
    private static final int RECORD_STATE_SAVE_FAILED = 1;
    private static final int RECORD_STATE_SAVED = 2;
    /**
     * Codes for the action waiting for the ad to close. ACTION_NONE means nothing is pending and
     * is restored after a dispatch.
     */
    private static final int ACTION_NONE = -1;
    private static final int ACTION_START = 1;
    private static final int ACTION_DISCARD = 2;
    private static final int ACTION_SAVE = 3;
    private static final int ACTION_DELETE = 5;
    /**
     * Only every 60th sample reaches the waveform, which thins the data before drawing.
     */
    private static final int SAMPLE_STEP = 60;

    /**
     * Checked at the top of startRecording; the ACTION_START permission callback sets it to true
     * before it starts.
     */
    private boolean hasPermission = true;
    private int recordState = RECORD_STATE_UNKNOWN;
    /**
     * Path of the current or last recording. It is empty until the first start, replaced on each
     * start, and read by save and delete.
     */
    private String filePath;
    private int pendingAction = ACTION_NONE;
    private boolean isRecording;
    /**
     * Bound to the main looper, so the ticker runs on the UI thread and can set the duration text.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable durationTicker = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // next is the following whole second of uptime: now = 12345 gives 12345 + 655 = 13000,
            // so ticks stay on second boundaries.
            long next = now + (1000 - now % 1000);
            // The ticker reposts itself only while recording. The first tick after recording ends
            // resets recordStartTime, so the next recording counts from zero.
            if (isRecording) {
                handler.postAtTime(this, next);
                // The start time is taken on the first tick, since recordStartTime is 0 until
                // then.
                if (recordStartTime == 0) {
                    recordStartTime = now;
                }
                // Elapsed whole seconds split into hours, minutes and seconds: 3725 s shows
                // 01:02:05.
                long time = (now - recordStartTime) / 1000;
                ((TextView) findViewCached(id.tv_sound_record_duration)).setText(String.format("%02d:%02d:%02d", time / 3600, (time / 60) % 60, time % 60));
            } else {
                recordStartTime = 0;
            }
        }
    };
    private long recordStartTime;

    private IdealRecorder recorder;
    private IdealRecorder.RecordConfig recordConfig;
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sound_record;
    }

    @Override
    protected void initViews() {
        // 设置标题
        ((QMUITopBarLayout) findViewCached(id.topBar)).setTitle("录音");
        ((QMUITopBarLayout) findViewCached(id.topBar)).addLeftBackImageButton().setOnClickListener(v -> finish());

        // 声音录制
        recorder = IdealRecorder.getInstance();
        recordConfig = new IdealRecorder.RecordConfig(
                MediaRecorder.AudioSource.MIC, // 声音信号源
                22050, // 采样率，CD音质44100Hz，语音通信8000Hz
                AudioFormat.CHANNEL_IN_MONO, // 通道，MONO单声道
                AudioFormat.ENCODING_PCM_16BIT); // 采样精确度

        findViewCached(id.iv_sound_record_start).setOnClickListener(v -> {
            pendingAction = ACTION_START;
            // With both permissions already granted it goes straight to the ad; otherwise a dialog
            // explains them first.
            if (PermissionRequester.isGranted(mContext, Manifest.permission.RECORD_AUDIO) && PermissionRequester.isGranted(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAd();
            } else {
                QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity);
                builder.setTitle("授权提醒：使用该功能需要以下权限：");
                builder.setMessage("录音权限：用于录音场景中采集音频\n存储权限/照片权限说明:用于在添加本地图片场景中读取和写入相册和文件内容");
                builder.addAction("取消", CancelDialogListener.INSTANCE);
                // The authorize action requests MANAGE_EXTERNAL_STORAGE through PermissionHelper
                // with showAd as the callback, so ACTION_START is still pending when the ad
                // closes.
                builder.addAction(0, "授权", 2, (dialog, index) -> {
                    PermissionHelper.requestPermissions(activity, () -> showAd(), Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                    dialog.dismiss();
                });
                builder.show();
            }
        });

        findViewCached(id.iv_sound_record_save).setOnClickListener(v -> {
            pendingAction = ACTION_SAVE;
            showAd();
        });

        //获取Banner控件
        showBannerAd((FrameLayout) findViewCached(id.fl_content), findViewById(R.id.bannerView2));
    }

    @Override
    protected void onAdClosed() {
        // The dispatch is posted to the top bar's queue so it runs on the main thread, where the
        // views and dialogs it touches live.
        findViewCached(id.topBar).post(new Runnable() {
            @Override
            public void run() {
                if (pendingAction == ACTION_NONE) return;
                switch (pendingAction) {
                    case ACTION_START:
                        // Permissions are requested again here. startRecording runs only from the
                        // PermissionHelper callback, after hasPermission is set.
                        PermissionHelper.requestPermissions(SoundRecordActivity.this, () -> {
                            hasPermission = true;
                            startRecording();
                        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
                        break;
                    case ACTION_SAVE:
                        showSaveResultDialog();
                        break;
                    case ACTION_DELETE:
                        ((TextView) findViewCached(id.tv_sound_record_duration)).setText("00:00:00");
                        // A running recording is only stopped in this branch; its file is not
                        // removed here.
                        if (isRecording) {
                            recorder.stop();
                            return;
                        } else {
                            if (!(TextUtils.isEmpty(filePath))) {
                                MediaScanner.removeFromMediaStore(mContext, filePath);
                                FileNameUtil.deleteFile(filePath);
                            }
                            // After a delete recordState is SAVE_FAILED, so a later save shows the
                            // failure notice instead of scanning a removed file.
                            recordState = RECORD_STATE_SAVE_FAILED;
                        }
                        break;
                    case ACTION_DISCARD:
                        if (!(TextUtils.isEmpty(filePath))) {
                            MediaScanner.removeFromMediaStore(mContext, filePath);
                            FileNameUtil.deleteFile(filePath);
                        }
                        break;
                    default:

                }
                // Cleared so that a later onAdClosed with no new button press does nothing.
                pendingAction = ACTION_NONE;
            }
        });
    }

    private StatusListener createRecordCallback() {
        return new StatusListener() {
            @Override
            public void onStartRecording() {
                // isRecording is set before the ticker is posted, because the ticker stops
                // rescheduling as soon as it reads false.
                isRecording = true;
                // 开始刷新录音时长
                handler.post(durationTicker);
                Log.d("1", "状态" + isRecording);
                ((QMUIAlphaImageButton) findViewCached(id.iv_sound_record_start)).setImageResource(R.mipmap.ic_record_pause);
            }

            @Override
            public void onStopRecording() {
                isRecording = false;
                Log.d("2", "状态" + isRecording);
                ((QMUIAlphaImageButton) findViewCached(id.iv_sound_record_start)).setImageResource(R.mipmap.ic_record_start);
            }

            @Override
            public void onRecordData(short[] data, int length) {
                // 绘制音谱图
                for (int i = 0; i < length; i += SAMPLE_STEP) {
                    ((WaveView) findViewCached(id.wv_sound_record_wave)).addData(data[i]);
                }
            }

            @Override
            public void onFileSaveFailed(String message) {
                // A failed write removes the file from the media store and from disk, so save
                // reports the failure rather than keeping a broken file.
                recordState = RECORD_STATE_SAVE_FAILED;
                MediaScanner.removeFromMediaStore(mContext, filePath);
                FileNameUtil.deleteFile(filePath);
                Toast.makeText(mContext, "录音保存失败！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFileSaveSuccess(String message) {
                recordState = RECORD_STATE_SAVED;
            }
        };
    }

    private void startRecording() {
        // When hasPermission is false it shows a one-button notice and records nothing.
        if (!hasPermission) {
            QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(mContext);
            builder.setMessage("您未授予相关权限，录音无法使用！");
            builder.addAction("确定", ConfirmDialogListener.INSTANCE);
            builder.show();
            return;
        }

        // 录制中则停止录音
        if (isRecording) {
            recorder.stop();
            return;
        }

        // Only one recording is kept; starting again deletes the previous file, and its saved
        // state goes with it until the new one is saved.
        if (!TextUtils.isEmpty(filePath)) {
            MediaScanner.removeFromMediaStore(mContext, filePath);
            FileNameUtil.deleteFile(filePath);
        }
        recordState = RECORD_STATE_UNKNOWN;

        // Each start gets a new name from FileNameUtil, placed in the app's music directory.
        String fileName = "record_" + FileNameUtil.generateFileName() + ".wav";
        filePath = App.getInstance().getMusicDir() + "/" + fileName;
        recorder.setRecordFilePath(filePath);
        recorder.setRecordConfig(recordConfig);
        // Integer.MAX_VALUE is passed so the recorder does not stop on its own; recording ends
        // only through stop().
        recorder.setMaxRecordTime(Integer.MAX_VALUE);
        recorder.setDataInterval(200L);
        // Each start gets a fresh listener that carries that recording's callbacks.
        recorder.setStatusListener(createRecordCallback());
        recorder.start();
    }

    private MediaPlayer mediaPlayer;

    /**
     * Stops and releases the player, then nulls it, so a second call (onStop runs every time the
     * screen stops) does nothing.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * SAVED scans filePath into the media store, shows a toast and posts two events with no
     * dialog. SAVE_FAILED and UNKNOWN each show a one-button notice.
     */
    private void showSaveResultDialog() {
        QMUIDialog.MessageDialogBuilder confirmDialogBuilder;
        if (recordState == RECORD_STATE_SAVE_FAILED) {
            confirmDialogBuilder = new QMUIDialog.MessageDialogBuilder(mContext);
            confirmDialogBuilder.setMessage("录音保存失败，无法进行确认操作！");
            confirmDialogBuilder.addAction("确定", SaveFailDismissListener.INSTANCE);
        } else if (recordState == RECORD_STATE_SAVED) {
            MediaScanner.scanFile(mContext, filePath);
            Toast.makeText(mContext, "录音已保存！", Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(MessageEvent.soundRecordTurnEvent());
            EventBus.getDefault().post(new UpdateDataEvent());
            return;
        } else {
            confirmDialogBuilder = new QMUIDialog.MessageDialogBuilder(mContext);
            confirmDialogBuilder.setMessage("录音未开始或结束！");
            confirmDialogBuilder.addAction("确定", NotStartedDismissListener.INSTANCE);
        }
        confirmDialogBuilder.show();
    }

    @Override
    public void onTvSave() {
        pendingAction = ACTION_SAVE;
        showAd();
    }

    @Override
    public void onTvDelete() {
        // Delete waits for the ad like the other actions.
        pendingAction = ACTION_DELETE;
        showAd();
    }

    @Override
    public void onImageClick() {
        // Posts PageEvent 0 and closes this screen; onImageClick1 and onImageClick2 do the same
        // with 1 and 2.
        EventBus.getDefault().post(new PageEvent(0));
        finish();
    }

    @Override
    public void onImageClick1() {
        EventBus.getDefault().post(new PageEvent(1));
        finish();
    }

    @Override
    public void onImageClick2() {
        EventBus.getDefault().post(new PageEvent(2));
        finish();
    }

    @Override
    public void onImageClick3() {
        // Queues a start like the start button but skips its permission check before the ad;
        // onAdClosed still requests permissions.
        pendingAction = ACTION_START;
        showAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    /**
     * A recording still running when the screen goes is stopped, so the microphone and the file
     * are let go.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            recorder.stop();
        }
        // The pending tick is removed so it does not run after destroy and touch the views.
        handler.removeCallbacks(durationTicker);
    }


    /**
     * Looks each view up once and caches it by id. A null result is stored but counts as a miss,
     * so it is looked up again on the next call.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
