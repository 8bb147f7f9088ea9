/*
 * Background job that polls the server for prayer-intention counts and posts a notification.
 * init() enqueues a single unique network-bound job. Each run of doWork() calls download(), which
 * fills IntentInfo, and then powiadom(), which notifies only if a count is nonzero. The job always
 * returns retry, so WorkManager runs it again after the backoff delay, which makes it a repeating
 * poll without a periodic request.
 */
package pl.mb.modlitewnik.work;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import pl.mb.modlitewnik.R;
import pl.mb.modlitewnik.UID;
import pl.mb.modlitewnik.intent.AIntent;

public class IntentWork extends Worker {

    public static void init(Context cnt)
    {
        try {
            WorkManager workManager = WorkManager.getInstance(cnt);

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(IntentWork.class)
                    .setConstraints(constraints)
                    .addTag("intent")
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                    .build();

            // With KEEP, calling init() again while the "intent" work is already queued leaves the
            // existing request in place.
            workManager.enqueueUniqueWork("intent", ExistingWorkPolicy.KEEP, workRequest);
            System.out.println("INIT WORK");
        }catch (Exception e){e.printStackTrace();}
    }

    Context cnt;

    public IntentWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        cnt=context;
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean on=PreferenceManager.getDefaultSharedPreferences(cnt).getBoolean("INTENTINFO",true);
        System.out.println("WORK "+on);
        // When the "INTENTINFO" setting is off, the job does nothing but still asks to be retried,
        // so polling resumes if the setting is turned back on.
        if(!on) return Result.retry();
        download();
        powiadom();

        // Retry with LINEAR backoff from 30 minutes makes the delay grow with each attempt.
        return Result.retry();
    }

    public void powiadom()
    {
        // Both counts are zero after a failed or empty download, so nothing is shown.
        if(IntentInfo.intent==0&&IntentInfo.forme==0) return;
        final Intent intent = new Intent(getApplicationContext(), AIntent.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, 0);

        final String title=cnt.getResources().getString(R.string.i_title);
        String text="";
        // With intent=3 and forme=1 the text becomes "<i_new>: 3. ", a line break, then
        // "<i_forme>: 1".
        if(IntentInfo.intent!=0) {
            text=cnt.getResources().getString(R.string.i_new)+": "+IntentInfo.intent+". ";
        }
        if(IntentInfo.forme!=0) {
            if(!text.isEmpty()) text+="\n";
            text+=cnt.getResources().getString(R.string.i_forme)+": "+IntentInfo.forme;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Intencje")
                .setSmallIcon(R.drawable.pray_notify)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        final NotificationManager mNotificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later need a channel before posting; creating one that already exists
        // has no further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("Intencje", "Intencje", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Intencje");
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // The fixed id 2 means each new notice replaces the previous one.
        mNotificationManager.notify(2, builder.build());
    }

    public void download()
    {
        // Zeroing first means any failure below leaves zero counts, and no notification is posted.
        IntentInfo.clear();

        final SharedPreferences sprf = PreferenceManager.getDefaultSharedPreferences(cnt);
        String lang=sprf.getString("LANG",null);
        // Without a stored "LANG", the first two letters of the device locale's language are used.
        if(lang==null) lang= cnt.getResources().getConfiguration().locale.getLanguage().substring(0,2);

        HttpsURLConnection conn=null;
        try {
            final SharedPreferences setpr = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
            // "icd" holds the "d" value returned by the last successful reply, and "0" is sent
            // before any has been stored.
            final String lastcontact = setpr.getString("icd", "0");

            URL url = new URL("https://prayer-service.example/prayer/intent_info.php");
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            // The form body sends the device id, the language and the last-contact value.
            writer.append("uid="+UID.id(cnt)+"&lang="+lang+"&d="+lastcontact);

            writer.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 512);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
                sb.append(line);
            }
            JSONObject jo = new JSONObject(sb.toString());

            int ok = jo.getInt("ok");
            // Counts and the new "d" are taken only when "ok" is positive; otherwise IntentInfo
            // stays zero and "icd" is left unchanged.
            if (ok > 0) {
                IntentInfo.forme = jo.getInt("forme");
                IntentInfo.intent = jo.getInt("new");
                final String d=jo.getString("d");

                final SharedPreferences.Editor editor = setpr.edit();
                // Saving "d" means the next request sends it back, so the counts refer to what
                // came after it.
                editor.putString("icd",d);
                editor.commit();

            }
        }catch (Exception e){e.printStackTrace();}
        finally {
            if(conn!=null) conn.disconnect();
        }
    }
}
