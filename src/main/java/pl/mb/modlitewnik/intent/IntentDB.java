/*
 * Keeps a local SQLite table of prayer intentions and synchronizes it with a web service over
 * HTTPS form POSTs. UI code queues UpdateIntent objects with toUpdate, and a background thread
 * started by start() drains that queue in run(), applies each change through add or check, and
 * passes bit flags on to IntentToServer.update. Each row's send column holds the server operations
 * still pending as bits; updateFromServer posts them and clears each bit once the server answers,
 * then recive pulls changes newer than a per-language timestamp kept in SharedPreferences. One
 * shared instance from getInstance holds a single writable connection, opened lazily by open().
 * Results reach the UI through IntentDBListener callbacks posted with runOnUiThread, so the
 * context must be an Activity.
 */
package pl.mb.modlitewnik.intent;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import pl.mb.modlitewnik.AMainList;

/**
 * Serves both as the open helper for intent.db and as the body of the updater thread; the queue,
 * its lock and the runupdate flag are static, so every instance and thread shares them.
 */
public class IntentDB extends SQLiteOpenHelper implements Runnable {

	public final static String TINTENT = "intent";

	private static final String db_name = "intent.db";
	private static final int db_ver = 1;
	/**
	 * ids holds the server id and is -1 while the server has not assigned one; vote is 1 for a
	 * prayer vote, -1 for spam and 0 for none; del hides a row from the list; md5 hashes title
	 * plus content so add can tell whether downloaded text changed.
	 */
	private static final String sql_create_intent = "create table " + TINTENT
			+ " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "ids INTEGER," // id z servera
			+ "dc DATETIME,"
			+ "dm DATETIME,"
			+ "title TEXT," + "content TEXT," + "lang TEXT,"
			+ "prayers INTEGER," // liczba poleceń
			+ "user INTEGER," + "vote INTEGER," + "read INTEGER,"
			+ "send INTEGER," + "md5 TEXT," + "del INTEGER)";
	/**
	 * sqldb is set only between beginTransaction and endTransaction, while sqldblocal is the
	 * connection cached by open() for all other work.
	 */
	private SQLiteDatabase sqldb = null;
	private SQLiteDatabase sqldblocal = null;
	public String lang = null;
	private IntentDBListener listener = null;
	private static IntentDB dane;
	public IntentSelector selector;
	public IntentCount count;
	private IntentToServer intentToServer;
	private Context context;
	private AtomicInteger dbcount;
	private String UID;
	
