/*
 * Builds an HTML "what's new" text from a raw resource named changelog_ plus the lower-cased
 * language, and shows it in a dialog. The constructor reads the app's version name and the version
 * last shown for that language. isChange compares the two, and getLog turns the marked-up lines
 * into HTML. show displays the result and stores the current version as shown, so isChange returns
 * false until the version name changes. Links in the text are passed to the listener instead of
 * being opened by the web view.
 */
package pl.mb.modlitewnik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangeLog {
    Context cnt=null;

    public interface OnChangeLogLinkListener {
        public void OnChangeLogLinkClick(Context cnt,String link);
    }

    private OnChangeLogLinkListener listener;

    public void setOnChangeLogLinkListener(OnChangeLogLinkListener l) {
        listener=l;
    }

    String ver=null;
    String lastVer=null;
    String lang="";

    public ChangeLog(Context con,String language) {
        try {
            // If the package lookup fails, the version name becomes an empty string.
            ver=con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            ver="";
        }

        cnt=con;
        // The language picks both the resource and the preference key, so each language keeps its
        // own last-shown version.
        lang=language.toLowerCase();

        System.out.println("CHANGELOG - LANG:"+language+", ver:"+ver+", last:"+lastVer);
        SharedPreferences pref = con.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
        // Stored under LASTVERSIONCHANGELOG plus the lower-cased language, and empty when never
        // stored.
        lastVer=pref.getString("LASTVERSIONCHANGELOG"+lang,"");
    }

    public boolean isChange() {
        // True both on first run and after an update, as long as the stored value differs from the
        // current version name.
        return !lastVer.equals(ver);
    }

    /**
     * Walks the resource line by line. A line starting with $ opens a version block, % gives a
     * bold heading and closes any open list, _ gives an italic line and * gives a list item; other
     * lines are dropped. Without all, reading stops at the block of the last shown version, so
     * only newer entries appear. For example, with 1.2 last shown, the lines "$ 1.3", "* a", "$
     * 1.2" yield "<ul>\n<li>a<br>\n".
     */
    public String getLog(boolean all) {
        StringBuffer sb=new StringBuffer();

        int resId=cnt.getResources().getIdentifier("changelog_"+lang,"raw",cnt.getPackageName());
        // With no resource for the language the result is empty, which show treats as nothing to
        // display.
        if (resId==0) return sb.toString();

        InputStream inputStream = cnt.getResources().openRawResource(resId);
        BufferedReader reader = null;
        String line;
        boolean first=true;
        boolean open=false;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));

            while ((line = reader.readLine()) != null) {
                line=line.trim();

                if (line.startsWith("$")) {
                    String s=line.substring(1).trim();
                    if (!all && lastVer.equals(s)) break;
                    // A line break separates version blocks; none is written before the first
                    // block.
                    if (!first) {
                        sb.append("<br>\n");
                    }
                    else first=false;
                 }
                else if (line.startsWith("%")) {
                    if (open) {
                        sb.append("</ul>\n");
                        open=false;
                    }
                    sb.append("<b>"+line.substring(1).trim()+"</b> ");
                }
                else if (line.startsWith("_")) sb.append("<i>"+line.substring(1).trim()+"</i><br>\n");
                else if (line.startsWith("*")) {
                    if (!open) {
                        sb.append("<ul>\n");
                        open=true;
                    }
                    String s=line.substring(1).trim();
                    int b1,b2;
                    String[] tab;
                    b1=s.indexOf("[");
                    // Text in [label@url] becomes a link: "* read [more@x] now" gives "<li>read <a
                    // href='x'>more</a> now<br>".
                    if (b1==-1) sb.append("<li>"+s+"<br>\n");
                    else {
                        b2=s.indexOf("]");
                        // The regex character class splits on @, so tab[0] is the link label and
                        // tab[1] the address.
                        tab=s.substring(b1+1,b2).split("[@]");
                        sb.append("<li>"+s.substring(0,b1));
                        sb.append("<a href='" + tab[1] + "'>" + tab[0] + "</a>");
                        sb.append(s.substring(b2+1)+"<br>");
                    }
                }
           }

        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return sb.toString();
    }

    public void show(boolean all) {
        String s=getLog(all);
        // An empty log returns before the dialog is built and before the version is stored, so it
        // is not marked as shown.
        if (s==null || s.equals("")) return;

        WebView wv=new WebView(cnt);
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println(url);
                if (listener!=null) listener.OnChangeLogLinkClick(cnt,url);

                return true;
            }
        });

        AlertDialog.Builder builder;
        ContextThemeWrapper ctx;
        // Uses the Holo light dialog theme on Honeycomb and later, and the plain light theme on
        // earlier releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx=new ContextThemeWrapper(cnt,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }
        else ctx=new ContextThemeWrapper(cnt,android.R.style.Theme_Light_NoTitleBar);

        builder=new AlertDialog.Builder(ctx);
        int res=cnt.getResources().getIdentifier("change_log_title", "string", cnt.getPackageName());
        // Falls back to a fixed English title when the app defines no change_log_title string.
        builder.setTitle(res!=0?cnt.getResources().getString(res):"What's new");

        builder.setView(wv);

        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dlg=builder.create();
        dlg.show();
        // The version is stored only after the dialog has been shown; commit writes it
        // synchronously.
        SharedPreferences.Editor ed = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit();
        ed.putString("LASTVERSIONCHANGELOG" + lang, ver);
        ed.commit();
    }
}
