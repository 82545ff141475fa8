/*
 * Turns a weather code such as "100" into a Bitmap in one of two ways. Two tables map each code to
 * a base name, one for day and one for night. render asks ThemeChecker whether a light theme is
 * active. If it is, it loads the drawable named icon_ plus that name and crops it onto a 600 by
 * 600 bitmap; otherwise it looks up a string resource of that name and paints it in white with the
 * weather_icon font on a bitmap sized to the glyph. Both paths fetch the context from
 * MainApplication on every call, and the instance holds only the two tables, set once in the
 * constructor.
 */
package app.branelor.display;

import app.branelor.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.branelor.MainApplication;
import app.widget.ThemeChecker;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class WeatherCodeIconRenderer {

    /**
     * Day table from code string to base name. The same name is used as a string resource name in
     * renderText and, with the icon_ prefix, as a drawable name in renderIcon.
     */
    private final Map dayNames;
    /**
     * Night table, used when isDay is false. Many entries carry an _n marker while others, such as
     * 200, reuse the day name, and 209 maps to a sunny night name where the day table gives a
     * cloudy one.
     */
    private final Map nightNames;

    public WeatherCodeIconRenderer() {
        // Keys are three-digit code strings, so callers must pass the code in exactly that text
        // form; an Integer key would match nothing. Groups do not fix the family: "121" maps to
        // rainy07 though it sits among the 100 codes.
        this.dayNames = MapsKt.mapOf(TuplesKt.to("100", "sunny01"), TuplesKt.to("101", "sunny03"), TuplesKt.to("102", "sunny04"), TuplesKt.to("103", "sunny04"), TuplesKt.to("104", "sunny06"), TuplesKt.to("105", "sunny06"), TuplesKt.to("106", "sunny04"), TuplesKt.to("107", "sunny04"), TuplesKt.to("108", "sunny04"), TuplesKt.to("110", "sunny07"), TuplesKt.to("111", "sunny07"), TuplesKt.to("112", "sunny08"), TuplesKt.to("113", "sunny08"), TuplesKt.to("114", "sunny08"), TuplesKt.to("115", "sunny10"), TuplesKt.to("116", "sunny10"), TuplesKt.to("117", "sunny10"), TuplesKt.to("118", "sunny08"), TuplesKt.to("119", "sunny08"), TuplesKt.to("120", "sunny04"), TuplesKt.to("121", "rainy07"), TuplesKt.to("122", "sunny08"), TuplesKt.to("123", "sunny01"), TuplesKt.to("124", "sunny01"), TuplesKt.to("125", "sunny09"), TuplesKt.to("126", "sunny08"), TuplesKt.to("127", "sunny08"), TuplesKt.to("128", "sunny08"), TuplesKt.to("129", "sunny08"), TuplesKt.to("130", "sunny01"), TuplesKt.to("131", "sunny02"), TuplesKt.to("132", "sunny03"), TuplesKt.to("140", "sunny05"), TuplesKt.to("160", "sunny06"), TuplesKt.to("170", "sunny06"), TuplesKt.to("181", "sunny10"), TuplesKt.to("200", "cloudy01"), TuplesKt.to("201", "cloudy03"), TuplesKt.to("202", "cloudy05"), TuplesKt.to("203", "cloudy05"), TuplesKt.to("204", "cloudy07"), TuplesKt.to("205", "cloudy07"), TuplesKt.to("206", "cloudy05"), TuplesKt.to("207", "cloudy05"), TuplesKt.to("208", "cloudy05"), TuplesKt.to("209", "cloudy02"), TuplesKt.to("210", "cloudy08"), TuplesKt.to("211", "cloudy08"), TuplesKt.to("212", "cloudy09"), TuplesKt.to("213", "cloudy09"), TuplesKt.to("214", "cloudy09"), TuplesKt.to("215", "cloudy10"), TuplesKt.to("216", "cloudy10"), TuplesKt.to("217", "cloudy10"), TuplesKt.to("218", "cloudy09"), TuplesKt.to("219", "cloudy09"), TuplesKt.to("220", "cloudy05"), TuplesKt.to("221", "rainy08"), TuplesKt.to("222", "cloudy09"), TuplesKt.to("223", "cloudy03"), TuplesKt.to("224", "cloudy09"), TuplesKt.to("225", "cloudy09"),TuplesKt.to("226", "cloudy09"), TuplesKt.to("227", "cloudy09"), TuplesKt.to("228", "cloudy10"), TuplesKt.to("229", "cloudy10"), TuplesKt.to("230", "cloudy10"), TuplesKt.to("231", "cloudy01"), TuplesKt.to("240", "cloudy04"), TuplesKt.to("250", "cloudy06"), TuplesKt.to("260", "cloudy07"), TuplesKt.to("270", "cloudy07"), TuplesKt.to("281", "cloudy10"), TuplesKt.to("300", "rainy01"), TuplesKt.to("301", "rainy04"), TuplesKt.to("302", "rainy05"), TuplesKt.to("303", "rainy06"), TuplesKt.to("304", "rainy06"), TuplesKt.to("306", "rainy03"), TuplesKt.to("307", "rainy03"), TuplesKt.to("308", "rainy03"), TuplesKt.to("309", "rainy06"), TuplesKt.to("311", "rainy07"), TuplesKt.to("313", "rainy08"), TuplesKt.to("314", "rainy09"), TuplesKt.to("315", "rainy09"),TuplesKt.to("316", "rainy07"), TuplesKt.to("317", "rainy08"), TuplesKt.to("320", "rainy07"), TuplesKt.to("321", "rainy08"), TuplesKt.to("322", "rainy06"), TuplesKt.to("323", "rainy07"), TuplesKt.to("324", "rainy07"), TuplesKt.to("325", "rainy07"), TuplesKt.to("326", "rainy09"), TuplesKt.to("327", "rainy09"), TuplesKt.to("328", "rainy03"), TuplesKt.to("329", "rainy06"), TuplesKt.to("340", "snowy07"), TuplesKt.to("350", "rainy02"), TuplesKt.to("361", "snowy08"), TuplesKt.to("371", "snowy09"), TuplesKt.to("400", "snowy01"), TuplesKt.to("401", "snowy05"), TuplesKt.to("402", "snowy06"), TuplesKt.to("403", "snowy07"), TuplesKt.to("405", "snowy03"), TuplesKt.to("406", "snowy03"), TuplesKt.to("407", "snowy02"), TuplesKt.to("409", "snowy07"), TuplesKt.to("411", "snowy08"), TuplesKt.to("413", "snowy09"), TuplesKt.to("414", "snowy10"), TuplesKt.to("420", "snowy08"), TuplesKt.to("421", "snowy09"), TuplesKt.to("422", "snowy10"), TuplesKt.to("423", "snowy10"), TuplesKt.to("424", "snowy10"), TuplesKt.to("425", "snowy03"), TuplesKt.to("426", "snowy10"), TuplesKt.to("427", "snowy07"), TuplesKt.to("450", "snowy04"));
        this.nightNames = MapsKt.mapOf(TuplesKt.to("100", "sunny_n01"), TuplesKt.to("101", "sunny_n03"), TuplesKt.to("102", "sunny_n04"), TuplesKt.to("103", "sunny_n04"), TuplesKt.to("104", "sunny_n06"), TuplesKt.to("105", "sunny_n06"), TuplesKt.to("106", "sunny_n04"), TuplesKt.to("107", "sunny_n04"), TuplesKt.to("108", "sunny_n04"), TuplesKt.to("110", "sunny_n07"), TuplesKt.to("111", "sunny_n07"), TuplesKt.to("112", "sunny_n08"), TuplesKt.to("113", "sunny_n08"), TuplesKt.to("114", "sunny_n08"), TuplesKt.to("115", "sunny_n10"), TuplesKt.to("116", "sunny_n10"), TuplesKt.to("117", "sunny_n10"), TuplesKt.to("118", "sunny_n08"), TuplesKt.to("119", "sunny_n08"), TuplesKt.to("120", "sunny_n04"), TuplesKt.to("121", "rainy_n07"), TuplesKt.to("122", "sunny_n08"), TuplesKt.to("123", "sunny_n01"), TuplesKt.to("124", "sunny_n01"), TuplesKt.to("125", "sunny_n09"), TuplesKt.to("126", "sunny_n08"), TuplesKt.to("127", "sunny_n08"), TuplesKt.to("128", "sunny_n08"), TuplesKt.to("129", "sunny_n08"), TuplesKt.to("130", "sunny_n01"), TuplesKt.to("131", "sunny_n02"), TuplesKt.to("132", "sunny_n03"), TuplesKt.to("140", "sunny_n05"), TuplesKt.to("160", "sunny_n06"), TuplesKt.to("170", "sunny_n06"), TuplesKt.to("181", "sunny_n10"), TuplesKt.to("200", "cloudy01"), TuplesKt.to("201", "cloudy_n03"), TuplesKt.to("202", "cloudy05"), TuplesKt.to("203", "cloudy05"), TuplesKt.to("204", "cloudy07"), TuplesKt.to("205", "cloudy07"), TuplesKt.to("206", "cloudy05"), TuplesKt.to("207", "cloudy05"), TuplesKt.to("208", "cloudy05"), TuplesKt.to("209", "sunny_n02"), TuplesKt.to("210", "cloudy_n08"), TuplesKt.to("211", "cloudy_n08"), TuplesKt.to("212", "cloudy09"), TuplesKt.to("213", "cloudy09"), TuplesKt.to("214", "cloudy09"), TuplesKt.to("215", "cloudy10"), TuplesKt.to("216", "cloudy10"), TuplesKt.to("217", "cloudy10"), TuplesKt.to("218", "cloudy09"), TuplesKt.to("219", "cloudy09"), TuplesKt.to("220", "cloudy05"), TuplesKt.to("221", "rainy08"), TuplesKt.to("222", "cloudy09"), TuplesKt.to("223", "cloudy_n03"), TuplesKt.to("224", "cloudy09"), TuplesKt.to("225", "cloudy09"), TuplesKt.to("226", "cloudy09"), TuplesKt.to("227", "cloudy09"), TuplesKt.to("228", "cloudy10"), TuplesKt.to("229", "cloudy10"), TuplesKt.to("230", "cloudy10"), TuplesKt.to("231", "cloudy01"), TuplesKt.to("240", "cloudy04"), TuplesKt.to("250", "cloudy06"), TuplesKt.to("260", "cloudy07"), TuplesKt.to("270", "cloudy07"), TuplesKt.to("281", "cloudy10"), TuplesKt.to("300", "rainy01"), TuplesKt.to("301", "rainy_n04"), TuplesKt.to("302", "rainy05"), TuplesKt.to("303", "rainy06"), TuplesKt.to("304", "rainy06"), TuplesKt.to("306", "rainy03"), TuplesKt.to("307", "rainy03"), TuplesKt.to("308", "rainy03"), TuplesKt.to("309", "rainy06"), TuplesKt.to("311", "rainy_n07"), TuplesKt.to("313", "rainy08"), TuplesKt.to("314", "rainy09"), TuplesKt.to("315", "rainy09"), TuplesKt.to("316", "rainy_n07"), TuplesKt.to("317", "rainy08"), TuplesKt.to("320", "rainy_n07"), TuplesKt.to("321", "rainy08"), TuplesKt.to("322", "rainy06"), TuplesKt.to("323", "rainy_n07"), TuplesKt.to("324", "rainy_n07"), TuplesKt.to("325", "rainy_n07"), TuplesKt.to("326", "rainy09"), TuplesKt.to("327", "rainy09"), TuplesKt.to("328", "rainy03"), TuplesKt.to("329", "rainy06"), TuplesKt.to("340", "snowy07"), TuplesKt.to("350", "rainy02"), TuplesKt.to("361", "snowy_n08"), TuplesKt.to("371", "snowy09"), TuplesKt.to("400", "snowy01"), TuplesKt.to("401", "snowy_n05"), TuplesKt.to("402", "snowy06"), TuplesKt.to("403", "snowy07"), TuplesKt.to("405", "snowy03"), TuplesKt.to("406", "snowy03"), TuplesKt.to("407", "snowy02"), TuplesKt.to("409", "snowy07"), TuplesKt.to("411", "snowy_n08"), TuplesKt.to("413", "snowy09"), TuplesKt.to("414", "snowy10"), TuplesKt.to("420", "snowy_n08"), TuplesKt.to("421", "snowy09"), TuplesKt.to("422", "snowy10"), TuplesKt.to("423", "snowy10"), TuplesKt.to("424", "snowy10"), TuplesKt.to("425", "snowy03"), TuplesKt.to("426", "snowy10"), TuplesKt.to("427", "snowy07"), TuplesKt.to("450", "snowy04"));
    }


    private final Bitmap renderText(String icon, boolean isDay, float sizeDp) {
        // isDay picks the table; a code absent from it leaves name null.
        String name = isDay ? (String) this.dayNames.get(icon) : (String) this.nightNames.get(icon);
        Context context = MainApplication.Companion.getContext();
        // getIdentifier returns 0 when no string of that name exists, and getText then throws
        // Resources.NotFoundException, so each name in a table needs a matching string resource.
        String text = context.getText(context.getResources().getIdentifier(name, "string", context.getPackageName())).toString();
        Typeface typeface = ResourcesCompat.getFont(context, R.font.weather_icon);
        Paint paint = new Paint();
        Rect rect = new Rect();

        paint.setAntiAlias(true);
        paint.setTextSize(sizeDp);
        paint.setTypeface(typeface);
        // A white glyph, used only on the non-light branch chosen in render.
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextAlign(Paint.Align.LEFT);
        // Bounds are measured only after size and typeface are set; measuring earlier would size
        // the bitmap for the default font. rect holds the ink box relative to the drawing origin
        // on the baseline, so rect.left may be nonzero and rect.top is negative for ink above the
        // baseline.
        paint.getTextBounds(text, 0, text.length(), rect);


        float textX, height;
        // The ascent is negative and the descent positive; the maths below relies on those signs.
        float ascent = paint.ascent();
        float descent = paint.descent();

        // Shifting by rect.left puts the leftmost ink at x = 0, so the rect.width() wide bitmap
        // holds the glyph with no side gap. For example, with rect.left 3 and width 80 the text is
        // drawn at x = -3 and its ink spans 0 to 80.
        textX = 0 - rect.left;
        // Full line height minus a fifth of the size. With sizeDp 100, ascent -90 and descent 25,
        // the height is 25 + 90 - 20 = 95.
        height = descent - ascent - sizeDp / 5;

        // createBitmap rejects a width or height of zero or less, so an empty text or a size of
        // zero throws IllegalArgumentException here; the height is truncated to an int first.
        Bitmap image = Bitmap.createBitmap(
                rect.width(),
                (int) height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);


        // The baseline sits at -ascent less a tenth of the size, truncated to an int, so sizeDp/10
        // is cut from the top of the line and, with the height above, the same amount from the
        // bottom. In the example the baseline is at 90 - 10 = 80 and the line's bottom at 80 + 25
        // = 105, which is 10 past the height of 95. With sizeDp 25 the cut is 2, not 2.5.
        canvas.drawText(text, textX, -ascent - (int) (sizeDp/10), paint);

        return image;
    }

    /**
     * Loads the drawable named icon_ plus the table name, turns it into a bitmap, and redraws it
     * with its border trimmed onto a fresh bitmap that is always 600 by 600.
     */
    private final Bitmap renderIcon(String icon, boolean isDay, float sizeDp) {
        // String concatenation turns a missing code's null name into icon_null, which then fails
        // the lookup below.
        String name = "icon_" +(isDay ? (String) this.dayNames.get(icon) : (String) this.nightNames.get(icon));
                Context context = MainApplication.Companion.getContext();
                Resources res = context.getResources();

                // A zero identifier from a name with no drawable makes getDrawable throw
                // Resources.NotFoundException.
                Drawable drawable = res.getDrawable(res.getIdentifier(name, "drawable", context.getPackageName()));
                Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's bitmap is used at its own size, so the crop below reads pixels 10
            // to 590 of that bitmap whatever its dimensions.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
            // Vector drawables are rasterized at 600 by 600, the size the crop rectangle below
            // assumes.
            bitmap = DrawableKt.toBitmap(drawable, 600, 600, null);
        } else {
            // Any other drawable kind, such as a shape or a layer list, stops here with an
            // exception instead of producing a bitmap.
            throw new IllegalArgumentException("Unsupported drawable type");
        }

                Bitmap image = Bitmap.createBitmap(
                        600,
                        600,
                        Bitmap.Config.ARGB_8888);

                // Drawing into a new bitmap leaves the source bitmap unchanged. The 580 pixel
                // middle of the source is scaled by 600/580, about 1.034, so the icon fills the
                // result with its outer 10 pixels gone.
                Canvas canvas = new Canvas(image);


                // Drop a 10px border of the source and stretch the rest over the whole bitmap
                canvas.drawBitmap(bitmap, new Rect(10,10,590,590), new Rect(0,0,600,600), null);

                // A new bitmap is built on each call; nothing is cached between calls.
                return image;
    }

    /**
     * A light theme selects the drawable icon. Otherwise the white font glyph is used.
     */
    public final Bitmap render(String code, boolean isDay, float sizeDp) {
        // A new ThemeChecker is created for each call. Both branches receive the same code, isDay
        // and sizeDp.
        return (new ThemeChecker().isLightTheme() ? renderIcon(code, isDay, sizeDp) : renderText(code, isDay, sizeDp));
    }
}
