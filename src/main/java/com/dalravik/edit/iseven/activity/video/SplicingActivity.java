/*
 * Lets the user build a list of up to five videos, shown as rows of thumbnails, and joins them
 * into one MP4 with FFmpeg. The starting video comes from getVideoPath and gets no delete button.
 * Each picked video is appended after its own delete button, so getVideoPaths, the child order of
 * ll_splicing and currentIndex have to stay in step. Tapping an item, or playNext, calls
 * selectItem, which moves the border highlight and restarts the player on that path. exportVideo
 * builds a filter graph over all listed paths and adds audio streams only when every file has an
 * audio track.
 */
package com.dalravik.edit.iseven.activity.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.dalravik.edit.iseven.App;
import com.dalravik.edit.iseven.R.id;
import com.dalravik.edit.iseven.util.MediaUtil;
import com.dalravik.edit.iseven.util.FileNameUtil;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.quexin.pickmedialib.MediaScanner;
import com.quexin.pickmedialib.PickerMediaContract;
import com.quexin.pickmedialib.PickerMediaParameter;
import com.quexin.pickmedialib.PickerMediaResult;
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.anko.internals.AnkoInternals;

import premiere.audio.video.editing.R;

public final class SplicingActivity extends BaseFunctionActivity {
   /**
    * Target frame size for every input during export; it stays 0 until readVideoSize copies it
    * from the player.
    */
   private int videoWidth;
   private int videoHeight;
   /**
    * Holds a dp value until initViews converts it to pixels in place, as do itemHeight and
    * buttonSize.
    */
   private int thumbWidth = 24;
   private int itemHeight = 42;
   private int buttonSize = 22;
   /**
    * Position in getVideoPaths of the video now playing and highlighted; item k sits at child k *
    * 2 of ll_splicing.
    */
   private int currentIndex;
   /**
    * Created lazily by findCachedView and keyed by view id.
    */
   private HashMap viewCache;
   public static final SplicingActivity.Companion companion = new SplicingActivity.Companion(null);

   @Override
   protected int getLayoutId() {
      return R.layout.activity_fun_splicing;
   }

   @Override
   protected boolean isAutoPlayEnabled() {
      return false;
   }

