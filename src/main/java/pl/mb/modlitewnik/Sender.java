/*
 * Uploads one stored prayer to a remote server and reports the outcome. shareDialog asks the user
 * to confirm and finds an account email, either the remembered one or one chosen in the account
 * picker. upload then hands the job to the main list, which is expected to start this task. In the
 * background the task checks the network, loads the prayer and its text, registers the user, and
 * only after that posts the prayer. On the UI thread the result code picks a toast and refreshes
 * the calling screen's sent state. The static usermail is shared across calls, so the account
 * picker is shown only until an email has been stored.
 */
package pl.mb.modlitewnik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Sender extends AsyncTask<Context, Integer, Integer>
{
	/**
	 * Base address; each request appends its script name to it, such as adduser.php or
	 * addprayer.php.
	 */
	private static final String adres="https://prayers.example/prayer/";

	/**
	 * The fields below are filled in doInBackground before addUser and addPrayer run, and those
	 * two methods read them.
	 */
	Context cnt;
	String uid;
	Modlitwa prayer;
	String txt;
	Long mid;
	String email;
	/**
	 * Static, so it outlives the task; once non-null, shareDialog uploads straight away without
	 * the account picker.
	 */
	private static String usermail;

	public Sender(long mid, String email)
	{
		this.mid=mid;
		this.email=email;
	}

	/**
	 * Returns -10 when there is no network, -1 when the prayer or its text cannot be loaded, 1 on
	 * full success, and otherwise the non-positive user result or 0.
	 */
	protected Integer doInBackground(Context... ctx)
	{
		cnt=ctx[0];
		uid= UID.id(cnt);
		ConnectivityManager cm=(ConnectivityManager)cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni= cm.getActiveNetworkInfo();
		// The network check comes before any database read, so an offline device gets the
		// no-internet toast even for a missing prayer.
		if (ni == null || !ni.isConnected())
			return -10;
		try
		{
			// A failed lookup is only printed; prayer stays null and the next check returns -1.
			prayer=Modlitwy.getInstance().dane.getModlitwa(mid, -1L);
		}catch(Exception ex){ex.printStackTrace();}
		if (prayer==null)return -1;
		txt=AMainList.getTrescModlitwy(cnt, prayer.id, true);
		if (txt==null) return -1;

		int res=0;
		try
		{
			// The prayer is posted only if the server answered the user request with a positive
			// "ok".
			int res_user=addUser();
			if (res_user>0)
			{
				System.out.println("USER OK "+res_user);
				int res_prayer=addPrayer();
				if (res_prayer>0)
				{
					res=1;
					// The sent flag is written back to the database so it survives reloads of the
					// list.
					prayer.send=true;
					AMainList.modlitwy.dane.update(prayer, -1L);
					System.out.println("PRAYER OK "+res_prayer);
				}
				else
				{
					res=0;
					System.out.println("PRAYER NOT OK "+res_prayer);
				}
			}
			else
			{
				System.out.println("USER NOT OK "+res_user);
				// A non-positive user result is returned as is; for example a non-200 reply gives
				// -2 and shows upload_no, while an "ok" of -1 shows upload_block.
				res=res_user;
			}
		}
		catch(Exception ex){ex.printStackTrace();}
		return res;
	}

	/**
	 * Runs on the UI thread and turns the result code into a toast; any code not listed, such as 0
	 * or -2, falls through to upload_no.
	 */
	protected void onPostExecute(Integer wynik)
	{
		if (wynik==-10)
		{
			Toast.makeText(cnt, R.string.no_internet, Toast.LENGTH_LONG).show();
		}
		else if (wynik==-1)
		{
			Toast.makeText(cnt, R.string.upload_block, Toast.LENGTH_LONG).show();
		}
		else if (wynik==1)
		{
			// Any context that is not ATresc2 is cast to AMainList here.
			if (cnt instanceof ATresc2)
			{
				// the reader's page and the list's copies of the prayer keep the sent state
				MyFragment page=((ATresc2)cnt).cur;
				// The open page is marked only when it shows this same prayer id.
				if (page!=null && page.modid==mid) page.send=true;
				for (GrupaModlitw g : Modlitwy.lista) for (Modlitwa m : g.lista) if (m.id==mid) m.send=true;
				((ATresc2)cnt).updateUpload(true);
			}
			else ((AMainList)cnt).updateIcon(true);
			Toast.makeText(cnt, R.string.upload_yes, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(cnt, R.string.upload_no, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Form-encodes uid, language and email as a POST body and returns the "ok" integer from the
	 * first non-empty reply line; it returns -2 for a non-200 status, and 0 for an empty body or
	 * when an exception is caught.
	 */
	public int addUser()
	{
		BufferedReader reader=null;
		int res=0;
		HttpsURLConnection urlConnection=null;
		try
		{
			HashMap<String, String> postDataParams = new HashMap<String, String>();
			postDataParams.put("uid", uid);
			postDataParams.put("lang", AMainList.lastlang);
			postDataParams.put("email", email);

			URL url= new URL(adres+"adduser.php");
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(getPostDataString(postDataParams));

			writer.flush();
			// The body is written and closed before getResponseCode, which is the call that reads
			// the server's answer.
			writer.close();
			os.close();

			int responseCode=urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"),512);
				String line;
				// only the first non-empty line carries the answer
				while ((line = reader.readLine()) != null )
				{
					if (line.equals("")) continue;
					System.out.println(line);
					JSONObject obj=new JSONObject(line);
					res=obj.getInt("ok");
					break;
				}
				// Setting reader to null keeps the finally block from closing it a second time.
				reader.close();
				reader=null;
			}
			else res=-2;

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			if (urlConnection != null)
			{
				// Runs on success and on failure, so the connection is released either way.
				urlConnection.disconnect();
			}
		}
		return res;
	}

	/**
	 * Joins URL-encoded key=value pairs with "&" in HashMap iteration order, which need not be the
	 * insertion order; for example uid "a b" becomes "uid=a+b".
	 */
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for(Map.Entry<String, String> entry : params.entrySet())
		{
			// The first flag stops a "&" from being written before the first pair.
			if (first) first = false;
			else result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Uses the same request and reply handling as addUser, but sends the prayer's name,
	 * description and loaded text.
	 */
	public int addPrayer()
	{
		BufferedReader reader=null;
		int res=0;
		HttpsURLConnection urlConnection=null;
		try
		{
			HashMap<String, String> postDataParams = new HashMap<String, String>();
			postDataParams.put("uid", uid);
			postDataParams.put("n", prayer.naz);
			postDataParams.put("o", prayer.opis);
			postDataParams.put("t", txt);

			URL url= new URL(adres+"addprayer.php");
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(getPostDataString(postDataParams));

			writer.flush();
			writer.close();
			os.close();

			int responseCode=urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"),512);
				String line;
				// only the first non-empty line carries the answer
				while ((line = reader.readLine()) != null )
				{
					// Unlike addUser, empty lines are printed before they are skipped.
					System.out.println(line);
					if (line.equals("")) continue;
					JSONObject obj=new JSONObject(line);
					res=obj.getInt("ok");
					break;
				}
				reader.close();
				reader=null;
			}
			else res=-2;

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		return res;
	}

	static public void shareDialog(final Activity act, final long mod)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// With no stored email, the account picker opens with request code 100,
						// and the chosen account comes back in the activity's result callback; if
						// no picker activity exists, the upload goes ahead with "none".
						if (usermail==null)
						{
							try
							{
								Intent intent = AccountPicker.newChooseAccountIntent(null, null,
										new String[] { "com.google" },
										false, null, null, null, null);
								act.startActivityForResult(intent, 100);
							}catch(ActivityNotFoundException ex){upload(act,"none", mod);}
						}
						else upload(act, usermail, mod);
						dialog.dismiss();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};
		// The builder gets the themed context so the dialog matches the app theme.
		AlertDialog.Builder builder=new AlertDialog.Builder(AMainList.getThemeContext(act));
		builder.setMessage(act.getString(R.string.upload_ask)).setPositiveButton(android.R.string.yes,dialogClickListener).setNegativeButton(android.R.string.no,dialogClickListener).show();
	}

	/**
	 * Any non-null mail is remembered, including the "none" fallback, so after one fallback the
	 * later shares reuse "none" without asking again.
	 */
	public static void upload(Activity act, String mail, long modlitwa)
	{
		if (mail!=null) usermail=mail;
		AMainList.uplad(act, modlitwa, mail);
	}
}
