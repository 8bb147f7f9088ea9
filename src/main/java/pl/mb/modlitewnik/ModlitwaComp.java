/*
 * Compares prayers in one of three modes held in a single shared instance: most used first by rmu,
 * alphabetical by name, or ascending ord. Because setSort changes that shared instance, every
 * caller of get sees the new mode.
 */
package pl.mb.modlitewnik;

import java.util.Comparator;

public class ModlitwaComp implements Comparator<Modlitwa> {
	public static final int SORT_UNKNOWN=-1;
	public static final int SORT_ALFA=0;
	public static final int SORT_MRU=1;
	public static final int SORT_ORDER=2;
	
	private static ModlitwaComp comp=null;
	
	private int typ=SORT_ORDER;
	
	public static ModlitwaComp get() {
		if (comp==null) comp=new ModlitwaComp();
		return comp;
	}
	
	/**
	 * Any value other than SORT_MRU and SORT_ALFA, SORT_UNKNOWN included, falls through to
	 * ordering by ord.
	 */
	public static void setSort(int typ) {
		get().typ=typ;
	}
	
	public static int getSort() {
		return get().typ;
	}

	@Override
	public int compare(Modlitwa lhs, Modlitwa rhs) {
		// A higher rmu sorts first: a prayer used 5 times comes before one used 2 times.
		if (typ==SORT_MRU) {
			if (lhs.rmu>rhs.rmu) return -1;
			else if (lhs.rmu==rhs.rmu) return 0;
			else return 1;
		}
		else if (typ==SORT_ALFA) {
			return lhs.compareTo(rhs);
		}
		else {
			// SORT_ORDER
			if (lhs.ord>rhs.ord) return 1;
			else if (lhs.ord==rhs.ord) return 0;
			else return -1;			
		}		
	}

}
