/*
 * Fetches remote ad settings at most once a day and keeps them in static fields and the "confog"
 * preferences. get loads the saved values, then starts a DownloadFile with this object as listener
 * only when the stored next-fetch time has passed. onDownloadFile parses the JSON reply, updates
 * the statics, sets the next fetch one day ahead and saves. reset zeroes that time so the
 * following get always downloads.
 */
package pl.mb.modlitewnik.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;

public class Config implements DownloadFileListener {

    public static boolean ads_i = false;
    public static int ads_i_no = 3;
    public static int ads_i_size = 0;

    private static final String url = "https://config.example/config/config.php?app=mod";

    Long last;
    Context cnt;

    public Config( Context cnt ){
        this.cnt = cnt;
    }

    public void get(){

        load();

        long now = Calendar.getInstance().getTimeInMillis();

        // load must run first because last is a Long that stays null until load fills it; its
        // default of 0 makes a fresh install fetch at once.
        if( now >= last ) {
            new DownloadFile(this).execute(url);
        }
    }

    public void reset(){
        load();
        last = 0l;
        save();
        get();
    }

    public void load(){
        SharedPreferences ss = cnt.getSharedPreferences( "confog", Context.MODE_PRIVATE );
        last = ss.getLong("LAST",0l);
        ads_i = ss.getBoolean("ads_i",false);
        ads_i_no = ss.getInt("ads_i_no",3);
        ads_i_size = ss.getInt("ads_i_size",0);
    }

    public void save(){

        SharedPreferences ss = cnt.getSharedPreferences("confog", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = ss.edit();
        editor.putLong("LAST",last);
        editor.putBoolean("ads_i",ads_i);
        editor.putInt("ads_i_no",ads_i_no);
        editor.putInt("ads_i_size",ads_i_size);
        editor.commit();
    }

    @Override
    public void onDownloadFile( String s ){

        if( s == null )return;

        try {

            JSONObject jsonObject = new JSONObject(s);


            // getString throws when a key is missing, and parseInt throws on a non-number. Either
            // case jumps to the catch, leaving fields already changed in memory unsaved and last
            // unchanged, so the next get retries.
            String txt = jsonObject.getString("ads_i");
            if( txt != null )ads_i = txt.equals("1");

            txt = jsonObject.getString("ads_i_no");
            if( txt != null )ads_i_no = Integer.parseInt(txt);

            txt = jsonObject.getString("ads_i_size");
            if( txt != null )ads_i_size = Integer.parseInt(txt);

            Calendar c = Calendar.getInstance();
            long now = c.getTimeInMillis();
            // The next fetch is allowed one calendar day from now.
            c.add( Calendar.DAY_OF_MONTH, 1 );
            last = c.getTimeInMillis();

            System.out.println("CZAS: "+now+", "+last);

            save();

        } catch( Exception e ){
            e.printStackTrace();
        }
    }
}
