/*
 * Runs the audio tab. Each tool button stores an action code in type and calls showAd. When the ad
 * closes, onAdClosed reads that code and either opens the media picker with the same code as
 * request code or starts an editing activity directly. Picker results reach PickerResultHandler,
 * registered in onAttach, which maps the request code to the matching editor. A tap on an article
 * row stores the row's model instead, and that model is opened only when type is -1. Views found
 * by id are memoized in viewCache, which is emptied when the view hierarchy is destroyed.
 */
package com.dalravik.edit.iseven.fragment;

import android.content.Context;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.activity.ArticleDetailActivity;
import com.dalravik.edit.iseven.activity.MergeActivity;
import com.dalravik.edit.iseven.activity.MixActivity;
import com.dalravik.edit.iseven.activity.SoundChangeActivity;
import com.dalravik.edit.iseven.activity.SoundRecordActivity;
import com.dalravik.edit.iseven.ad.AdFragment;
import com.dalravik.edit.iseven.adapter.ArticleAdapter;
import com.dalravik.edit.iseven.entity.ArticleModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.qqface.QMUIQQFaceView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.quexin.pickmedialib.PickerMediaContract;
import com.quexin.pickmedialib.PickerMediaParameter;

import kotlin.Pair;

import java.util.HashMap;

import org.jetbrains.anko.internals.AnkoInternals;

import premiere.audio.video.editing.R;

public final class AudioFragment extends AdFragment {
   /**
    * -1 means no tool is pending; the button listeners set it, and each onAdClosed dispatch resets
    * it to -1.
    */
   private int type = -1;
   private ArticleAdapter articleAdapter;
   /**
    * Last tapped article, opened after the ad only when no tool code is pending.
    */
   private ArticleModel model;
   private ActivityResultLauncher<PickerMediaParameter> pickerMedia;
   private HashMap viewCache;

   /**
    * Returns the view with this id, searching the fragment's root only on the first request;
    * returns null while the fragment has no view.
    */
   public View findViewCached(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         View root = this.getView();
         if(root == null) {
            return null;
         }

         view = root.findViewById(id);
         // A missing id stores null, which the null check above treats as a miss, so that id is
         // searched again on each later call.
         this.viewCache.put(id, view);
      }

