/*
 * Holds a named group of prayers in list order, with a nowa flag that marks the group while it
 * contains new prayers. Each change of that flag is passed to Modlitwy.getInstance().dane.add
 * together with the group. Groups sort by lp.
 */
package pl.mb.modlitewnik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Klasa representująca grupę modlitw ( tj. dana tablica zawiera listę modlitw należących to jednej np. kategorii)
 *
 */

class GrupaModlitw extends NazOpis implements Comparable<GrupaModlitw> {
	public long id;			// id grupy w bazie modlitw
	public int myid;		// id-grupy jako rekord w odbazie użytkownika
	public boolean priest=false;
	public int user = 0;

	public boolean nowa = false;
	public boolean expand= false;
	public long lp;

	List<Modlitwa> lista;

	public GrupaModlitw(String n,String o) {
		id = -1;
		myid = -1;
		naz=n;
		opis=o;
		lista=new ArrayList<>();
	}
	
	public void add(Modlitwa m) {
		lista.add(m);
		// Only the first new prayer added to a group triggers the store call; later ones find nowa
		// already true.
		if (m.nowa && !nowa) {
			nowa=true;
			Modlitwy.getInstance().dane.add(this);
		}
	}

	/**
	 * A prayer whose id is already listed is skipped, so repeated calls keep one entry per id.
	 */
	public void addByID(Modlitwa m) {
		for (Modlitwa mm : lista) {
			if (mm.id == m.id) return;
		}

		lista.add(m);
	}

	public void removeByID(Modlitwa m) {
		// Uses the iterator's remove so deleting during traversal is allowed; every entry with the
		// id is removed.
		Iterator<Modlitwa> i = lista.iterator();
		while (i.hasNext()) {
			if (i.next().id==m.id) i.remove();
		}
	}


	/**
	 * Recomputes the flag from the members and calls dane.add only when it changed, for example
	 * after the last new prayer lost its mark.
	 */
	public void updateNowa() {
		boolean f=false;
		for (Modlitwa m : lista) if (m.nowa) {
			f=true;
			break;
		}

		if (nowa!=f) {
			nowa=f;
			Modlitwy.getInstance().dane.add(this);
		}
	}
	
	public int size() {
		return lista.size();
	}
	
	public Modlitwa get(int i) {
		Modlitwa m=null;
		
		// An out-of-range index prints the stack trace and returns null instead of throwing.
		try {
			m=lista.get(i);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return m;
	}

	public Modlitwa getByID(long id) {
		for (Modlitwa m : lista) {
			if (m.id == id) return m;
		}

		return null;
	}

	/**
	 * Ascending by lp: lp 3 against lp 5 gives -1.
	 */
	@Override
	public int compareTo(GrupaModlitw g) {
		int result = 0;

		if (lp > g.lp) result = 1;
		else if (lp == g.lp) result = 0;
		else result = -1;

		return result;
	}
}
