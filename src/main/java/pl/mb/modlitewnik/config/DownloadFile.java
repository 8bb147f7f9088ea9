/*
 * Downloads the text at one URL on a background thread and hands it to a DownloadFileListener on
 * the UI thread. doInBackground reads only the first URL, joining lines without separators. A
 * failure is caught and whatever was read so far, possibly an empty string, is still returned.
 * That is never null, so the JSON parse in Config is what rejects an empty or partial reply.
 */
package pl.mb.modlitewnik.config;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask <String,Void,String> {

    DownloadFileListener listener;

    public DownloadFile( DownloadFileListener l ){
        listener = l;
    }

    @Override
    protected String doInBackground(String... urls) {
        StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urls[0]);
            URLConnection urlConnection = url.openConnection();
            bufferedReader = new BufferedReader( new InputStreamReader( urlConnection.getInputStream(), "UTF-8" ));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
                System.out.println(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        // This runs on the UI thread after doInBackground finishes, so the listener may touch
        // views and preferences directly.
        if( listener != null )listener.onDownloadFile(s);
    }
}
