/*
 * Refreshes every stored home-screen widget. For each saved config it picks an area id, fetches
 * the data that widget class needs, serializes that data to JSON, stores it under the widget id
 * and then asks the matching widget class to redraw. Location widgets take the id from the given
 * location and are skipped when no location is given. A null result or a missing id still stores a
 * record with null JSON and still triggers the redraw. When no configs exist, the periodic widget
 * work is cancelled.
 */
package widgetupdate;

import android.content.Context;
import android.util.Log;

import app.location.GeocodeResult;
import app.branelor.widget.home.HomeWideWidget;
import app.branelor.widget.home.HomeWidget;
import app.branelor.widget.radar.RadarWidget;
import app.branelor.widget.weather.WeatherWidget;
import app.radar.RadarData;
import app.radar.RadarRepository;
import app.widget.WidgetConfig;
import app.widget.WidgetConfigStore;
import app.widget.WidgetData;
import app.widget.WidgetDataStore;
import app.widget2.HomeData;
import app.widget2.HomeRepository;
import weather2.WeatherApi;
import weather2.WeatherData;

import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.List;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;

public final class WidgetUpdater {
   private final Context context;

   public WidgetUpdater(Context appContext) {
      Intrinsics.checkNotNullParameter(appContext, "appContext");
      this.context = appContext;
   }

   /**
    * Declared exceptions are not caught inside the loop, so one failing config stops the update of
    * every later config.
    */
   public final void updateWidgets(GeocodeResult location) throws FileNotFoundException, ParseException {
      List configs = (new WidgetConfigStore()).loadAll();
      // With no configs, background refresh work is stopped, and the loop below then runs zero
      // times.
      if (configs.isEmpty()) {
         WidgetWorkScheduler.INSTANCE.cancel();
      }

      for (Object element : configs) {
         WidgetConfig config = (WidgetConfig)element;
         Log.v("widgetConfig", config.toString());
         int widgetId = config.getWidgetId();
         boolean locationWidget = config.isLocationWidget();
         String locationOrId = null;
         // A location widget follows the current location's code, so its id is null when no
         // location is given; otherwise the stored config string is used.
         if (locationWidget) {
            if (location != null) {
               locationOrId = location.getCode();
            }
         } else {
            locationOrId = config.getAreaCode();
         }

         // The stored class name selects the branch. Names other than the four below fall to
         // default, so those widgets get no stored data and no redraw.
         String widgetType = config.getClassName();
         // Skips only a location widget without a location; every other config is refreshed.
         if (!locationWidget || location != null) {
            String json;
            WeatherData weather;
            switch (widgetType) {
               case "HomeWideWidget":
                  HomeData homeData;
                  // A null or empty id skips the fetch and leaves the data null.
                  if (locationOrId != null && locationOrId.length() != 0) {
                     homeData = (new HomeRepository()).fetchHomeData(locationOrId);
                  } else {
                     homeData = null;
                  }

                  RadarData radarData;
                  if (locationOrId != null && locationOrId.length() != 0) {
                     // The third argument is false here and true for RadarWidget. The location
                     // object and the widget id are passed along as well.
                     radarData = (new RadarRepository()).loadRadar(locationOrId, location, false, locationWidget, widgetId);
                  } else {
                     radarData = null;
                  }

                  HomeWideData widgetData;
                  // Both parts are required. If either is missing, the whole combined record
                  // becomes null rather than a partial one.
                  if (homeData != null && radarData != null) {
                     widgetData = new HomeWideData(homeData, radarData);
                  } else {
                     widgetData = null;
                  }

                  if (widgetData != null) {
                     // The serializer is looked up for the runtime type HomeWideData through the
                     // default Json module, and the resulting string is what gets stored.
                     json = Json.Default.encodeToString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(HomeWideData.class)), widgetData);
                  } else {
                     // A null JSON is still written by upsert and followed by the redraw. The
                     // record keeps the config's area code, not the location code, even for
                     // location widgets.
                     json = null;
                  }

                  (new WidgetDataStore()).upsert(new WidgetData(widgetId, json, locationWidget, config.getAreaCode()));
                  (new HomeWideWidget()).updateWidget(this.context, widgetId);
                  break;
               case "HomeWidget":
                  HomeData home;
                  if (locationOrId != null && locationOrId.length() != 0) {
                     home = (new HomeRepository()).fetchHomeData(locationOrId);
                  } else {
                     home = null;
                  }

                  // Only home data is needed here, so one successful fetch is enough to produce
                  // JSON.
                  if (home != null) {
                     json = Json.Default.encodeToString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(HomeData.class)), home);
                  } else {
                     json = null;
                  }

                  (new WidgetDataStore()).upsert(new WidgetData(widgetId, json, locationWidget, config.getAreaCode()));
                  (new HomeWidget()).updateWidget(this.context, widgetId);
                  break;
               case "RadarWidget":
                  RadarData radar;
                  if (locationOrId != null && locationOrId.length() != 0) {
                     radar = (new RadarRepository()).loadRadar(locationOrId, location, true, locationWidget, widgetId);
                  } else {
                     radar = null;
                  }

                  if (radar != null) {
                     json = Json.Default.encodeToString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(RadarData.class)), radar);
                  } else {
                     json = null;
                  }

                  (new WidgetDataStore()).upsert(new WidgetData(widgetId, json, locationWidget, config.getAreaCode()));
                  (new RadarWidget()).updateWidget(this.context, widgetId);
                  break;
               case "WeatherWidget":
                  if (locationOrId != null && locationOrId.length() != 0) {
                     // Weather widgets load through WeatherApi instead of the repositories used by
                     // the other three types.
                     weather = (new WeatherApi()).loadWeather(locationOrId);
                  } else {
                     weather = null;
                  }

                  if (weather != null) {
                     json = Json.Default.encodeToString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(WeatherData.class)), weather);
                  } else {
                     json = null;
                  }

                  (new WidgetDataStore()).upsert(new WidgetData(widgetId, json, locationWidget, config.getAreaCode()));
                  (new WeatherWidget()).updateWidget(this.context, widgetId);
                  break;
               default:
                  break;
            }
         }
      }

   }
}
