/*
 * One prayer, built either from an @-separated line or from its parts, with ids, flags and a use
 * counter. The line form is name@description@mod, where a leading ! marks a separator entry, and
 * full writes the same form back. The use counter starts from the preference RMU_ plus mod, and
 * ModlitwaComp sorts on it in its most-used mode.
 */
package pl.mb.modlitewnik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Klasa odpowiedzialna za reprezentacje modlitwy
 * 
 */

class Modlitwa extends NazOpis implements Comparable<Modlitwa> {
	public long id; 					// id modlitwy w bazie
	public int myid; 					// id modlitwy w bazie użytkownika
	public int idcon;
	boolean separator = false;

	int rmu = 0;
	static int lp;
	int ord = 0;
	boolean nowa = false;
	boolean user = false;
	boolean send = false;

	String mod;

	public Modlitwa(Context cnt, String s) {
		// A null line leaves every field at its default.
		if (s == null) return;

		String[] tab;
		// For example, "!Rano@@r1" splits into "!Rano", "" and "r1", giving the name Rano,
		// separator true, no description and mod r1.
		tab = s.split("@");
		if (tab[0].startsWith("!")) {
			naz = tab[0].substring(1);
			separator = true;
		} else naz = tab[0];

		// An empty description is left null rather than stored as "".
		if (tab.length > 1 && !tab[1].equals("")) opis = tab[1];
		if (tab.length > 2) mod = tab[2];

		// The counter is loaded only when a context is given; otherwise it stays 0.
		if (cnt != null) loadRMU(cnt);
	}
	
	public Modlitwa(String n, String o, String m) {
		id = -1;
		myid = -1;
		naz = n;
		opis = o;
		mod = m;
	}
	
	/**
	 * Copies the ids, counters, name and description only; mod and the flags keep their defaults.
	 */
	public Modlitwa (Modlitwa m) {
		id=m.id;
		myid=m.myid;
		idcon=m.idcon;
		rmu=m.rmu;
		ord=m.ord;
		naz=new String(m.naz);
		opis=m.opis;
	}
	
	public String full () {
		String s=naz+"@";
		if (opis!=null) s+=opis;
		s+="@";
		if (mod!=null) s+= mod;
		return s;
	}

	public void loadRMU(Context cnt) {
		SharedPreferences pref = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		rmu = pref.getInt("RMU_"+mod, 0);
	}

	/**
	 * Counts only in memory; nothing in this class writes the value back to preferences.
	 */
	public void use() {
		rmu++;
	}
	
	/**
	 * Orders by name, which is what ModlitwaComp's alphabetical mode uses.
	 */
	@Override
	public int compareTo(Modlitwa another) {
		return naz.compareTo(another.naz);
	}
}
