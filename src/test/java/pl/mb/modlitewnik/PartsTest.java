/*
 * Checks two parts that need no server: MySearch's search over prayer names, whose result begins
 * with a language row, and Kod's round trip from a time of hours, minutes and seconds to its code
 * and back.
 */
package pl.mb.modlitewnik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	@Test
	public void mySearchFindsAWordInTheNamesAndNoLanguageForAWordThatNoneHas() {
		MySearch s = Robolectric.buildIntentService(MySearch.class).create().get();
		s.onHandleIntent(new Intent("Father"));
		assertEquals("[!English, Our Father@The Lord's Prayer@en1]", s.lista.toString());
		// the description is not searched
		s.onHandleIntent(new Intent("Doxology"));
		assertEquals("[]", s.lista.toString());
	}

	@Test
	public void kodGivesTheTimeBack() {
		// The round trip at the top of the range and at zero.
		int[] t = {23, 59, 7};
		assertArrayEquals(t, Kod.getBase(Kod.getKod(t)));
		int[] low = {0, 0, 0};
		assertArrayEquals(low, Kod.getBase(Kod.getKod(low)));
	}
}