   @Override
   protected void initViews() {
      // The sizes are converted before addItemView runs, because thumbnails and rows read them in
      // pixels.
      super.initViews();
      ((QMUITopBarLayout)this.findCachedView(id.topBar)).setTitle("视频拼接");
      this.showBannerAd((FrameLayout)this.findCachedView(id.fl_container1), (FrameLayout)this.findCachedView(id.fl_container2));
      this.thumbWidth = QMUIDisplayHelper.dp2px(this.mContext, this.thumbWidth);
      this.itemHeight = QMUIDisplayHelper.dp2px(this.mContext, this.itemHeight);
      this.buttonSize = QMUIDisplayHelper.dp2px(this.mContext, this.buttonSize);
      // The starting video goes in without a delete button and with the highlight border, matching
      // currentIndex 0.
      this.addItemView(false, this.getVideoPath());
      final ActivityResultLauncher pickLauncher = this.registerForActivityResult(new PickerMediaContract(), new ActivityResultCallback<PickerMediaResult>() {
         @Override
         public final void onActivityResult(PickerMediaResult it) {
            // Only the first picked result is used, since the picker is launched for a single
            // video.
            if(it.isPicked()) {
               SplicingActivity.this.addItemView(true, it.getResultData().get(0).getPath());
            }

         }
      });
      ((QMUIAlphaImageButton)this.findCachedView(id.qib_add)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // The list is capped at five videos; at that count a tip is shown instead of opening
            // the picker.
            if(SplicingActivity.this.getVideoPaths().size() == 5) {
               SplicingActivity.this.showNormalTip(SplicingActivity.this.findCachedView(id.topBar), "最多5个视频");
            } else {
               PickerMediaParameter parameter = new PickerMediaParameter();
               parameter.video();
               pickLauncher.launch(parameter);
            }

         }
      });
   }

   @Override
   public void exportVideo() {
      // With only the starting video there is nothing to join, so export stops here with a tip.
      if(this.getVideoPaths().size() == 1) {
         this.showNormalTip(this.findCachedView(id.topBar), "未拼接视频，无需导出");
      } else {
         this.showLoading("正在导出");
         // The output file goes in the app's movies folder under a timestamped name, so each
         // export gets a new file.
         String savePath = App.getInstance().getMoviesDir() + "/VID_" + FileNameUtil.timeStamp() + ".mp4";
         RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
         StringBuilder filterBuilder = new StringBuilder();
         Iterator<String> iterator = this.getVideoPaths().iterator();
         int i = 0;

         // every input is scaled to the size of the first video
         while(iterator.hasNext()) {
            String videoPath = iterator.next();
            cmdList.append("-i");
            cmdList.append(videoPath);
            // For two inputs at 1280 by 720, this loop yields
            // "[0:v]scale=1280:720,setdar=1280/720[outv0];[1:v]scale=1280:720,setdar=1280/720[outv1];".
            filterBuilder.append("[" + i + ":v]scale=" + this.videoWidth + ":" + this.videoHeight + ",");
            filterBuilder.append("setdar=" + this.videoWidth + "/" + this.videoHeight + "[outv" + i + "];");
            ++i;
         }

         int count = this.getVideoPaths().size();

         // Lists the scaled labels in input order, here "[outv0][outv1]", as the inputs of the
         // video concat filter.
         for(int index = 0; index < count; ++index) {
            filterBuilder.append("[outv");
            filterBuilder.append(String.valueOf(index));
            filterBuilder.append("]");
         }

         filterBuilder.append("concat=n=");
         filterBuilder.append(String.valueOf(this.getVideoPaths().size()));
         // With two inputs this gives "concat=n=2:v=1:a=0[outv]", one joined video stream with no
         // audio.
         filterBuilder.append(":v=1:a=0[outv]");
         // audio is only concatenated when every input has an audio track
         boolean withAudio = this.allHaveAudioTracks();
         if(withAudio) {
            filterBuilder.append(";");
            int audioCount = this.getVideoPaths().size();

            // Audio takes each input's own stream, "[0:a][1:a]", since it needs no scaling.
            for(int index = 0; index < audioCount; ++index) {
               filterBuilder.append("[");
               filterBuilder.append(String.valueOf(index));
               filterBuilder.append(":a]");
            }

            filterBuilder.append("concat=n=");
            filterBuilder.append(String.valueOf(this.getVideoPaths().size()));
            filterBuilder.append(":v=0:a=1[outa]");
         }

         cmdList.append("-filter_complex");
         cmdList.append(filterBuilder.toString());
         // The joined video label, and the audio label when it was built, are mapped as the output
         // streams.
         cmdList.append("-map").append("[outv]");
         if(withAudio) {
            cmdList.append("-map").append("[outa]");
         }

         // superfast is an FFmpeg encoder preset that favours encoding speed over output size.
         cmdList.append("-preset").append("superfast");
         cmdList.append(savePath);
         String[] args = cmdList.build();

         // Each argument is printed to standard output.
         for(String arg : args) {
            System.out.println(arg);
         }

         // The command runs through RxJava, and the subscriber the base class builds for savePath
         // receives the outcome.
         RxFFmpegInvoke.getInstance().runCommandRxJava(cmdList.build()).subscribe(this.createExportSubscriber(savePath));
      }
   }

   @Override
   protected void onExportSuccess(String savePath) {
      // Scanning registers the new file with the media store, then the screen closes.
      MediaScanner.scanFile(this.mContext, savePath);
      Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show();
      this.finish();
   }

   @Override
   protected void readVideoSize() {
      // Only the first size read while either side is 0 is kept; once both are set, later calls
      // change nothing.
      if(this.videoWidth == 0 || this.videoHeight == 0) {
         this.videoWidth = ((NiceVideoFilterPlayer)this.findCachedView(id.video_player)).getVideoWidth();
         this.videoHeight = ((NiceVideoFilterPlayer)this.findCachedView(id.video_player)).getVideoHeight();
      }

   }

   @Override
   protected void showErrorDialog(String message) {
      // A null or empty message falls back to the default failure text; the dialog can be closed
      // only through its button.
      QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this.mContext).setMessage(message != null && message.length() != 0 ? message : "拼接失败，视频有误或格式不支持！").setCancelable(false);
      builder = builder.setCanceledOnTouchOutside(false);
      builder.addAction("确定", DismissDialogListener.INSTANCE).show();
   }

   @Override
   protected void playNext() {
      // Wraps to the first video after the last, so with three videos index 2 moves to 0.
      int index = this.currentIndex + 1;
      if(index >= this.getVideoPaths().size()) {
         index = 0;
      }

      this.selectItem(index);
   }

   /**
    * Opens each path with MediaExtractor and returns false as soon as one file has no audio track.
    */
   private final boolean allHaveAudioTracks() {
      for(String path : this.getVideoPaths()) {
         MediaExtractor mie = new MediaExtractor();
         try {
            mie.setDataSource(path);
            // A result of -1 means no audio track, and the extractor is released before returning
            // false.
            if(MediaUtil.selectAudioTrack(mie) == -1) {
               mie.release();
               return false;
            }

            mie.release();
         } catch (Exception e) {
            e.printStackTrace();
            mie.release();
         }
      }

      return true;
   }

   private final void addItemView(boolean needAdd, final String path) {
      // Each item is a rounded, horizontal row of thumbnails, as tall as itemHeight and as wide as
      // its frames.
      final QMUILinearLayout itemLayout = new QMUILinearLayout(this.mContext);
      itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.itemHeight));
      itemLayout.setRadius(QMUIDisplayHelper.dp2px(this.mContext, 5));
      itemLayout.setOrientation(LinearLayout.HORIZONTAL);
      itemLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // every added item is preceded by its delete button
            int index = ((LinearLayout)SplicingActivity.this.findCachedView(id.ll_splicing)).indexOfChild(itemLayout) / 2;
            if(index != SplicingActivity.this.currentIndex) {
               SplicingActivity.this.selectItem(index);
            }

         }
      });
      // Asks for 8 frames; each arrives through loadItemFrame, and loadOver follows once loading
      // ends.
      MediaUtil.getVideoFrames(path, 8, new MediaUtil.FrameListener() {
         @Override
         public void loadItemFrame(final Bitmap bitmap) {
            // Views may only be changed on the UI thread, so each thumbnail is added there.
            SplicingActivity.this.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  ImageView item = new ImageView(SplicingActivity.this.mContext);
                  item.setLayoutParams(new ViewGroup.LayoutParams(SplicingActivity.this.thumbWidth, SplicingActivity.this.itemHeight));
                  item.setScaleType(ImageView.ScaleType.CENTER_CROP);
                  item.setImageBitmap(bitmap);
                  itemLayout.addView(item);
               }
            });
         }

         @Override
         public void loadOver() {
            HorizontalScrollView scrollView = (HorizontalScrollView)SplicingActivity.this.findCachedView(id.scroll_splicing);
            Runnable scrollToEnd = new Runnable() {
               @Override
               public final void run() {
                  ((HorizontalScrollView)SplicingActivity.this.findCachedView(id.scroll_splicing)).fullScroll(View.FOCUS_RIGHT);
               }
            };
            // The delay lets the last thumbnails lay out before scrolling.
            scrollView.postDelayed(scrollToEnd, 200L);
         }
      });
      // Picked videos get a delete button placed before the item, keeping the button-then-item
      // pair order.
      if(needAdd) {
         final QMUIAlphaImageButton deleteBtn = new QMUIAlphaImageButton(this.mContext);
         deleteBtn.setLayoutParams(new LinearLayout.LayoutParams(this.buttonSize, this.buttonSize));
         deleteBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         deleteBtn.setImageResource(R.mipmap.ic_video_remove);
         deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               // Index 0 belongs to the starting video, which has no delete button, so
               // selectItem(0) below always finds a valid path.
               int index = ((LinearLayout)SplicingActivity.this.findCachedView(id.ll_splicing)).indexOfChild(itemLayout) / 2;
               // Resets to the first video before removal, because the removed item's index will
               // no longer exist in getVideoPaths; a later current item moves down one place.
               if(SplicingActivity.this.currentIndex == index) {
                  SplicingActivity.this.selectItem(0);
               } else if(SplicingActivity.this.currentIndex > index) {
                  --SplicingActivity.this.currentIndex;
               }

               ((LinearLayout)SplicingActivity.this.findCachedView(id.ll_splicing)).removeView(deleteBtn);
               ((LinearLayout)SplicingActivity.this.findCachedView(id.ll_splicing)).removeView(itemLayout);
               // Removed by position, so a video picked twice loses the entry of this view.
               SplicingActivity.this.getVideoPaths().remove(index);
            }
         });
         ((LinearLayout)this.findCachedView(id.ll_splicing)).addView(deleteBtn);
      } else {
         itemLayout.setBorderColor(ContextCompat.getColor(this.mContext, R.color.colorPrimary));
         itemLayout.setBorderWidth(QMUIDisplayHelper.dp2px(this.mContext, 1));
      }

      ((LinearLayout)this.findCachedView(id.ll_splicing)).addView(itemLayout);
      // The path is appended after the views, so its list position matches the item's position in
      // the layout.
      this.getVideoPaths().add(path);
   }

   private final void selectItem(int index) {
      LinearLayout splicingLayout = (LinearLayout)this.findCachedView(id.ll_splicing);
      int count = splicingLayout.getChildCount();

      for(int i = 0; i < count; ++i) {
         // Even children are items and odd children are delete buttons, so only even positions get
         // their borders cleared.
         if(i % 2 == 0) {
            View child = splicingLayout.getChildAt(i);
            if(child instanceof QMUILinearLayout) {
               QMUILinearLayout itemLayout = (QMUILinearLayout)child;
               itemLayout.setBorderColor(0);
               itemLayout.setBorderWidth(0);
            }
         }
      }

      this.currentIndex = index;
      ((NiceVideoFilterPlayer)this.findCachedView(id.video_player)).setUpResetStart(this.getVideoPaths().get(this.currentIndex));
      // Each added item follows its delete button, so item k is child k * 2.
      View selected = ((LinearLayout)this.findCachedView(id.ll_splicing)).getChildAt(this.currentIndex * 2);
      if(selected instanceof QMUILinearLayout) {
         QMUILinearLayout itemLayout = (QMUILinearLayout)selected;
         itemLayout.setBorderColor(ContextCompat.getColor(this.mContext, R.color.colorPrimary));
         itemLayout.setBorderWidth(QMUIDisplayHelper.dp2px(this.mContext, 1));
      }

   }

   /**
    * Returns a view by id, keeping it in viewCache after the first findViewById; a null result is
    * stored but looked up again on the next call.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   public static final class Companion {
      /**
       * A null context starts nothing; otherwise the given media path is passed under EXTRA_VIDEO.
       */
      public final void start(Context context, String media) {
         if(context != null) {
            AnkoInternals.internalStartActivity(context, SplicingActivity.class, new Pair[]{TuplesKt.to(EXTRA_VIDEO, media)});
         }

      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
