/*
 * Lookup table from MyHorizontalScrollView.ScrollType ordinals to switch case numbers: IDLE maps
 * to 1, FLING to 2 and TOUCH_SCROLL to 3, while any other constant stays 0.
 */
package com.dalravik.edit.iseven.activity.video;

import com.dalravik.edit.iseven.view.MyHorizontalScrollView;

public final class ScrollTypeSwitchMap {
   public static final int[] CASE_BY_ORDINAL = new int[MyHorizontalScrollView.ScrollType.values().length];

   static {
      CASE_BY_ORDINAL[MyHorizontalScrollView.ScrollType.IDLE.ordinal()] = 1;
      CASE_BY_ORDINAL[MyHorizontalScrollView.ScrollType.FLING.ordinal()] = 2;
      CASE_BY_ORDINAL[MyHorizontalScrollView.ScrollType.TOUCH_SCROLL.ordinal()] = 3;
   }
}
