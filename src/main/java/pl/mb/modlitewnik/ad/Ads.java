/*
 * Decides whether an ad may be shown and, after one is shown, pushes the next allowed time further
 * out. Both methods share the "MAIN" preferences: adIsShown writes the "AD" timestamp and "ADC"
 * counter that showAd reads.
 */
package pl.mb.modlitewnik.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.ads.AdSize;

import java.util.Calendar;

public class Ads{

    public static AdSize adSize[] =
    {
            AdSize.SMART_BANNER,
            AdSize.LARGE_BANNER,
            AdSize.MEDIUM_RECTANGLE,
    };

    public static boolean showAd( Context cnt ){

        // Devices at or below API 8 never get ads, and neither does anyone whose "DONATION" flag
        // is set.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO )return false;

        SharedPreferences ss = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);

        boolean donation = ss.getBoolean("DONATION",false);
        if( donation )return false;

        long g = ss.getLong("AD", 0);

        Calendar now = Calendar.getInstance();

        long gg = now.getTimeInMillis();

        // A missing "AD" value defaults to 0, so on first run the current time is always later and
        // an ad is allowed.
        if( gg > g )return true;
        return false;
    }

    public static void adIsShown( Context cnt ){

        SharedPreferences ss = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);

        int c = ss.getInt("ADC",0);

        Calendar cal = Calendar.getInstance();
        c++;
        if( c > 10 )c=10;

        float f = c/2.0f;
        int steps = Math.round(f);
        System.out.println("AD"+steps);

        // The delay is 12 hours per step, capped at 60 hours: count 1 gives round(0.5)=1 step
        // (12h), count 3 gives round(1.5)=2 (24h), and count 10 or more gives 5 (60h).
        cal.add(Calendar.HOUR_OF_DAY,24*steps/2);

        SharedPreferences.Editor editor = ss.edit();
        editor.putLong( "AD" , cal.getTimeInMillis() );
        editor.putInt( "ADC" , c );
        editor.commit();

    }
}
