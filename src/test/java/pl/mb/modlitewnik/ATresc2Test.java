package pl.mb.modlitewnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ATresc2Test extends Host {

	/** the reader as AMainList opens it, on the tapped prayer */
	ATresc2 open(String prayer) throws Exception {
		store("en", AMainListTest.GROUPS);
		store("en", "2@1@One@<p>First text</p>", "2@2@Two@<p>Second text</p>", "2@3@Three@<p>Third text</p>", "2@4@Four@<p>Fourth text</p>");
		version("en", 2);
		AMainList a = Robolectric.buildActivity(AMainList.class).setup().get();
		android.widget.ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		click(lv, "Daily prayers");
		click(lv, prayer);
		final ATresc2 t = Robolectric.buildActivity(ATresc2.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idleUntil(() -> t.cur != null);
		return t;
	}

	static MotionEvent touch(int action, float... x) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = x[i];
		}
		return MotionEvent.obtain(0, 0, action, x.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** how often the window's tree observer holds the page's scroll listener */
	static int listening(ATresc2 t, MyFragment page) throws Exception {
		ViewTreeObserver o = t.getWindow().getDecorView().getViewTreeObserver();
		Field f = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
		f.setAccessible(true);
		Object a = f.get(o);
		if (a == null) return 0;
		Field d = a.getClass().getDeclaredField("mData");
		d.setAccessible(true);
		return Collections.frequency((List<?>) d.get(a), page.onScroll);
	}

	@Test
	public void pagesFromTheTappedPrayerAndAPinchSizesTheNextPages() throws Exception {
		ATresc2 t = open("Two");
		assertEquals("Two", t.cur.tytul);
		TextView text = t.cur.view.findViewById(R.id.textView2);
		float size = text.getTextSize();
		MyFragment two = t.cur;
		View sv = two.view.findViewById(R.id.scrollView1);
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
		sv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
		assertEquals(1, listening(t, two));

		// fingers 100 px apart, then 250: 15 steps larger
		int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << second), 0, 100));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 250));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << second), 0, 250));
		text.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
		assertEquals(size + 15, text.getTextSize(), 0.01);
		assertEquals(size + 15, PreferenceManager.getDefaultSharedPreferences(cnt).getFloat("FONT", -1), 0.01);

		// Four is made after the pinch
		t.vp.setCurrentItem(2);
		final ATresc2 r = t;
		idleUntil(() -> "Three".equals(r.cur.tytul));
		r.vp.setCurrentItem(3);
		idleUntil(() -> "Four".equals(r.cur.tytul));
		assertTrue(r.cur.getTresc().startsWith("Fourth text"));
		assertEquals(size + 15, ((TextView) r.cur.view.findViewById(R.id.textView2)).getTextSize(), 0.01);
		// Two's page is gone, and its listener with it
		assertEquals(0, listening(r, two));
	}

	@Test
	public void readsAloudUntilThePageChanges() throws Exception {
		final ATresc2 t = open("One");
		shadowOf(t).clickMenuItem(R.id.itemSpeek);
		ShadowTextToSpeech tts = shadowOf(AMainList.tts);
		// the host's part: the speech engine is bound
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(t.cur.getTresc(), tts.getLastSpokenText());
		t.vp.setCurrentItem(1);
		assertTrue(tts.isStopped());
	}

	@Test
	public void sharesTheNameAndText() throws Exception {
		final ATresc2 t = open("Three");
		shadowOf(t).clickMenuItem(R.id.itemShare);
		idleUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Three", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Third text"));
	}
}
