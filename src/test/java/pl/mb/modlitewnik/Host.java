package pl.mb.modlitewnik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.mb.modlitewnik.intent.AIntent;
import pl.mb.modlitewnik.intent.IntentDB;
import pl.mb.modlitewnik.menu.MenuElement;

/**
 * The host's part of a device: a connected network and mounted storage, and a new process, so the
 * app's static state starts empty in each test.
 */
public class Host {
	public Context cnt;

	@Before
	public void host() throws Exception {
		cnt = RuntimeEnvironment.getApplication();
		network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newProcess(cnt);
		// an app that ran before: Updater's migration is done
		cnt.getSharedPreferences("MAIN", 0).edit().putInt("DBV", Dane.getVersion()).commit();
	}

	public void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
		shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		if (on) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
	}

	static void newProcess(Context cnt) throws Exception {
		// the threads of the process before end
		Dane.getInstance(cnt).stop();
		if (AIntent.intentDB != null) AIntent.intentDB.stop();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("PRAYER")) t.join(5000);
		}
		set(Dane.class, "dane", null);
		Dane.updatelist.clear();
		Modlitwy.lista = null;
		Modlitwy.current = null;
		Modlitwy.sortTyp = -1;
		Modlitwy.update = true;
		ModlitwaComp.setSort(ModlitwaComp.SORT_ORDER);
		AMainList.like = null;
		AMainList.tts = null;
		AMainList.lastlang = null;
		AMainList.email = null;
		AMainList.updater = false;
		set(Sender.class, "usermail", null);
		set(IntentDB.class, "dane", null);
		IntentDB.updatelist.clear();
		AIntent.intentDB = null;
		// WorkManager's own initializer, a content provider, is not run here
		set(WorkManagerImpl.class, "sDelegatedInstance", null);
		set(WorkManagerImpl.class, "sDefaultInstance", null);
		Trackers.setInstance(null);
		WorkManager.initialize(cnt, new Configuration.Builder().build());
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** runs what the app posted to the UI thread until done says so, for up to 10 s */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (done.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Stores groups and prayers through Dane as Download does: "group myid@name", and "group
	 * myid@myid@name@text" for a prayer, new when its name starts with *, one's own with +.
	 */
	public Dane store(String lang, String... rows) {
		Dane dane = Dane.getInstance(cnt);
		dane.setLang(lang);
		dane.beginTransaction();
		int lp = 0;
		for (String row : rows) {
			String[] s = row.split("@", -1);
			if (s.length == 2) {
				GrupaModlitw g = new GrupaModlitw(s[1], null);
				g.myid = Integer.parseInt(s[0]);
				g.user = g.myid == 1 ? 1 : 0;
				g.lp = lp++;
				dane.add(g);
			} else {
				Modlitwa m = new Modlitwa(s[2].replaceAll("[*+]", ""), "", "");
				m.nowa = s[2].startsWith("*");
				m.user = s[2].startsWith("+");
				m.myid = Integer.parseInt(s[1]);
				m.ord = m.myid;
				dane.add(m, Integer.parseInt(s[0]), s[3]);
			}
		}
		dane.endTransaction();
		return dane;
	}

	/** the prayers' version that Download stored last */
	public void version(String lang, int v) {
		cnt.getSharedPreferences("MAIN", 0).edit().putInt("PRAYERV_" + lang, v).commit();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the texts of the rows that the list shows */
	public static List<String> rows(ExpandableListView lv) {
		idle();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.textView1);
			r.add(t == null ? "(ad)" : t.getText().toString());
		}
		return r;
	}

	public static View row(ExpandableListView lv, String text) {
		idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.textView1);
			if (t != null && t.getText().toString().equals(text)) return lv.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + rows(lv));
	}

	public static void click(ExpandableListView lv, String text) {
		View v = row(lv, text);
		int pos = lv.getPositionForView(v);
		lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	/** picks the entry with this text from AMainList's menu */
	public static void menu(AMainList a, int text) {
		shadowOf(a).clickMenuItem(R.id.itemMenu);
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (((MenuElement) l.getAdapter().getItem(i)).idString == text) {
				l.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no such entry");
	}

	/** the next activity started for a result with this request code, or null */
	public static ShadowActivity.IntentForResult forResult(Activity a, int code) {
		ShadowActivity.IntentForResult i;
		do i = shadowOf(a).getNextStartedActivityForResult(); while (i != null && i.requestCode != code);
		return i;
	}
}
