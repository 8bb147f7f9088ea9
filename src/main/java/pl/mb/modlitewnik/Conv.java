package pl.mb.modlitewnik;

/**
 * 
 *	Klasa pomocnicza do konwersji
 *	
 */
public class Conv {
	public static float dens;
	
	public static int dp2px(int dp) {
    	return 0;
	}
	
	public void init() {
	}
}
