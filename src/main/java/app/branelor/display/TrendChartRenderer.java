/*
 * Draws a 636x100 bar chart bitmap from a list of numbers: background, a baseline, one bar per
 * value coloured by colorForValue's bands, and two resource strings below the baseline, with
 * lightMode choosing background and line colours.
 */
package app.branelor.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.branelor.MainApplication;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.branelor.R;

public final class TrendChartRenderer {
   // Picks the colour of the band the value falls into.
   private final int colorForValue(double v) {
      int color;
      // Values at or below 0.1, negatives included, are fully transparent, so their bars are
      // invisible; 1.0 still counts as the first visible band.
      if (v <= 0.1) {
         color = Color.argb(0, 0, 0, 0);
      } else if (0.1 < v && v <= 1.0) {
         color = Color.rgb(230, 230, 255);
      } else if (1.0 < v && v < 5.0) {
         color = Color.rgb(160, 210, 255);
      } else if (5.0 <= v && v < 10.0) {
         color = Color.rgb(33, 140, 255);
      } else if (10.0 <= v && v < 20.0) {
         color = Color.rgb(0, 65, 255);
      } else if (20.0 <= v && v < 30.0) {
         color = Color.rgb(250, 245, 0);
      } else if (30.0 <= v && v < 50.0) {
         color = Color.rgb(255, 153, 0);
      } else if (50.0 <= v && v < 80.0) {
         color = Color.rgb(255, 40, 0);
      } else {
         // Reached for 80 and above, and also for NaN, because every comparison above is false for
         // it.
         color = Color.rgb(180, 0, 104);
      }

      return color;
   }

   public final Bitmap renderChart(List values, boolean lightMode) {
      Intrinsics.checkNotNullParameter(values, "values");
      int w = 636;
      int h = 100;
      int pad = 36;
      double maxV = 120.0;
      // Pixels per unit: (100 - 36) / 120 = 64 / 120, about 0.533, so the capped maximum of 120
      // gives a 64 px bar.
      double scale = (double)((float)(h - pad)) / maxV;
      Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
      Canvas canvas = new Canvas(bmp);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      int bgColor;
      if (lightMode) {
         bgColor = Color.WHITE;
      } else {
         bgColor = Color.BLACK;
      }

      paint.setColor(bgColor);
      canvas.drawRect(0.0F, (float)h, (float)w, 0.0F, paint);
      int origin_x = 178;
      int origin_y = 70;
      int origin_x2 = origin_x + 280;
      if (lightMode) {
         paint.setColor(Color.argb(220, 0, 0, 0));
      } else {
         paint.setColor(Color.argb(100, 255, 255, 255));
      }

      float lineX1 = (float)origin_x;
      float lineY1 = (float)origin_y;
      float lineX2 = (float)origin_x2;
      float lineY2 = (float)origin_y;
      canvas.drawLine(lineX1, lineY1, lineX2, lineY2, paint);
      int barWidth = 16;
      int barGap = 6;
      // Bars start at the baseline's left end, x 178, and advance 22 px; bar 12 spans 442 to 458,
      // the baseline's end, so 13 values fill it and more are drawn past it.
      int barStep = barWidth + barGap;
      int startX = origin_x;
      int index = 0;

      for(Iterator it = values.iterator(); it.hasNext(); ++index) {
         // Each element must be a non-null Number, or this line throws.
         double tv = ((Number)it.next()).doubleValue();
         paint.setColor(this.colorForValue(tv));
         paint.setStyle(Paint.Style.FILL);
         // The shift lifts small values: 0.5 gives 8.5 * 0.533 = 4.5 px; the cap stops bars at 64
         // px, top y 6, for any value of 112 or more.
         double shifted = Math.min(tv + 8.0, 120.0);
         double barHeight = shifted * scale;
         int left = startX + barStep * index;
         int right = left + barWidth;
         float top = (float)((double)origin_y - barHeight);
         float bottom = (float)origin_y;
         canvas.drawRect((float)left, top, (float)right, bottom, paint);
      }

      paint.setTextSize(14.0F);
      if (lightMode) {
         paint.setColor(Color.argb(220, 0, 0, 0));
      } else {
         paint.setColor(Color.argb(100, 255, 255, 255));
      }

      String title = MainApplication.Companion.getContext().getResources().getString(R.string.chart_title);
      Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
      float titleX = (float)(origin_x + 4);
      float titleY = (float)(origin_y + 17);
      canvas.drawText(title, titleX, titleY, paint);
      String unit = MainApplication.Companion.getContext().getResources().getString(R.string.chart_unit);
      Intrinsics.checkNotNullExpressionValue(unit, "getString(...)");
      // Right alignment is set only after the title is drawn, so the unit ends 4 px inside the
      // baseline's right end while the title keeps left alignment.
      paint.setTextAlign(Paint.Align.RIGHT);
      float unitX = (float)(origin_x2 - 4);
      float unitY = (float)(origin_y + 17);
      canvas.drawText(unit, unitX, unitY, paint);
      return bmp;
   }
}
