/*
 * Runs a delayed database upgrade in the background. For version 2 it renumbers each group's
 * entries in a single transaction. On success it saves the version under "DBV" in the "MAIN"
 * preferences and reloads the prayer data. param carries the version from the worker thread to
 * onPostExecute.
 */
package pl.mb.modlitewnik;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;

import java.util.ArrayList;

public class Updater extends AsyncTask<Integer, Integer, Boolean>
{
	Dane dane=null;
	SQLiteDatabase db=null;
	int param=-1;

	public Updater(Dane dane)
	{
		this.dane=dane;
	}

	protected Boolean doInBackground(Integer... params)
	{
		try
		{
			// The database is opened only after this ten-second pause.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res=false;
		param=params[0];

		System.out.println("UPDATE START");

		db=dane.open();
		try
		{
			// Only version 2 has work to do; other values skip the block but still return true, so
			// their version gets saved too.
			if (params[0]==2&&db!=null) // v2
			{
				db.beginTransaction();
				if (!db.isOpen()) db=dane.open();
				Cursor cur;
				ArrayList<Integer> arr=new ArrayList<Integer>();
				// All group ids are read and the cursor closed before the per-group queries reuse
				// cur.
				cur=db.query("grupa", new String[]{"id"}, null, null, null, null, null);
				if(cur != null)
				{
					if (cur.moveToFirst())
					{
						do{
							arr.add(cur.getInt(0));
						} while (cur.moveToNext());
					}
					cur.close();
				}
				SQLiteQueryBuilder qb=new SQLiteQueryBuilder();
				qb.setTables("grupamod left outer join mod ON grupamod.modid=mod.id");
				for (Integer gr:arr)
				{
					// Entries are ordered by the prayer's own "no"; for example prayers numbered
					// 5, 2 and 9 get positions 2, 1 and 3.
					cur=qb.query(db, new String[]{"grupamod.modid"}, "grupamod.gid=?", new String[]{gr.toString()+""}, null, null, "mod.no");
					if (cur!=null)
					{
						if (cur.moveToFirst())
						{
							int i=1;
							do
							{
								ContentValues cv=new ContentValues();
								cv.put("no", i++);
								// The new 1-based position replaces grupamod.no for that exact
								// group and prayer pair.
								db.update("grupamod", cv, "gid=? and modid=?", new String[]{gr+"", cur.getInt(0)+""});
							}
							while(cur.moveToNext());
						}
						cur.close();
					}
				}
				// Without this mark, endTransaction in finally rolls back every renumbering.
				db.setTransactionSuccessful();
			}

			res=true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally
		{
			if (db!=null)
			{
				// Ending the transaction here commits or rolls back before the connection closes.
				if (db.inTransaction()) db.endTransaction();
				dane.dbClose();
			}
		}

		System.out.println("UPDATE STOP");

		try
		{
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return res;
	}

	protected void onPostExecute(final Boolean wynik)
	{
		if (wynik)
		{
			// Modlitwy.current must already be set; the version is stored only after a successful
			// run.
			SharedPreferences sp=Modlitwy.current.cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			edit.putInt("DBV", param);
			edit.commit();
			Modlitwy.load();
			Modlitwy.current.update();
		}
	}
}
