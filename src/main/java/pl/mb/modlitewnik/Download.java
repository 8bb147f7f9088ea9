/*
 * Downloads a prayer text file for one language on a background thread and merges it into the
 * shared store behind Modlitwy.getInstance().dane. onPreExecute creates the progress dialog only
 * when a network is connected, and doInBackground quits at once without it. Reading the file runs
 * inside one store transaction, with a header line per section and lines for groups, prayers and
 * deletions. Progress goes through onProgressUpdate, and the listener hears the result from
 * doInBackground and onPostExecute. The stored version is then saved and queued user entries from
 * SharedPreferences are moved into groups.
 */
package pl.mb.modlitewnik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download extends AsyncTask <String, Integer, Integer>{

	int lp = 0;
	String urlStr = null;
	ProgressDialog pd;
	/**
	 * Sum of the counts from every newer section header, used as the dialog maximum.
	 */
	int max = 0;
	/**
	 * Number of prayers stored so far, shown as progress.
	 */
	int v = 0;
	DownloadListener dl = null;
	/**
	 * Cleared in onPostExecute so the task's own dismiss does not count as a user cancel.
	 */
	boolean userend = true;
	boolean stop = false;
	/**
	 * Version stored for the language before the download, -1 if none.
	 */
	int ver = -1;
	/**
	 * Highest section version seen, saved after a full run.
	 */
	int bv = 0;
	/**
	 * Set when a section header is not newer than the stored version.
	 */
	boolean isok = false;

	Context cnt;
	boolean full;

	public Download(Context cn,boolean all,DownloadListener list){
		cnt = cn;
		dl = list;
		full = all;
	}

	@Override
	protected void onPreExecute() {
		ConnectivityManager cm =
				(ConnectivityManager)cnt.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Without a connection pd stays null, which makes doInBackground return early.
		if (netInfo != null && netInfo.isConnected()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pd = new ProgressDialog(cnt,ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				pd = new ProgressDialog(cnt);
			}
			pd.setTitle(cnt.getResources().getString(R.string.update));
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setProgress(v);
			pd.setMax(0);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(true);
			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// A dismiss by the user sets stop, which ends the read after the current
					// prayer.
					if(userend) {
						stop = true;
					}
				}
			});

		} else {
			Toast.makeText(cnt, R.string.no_internet, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (pd == null) {
			return null;
		}

		HttpURLConnection urlConnection = null;
		try{

			Modlitwy.getInstance().dane.setLang(params[0]);
			String lang = Modlitwy.getInstance().dane.lang;
			System.out.println("DOWNLOAD "+lang);
			if(lang.equals("pl")) {
				urlStr = "https://sites.google.com/site/mb4androidsite/home/prayer_pl.txt?attredirects=0&d=1";
			} else if(lang.equals("en")) {
				urlStr = "https://sites.google.com/site/mb4androidsite/home/prayer_en.txt?attredirects=0&d=1";
			} else if(lang.equals("fr")) {
				urlStr = "https://sites.google.com/site/mb4androidsite/home/prayer_fr.txt?attredirects=0&d=1";
			}

			if (urlStr == null) {
				return null;
			}
			SharedPreferences sp = cnt.getSharedPreferences("MAIN",Context.MODE_PRIVATE);

			ver = sp.getInt("PRAYERV_"+lang, -1);
			bv = ver;

			// retries left for failed requests; a followed redirect resets it to 0
			int redirects = 5;
			boolean redir = true;
			while (redir) {
				URL url = new URL(urlStr);
				urlConnection = (HttpURLConnection) url.openConnection();
				int code = urlConnection.getResponseCode();
				if(code == HttpURLConnection.HTTP_OK) {
					redir = false;
					BufferedReader reader = null;
					try{
						reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"),512);
						Modlitwy.getInstance().dane.beginTransaction();
						int sectionVer= -1;
						GrupaModlitw grupa = null;
						Modlitwa modlitwa = null;
						StringBuilder mbody = null;
						// last split header line; "\M" takes the group id from it
						String[] sp1 = null;
						int gid=0;
						for (String line; (line = reader.readLine()) != null;) {
							if(line.startsWith("V@")) {
								sp1 = line.split("[@]");
								// Fields split on '@': [1] is the section version, [2] its prayer
								// count.
								sectionVer = Integer.parseInt(sp1[1]);
								// Sections must come newest first: with stored ver 3, a header
								// "V@3@..." ends reading, so older sections are skipped.
								if(ver >= sectionVer) {
									//not newer
									isok = true;
									break;
								}
								// A run that is not full stops at the first newer header without
								// storing anything.
								if(!full) {
									break;
								}

								if(bv < sectionVer) {
									bv = sectionVer;
								}
								max += Integer.parseInt(sp1[2]);
								// -1 tells onProgressUpdate to set the new maximum and show the
								// dialog.
								publishProgress(-1);
							} else if(full) {
								if(line.startsWith("G@")) {
									sp1 = line.split("[@]");
									grupa = new GrupaModlitw(sp1[2],sp1[3]);
									grupa.myid = Integer.parseInt(sp1[1]);
									if(sp1.length > 4) {
										// The fifth field, if present, marks the group as priest
										// when it ends in "-1".
										grupa.priest = sp1[4].endsWith("-1");
									}
									if(grupa.myid == 1) {
										grupa.user = 1;
									} else {
										grupa.user = 0;
									}
									// lp keeps the order in which groups appear in the file.
									grupa.lp = gid;
									Modlitwy.getInstance().dane.add(grupa);
									gid++;
								} else if(line.startsWith("M@")) {
									mbody = new StringBuilder();
									sp1 = line.split("[@]");
									modlitwa = new Modlitwa(sp1[2],sp1[3],"");
									modlitwa.myid = Integer.parseInt(sp1[4]);
									// On a first download (ver -1) nothing is marked new; with ver
									// 2, a prayer in section 3 is new.
									if(ver == -1) {
										modlitwa.nowa = false;
									} else {
										modlitwa.nowa = ver < sectionVer && sectionVer > 1;
									}
									modlitwa.ord = modlitwa.myid;
								} else if(line.equals("\\M")) {
									// sp1 is still the split "M@" line here, so its field [1] is
									// the group id.
									Modlitwy.getInstance().dane.add(modlitwa, Integer.parseInt(sp1[1]),mbody.toString());
									v++;
									publishProgress(v);
									// Cancelling ends the loop only at a prayer boundary, so a
									// stored prayer always has its whole body.
									if(stop) {
										break;
									}
									mbody = null;
								} else if(line.startsWith("D@")) {
									sp1 = line.split("[@]");
									try {
										int id = Integer.parseInt(sp1[1]);
										Modlitwy.getInstance().dane.delModlitwa(id, lang);
									} catch(Exception e) {
										e.printStackTrace();
									}
								} else if(mbody != null) {
									// Body lines are kept only between an "M@" line and its "\M"
									// line.
									mbody.append(line+"\n");
								}
							}
						}// end of file
						if(full) {
							// A cancelled run keeps the old version, so the next run reads the
							// same sections again.
							if(!stop) {
								SharedPreferences.Editor speditor = sp.edit();
								speditor.putInt("PRAYERV_"+lang, bv);
								speditor.commit();
							}
							int ile = sp.getInt("ILE", 0);
							if(ile > 0) {
								int usrgroup = Modlitwy.getInstance().dane.getGrupID(0);
								AMainList.like = null;
								SharedPreferences.Editor spe = sp.edit();
								for(int i=0;i<ile;i++) {
									String oid = sp.getString("m"+i, null);
									if(oid != null) {
										String[] oids = oid.split("[@]");
										if(oids.length > 2) {
											// The third '@' field, less its first three
											// characters, is parsed as the old prayer id and
											// mapped to its current id.
											String lid = oids[2].substring(3);
											int mid = Integer.parseInt(lid);
											mid = Modlitwy.getInstance().dane.getModID(mid);
											if(mid != -1) {
												Modlitwy.getInstance().dane.addToGroup(usrgroup, mid);
											}
											// An entry with three or more fields is removed even
											// when no prayer maps to it; ILE is reset to 0
											// regardless.
											spe.remove("m"+i);
										}
									}
								}
								spe.putInt("ILE", 0);
								spe.commit();
							}
							int myileb = sp.getInt("myILE", 0);
							if(myileb > 0) {
								int iadded = 0;
								int usrgroup = Modlitwy.getInstance().dane.getGrupID(1);
								SharedPreferences.Editor spe = sp.edit();
								for(int i=0;i<myileb;i++) {
									String oid = sp.getString("my"+i, null);
									if(oid != null) {
										String[] oids = oid.split("[@]");
										if(oids.length > 1) {
											String user = oids[0];
											String title = oids[1];
											String time = sp.getString("myt"+i, null);
											if(time != null) {
												Modlitwa m = new Modlitwa(user,title,"");
												m.myid = -1;
												// Entries are removed only when addNew reports
												// success, and myILE is reset only if every entry
												// was added.
												if(Modlitwy.getInstance().dane.addNew(m, usrgroup, time)) {
													spe.remove("myt"+i);
													spe.remove("my"+i);
													iadded++;
												}
											}
										}
									}
								}
								if(iadded == myileb) {
									spe.putInt("myILE", 0);
								}
								spe.commit();
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if(reader != null) {
							reader.close();
						}
						// Runs on every path, so the transaction opened above is always ended.
						Modlitwy.getInstance().dane.endTransaction();
					}
				} else if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER) {
					String newUrl = urlConnection.getHeaderField("Location");
					if (newUrl != null) {
						// Setting 0 means that after a redirect the next failed response ends the
						// loop at once.
						redirects = 0;
						urlStr = newUrl;
					}
					urlConnection.disconnect();
				} else {
					// Any other status costs one retry, with a 100 ms pause before the next
					// request.
					redirects--;
					urlConnection.disconnect();
					if (redirects <= 0) {
						break;
					}
					Thread.sleep(100);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		try {
			if(dl != null) {
				if(pd != null && full) {
					// The last argument true marks this call from the background thread;
					// onPostExecute makes the same call with false.
					dl.endDownload(full,!isok && pd != null, true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		// pd is not null here, because doInBackground publishes only after checking it.
		if (values[0] == -1) {
			if(dl != null) dl.startDownload();
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setProgress(v);
			pd.setMax(max);
			// cnt must be an Activity, or this cast throws.
			if (!pd.isShowing() && !((Activity) cnt).isFinishing()) {
				pd.show();
			}
		} else {
			pd.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		userend = false;
		if (pd != null) {
			pd.dismiss();
		}
		// "No update" shows only when the first header was already not newer, so no section was
		// counted.
		if(isok && max == 0 && full) Toast.makeText(cnt, R.string.noupdate, Toast.LENGTH_LONG).show();
		if(dl != null) {
			if(pd != null || !full) {
				dl.endDownload(full,!isok && pd != null, false);
			}
		}
	}
}
