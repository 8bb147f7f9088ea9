package pl.mb.modlitewnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMainListTest extends Host {

	/** the texts of the rows that the list shows */
	static List<String> rows(ExpandableListView lv) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.textView1);
			r.add(t == null ? "(ad)" : t.getText().toString());
		}
		return r;
	}

	static View row(ExpandableListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.textView1);
			if (t != null && t.getText().toString().equals(text)) return lv.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + rows(lv));
	}

	static void click(ExpandableListView lv, String text) {
		View v = row(lv, text);
		int pos = lv.getPositionForView(v);
		lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsStoredPrayersAndOpensTheReader() throws Exception {
		store("en", "0@Favourites", "1@My prayers", "2@Daily prayers",
				"2@1@Our Father@<p>Our Father, who art in heaven</p>", "2@2@Hail Mary@<p>Hail Mary, full of grace</p>");
		AMainList a = Robolectric.buildActivity(AMainList.class).setup().get();
		ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[Favourites, My prayers, (ad), Daily prayers]", rows(lv).toString());

		click(lv, "Daily prayers");
		assertEquals("[Favourites, My prayers, (ad), Daily prayers, Our Father, Hail Mary]", rows(lv).toString());
		click(lv, "Hail Mary");

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ATresc2.class.getName(), i.getComponent().getClassName());
		final ATresc2 t = Robolectric.buildActivity(ATresc2.class, i).setup().get();
		idleUntil(() -> t.cur != null);
		assertEquals("Hail Mary", ((TextView) t.cur.view.findViewById(R.id.textView1)).getText().toString());
		assertTrue(t.cur.getTresc().startsWith("Hail Mary, full of grace"));
	}
}
