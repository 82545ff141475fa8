/*
 * Holds the target view plus an interpolator and three durations, all derived once in the
 * constructor through d_2 calls on the view's context and kept final, so subclasses share fixed
 * timing values.
 */
package animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import G4.d_2;

import easing.Easings;
import theme.MotionAttrs;

public abstract class BaseAnimator {
   private final TimeInterpolator interpolator;
   protected final int longDuration;
   protected final int mediumDuration;
   protected final int shortDuration;
   protected final View view;

   public BaseAnimator(View view) {
      this.view = view;
      Context context = view.getContext();
      // A value built by Easings.create from 0, 0, 0, 1 is passed with the MotionAttrs easing key.
      this.interpolator = d_2.g(context, MotionAttrs.MOTION_EASING, Easings.create(0.0F, 0.0F, 0.0F, 1.0F));
      this.longDuration = d_2.f(context, MotionAttrs.MOTION_DURATION_LONG, 300);
      this.mediumDuration = d_2.f(context, MotionAttrs.MOTION_DURATION_MEDIUM, 150);
      this.shortDuration = d_2.f(context, MotionAttrs.MOTION_DURATION_SHORT, 100);
   }
}