	private IntentDB(Context context, String db_name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, db_name, factory, version);
		this.context = context;
		selector = new IntentSelector(context, new IntentSelectorListener() {

			@Override
			public void intentSelectorChanged() {
				toUpdate(UpdateIntent.getCursor());
			}
		});
		count =  new IntentCount(context);
		intentToServer = new IntentToServer(context, this);

	}

	/**
	 * Only the first call builds the instance; later calls ignore their context, listener and uid
	 * and return the existing object until koniec clears it.
	 */
	public synchronized static IntentDB getInstance(Context context,
			IntentDBListener dblistener, String uid) {
		if (dane == null) {
			dane = new IntentDB(context, db_name, null, db_ver);
			dane.listener = dblistener;
			dane.UID=uid;
			dane.updateCount();
		}

		return dane;
	}
	
	/**
	 * Stores the number of rows with user=1 in count; any failure is only logged and leaves count
	 * unchanged.
	 */
	public void updateCount() {
		try {
			Cursor  c;
			SQLiteDatabase db = dane.open();
			c=db.query(TINTENT, new String[]{"count(*) c"}, "user=1", null, null, null, null);
			if (c!=null)
				if (c.moveToFirst()) {
					dane.count.set(c.getInt(0));
					c.close();	
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("IntentDB create");
		db.execSQL(sql_create_intent);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int ver1, int ver2) {
		System.out.println("IntentDB update");

	}

	/**
	 * Synchronized so the updater thread and the UI cannot both open a connection; every query in
	 * this class goes through here and reuses the same object.
	 */
	public synchronized SQLiteDatabase open() {
		if (sqldblocal == null) {
			sqldblocal = this.getWritableDatabase();
		}
		return sqldblocal;
	}

	/**
	 * Has no body, so the connection cached by open() stays open until lastClose.
	 */
	public synchronized void dbClose() {
		
	}

	public synchronized void lastClose() {
		if (sqldblocal != null) {
			sqldblocal.close();
			sqldblocal = null;
		}
	}

	/**
	 * Closing the helper and dropping the singleton lets the next getInstance build a fresh object
	 * with a new listener and uid.
	 */
	public static void koniec() {
		if (IntentDB.dane != null) {
			IntentDB.dane.close();
			IntentDB.dane = null;
		}
	}


	public void beginTransaction() {
		sqldb = open();
		sqldb.beginTransaction();
	}

	/**
	 * Marks the transaction successful before ending it, so everything done since beginTransaction
	 * is committed; without a prior beginTransaction it does nothing.
	 */
	public void endTransaction() {
		if (sqldb!=null) {
			sqldb.setTransactionSuccessful();
			sqldb.endTransaction();
			dbClose();
			sqldb=null;			
		}
	}
	
	
	
	/**
	 * Inserts or updates one row: an existing row is located by local id when p.id is not -1,
	 * otherwise by server id ids, and with neither match a new row is inserted.
	 */
	public void add(IntentPrayer p, boolean owner) {
		SQLiteDatabase db = open();
		ContentValues values = new ContentValues();
		long lid = p.id;
		Cursor c;
		String smd5;
		if (lid != -1) {
			c = db.query(TINTENT, new String[] { "id,md5" }, "id=?",
					new String[] { lid + "" }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					lid = c.getInt(0);
					smd5 = c.getString(1);
				} else {
					smd5 = null;
				}
				c.close();
			} else {
				smd5 = null;
			}
		} else {
			if (p.ids != -1) {
				c = db.query(TINTENT, new String[] { "id,md5" }, "ids=?",
						new String[] { p.ids + "" }, null, null, null);

				if (c != null) {
					if (c.moveToFirst()) {
						lid = c.getInt(0);
						smd5 = c.getString(1);
					} else {
						smd5 = null;
					}
					c.close();
				} else {
					smd5 = null;
				}
			} else {
				smd5 = null;
			}
		}

		boolean newt;
		String md5 = null;
		// The stored hash decides whether the text is new. Example: the same title and content
		// arrive again, the hashes match, newt is false, md5 is not rewritten and p.read is kept;
		// changed text gives newt true and p.read is forced to false so the entry shows as unread.
		if (p.title != null) {
			md5 = md5(p.title + p.content);
			if (smd5 != null && md5.equals(smd5) && !md5.equals(""))
				newt = false;
			else
				newt = true;
			if (p.read)
				if (newt)
					p.read = false;
		} else {
			newt = false;
		}
		values.put("ids", p.ids);
		values.put("lang", lang);
		if (p.title != null) {
			values.put("title", p.title);
			values.put("content", p.content);
		}
		// user and vote are written only for the owner, so other callers keep the stored values.
		if (owner) {
			values.put("user", p.user ? 1 : 0);
			values.put("vote", p.vote ? 1 : 0);
		}
		values.put("prayers", p.prayers);
		values.put("read", p.read ? 1 : 0);
		// A download keeps a stored row's send bits: those changes are still to be sent.
		if (!p.download || lid == -1)
			values.put("send", p.send);
		if (newt)
			values.put("md5", md5);
		String ds = getDateTime();
		// Downloaded rows keep the server's creation and modification times; local ones get the
		// current time for both.
		if (p.download) {
			values.put("dc", p.dc);
			values.put("dm", p.dm);
		} else {
			values.put("dc", ds);
			values.put("dm", ds);
		}
		// Any write un-hides the row by resetting del to 0.
		values.put("del", 0);

		if (lid != -1) {
			db.update(TINTENT, values, "id=?", new String[] { lid + "" });

		} else {
			db.insert(TINTENT, null, values);

		}

	}



	/**
	 * Removes the row outright by server id, unlike TYP_DEL in check, which only sets del.
	 */
	public void delete(long ids) {
		SQLiteDatabase db = open();
		db.delete(TINTENT, "ids=?", new String[] { ids + "" });

	}
	
	
	
	/**
	 * Returns the lower-case hex of the MD5 of the string's default-charset bytes, or an empty
	 * string when MD5 is unavailable, which add treats as never matching.
	 */
	public String md5(String s) {
		try {
			MessageDigest digest;

			StringBuffer hexString;
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());

			byte messageDigest[] = digest.digest();
			hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	// typ: 1 głos, 4 przeczytane, 8 usunięcie, 16 spam
	// bity send: 2 głos, 4 usunięcie, 8 spam
	public void check(long id, int typ, boolean setcheck) {
		SQLiteDatabase db = open();
		IntentPrayer p = getSmall(id);
		ContentValues values = new ContentValues();
		if (typ == UpdateIntent.TYP_VOTE) {
			values.put("vote", setcheck ? 1 : 0);
			values.put("prayers", setcheck ? p.prayers + 1 : p.prayers - 1);
			p.send |= 2;
		} else if (typ == UpdateIntent.TYP_READ) {
			values.put("read", setcheck ? 1 : 0);
		} else if (typ == UpdateIntent.TYP_DEL) {
			values.put("del", setcheck ? 1 : 0);
			p.send |= 4;
		} else if (typ == UpdateIntent.TYP_SPAM) {
			values.put("vote", setcheck ? -1 : 0);
			p.send |= 8;
		}
		values.put("send", p.send);
		db.update(TINTENT, values, "id=?", new String[] { id + "" });
	}

	/**
	 * Returns null when no row has this local id; the vote column is split so 1 sets vote and -1
	 * sets spam.
	 */
	public IntentPrayer get(long id) {
		SQLiteDatabase db = open();
		Cursor c = db.query(TINTENT, new String[] { "id", "title", "content",
				"user", "vote", "prayers", "read", "ids", "dc" }, "id=?",
				new String[] { id + "" }, null, null, null);
		IntentPrayer p = null;
		if (c != null) {
			if (c.moveToFirst()) {
				p = new IntentPrayer();
				p.id = c.getInt(0);
				p.title = c.getString(1);
				p.content = c.getString(2);
				p.user = c.getInt(3) == 1;
				int i = c.getInt(4);
				p.vote = i == 1;
				p.spam = i == -1;
				p.prayers = c.getInt(5);
				p.read = c.getInt(6) == 1;
				p.ids = c.getInt(7);
				p.dc = c.getString(8);
			}
			c.close();
		}
		dbClose();
		return p;
	}

	/**
	 * Never returns null: when the id is missing the returned object keeps its default fields, and
	 * a later update by that id matches nothing.
	 */
	public IntentPrayer getSmall(long id) {
		IntentPrayer p = new IntentPrayer();
		SQLiteDatabase db = open();
		Cursor c = db.query(TINTENT, new String[] { "send", "prayers" }, "id=?",
				new String[] { id + "" }, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				p.id = id;
				p.send = c.getInt(0);
				p.prayers = c.getInt(1);
			}
			c.close();
		}
		dbClose();
		return p;
	}

	/**
	 * Builds the list query from the selector: only rows of the current lang with del=0 are
	 * returned, id is aliased to _id, and the eighth column is dc when sorting by creation,
	 * otherwise dm. An unknown sortType leaves sortc empty, so no ORDER BY is applied.
	 */
	public Cursor getCursor() {
		String sortc = "";
		String orderby = "dm";

		SQLiteDatabase db = open();
		if (selector.sortType == IntentSelector.sort_DM) {
			sortc = "dm DESC";
			orderby = "dm";
		} else if (selector.sortType == IntentSelector.sort_DC) {
			sortc = "dc DESC";
			orderby = "dc";
		} else if (selector.sortType == IntentSelector.sort_PRAYERS) {
			sortc = "prayers DESC";
		}
		String se = "lang=? and del=0";
		if (selector.ownerType == IntentSelector.owner_My) {
			se += " and user=1";
		} else if (selector.ownerType == IntentSelector.owner_Other) {
			// Rows written with user=0 match neither owner_My nor owner_Other.
			se += " and user is null";
		}
		if (selector.readType == IntentSelector.read_True) {
			se += " and read=1";
		} else if (selector.readType == IntentSelector.read_False) {
			se += " and read=0";
		}

		return db.query(TINTENT, new String[] { "id _id", "title", "content",
				"user", "vote", "prayers", "read", orderby, "ids" }, se,
				new String[] { lang + "" }, null, null, sortc);
	}

	/**
	 * Accepts only pl, en and fr; null or anything else, such as "de", becomes en. lang must be
	 * set before add and getCursor, which both use it.
	 */
	public void setLang(String t) {
		if (t == null)
			lang = "en";
		else if (!(t.equals("pl") || t.equals("en") || t.equals("fr")))
			lang = "en";
		else
			lang = t;

	}

	/**
	 * Shared queue of pending changes; lock guards the wait and notify hand-off with run, and
	 * runupdate tells the loop to keep going.
	 */
	public static List<UpdateIntent> updatelist = Collections.synchronizedList(new ArrayList<UpdateIntent>());
	private static Object lock = new Object();
	public static boolean runupdate = true;

	/**
	 * notifyAll wakes the updater thread if it is waiting on an empty queue.
	 */
	public void toUpdate(IntentPrayer p) {
		synchronized (lock) {
			updatelist.add(new UpdateIntent(p));
			lock.notifyAll();
		}
	}

	public void toUpdate(UpdateIntent u) {
		synchronized (lock) {
			updatelist.add(u);
			lock.notifyAll();
		}
	}

	/**
	 * Setting the flag under the lock and notifying lets a waiting run loop leave; a pass already
	 * running finishes first.
	 */
	public void stop() {
		synchronized (lock) {
			runupdate = false;
			lock.notifyAll();
		}
		intentToServer.stop();
	}

	/**
	 * Each call starts a new updater thread and starts intentToServer as well.
	 */
	public void start() {
		runupdate = true;
		Thread t = new Thread(this);
		t.setName("PRAYER INTENT UPDATER");
		t.start();
		intentToServer.start();
	}

	// Główna pealza wątku
	// 1. Pobiera aktualizację z listy.
	// 2. Sprawdza flage update.
	// 3. Jesli flaga true to:
	// 4. - Update cursora w bazie.
	// 5. - Aktualizuje żądanie operacji w servrze cursora w bazie.
	// 6. Idzie spac.
	@Override
	public void run() {
		System.out.println("START INTENT UPDATER");

		// Queues a cursor request first so the first pass runs without waiting.
		updatelist.add(UpdateIntent.getCursor());

		while (runupdate) {
			// bity o: 1 i 2 przekazywane do IntentToServer, 4 powiadomienie listenera
			int o = 0;
			boolean updaterc = false;

			try {
				while (!updatelist.isEmpty()) {
					// Items are taken from the end of the list, so the most recently queued change
					// is handled first.
					UpdateIntent up = updatelist.remove(updatelist.size() - 1);

					if (up.i != null) {
						this.add(up.i, true);
						count.add(-1);
						o |= 1;
					} else {
						if (up.typ == UpdateIntent.TYP_VOTE) {
							this.check(up.id, up.typ, up.check);
							o |= 1;
							System.out.println("INTENT UPDATE: " + up.id + "="
									+ up.check);
						} else if (up.typ == UpdateIntent.TYP_READ) {
							this.check(up.id, up.typ, up.check);
							System.out.println("INTENT UPDATE READ: " + up.id
									+ "=" + up.check);
						} else if (up.typ == UpdateIntent.TYP_DEL) {
							this.check(up.id, up.typ, up.check);
							count.add(1);
							o |= 1;
							System.out.println("INTENT UPDATE DELETE: "
									+ up.id + "=" + up.check);
						} else if (up.typ == UpdateIntent.TYP_SPAM) {
							this.check(up.id, up.typ, up.check);
							o |= 1;
							System.out.println("INTENT UPDATE DELETE: "
									+ up.id + "=" + up.check);
						} else if (up.typ == UpdateIntent.TYP_UPDATE) {
							o |= 2;
						} else if (up.typ == UpdateIntent.TYP_FROMSERVER) {
							o |= 4;
						}
					}
					if (up.updateView)
						updaterc = true;
				}
				System.out.println("UPDATE: " + o);

				// The cursor is queried on this worker thread and only handed to the listener on
				// the UI thread through RunnableCursor.
				if (updaterc) {
					Cursor c = getCursor();
					((Activity) context).runOnUiThread(new RunnableCursor(c));
				}
				// Jeśli jest operacja związana z wysłaniem danych do servera
				if ((o & 4)!=0) {
					// Bit 4 is removed before the hand-off, so only bits 1 and 2 reach
					// intentToServer. Example: o = 5 notifies the listener and then calls
					// update(1).
					o -= 4;
					if (listener!=null)
						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								listener.onIntentUpdateInServer();
							}
						});
				}
				if (o != 0) {
					intentToServer.update(o);
				}
				// The wait happens only on an empty queue while running; toUpdate and stop notify
				// the lock to end it.
				synchronized (lock) {
					// a change queued while this pass ran is not waited for
					if (updatelist.isEmpty() && runupdate)
						lock.wait();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("STOP INTENT UPDATER");
	}

	/**
	 * Local time in yyyy-MM-dd HH:mm:ss, so dc and dm sort correctly as text.
	 */
	private String getDateTime() {
		Calendar c;
		SimpleDateFormat sdf;
		c = Calendar.getInstance(Locale.getDefault());
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(c.getTime());
	}


	/**
	 * Returns false at once without a connected network. Otherwise it pushes every row with send
	 * greater than zero, then optionally pulls, and returns true if a vote, spam or delete was
	 * acknowledged or recive processed at least one entry.
	 */
	public boolean updateFromServer(boolean update) {
		boolean ok=false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null)
			if (info.isConnected()) {
				SQLiteDatabase db = open();

				// 1. Wysyłanie danych do serwera.
				Cursor c;
				c = db.query(TINTENT, new String[] { "ids", "title", "content",
						"user", "vote", "send", "id" }, "send>?",
						new String[] { "0" }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						try {
							// The user is registered before any row; if that call gives -1 or -2,
							// no row is pushed in this pass.
							int res = send(getNVPUser(), "adduser");
							if (res > -1) {
								while (true) {
									// Jeśli trzeba dodać intent
									int send = c.getInt(5);
									if ((send & 1) != 0) {
										res = send(getNVPIntent(c), "addintent");
										if (res > -1) {
											long lid = c.getLong(6);
											long lids= c.getLong(0);
											ContentValues values = new ContentValues();
											send -= 1;
											// A row created locally gets the id returned by
											// addintent as its server id.
											if (lids==-1)
												values.put("ids", res);
											values.put("send", send);
											db.update(TINTENT, values,
													"id=?", new String[] { lid + "" });
										}
									}
									// jeśli trzeba oddać głos
									if ((send & 2) != 0) {
										res = send(getNVPVote(c), "prayintent");
										if (res > -1) {
											long lid = c.getLong(6);
											ContentValues values = new ContentValues();
											send -= 2;
											values.put("send", send);
											values.put("prayers", res);
											db.update(TINTENT, values,
													"id=?", new String[] { lid + "" });
											ok=true;
										}
									}
									// jeśli trzeba zmienić głos na spam(-1)
									if ((send & 8) != 0) {
										res = send(getNVPVote(c), "prayintent");
										if (res > -1) {
											long lid = c.getLong(6);
											ContentValues values = new ContentValues();
											send -= 8;
											values.put("send", send);
											values.put("prayers", res);
											db.update(TINTENT, values,
													"id=?", new String[] { lid + "" });
											ok=true;
										}
									}
									if ((send & 4) != 0) {
										res = send(getNVPVote(c), "delintent");
										if (res > -1) {
											long lid = c.getLong(6);
											// The row is deleted locally only after the server
											// confirms the delete; on failure bit 4 stays and the
											// delete is retried next time.
											db.delete(TINTENT, "id=?", new String[] { lid + "" });
											ok=true;
										}
									}

									if (!c.moveToNext())
										break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					c.close();
				}
				// 2.Pobieranie danych z serwera.
				if (update) {
					// A -2 from recive, or zero entries, leaves ok as it was.
					ok = recive() > 0 || ok;
				}

				dbClose();
	
			}
		return ok;
	}

	/**
	 * Language and optional email come from static fields of AMainList, not from this object's
	 * lang.
	 */
	public HashMap<String, String> getNVPUser() {
		HashMap<String, String> n = new HashMap<String, String>();
		n.put("uid", UID);
		n.put("lang", AMainList.lastlang);
		if (AMainList.email != null)
			n.put("email", AMainList.email);
		return n;
	}

	/**
	 * Reads columns in the order of the push query in updateFromServer: 0 server id, 1 title, 2
	 * content. iid is left out for a row the server does not know yet.
	 */
	public HashMap<String, String> getNVPIntent(Cursor c) {
		HashMap<String, String> n = new HashMap<String, String>();
		long id = c.getLong(0);
		if (id != -1)
			n.put("iid", id + "");
		n.put("uid", UID);
		n.put("lang", AMainList.lastlang);
		n.put("title", c.getString(1));
		n.put("content", c.getString(2));
		return n;
	}

	/**
	 * check carries the vote column as stored, so 1, 0 or -1 for spam.
	 */
	public HashMap<String, String> getNVPVote(Cursor c) {
		HashMap<String, String> n = new HashMap<String, String>();
		long id = c.getLong(0);
		if (id != -1)
			n.put("iid", id + "");
		n.put("uid", UID);
		n.put("check", c.getInt(4) + "");
		return n;
	}

	public HashMap<String, String> getNVPTime(String t) {
		HashMap<String, String> n = new HashMap<String, String>();
		n.put("t", t);
		n.put("lang", AMainList.lastlang);
		n.put("uid", UID);
		return n;
	}

	private static final String adres = "https://api.example/prayer/";

	/**
	 * Posts the parameters to what plus .php. Returns -2 for a non-200 status, -1 on an exception
	 * or an empty body, otherwise the ok field of the first non-blank JSON line, replaced by id
	 * when ok is positive. Example: {"ok":1,"id":42} gives 42 and {"ok":0} gives 0, which callers
	 * also count as success.
	 */
	public int send(HashMap<String, String> param, String what) {
		URL url;
		HttpsURLConnection urlConnection = null;

		int res = -1;
		OutputStream os;
		BufferedWriter writer;
		BufferedReader in = null;
		try {
			url = new URL(adres + what + ".php");
			urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setRequestMethod("POST");

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			os = urlConnection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getPostDataString(param));

			writer.flush();
			writer.close();
			os.close();

			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

				in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream(), "UTF-8"), 512);
				String line;
				while ((line = in.readLine()) != null) {
					if (line.equals(""))
						continue;
					System.out.println(line);

					JSONObject jo = new JSONObject(line);
					res = jo.getInt("ok");
					if (res > 0)
						res = jo.getInt("id");

					break;
				}
				return res;
			} else {

				return -2;
			}
		
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return res;
	}

	/**
	 * Builds a form body with keys and values URL-encoded in UTF-8; the order follows the HashMap
	 * and is unspecified. Example: uid "a b" becomes uid=a+b.
	 */
	private String getPostDataString(HashMap<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Progress is reported only when the server announces more than this many entries.
	 */
	private static final int MAX_SHOW=50;
	/**
	 * Posts to the UI thread; it dereferences listener, so a listener must have been given to
	 * getInstance.
	 */
	public void updateProgress(final int max, final int cur) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listener.onIntentUpdateInServerProgress(max, cur);
			}
		});
	}

	/**
	 * Reads a line protocol after the last sync point stored as "last_intent" plus lang, default
	 * "0". DATE lines store everything after their first four characters as the new sync point at
	 * once; SIZE@ gives the total; DEL@ deletes by server id; INS@ carries metadata only; INT@
	 * opens a text block closed by END@. Returns the number of entries handled, -2 for a non-200
	 * status, or the count so far after an exception.
	 */
	public int recive() {
		SharedPreferences datamain;
		datamain = context.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;

		String t = datamain.getString("last_intent" + lang, "0");
		URL url;
		BufferedReader in = null;
		HttpsURLConnection urlConnection = null;
		// liczba przetworzonych wpisów
		int res = 0;
		try {

			HashMap<String, String> param = getNVPTime(t);
			url = new URL(adres + "intent.php");
			urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(getPostDataString(param));

			writer.flush();
			writer.close();
			os.close();

			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

				in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream(), "UTF-8"), 512);
				String line;
				int size = -1;
				StringBuilder content = null;
				IntentPrayer p = null;

				while ((line = in.readLine()) != null) {
					if (line.equals(""))
						continue;
					System.out.println(line);
					if (line.startsWith("DATE")) {
						String s = line.substring(4);
						ed = datamain.edit();
						ed.putString("last_intent" + lang, s);
						ed.commit();
					} else if (line.startsWith("SIZE@")) {
						String[] pars = line.split("[@]");
						size = Integer.parseInt(pars[1]);
						if (size>MAX_SHOW )
							updateProgress(size,0);
					} else if (line.startsWith("DEL@")) {
						String[] pars = line.split("[@]");
						long ids = Long.parseLong(pars[1]);
						delete(ids);
						res++;
						if (size>MAX_SHOW )
							updateProgress(size,res);
					} else if (line.startsWith("INS@")) {
						// INS@ fields: server id, dc, dm, prayer count, then at index 6 "T"
						// marking the user's own entry, which also makes add write user and vote.
						String[] pars = line.split("[@]");
						p = new IntentPrayer();
						p.ids = Long.parseLong(pars[1]);
						p.dc = pars[2];
						p.dm = pars[3];
						p.prayers=Integer.parseInt(pars[4]);
						p.download = true;
						p.read = true;
						p.user = pars[6].equals("T");
						add(p, p.user);
						res++;
						if (size>MAX_SHOW)
							updateProgress(size,res);
					} else if (line.startsWith("INT@")) {
						content = new StringBuilder();
						String[] pars = line.split("[@]");
						p = new IntentPrayer();
						p.ids = Long.parseLong(pars[1]);
						p.dc = pars[2];
						p.dm = pars[3];
						p.title = pars[4];
						p.prayers=Integer.parseInt(pars[5]);
						p.download = true;
						p.read = true;
						// The owner flag at index 7 is optional; without it user stays false and
						// add leaves user and vote untouched.
						if (pars.length > 7)
							p.user = pars[7].equals("T");
					} else if (line.startsWith("END@")) {

						// An END@ without an open INT@ block is ignored. Example: INT@, "Line
						// one", "Line two", END@ stores content "Line one\nLine two\n".
						if (p != null && content!=null) {
							p.content = content.toString();
							add(p, p.user);
							res++;
							if (size>MAX_SHOW)
								updateProgress(size,res);
							content = null;
						}
					} else {
						// Lines outside a block are dropped, because content is null until INT@
						// and again after END@.
						if (content!=null)
							content.append(line + "\n");
					}

				}
				// A final call reports the full total as done.
				if (size>MAX_SHOW)
					updateProgress(size,size);
				return res;
			} else {
				return -2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return res;
	}

	/**
	 * Carries a cursor queried on the updater thread into the listener callback on the UI thread.
	 */
	class RunnableCursor implements Runnable {
		Cursor c;

		public RunnableCursor(Cursor c) {
			this.c = c;
		}

		@Override
		public void run() {
			listener.onIntentDBUpdate(c);
		}

	}

	/**
	 * Reports the schema version passed to the open helper.
	 */
	public static int getVersion() {
		return db_ver;
	}
}
