/*
 * Reads the language of the app's first configured locale and turns it into a query-string suffix.
 */
package app.branelor.display;

import app.branelor.MainApplication;

import kotlin.jvm.internal.Intrinsics;

public final class LocaleHelper {
   public final String getLanguage() {
      String language = MainApplication.Companion.getContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
      Intrinsics.checkNotNull(language);
      return language;
   }

   public final String getLanguageQuery() {
      String language = this.getLanguage();
      boolean isJapanese = Intrinsics.areEqual(language, "ja");
      String query;
      // Japanese gets an empty suffix, so no lang parameter is added; an English locale gives
      // "?lang=en".
      if (isJapanese) {
         query = "";
      } else {
         query = "?lang=" + language;
      }

      return query;
   }
}
