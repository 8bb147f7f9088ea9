/*
 * Drives AMainList, the reader ATresc2 and Config against the server that the app reaches over the
 * network. Each test stores groups and prayers with Host.store, records a prayer version, starts
 * the activity, then waits with idleUntil for toasts, list rows or stored preferences that
 * background work changes. The start helper sets the order: groups first, then the test's prayers,
 * then the version, and only then the activity, so the activity finds its data when it is created.
 * Host turns the network back on before each test, so network(false) lasts only to the end of the
 * test that calls it.
 */
package pl.mb.modlitewnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.mb.modlitewnik.config.Config;
import pl.mb.modlitewnik.intent.AIntent;
import pl.mb.modlitewnik.menu.MenuElement;

/**
 * The parts of the app that reach the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Host {

	/**
	 * Stores AMainListTest.GROUPS and the given rows in English and records version as the last
	 * download, then creates, starts and resumes AMainList. The tests treat 2 as the server's
	 * current version: started with 1, the app downloads up to 2; started with 2, it reports no
	 * update.
	 */
	AMainList start(int version, String... prayers) {
		store("en", AMainListTest.GROUPS);
		store("en", prayers);
		version("en", version);
		return Robolectric.buildActivity(AMainList.class).setup().get();
	}

	/**
	 * Resolves the string resource once, then polls the latest toast's text through idleUntil,
	 * which fails after its time limit.
	 */
	void toast(int text) throws Exception {
		final String s = cnt.getString(text);
		idleUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theStartFindsANewerVersionAndTheFullDownloadAddsChangesAndDeletes() throws Exception {
		// Three prayers at version 1 in group 2. After the download, the checks below expect Our
		// Father's text changed, Eternal Rest gone and an Evening prayers group added.
		AMainList a = start(1, "2@1@Our Father@<p>Our Father, who art in heaven, hallowed be thy name.</p>",
				"2@2@Hail Mary@<p>Hail Mary</p>", "2@3@Eternal Rest@<p>Eternal rest</p>");
		final ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		final SharedPreferences main = cnt.getSharedPreferences("MAIN", 0);
		// Waits for both the stored version and the new group in the list, because either one may
		// come before the other.
		idleUntil(() -> main.getInt("PRAYERV_en", 0) == 2 && rows(lv).contains("Evening prayers"));
		ProgressDialog pd = null;
		// Keeps the last ProgressDialog shown. One must exist, or getMax throws a
		// NullPointerException, and it must be dismissed once the download ends.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) pd = (ProgressDialog) d;
		assertEquals(2, pd.getMax());
		assertFalse(pd.isShowing());

		click(lv, "Daily prayers");
		// Expanding Daily prayers places its children between it and the next group row, so the
		// sublist between the two group rows holds exactly that group's prayers.
		assertEquals("[Our Father, Hail Mary]", rows(lv).subList(rows(lv).indexOf("Daily prayers") + 1, rows(lv).indexOf("Evening prayers")).toString());
		Dane dane = Dane.getInstance(cnt);
		assertTrue(dane.getText(dane.getModID(1), false).contains("daily bread"));
		click(lv, "Evening prayers");
		// assertSame compares the drawable instance with Modlitwy.dNewD, the icon that marks the
		// added Night Prayer as new.
		assertSame(Modlitwy.dNewD, ((ImageView) row(lv, "Night Prayer").findViewById(R.id.imageView2)).getDrawable());
	}

	@Test
	public void aStoredVersionIsNoUpdateAndNoNetworkSaysSo() throws Exception {
		// Version 2 is already stored, so the update entry finds nothing newer; with the network
		// off, the same entry reports no internet instead.
		AMainList a = start(2);
		menu(a, R.string.menu_update);
		toast(R.string.noupdate);
		network(false);
		menu(a, R.string.menu_update);
		toast(R.string.no_internet);
	}

	/**
	 * Presses the positive button of the newest AlertDialog, then runs the UI work that the press
	 * posted.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** answers the upload question yes, and the account picker with an address */
	static void upload(Activity a) {
		yes();
		// The account picker is expected under request code 100; forResult skips other
		// started-for-result activities, and picker is null if none matches.
		ShadowActivity.IntentForResult picker = forResult(a, 100);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
	}

	@Test
	public void uploadFromTheReaderMarksThePrayerSent() throws Exception {
		// Two of one's own prayers in group 1 (My prayers): one with text, and one with empty text
		// for the refused case.
		AMainList a = start(2, "1@11@+Mine@my own prayer", "1@12@+Empty@");
		ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		click(lv, "My prayers");
		click(lv, "Mine");
		// The click only records the started intent, so the test builds ATresc2 from it.
		final ATresc2 t = Robolectric.buildActivity(ATresc2.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Waits until the reader has loaded its current prayer and shows the upload menu item.
		idleUntil(() -> t.cur != null && t.mUpload != null && t.mUpload.isVisible());
		shadowOf(t).clickMenuItem(R.id.itemUpload);
		upload(t);
		toast(R.string.upload_yes);
		assertFalse(t.mUpload.isVisible());
		final Dane dane = Dane.getInstance(cnt);
		final long id = t.cur.modid;
		assertTrue(dane.getModlitwa(id, -1).send);

		// the server refuses an empty prayer
		t.vp.setCurrentItem(1);
		// Paging to the second prayer changes cur, and the upload item shows because Empty is not
		// sent.
		idleUntil(() -> "Empty".equals(t.cur.tytul) && t.mUpload.isVisible());
		shadowOf(t).clickMenuItem(R.id.itemUpload);
		yes();
		toast(R.string.upload_no);
		// A refused upload leaves the item visible, so it can be tried again.
		assertTrue(t.mUpload.isVisible());

		// Offline, the same upload still asks and then ends with the no-internet toast.
		network(false);
		shadowOf(t).clickMenuItem(R.id.itemUpload);
		yes();
		toast(R.string.no_internet);

		// back on the sent page, then on the list: a tap stores the prayer again, still sent
		t.vp.setCurrentItem(0);
		idleUntil(() -> "Mine".equals(t.cur.tytul));
		assertFalse(t.mUpload.isVisible());
		t.finish();
		click(lv, "Mine");
		// Waits until the reopened prayer is stored again, seen as rmu 2, then checks that the
		// stored copy still has send set.
		idleUntil(() -> dane.getModlitwa(id, -1).rmu == 2);
		assertTrue(dane.getModlitwa(id, -1).send);
		// Selecting the sent prayer through its icon must not offer the upload entry in the menu.
		row(lv, "Mine").findViewById(R.id.imageView2).performClick();
		assertFalse(hasUpload(a));
	}

	/**
	 * Opens AMainList's menu and scans for the upload entry by its string id, comparing the int
	 * ids with ==. It then dismisses the dialog so the next menu click starts from a closed menu.
	 */
	static boolean hasUpload(AMainList a) {
		shadowOf(a).clickMenuItem(R.id.itemMenu);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView l = d.getListView();
		boolean found = false;
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			found |= ((MenuElement) l.getAdapter().getItem(i)).idString == R.string.upload;
		d.dismiss();
		return found;
	}

	@Test
	public void uploadFromTheMainScreenTakesTheSelectedPrayer() throws Exception {
		AMainList a = start(2, "1@11@+Mine@my own prayer");
		ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		click(lv, "My prayers");
		// Nothing is selected yet, so there is no upload entry; tapping the prayer's icon selects
		// it.
		assertFalse(hasUpload(a));
		row(lv, "Mine").findViewById(R.id.imageView2).performClick();
		assertTrue(hasUpload(a));
		menu(a, R.string.upload);
		upload(a);
		toast(R.string.upload_yes);
		// The uploaded prayer is now sent, so the entry is gone.
		assertFalse(hasUpload(a));
	}

	@Test
	public void intentionsStoreTheConfigAndAskAgainOnlyAfterADay() throws Exception {
		// Starting AIntent fetches the config; LAST is set once that config is stored in the
		// "confog" preferences.
		ActivityController<AIntent> c = Robolectric.buildActivity(AIntent.class).setup();
		final SharedPreferences conf = cnt.getSharedPreferences("confog", 0);
		idleUntil(() -> conf.getLong("LAST", 0) > 0);
		assertTrue(Config.ads_i);
		assertEquals(4, conf.getInt("ads_i_no", 0));
		assertEquals(2, Config.ads_i_size);
		// LAST holds the time before which no new fetch is made, more than 23 hours ahead.
		assertTrue(conf.getLong("LAST", 0) > System.currentTimeMillis() + 23 * 3600 * 1000L);

		// LAST is still in the future, so get() must not fetch: the locally written 9 is read back
		// instead of the server's 4. The one-second sleep gives a fetch that started by mistake
		// time to show.
		conf.edit().putInt("ads_i_no", 9).commit();
		new Config(cnt).get();
		Thread.sleep(1000);
		idle();
		assertEquals(9, Config.ads_i_no);

		// Moving LAST into the past makes get() fetch again, which brings back the server's 4.
		conf.edit().putLong("LAST", System.currentTimeMillis() - 1).commit();
		new Config(cnt).get();
		idleUntil(() -> Config.ads_i_no == 4);
		c.destroy();
	}
}
