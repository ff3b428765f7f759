package com.dalravik.edit.iseven.activity.video;

import com.dalravik.edit.iseven.view.MyHorizontalScrollView;

/**
 * Maps each ScrollType ordinal to a case number from 1 to 3 for switch statements. Ordinals not
 * listed stay 0, which matches no case.
 */
public final class ScrollTypeSwitchMap {
   public static final int[] $SwitchMap$com$audio$edit$iseven$view$MyHorizontalScrollView$ScrollType = new int[MyHorizontalScrollView.ScrollType.values().length];

   static {
      $SwitchMap$com$audio$edit$iseven$view$MyHorizontalScrollView$ScrollType[MyHorizontalScrollView.ScrollType.IDLE.ordinal()] = 1;
      $SwitchMap$com$audio$edit$iseven$view$MyHorizontalScrollView$ScrollType[MyHorizontalScrollView.ScrollType.FLING.ordinal()] = 2;
      $SwitchMap$com$audio$edit$iseven$view$MyHorizontalScrollView$ScrollType[MyHorizontalScrollView.ScrollType.TOUCH_SCROLL.ordinal()] = 3;
   }
}
