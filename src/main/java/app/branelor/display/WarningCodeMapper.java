/*
 * Maps a code string to a string resource named "warning" plus the code, and to a severity label
 * found by membership in four fixed code arrays.
 */
package app.branelor.display;

import android.content.Context;

import app.branelor.MainApplication;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class WarningCodeMapper {
   private final String[] adviceCodes = new String[]{"10", "12", "13", "14", "15", "16", "17", "19", "20", "21", "22", "23", "24", "25", "26", "27", "29", "818"};
   private final String[] warningCodes = new String[]{"02", "03", "05", "06", "07", "08", "09", "804"};
   private final String[] urgentCodes = new String[]{"43", "48", "49", "844"};
   private final String[] specialCodes = new String[]{"32", "33", "35", "36", "37", "38", "39", "834"};

   private final String classify(String code) {
      String level;
      if (ArraysKt.contains(this.adviceCodes, code)) {
         level = "advisory";
      } else if (ArraysKt.contains(this.warningCodes, code)) {
         level = "warning";
      } else if (ArraysKt.contains(this.urgentCodes, code)) {
         level = "urgentWarning";
      } else if (ArraysKt.contains(this.specialCodes, code)) {
         level = "specialWarning";
      } else {
         // Codes in no array, and near misses such as "2" for "02", get an empty label, since
         // matching is exact string equality.
         level = "";
      }

      return level;
   }

   public final Pair getWarning(String code) {
      Intrinsics.checkNotNullParameter(code, "code");
      Context context = MainApplication.Companion.getContext();
      // getIdentifier returns 0 when no such string exists, so a code without a matching resource
      // yields 0 as the first element.
      int strId = context.getResources().getIdentifier("warning" + code, "string", context.getPackageName());
      return new Pair(strId, this.classify(code));
   }
}
