/*
 * Exercises the intentions screen AIntent and its editor AIntentItem against a server that the
 * test also calls directly through post, either as another user or as this app's user. Each test
 * seeds intentions with post and opens AIntent from AMainList's menu. It then waits until the
 * pull-to-refresh layout is enabled and the adapter exists before it reads any rows. The server
 * keeps data across tests, so most checks look for contained titles or relative counts, and
 * compare whole lists only where a filter narrows them. Host resets the app's statics and
 * WorkManager before each test, while controller carries the open activity from open to reopen.
 */
package pl.mb.modlitewnik.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotification;

import pl.mb.modlitewnik.AMainList;
import pl.mb.modlitewnik.Host;
import pl.mb.modlitewnik.R;
import pl.mb.modlitewnik.UID;
import pl.mb.modlitewnik.work.IntentWork;

/**
 * The intentions, opened from AMainList's menu, against the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AIntentTest extends Host {
	/**
	 * A second user's uid, so that intentions can be owned or prayed for by someone other than
	 * this app.
	 */
	static final String OTHER = "another-user";

	/**
	 * The open AIntent, kept so that reopen can destroy it and rebuild it with the same intent.
	 */
	ActivityController<AIntent> controller;

	/** another client of the server, or this app's user with its uid */
	static String post(String script, String... kv) throws Exception {
		// kv alternates keys and values, for example ("uid", u, "lang", "en") gives uid=u&lang=en.
		// Only values are URL-encoded, and an odd count throws on kv[i + 1].
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// Each script is reached by name under the prayer API path, as an HTTPS POST with a form
		// body.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/prayer/" + script + ".php").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		StringBuilder sb = new StringBuilder();
		// Reads the whole reply line by line, ending each line with a newline; an error status
		// makes getInputStream throw an IOException.
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) sb.append(line).append('\n');
		return sb.toString();
	}

	/** adds an intention as uid and returns its id on the server */
	static String intention(String uid, String title) throws Exception {
		// Registers the user first, so that the intention can be added under that uid.
		post("adduser", "uid", uid, "lang", "en");
		String a = post("addintent", "uid", uid, "lang", "en", "title", title, "content", title + " and more");
		// Keeps only the digits after "id": in the reply; a reply without an id comes back whole.
		return a.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
	}

	String me() {
		return UID.id(cnt);
	}

	AIntent open() throws Exception {
		// Stores version 2, so AMainList finds no newer prayers when it starts.
		cnt.getSharedPreferences("MAIN", 0).edit().putInt("PRAYERV_en", 2).commit();
		AMainList m = Robolectric.buildActivity(AMainList.class).setup().get();
		menu(m, R.string.menu_intent);
		controller = Robolectric.buildActivity(AIntent.class, shadowOf(m).getNextStartedActivity()).setup();
		final AIntent a = controller.get();
		// The layout is disabled while a sync runs; it is enabled again and ipa is set once the
		// first sync has filled the list.
		idleUntil(() -> a.sl.isEnabled() && a.ipa != null);
		return a;
	}

	AIntent reopen() throws Exception {
		// Destroys the old activity before building a new one from the same intent, as when the
		// user comes back to the screen.
		controller.destroy();
		Intent i = controller.getIntent();
		controller = Robolectric.buildActivity(AIntent.class, i).setup();
		final AIntent a = controller.get();
		idleUntil(() -> a.sl.isEnabled() && a.ipa != null);
		return a;
	}

	/** the titles of the list, in its order; the server keeps what earlier tests sent too */
	static List<String> titles(AIntent a) {
		idle();
		List<String> t = new ArrayList<>();
		Cursor c = a.ipa.getCursor();
		// Reads column 1 of the adapter's cursor as the title of each record.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) t.add(c.getString(1));
		return t;
	}

	/** a row on the screen, once the list shows it */
	static View row(final AIntent a, final String title) throws Exception {
		// A one-element array lets the lambda hand out the view it found; only children currently
		// laid out are searched, and the last match wins.
		final View[] row = new View[1];
		idleUntil(() -> {
			ListView lv = a.findViewById(R.id.listView1);
			for (int i = 0; i < lv.getChildCount(); i++) {
				View v = lv.getChildAt(i);
				if (((TextView) v.findViewById(R.id.textView1)).getText().toString().equals(title)) row[0] = v;
			}
			return row[0] != null;
		});
		return row[0];
	}

	static String count(AIntent a) {
		return ((TextView) a.findViewById(R.id.textView12)).getText().toString();
	}

	/** waits for the list's next cursor after the action */
	static void refreshed(final AIntent a, Runnable action) throws Exception {
		// Compares cursor identity, so any swapped-in cursor counts. The action must make the
		// adapter change its cursor, or the wait times out.
		final Cursor before = a.ipa.getCursor();
		action.run();
		idleUntil(() -> a.ipa.getCursor() != before);
		idle();
	}

	@Test
	public void theListIsSyncedForTheLanguageWithTheCountAndPullToRefresh() throws Exception {
		// The Polish intention must stay out of the English list.
		intention(OTHER, "For peace");
		post("addintent", "uid", OTHER, "lang", "pl", "title", "O pokój", "content", "W intencji pokoju");
		final AIntent a = open();
		assertTrue(titles(a).contains("For peace"));
		assertFalse(titles(a).contains("O pokój"));
		// The count shows how many more intentions one may add; with none of one's own it is
		// IntentCount.MAX.
		assertEquals("" + IntentCount.MAX, count(a));

		intention(OTHER, "For the sick");
		// The listener is a private field of SwipeRefreshLayout, so reflection calls it the way a
		// pull would.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(a.sl)).onRefresh();
		assertFalse(a.sl.isEnabled());
		idleUntil(() -> a.sl.isEnabled() && titles(a).contains("For the sick"));
	}

	/** picks a row of one of IntentSelector's dialogs, then OK or Cancel */
	static void choose(AIntent a, int item, int row, int button) {
		// Opens the selector dialog from the menu item, checks the given row, then presses the
		// given button.
		shadowOf(a).clickMenuItem(item);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, row, 0);
		d.getButton(button).performClick();
		idle();
	}

	@Test
	public void filtersApplyAndStayOnOkAndChangeNothingOnCancel() throws Exception {
		// Two of one's own and one of another user's. OTHER prays for B once, so sorting by
		// prayers puts B before A.
		String b = intention(me(), "B");
		intention(me(), "A");
		intention(OTHER, "C");
		post("prayintent", "uid", OTHER, "iid", b, "check", "1");
		final AIntent a = open();

		// Owner My keeps only A and B; the copy is sorted because this step does not check the
		// order.
		refreshed(a, () -> choose(a, R.id.itemIntentOwner, IntentSelector.owner_My, DialogInterface.BUTTON_POSITIVE));
		List<String> t = titles(a);
		Collections.sort(t);
		assertEquals("[A, B]", t.toString());
		refreshed(a, () -> choose(a, R.id.itemIntentSort, IntentSelector.sort_PRAYERS, DialogInterface.BUTTON_POSITIVE));
		assertEquals("[B, A]", titles(a).toString());
		// Cancel changes neither the selector nor the list, so no refresh is awaited.
		choose(a, R.id.itemIntentOwner, IntentSelector.owner_Other, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(IntentSelector.owner_My, AIntent.intentDB.selector.ownerType);
		assertEquals("[B, A]", titles(a).toString());
		refreshed(a, () -> choose(a, R.id.itemIntentOwner, IntentSelector.owner_Other, DialogInterface.BUTTON_POSITIVE));
		assertTrue(titles(a).contains("C"));
		assertFalse(titles(a).contains("A"));
		// Nothing has been read yet, so read-only gives an empty list.
		refreshed(a, () -> choose(a, R.id.itemIntentRead, IntentSelector.read_True, DialogInterface.BUTTON_POSITIVE));
		assertEquals("[]", titles(a).toString());

		// kept for the next time
		IntentSelector s = new IntentSelector(cnt, null);
		s.read();
		assertEquals(IntentSelector.sort_PRAYERS, s.sortType);
		assertEquals(IntentSelector.owner_Other, s.ownerType);
		assertEquals(IntentSelector.read_True, s.readType);
	}

	@Test
	public void prayingShowsAtOnceAndTheServersCountFollows() throws Exception {
		// Nobody has prayed yet, so the row's count starts at 0.
		String id = intention(OTHER, "Peace");
		final AIntent a = open();
		final ImageView pray = row(a, "Peace").findViewById(R.id.imageView1);
		assertEquals("0", ((TextView) row(a, "Peace").findViewById(R.id.textView3)).getText().toString());
		// meanwhile someone else prays for it
		post("prayintent", "uid", OTHER, "iid", id, "check", "1");

		// The click selects the icon and adds one locally at once; the server's reply then brings
		// the total to 2, counting OTHER's prayer.
		pray.performClick();
		assertTrue(pray.isSelected());
		assertEquals("1", ((TextView) row(a, "Peace").findViewById(R.id.textView3)).getText().toString());
		idleUntil(() -> ((TextView) row(a, "Peace").findViewById(R.id.textView3)).getText().toString().equals("2"));
		assertTrue(((ImageView) row(a, "Peace").findViewById(R.id.imageView1)).isSelected());

		// taken back offline, the change waits; a download meanwhile leaves it waiting
		network(false);
		// Unselecting while offline keeps the change locally, while OTHER withdraws on the server.
		row(a, "Peace").findViewById(R.id.imageView1).performClick();
		post("prayintent", "uid", OTHER, "iid", id, "check", "0");
		ListView lv = a.findViewById(R.id.listView1);
		// The row's list id is the local record id that getSmall takes.
		final long local = lv.getItemIdAtPosition(lv.getPositionForView(row(a, "Peace")));
		// Waits until the local record's send field is non-zero after the offline click.
		idleUntil(() -> AIntent.intentDB.getSmall(local).send != 0);
		AIntent.intentDB.recive();
		network(true);
		// Back online, download sends the waiting change, and the test polls the server's own
		// listing for this uid until the Peace record matches.
		a.download();
		idleUntil(() -> post("intent", "t", "0", "lang", "en", "uid", me()).contains("@Peace@0@0@F"));
	}

	@Test
	public void addAsksTheAccountThenTheEditorAndStopsAtTheLimit() throws Exception {
		// MAX - 1 intentions of one's own leave room for exactly one more.
		for (int i = 1; i < IntentCount.MAX; i++) intention(me(), "Mine " + i);
		AIntent a = open();
		// The count is read from a rebuilt activity after the first sync.
		a = reopen();
		assertEquals("1", count(a));

		// Adding asks for an account first, under request code 102, and the answer is stored as
		// the default preferences' email.
		a.findViewById(R.id.imageButton1).performClick();
		ShadowActivity.IntentForResult picker = forResult(a, 102);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));
		assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(cnt).getString("email", null));
		// The editor then starts for request code 1; the test builds it from that intent and fills
		// it in.
		ShadowActivity.IntentForResult edit = forResult(a, 1);
		AIntentItem item = Robolectric.buildActivity(AIntentItem.class, edit.intent).setup().get();
		((TextView) item.findViewById(R.id.editTitle)).setText("For my mother");
		((TextView) item.findViewById(R.id.editContent)).setText("Her health");
		item.findViewById(R.id.button1).performClick();
		// Saving finishes the editor, and its result is handed back to AIntent by hand, which
		// reloads the list.
		assertTrue(item.isFinishing());
		final AIntent b = a;
		refreshed(b, () -> shadowOf(b).receiveResult(edit.intent, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent()));
		assertTrue(titles(a).contains("For my mother"));
		assertEquals("0", count(a));
		// The server lists the new intention to OTHER, which shows it was sent.
		idleUntil(() -> post("intent", "t", "0", "lang", "en", "uid", OTHER).contains("@For my mother@"));

		// With no room left, add shows the limit message and starts no editor.
		a.findViewById(R.id.imageButton1).performClick();
		idle();
		assertEquals(cnt.getString(R.string.ask_intent_big), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(forResult(a, 1));
	}

	/**
	 * Clicks the row with this title and builds the AIntentItem that the click started.
	 */
	AIntentItem view(AIntent a, String title) throws Exception {
		ListView lv = a.findViewById(R.id.listView1);
		View v = row(a, title);
		int pos = lv.getPositionForView(v);
		lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
		return Robolectric.buildActivity(AIntentItem.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void viewMarksReadAndDeletesOnesOwnOrReportsAnothers() throws Exception {
		intention(OTHER, "Theirs");
		intention(me(), "Mine");
		AIntent a = open();
		a = reopen();
		// One intention of one's own, so MAX - 1 remain.
		assertEquals("" + (IntentCount.MAX - 1), count(a));

		final AIntent b = a;
		// Nothing read yet; once the filter is back on all, opening Theirs marks it as read.
		refreshed(b, () -> choose(b, R.id.itemIntentRead, IntentSelector.read_True, DialogInterface.BUTTON_POSITIVE));
		assertEquals("[]", titles(a).toString());
		refreshed(b, () -> choose(b, R.id.itemIntentRead, IntentSelector.read_All, DialogInterface.BUTTON_POSITIVE));
		AIntentItem item = view(a, "Theirs");
		assertEquals("Theirs", ((TextView) item.findViewById(R.id.editTitle)).getText().toString());
		refreshed(b, () -> choose(b, R.id.itemIntentRead, IntentSelector.read_True, DialogInterface.BUTTON_POSITIVE));
		assertEquals("[Theirs]", titles(a).toString());

		// spam of another's
		item.findViewById(R.id.button1).performClick();
		// For another user's intention, button1 sends the report, and the test polls the server's
		// listing for this uid until Theirs shows the change.
		idleUntil(() -> post("intent", "t", "0", "lang", "en", "uid", me()).contains("@Theirs@0@-1@F"));

		// delete of one's own
		refreshed(b, () -> choose(b, R.id.itemIntentRead, IntentSelector.read_All, DialogInterface.BUTTON_POSITIVE));
		item = view(a, "Mine");
		// For one's own intention, the same button reads as delete.
		assertEquals(cnt.getString(R.string.intent_delete), ((TextView) item.findViewById(R.id.button1)).getText().toString());
		item.findViewById(R.id.button1).performClick();
		// The intention is gone on the server for others, then from the local list, and the own
		// count is back at MAX.
		idleUntil(() -> !post("intent", "t", "0", "lang", "en", "uid", OTHER).contains("Mine"));
		idleUntil(() -> !titles(b).contains("Mine"));
		assertEquals("" + IntentCount.MAX, count(a));
	}

	@Test
	public void manyRecordsShowTheProgressDialogUntilDone() throws Exception {
		// 51 records, so that the synced total the dialog counts exceeds 50.
		for (int i = 0; i < 51; i++) intention(OTHER, "Intention " + i);
		AIntent a = open();
		ProgressDialog pd = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) pd = (ProgressDialog) d;
		// The dialog's max must match the rows of the list, and the dialog must be closed at the
		// end.
		assertTrue(pd.getMax() > 50);
		assertFalse(pd.isShowing());
		assertEquals(pd.getMax(), a.ipa.getCount());
	}

	/** runs IntentWork again through WorkManager, as the start schedules it */
	void runWork() throws Exception {
		// Cancels the unique work named "intent" and waits for that, so init enqueues a fresh run.
		WorkManager.getInstance(cnt).cancelUniqueWork("intent").getResult().get();
		IntentWork.init(cnt);
		// Polls the work's infos until one is enqueued again after at least one attempt.
		idleUntil(() -> {
			for (WorkInfo w : WorkManager.getInstance(cnt).getWorkInfosForUniqueWork("intent").get())
				// the run is over when it waits for its retry
				if (w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0) return true;
			return false;
		});
	}

	@Test
	public void theWorkNotifiesOfNewIntentionsAndPrayersAndOnlyThen() throws Exception {
		// OTHER prays for one's own intention and adds a new one, which fills both lines of the
		// notification.
		String mine = intention(me(), "Mine");
		intention(OTHER, "Theirs");
		post("prayintent", "uid", OTHER, "iid", mine, "check", "1");
		final NotificationManager nm = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
		cnt.getSharedPreferences("MAIN", 0).edit().putInt("PRAYERV_en", 2).commit();
		// Starting AMainList schedules IntentWork, which posts the single notification.
		Robolectric.buildActivity(AMainList.class).setup();
		idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		android.app.Notification posted = shadowOf(nm).getAllNotifications().get(0);
		// The notification's content intent opens AIntent.
		assertEquals(AIntent.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		ShadowNotification n = shadowOf(posted);
		assertEquals(cnt.getString(R.string.i_title), n.getContentTitle().toString());
		// new counts the others' intentions that earlier tests sent too
		assertTrue(n.getContentText().toString().matches(cnt.getString(R.string.i_new) + ": \\d+\\. \n" + cnt.getString(R.string.i_forme) + ": 1"));

		// After the cancel, a second run with nothing new posts nothing.
		nm.cancelAll();
		runWork();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// icd is saved before the next run so it can be compared afterwards.
		String d = cnt.getSharedPreferences("MAIN", 0).getString("icd", null);
		intention(OTHER, "Another");
		// With INTENTINFO off, a run posts nothing even for a new intention, and icd stays
		// unchanged.
		PreferenceManager.getDefaultSharedPreferences(cnt).edit().putBoolean("INTENTINFO", false).commit();
		runWork();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertEquals(d, cnt.getSharedPreferences("MAIN", 0).getString("icd", null));
	}
}
