/*
 * Renders a warning code as a square bitmap holding one glyph from the fontello font, in a colour
 * the caller picks. The constructor builds a fixed map from code strings to string-resource names.
 * renderIcon looks up a code's name and resolves it at run time to the string whose text is the
 * glyph, then draws that glyph centred in a new px by px ARGB bitmap. The context comes from
 * MainApplication, not the caller. After construction no state changes, and each call allocates
 * its own bitmap and Paint.
 */
package app.branelor.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import app.branelor.MainApplication;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import app.branelor.R;

public final class WarningIconRenderer {
   /**
    * Read-only map from warning code strings to resource names; many codes share a name, for
    * example "02", "06", "12" and "32" all give tl_snow.
    */
   private final Map iconMap;

   /**
    * Lookup is by exact string, so "2" does not find "02"; each call returns a fresh bitmap the
    * caller owns.
    */
   public final Bitmap renderIcon(String code, int color, int px) {
      Intrinsics.checkNotNullParameter(code, "code");
      Context context = MainApplication.Companion.getContext();
      String iconName = (String)this.iconMap.get(code);
      // A code missing from iconMap throws, as does a mapped name with no string resource.
      if (iconName == null) {
         throw new IllegalArgumentException("Unknown icon code: " + code);
      } else {
         // getIdentifier returns 0 when the package has no string resource with that name, which
         // the next check turns into an exception.
         int resId = context.getResources().getIdentifier(iconName, "string", context.getPackageName());
         if (resId == 0) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            String iconChar = context.getString(resId);
            Intrinsics.checkNotNullExpressionValue(iconChar, "getString(...)");
            // A null typeface is rejected below rather than letting Paint fall back to a default
            // font that lacks the glyph.
            Typeface typeface = ResourcesCompat.getFont(context, R.font.fontello);
            if (typeface == null) {
               throw new IllegalStateException("Font resource not found: fontello");
            } else {
               // px must be positive or createBitmap throws.
               Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
               Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
               Canvas canvas = new Canvas(bmp);
               Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
               p.setAntiAlias(true);
               p.setSubpixelText(true);
               p.setDither(true);
               p.setLinearText(true);
               p.setTypeface(typeface);
               p.setColor(color);
               p.setTextAlign(Paint.Align.LEFT);
               // The text size equals the bitmap side, so the glyph fills the square.
               p.setTextSize((float)px);
               Rect bounds = new Rect();
               p.getTextBounds(iconChar, 0, iconChar.length(), bounds);
               // Centre the glyph on its bounds, not on the baseline.
               float x = (float)px / 2.0F - bounds.exactCenterX();
               float y = (float)px / 2.0F - bounds.exactCenterY();
               canvas.drawText(iconChar, x, y, p);
               return bmp;
            }
         }
      }
   }

   /**
    * Besides the two-digit codes, the three-digit keys "804", "818", "834" and "844" all map to
    * tl_flood.
    */
   public WarningIconRenderer() {
      // No key repeats. "00", "04" and "18" have icons but appear in no WarningCodeMapper array,
      // so that class gives them an empty level.
      Pair[] pairs = new Pair[]{TuplesKt.to("00", "tl_check"), TuplesKt.to("02", "tl_snow"), TuplesKt.to("03", "tl_rain"), TuplesKt.to("04", "tl_flood"), TuplesKt.to("05", "tl_wind"), TuplesKt.to("06", "tl_snow"), TuplesKt.to("07", "tl_wave"), TuplesKt.to("08", "tl_surge"), TuplesKt.to("09", "tl_landslide"), TuplesKt.to("804", "tl_flood"), TuplesKt.to("10", "tl_rain"), TuplesKt.to("12", "tl_snow"), TuplesKt.to("13", "tl_windsnow"), TuplesKt.to("14", "tl_thunder"), TuplesKt.to("15", "tl_wind"), TuplesKt.to("16", "tl_wave"), TuplesKt.to("17", "tl_melt"), TuplesKt.to("18", "tl_flood"), TuplesKt.to("19", "tl_surge"), TuplesKt.to("20", "tl_fog"), TuplesKt.to("21", "tl_dry"), TuplesKt.to("22", "tl_avalanche"), TuplesKt.to("23", "tl_cold"), TuplesKt.to("24", "tl_frost"), TuplesKt.to("25", "tl_frost"), TuplesKt.to("26", "tl_frost"), TuplesKt.to("27", "tl_other"), TuplesKt.to("29", "tl_landslide"), TuplesKt.to("818", "tl_flood"), TuplesKt.to("43", "tl_rain"), TuplesKt.to("48", "tl_surge"), TuplesKt.to("49", "tl_landslide"), TuplesKt.to("844", "tl_flood"), TuplesKt.to("32", "tl_snow"), TuplesKt.to("33", "tl_rain"), TuplesKt.to("35", "tl_wind"), TuplesKt.to("36", "tl_snow"), TuplesKt.to("37", "tl_wave"), TuplesKt.to("38", "tl_surge"), TuplesKt.to("39", "tl_landslide"), TuplesKt.to("834", "tl_flood")};
      this.iconMap = MapsKt.mapOf(pairs);
   }
}
