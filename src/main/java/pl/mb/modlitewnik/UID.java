package pl.mb.modlitewnik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This installation's id, made on first use and kept in the MAIN preferences.
 */
public class UID {
	public static synchronized String id(Context cnt) {
		SharedPreferences pref = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		String id = pref.getString("UID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString("UID", id).commit();
		}
		return id;
	}
}
