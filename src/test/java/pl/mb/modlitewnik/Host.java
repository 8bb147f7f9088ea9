package pl.mb.modlitewnik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import pl.mb.modlitewnik.intent.AIntent;
import pl.mb.modlitewnik.intent.IntentDB;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
		newProcess();
	}

	public void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void newProcess() throws Exception {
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
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** runs what the app posted to the UI thread until done says so, for up to 10 s */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** stores groups and prayers through Dane as Download does: "group myid@name", "prayer group@myid@name@text" */
	public Dane store(String lang, String... rows) {
		Dane dane = Dane.getInstance(cnt);
		dane.setLang(lang);
		dane.beginTransaction();
		int lp = 0;
		for (String row : rows) {
			String[] s = row.split("@");
			if (s.length == 2) {
				GrupaModlitw g = new GrupaModlitw(s[1], null);
				g.myid = Integer.parseInt(s[0]);
				g.user = g.myid == 1 ? 1 : 0;
				g.lp = lp++;
				dane.add(g);
			} else {
				Modlitwa m = new Modlitwa(s[2], null, "");
				m.myid = Integer.parseInt(s[1]);
				m.ord = m.myid;
				dane.add(m, Integer.parseInt(s[0]), s[3]);
			}
		}
		dane.endTransaction();
		return dane;
	}
}