      return view;
   }

   @Override
   protected int getLayoutId() {
      return R.layout.fragment_audio;
   }

   @Override
   protected void initViews() {
      // setTitle returns the title view, whose text size is set to 20dp converted to pixels for
      // this screen.
      QMUIQQFaceView title = ((QMUITopBarLayout)this.findViewCached(com.dalravik.edit.iseven.R.id.topBar)).setTitle("音频");
      title.setTextSize(QMUIDisplayHelper.dp2px(this.mContext, 20));
      this.findViewCached(com.dalravik.edit.iseven.R.id.crop).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // After the ad, code 1 becomes the picker request code, and PickerResultHandler maps
            // it to cropping.
            AudioFragment.this.type = 1;
            AudioFragment.this.showAd();
         }
      });
      this.findViewCached(com.dalravik.edit.iseven.R.id.merge).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AudioFragment.this.type = 9;
            AudioFragment.this.showAd();
         }
      });
      this.findViewCached(com.dalravik.edit.iseven.R.id.mix).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AudioFragment.this.type = 10;
            AudioFragment.this.showAd();
         }
      });
      this.findViewCached(com.dalravik.edit.iseven.R.id.transform).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AudioFragment.this.type = 2;
            AudioFragment.this.showAd();
         }
      });
      this.findViewCached(com.dalravik.edit.iseven.R.id.record).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AudioFragment.this.type = 11;
            AudioFragment.this.showAd();
         }
      });
      this.findViewCached(com.dalravik.edit.iseven.R.id.soundChange).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AudioFragment.this.type = 5;
            AudioFragment.this.showAd();
         }
      });
      this.findViewCached(com.dalravik.edit.iseven.R.id.speed).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            AudioFragment.this.type = 6;
            AudioFragment.this.showAd();
         }
      });
      RecyclerView list = (RecyclerView)this.findViewCached(com.dalravik.edit.iseven.R.id.list1);
      list.setLayoutManager(new LinearLayoutManager(this.mContext));
      // The list is filled once from the static article data; row taps go through the same ad step
      // as the tool buttons.
      this.articleAdapter = new ArticleAdapter(ArticleModel.getData());
      list.setAdapter(this.articleAdapter);
      this.articleAdapter.setOnItemClickListener(new OnItemClickListener() {
         @Override
         public final void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
            AudioFragment.this.model = AudioFragment.this.articleAdapter.getItem(position);
            AudioFragment.this.showAd();
         }
      });
   }

   @Override
   protected void onAdClosed() {
      // View.post runs the dispatch on the main thread through topImage's message queue, whatever
      // thread the ad callback comes from.
      this.findViewCached(com.dalravik.edit.iseven.R.id.topImage).post(new Runnable() {
         @Override
         public final void run() {
            // A pending tool code wins over a tapped article; both paths end by resetting type.
            if(AudioFragment.this.type != -1) {
               switch(AudioFragment.this.type) {
               // Codes 1, 2, 3 and 6 open the audio picker, and the request code carries the
               // action through to PickerResultHandler; for example, 6 there starts SpeedActivity.
               case 1:
                  ActivityResultLauncher<PickerMediaParameter> launcher = AudioFragment.this.pickerMedia;
                  PickerMediaParameter request = new PickerMediaParameter();
                  request.audio();
                  request.requestCode(1);
                  launcher.launch(request);
                  break;
               case 2:
                  launcher = AudioFragment.this.pickerMedia;
                  request = new PickerMediaParameter();
                  request.audio();
                  request.requestCode(2);
                  launcher.launch(request);
                  break;
               case 3:
                  launcher = AudioFragment.this.pickerMedia;
                  request = new PickerMediaParameter();
                  request.audio();
                  request.requestCode(3);
                  launcher.launch(request);
                  break;
               // Any other code starts nothing but still reaches the reset below.
               default:
                  break;
               case 5:
                  // Codes 5, 9, 10 and 11 need no picked file and start their activity with no
                  // extras.
                  AnkoInternals.internalStartActivity(AudioFragment.this.requireActivity(), SoundChangeActivity.class, new Pair[0]);
                  break;
               case 6:
                  launcher = AudioFragment.this.pickerMedia;
                  request = new PickerMediaParameter();
                  request.audio();
                  request.requestCode(6);
                  launcher.launch(request);
                  break;
               case 9:
                  AnkoInternals.internalStartActivity(AudioFragment.this.requireActivity(), MergeActivity.class, new Pair[0]);
                  break;
               case 10:
                  AnkoInternals.internalStartActivity(AudioFragment.this.requireActivity(), MixActivity.class, new Pair[0]);
                  break;
               case 11:
                  AnkoInternals.internalStartActivity(AudioFragment.this.requireActivity(), SoundRecordActivity.class, new Pair[0]);
               }
            } else if(AudioFragment.this.model != null) {
               ArticleDetailActivity.start(AudioFragment.this.mContext, AudioFragment.this.model);
            }

            // Resetting here means the next ad close without a new button tap does not repeat the
            // last tool.
            AudioFragment.this.type = -1;
         }
      });
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // The launcher is registered here because activity-result launchers must be registered
      // before the fragment is started. The callback keeps the attach context to start editors
      // from.
      this.pickerMedia = this.registerForActivityResult(new PickerMediaContract(), new PickerResultHandler(context));
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // The cached views belong to the destroyed hierarchy; clearing them forces fresh lookups
      // when the view is recreated.
      this.clearViewCache();
   }

   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if(cache != null) {
         cache.clear();
      }

   }
}
