/*
 * Packs three small integers into one decimal string with a random mask, and unpacks them again.
 * getBase() takes the current hour, minute and second. getKod XORs each value with a random byte
 * seeded from the clock, offsets it by 128 and stacks the three bytes above the offset random
 * byte. getBase(String) reads the random byte from the low 8 bits and undoes the steps in reverse
 * order.
 */
package pl.mb.modlitewnik;

import java.util.Calendar;
import java.util.Random;

/**
 * 
 * Klasa pomocnicza do kodowania
 *
 */

public class Kod {
	public static int[] getBase() {
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY);
		int m = now.get(Calendar.MINUTE);
		int s = now.get(Calendar.SECOND);

		int[] tab=new int[3];
		
		tab[0]=h;
		tab[1]=m;
		tab[2]=s;
		
		return tab;
	}
	
	public static String getKod(int[] tab) {
		Calendar now = Calendar.getInstance();
		Random r=new Random(now.getTimeInMillis());
		byte[] b=new byte[1];
		
		r.nextBytes(b);
		System.out.println("RB="+b[0]);
		
		int dl=0;

		for (int i:tab) {
			// Only the low 8 bits of each value are kept.
			byte x=(byte)i;
			x=(byte)(x^b[0]);
			// Shifting after each addition leaves room for the next byte and, at the end, for the
			// random byte.
			dl=(dl+(x+128))<<8;
		}
		
		dl+=b[0]+128;
		
		return ""+dl;
	}
	
	public static int[] getBase(String s) {
		int dl=Integer.parseInt(s);
		
		int[] res=new int[3];
		// The low byte holds the mask plus 128.
		int rb=dl&0xff;
		
		rb-=128;
		dl-=rb+128;
		System.out.println("RB="+rb);
		
		for (int i=0;i<3;i++) {
			dl>>=8;
			byte x=(byte)(dl&0xff);
			x-=128;
			x=(byte)(x^rb);
			// Bytes come out last to first, so the result is filled from the end.
			res[2-i]=x; 
		}
	
		return res;
	}
}
