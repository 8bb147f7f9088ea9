/*
 * Converts dp to pixels with a static density that init sets; before init, dens is 0 and every
 * result is 0.
 */
package pl.mb.modlitewnik;

import android.content.res.Resources;

/**
 * 
 *	Klasa pomocnicza do konwersji
 *	
 */
public class Conv {
	public static float dens;
	
	public static int dp2px(int dp) {
    	// The result is rounded to the nearest pixel: density 1.5 and 3 dp give 4.5, which rounds
    	// to 5.
    	return Math.round(dp*dens);
	}
	
	public void init() {
		dens=Resources.getSystem().getDisplayMetrics().density;
	}
}
