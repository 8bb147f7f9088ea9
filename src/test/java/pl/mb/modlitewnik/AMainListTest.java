package pl.mb.modlitewnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.mb.modlitewnik.ad.Ads;

@RunWith(RobolectricTestRunner.class)
public class AMainListTest extends Host {
	static final String[] GROUPS = {"0@Favourites", "1@My prayers", "2@Daily prayers"};

	ActivityController<AMainList> controller;

	ExpandableListView start(String... prayers) {
		store("en", GROUPS);
		store("en", prayers);
		version("en", 2);
		controller = Robolectric.buildActivity(AMainList.class).setup();
		return controller.get().findViewById(R.id.expandableListView1);
	}

	ATresc2 reader(AMainList a) throws Exception {
		final ATresc2 t = Robolectric.buildActivity(ATresc2.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idleUntil(() -> t.cur != null);
		return t;
	}

	@Test
	public void listShowsStoredPrayersAndOpensTheReader() throws Exception {
		ExpandableListView lv = start("2@1@Our Father@<p>Our Father, who art in heaven</p>", "2@2@*Hail Mary@<p>Hail Mary, full of grace</p>");
		assertEquals("[Favourites, My prayers, (ad), Daily prayers]", rows(lv).toString());
		// the start gave Conv the display's density
		assertEquals(Math.round(8 * cnt.getResources().getDisplayMetrics().density), Conv.dp2px(8));

		click(lv, "Daily prayers");
		assertEquals("[Favourites, My prayers, (ad), Daily prayers, Our Father, Hail Mary]", rows(lv).toString());
		assertSame(Modlitwy.dNewD, ((ImageView) row(lv, "Hail Mary").findViewById(R.id.imageView2)).getDrawable());
		assertSame(AMainList.d1, ((ImageView) row(lv, "Our Father").findViewById(R.id.imageView2)).getDrawable());

		click(lv, "Hail Mary");
		// used, it is no longer new
		assertSame(AMainList.d1, ((ImageView) row(lv, "Hail Mary").findViewById(R.id.imageView2)).getDrawable());
		ATresc2 t = reader(controller.get());
		assertEquals("Hail Mary", ((TextView) t.cur.view.findViewById(R.id.textView1)).getText().toString());
		assertTrue(t.cur.getTresc().startsWith("Hail Mary, full of grace"));
	}

	static String count(ExpandableListView lv, String group) {
		return ((TextView) row(lv, group).findViewById(R.id.textView3)).getText().toString();
	}

	@Test
	public void favouritesFollowTheStarAndTheReaderAndStayAfterTheScreenIsMadeAgain() throws Exception {
		ExpandableListView lv = start("2@1@Our Father@<p>Our Father</p>", "2@2@Hail Mary@<p>Hail Mary</p>");
		click(lv, "Daily prayers");
		row(lv, "Hail Mary").findViewById(R.id.imageView3).performClick();
		assertSame(Modlitwy.s_on, ((ImageView) row(lv, "Hail Mary").findViewById(R.id.imageView3)).getDrawable());
		assertEquals("1", count(lv, "Favourites"));

		click(lv, "Hail Mary");
		ATresc2 t = reader(controller.get());
		assertTrue(t.cur.like);
		shadowOf(t).clickMenuItem(R.id.itemLike);
		assertFalse(AMainList.isLike(t.cur.modid));
		controller.pause().resume();
		assertEquals("0", count(lv, "Favourites"));

		row(lv, "Our Father").findViewById(R.id.imageView3).performClick();
		controller.recreate();
		lv = controller.get().findViewById(R.id.expandableListView1);
		assertEquals("1", count(lv, "Favourites"));
		click(lv, "Favourites");
		assertEquals("Our Father", ((TextView) lv.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
		// and the database keeps it
		final Dane dane = Dane.getInstance(cnt);
		idleUntil(() -> dane.getModList(dane.getGrupID(0)).size() == 1);

		// after a change of language, a star adds to that language's favourites
		store("pl", "0@Ulubione", "1@Moje modlitwy", "2@Codzienne", "2@1@Ojcze nasz@<p>Ojcze nasz</p>");
		version("pl", 2);
		PreferenceManager.getDefaultSharedPreferences(cnt).edit().putString("LANG", "pl").commit();
		controller.recreate();
		lv = controller.get().findViewById(R.id.expandableListView1);
		row(lv, "Ojcze nasz").findViewById(R.id.imageView3).performClick();
		newProcess(cnt);
		Dane again = Dane.getInstance(cnt);
		again.setLang("pl");
		assertEquals(1, again.getModList(again.getGrupID(0)).size());
	}

	@Test
	public void sortsAlphabeticallyByUseAndInTheGivenOrder() throws Exception {
		ExpandableListView lv = start("2@1@Our Father@a", "2@2@Hail Mary@b", "2@3@Glory Be@c");
		AMainList a = controller.get();
		click(lv, "Daily prayers");
		menu(a, R.string.sort_alfa);
		assertEquals("[Glory Be, Hail Mary, Our Father]", rows(lv).subList(4, 7).toString());
		click(lv, "Our Father");
		click(lv, "Our Father");
		click(lv, "Hail Mary");
		menu(a, R.string.sort_mru);
		assertEquals("[Our Father, Hail Mary, Glory Be]", rows(lv).subList(4, 7).toString());
		menu(a, R.string.sort_order);
		assertEquals("[Our Father, Hail Mary, Glory Be]", rows(lv).subList(4, 7).toString());
		click(lv, "Glory Be");
		click(lv, "Glory Be");
		click(lv, "Glory Be");
		menu(a, R.string.sort_mru);
		assertEquals("[Glory Be, Our Father, Hail Mary]", rows(lv).subList(4, 7).toString());
	}

	@Test
	public void themeTurnsTheListAndTheReaderDark() throws Exception {
		ExpandableListView lv = start("2@1@Our Father@<p>Our Father</p>");
		assertEquals(0xFFECECEC, ((ColorDrawable) lv.getBackground()).getColor());
		AMainList light = controller.get();
		menu(light, R.string.thema);
		AMainList dark = controller.get();
		assertNotSame(light, dark);
		lv = dark.findViewById(R.id.expandableListView1);
		assertEquals(0xFF334868, ((ColorDrawable) lv.getBackground()).getColor());

		click(lv, "Daily prayers");
		click(lv, "Our Father");
		ATresc2 t = reader(dark);
		assertEquals(0xFF334868, ((ColorDrawable) t.cur.view.findViewById(R.id.scrollView1).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((TextView) t.cur.view.findViewById(R.id.textView2)).getCurrentTextColor());
	}

	@Test
	public void ownPrayersAreSavedToTheFileAndLoadedBack() throws Exception {
		ExpandableListView lv = start("1@11@Mine@my own\nprayer");
		AMainList a = controller.get();
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		menu(a, R.string.save_moje);
		File f = Plik.getFile();
		String saved = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.startsWith("PRAYER_BOOK\r\nPRAYER\r\nNAME:Mine\r\n"));

		Files.write(f.toPath(), saved.replace("NAME:Mine", "NAME:Mine again").getBytes(StandardCharsets.UTF_8));
		menu(a, R.string.load_moje);
		click(lv, "My prayers");
		assertEquals("[Favourites, My prayers, Mine again, (ad), Daily prayers]", rows(lv).toString());
		List<Long> ids = Dane.getInstance(cnt).getModList(Dane.getInstance(cnt).getGrupID(1));
		assertEquals("my own\nprayer", AMainList.getTrescModlitwy(cnt, ids.get(0), false));

		// with storage not mounted, nothing is written
		f.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		menu(a, R.string.save_moje);
		assertFalse(f.exists());
	}

	static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	static String shownLog() {
		WebView w = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void whatsNewShowsOnceForAVersionAndAllOnRequest() {
		cnt.getSharedPreferences("MAIN", 0).edit().putString("LASTVERSIONCHANGELOGen", "0.9").commit();
		start();
		assertTrue(shownLog().contains("Prayer intentions"));
		assertFalse(shownLog().contains("saved to a file"));
		assertFalse(new ChangeLog(cnt, "en").isChange());

		menu(controller.get(), R.string.change_log_title);
		assertTrue(shownLog().contains("Prayer intentions"));
		assertTrue(shownLog().contains("saved to a file"));
	}

	@Test
	public void aClickOnTheAdClosesItsRowAndPausesAds() {
		ExpandableListView lv = start();
		List<String> rows = rows(lv);
		LinearLayout ad = (LinearLayout) lv.getChildAt(rows.indexOf("(ad)"));
		assertEquals(View.VISIBLE, ad.getVisibility());
		ad.getChildAt(0).performClick();
		assertEquals("[Favourites, My prayers, Daily prayers]", rows(lv).toString());
		assertEquals(1, cnt.getSharedPreferences("MAIN", 0).getInt("ADC", 0));
		assertFalse(Ads.showAd(cnt));
	}
}
