/*
 * Stores prayer groups and prayers in a local SQLite database and runs a background thread that
 * applies queued changes to it. Groups live in grupa, prayers in mod with their text in a separate
 * content row linked through idcnt, and grupamod links prayers to groups with a per-group position
 * no. Lookups by myid and load() filter by the lang field, so setLang() must be called before
 * them. One writable connection is opened lazily and kept until lastClose(), and between
 * beginTransaction() and endTransaction() the sqldb field routes the write methods into that
 * transaction. toUpdate() queues work that run() drains on the thread created by start().
 */
package pl.mb.modlitewnik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Dane extends SQLiteOpenHelper implements Runnable {
	public static final String TCON="content";
	public static final String TGRUPA="grupa";
	public static final String TGRUPAMOD="grupamod";
	public static final String TMOD="mod";
	private static final String db_name="prayer.db";
	/**
	 * Raising this number makes the helper call onUpgrade() on existing databases, so each
	 * increase needs a matching step there.
	 */
	private static final int db_ver=3;
	/**
	 * Non-null only between beginTransaction() and endTransaction(); while it is set, the write
	 * methods use it and skip their dbClose() call.
	 */
	private SQLiteDatabase sqldb=null;
	/**
	 * The single cached connection, shared by all callers and closed only by lastClose().
	 */
	private SQLiteDatabase sqldblocal=null;
	
	private static Dane dane;
	
	/**
	 * Synchronized so that concurrent first calls still create a single helper; the context is
	 * used only by the call that creates it.
	 */
	public static synchronized Dane getInstance(Context context) {
		if(dane==null) {
			dane=new Dane(context,db_name,null,db_ver);
		}
		
		return dane;
	}
	
	private Dane(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}
	
	private final static String sql_create_grupa="create table grupa (id INTEGER PRIMARY KEY AUTOINCREMENT,myid INTEGER,lang TEXT,name TEXT,desc TEXT,prist INTEGER,no INTEGER,user INTEGER)";
	private final static String sql_create_prayergroup="create table grupamod (gid INTEGER,modid INTEGER,no INTEGER)";
	private final static String sql_create_prayer="create table mod (id INTEGER PRIMARY KEY AUTOINCREMENT,idcnt INTEGER,myid INTEGER,name TEXT,desc TEXT,no INTEGER,mru INTEGER,user INTEGER,new INTEGER,lang TEXT,send INTEGER)";
	private final static String sql_create_content="create table content (id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT)";
	
	/**
	 * Runs only for a database that does not exist yet, so these statements already include the no
	 * and send columns that onUpgrade() adds to older databases.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("DB create");
		db.execSQL(sql_create_grupa);
		db.execSQL(sql_create_prayergroup);
		db.execSQL(sql_create_prayer);
		db.execSQL(sql_create_content);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("DB update");
		// Each step runs when the stored version is below the step's target; for example,
		// upgrading from 1 to 3 runs both ALTERs, while upgrading from 2 to 3 runs only the
		// second.
		if(newVersion>1&& oldVersion<2) {
			db.execSQL("alter table grupamod add column no INTEGER");
		}
		if(newVersion>2&& oldVersion<3) {
			db.execSQL("alter table mod add column send INTEGER");
			
		}
	}
	/**
	 * The first getWritableDatabase() call may run onCreate() or onUpgrade(); later calls reuse
	 * the cached connection.
	 */
	public synchronized SQLiteDatabase open() {
		if(sqldblocal==null) {
			sqldblocal = this.getWritableDatabase();
		}
		return sqldblocal;
	}
	
	// the database stays open until lastClose()
	public synchronized void dbClose() {
	}
	/**
	 * After this, the next open() opens a fresh connection.
	 */
	public synchronized void lastClose() {
		if(sqldblocal!=null) {
			sqldblocal.close();
			sqldblocal=null;
		}
	}
	
	/**
	 * Not synchronized, and it stores the connection in a field that every write method checks, so
	 * calls made from any thread between this and endTransaction() join the transaction.
	 */
	public void beginTransaction() {
		sqldb=open();
		sqldb.beginTransaction();
	}
	public void endTransaction() {
		if(sqldb!=null) {
			// The transaction is marked successful unconditionally, so everything written since
			// beginTransaction() is committed.
			sqldb.setTransactionSuccessful();
			sqldb.endTransaction();
			dbClose();
			sqldb=null;
		}
	}
	/**
	 * Inserts or updates a group keyed by myid plus the current lang.
	 */
	public void add(GrupaModlitw gr) {
		SQLiteDatabase db= sqldb==null?open():sqldb;
		int id=-1;
		ContentValues cv=new ContentValues();
		Cursor c=db.query("grupa", new String[]{"id"}, "myid=? and lang=?", new String[]{gr.myid+"",lang}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				id=c.getInt(0);
			}
			c.close();
		}
		
		cv.put("myid", gr.myid);
		cv.put("lang", lang);
		cv.put("name", gr.naz);
		cv.put("desc", gr.opis);
		cv.put("prist", gr.priest?1:0);
		cv.put("user", gr.user);
		// The position is written only for a new row, so an update keeps the group's existing
		// order.
		if(id==-1)
			cv.put("no", gr.lp);
		if(id!=-1) {
			db.update("grupa", cv, "id=?", new String[]{id+""});
		}else {
			db.insert("grupa", null, cv);
		}
		// Closing is skipped inside a transaction so that the shared transaction connection is
		// left alone.
		if(sqldb==null) {
			dbClose();
		}
	}
	
	/**
	 * Unlike add(), the row is chosen by gr.id; when gr.id is -1 a new row is inserted and its row
	 * id is written back into gr.id, unless the insert fails.
	 */
	public void addNew(GrupaModlitw gr) {
		SQLiteDatabase db= sqldb==null?open():sqldb;
		ContentValues cv=new ContentValues();
		long id=gr.id;
		
		cv.put("myid", gr.myid);
		cv.put("lang", lang);
		cv.put("name", gr.naz);
		cv.put("desc", gr.opis);
		cv.put("prist", gr.priest?1:0);
		cv.put("user", gr.user);
		cv.put("no", gr.lp);
		
		if(id!=-1) {
			db.update("grupa", cv, "id=?", new String[]{id+""});
		}else {
			long newid=db.insert("grupa", null, cv);
			if(newid!=-1) {
				gr.id=newid;
			}
		}
		if(sqldb==null) {
			dbClose();
		}
	}
	
	/**
	 * Inserts or updates a prayer keyed by myid plus lang. Here idGrupa is the group's myid, not
	 * its row id, and is resolved to a row id only when a new prayer is linked.
	 */
	public void add(Modlitwa m,int idGrupa,String con) {
		SQLiteDatabase db= sqldb==null?open():sqldb;
		long idc=-1,idm=-1;
		
		Cursor c=db.query("mod", new String[] {"id","idcnt"}, "myid=? and lang=?", new String[] {m.myid+"",lang}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				idm=c.getInt(0);
				idc=c.getInt(1);
			}
			c.close();
		}
		
		ContentValues cv=new ContentValues();
		cv.put("content", con);
		
		ContentValues cvm=new ContentValues();
		cvm.put("myid", m.myid);
		cvm.put("name", m.naz);
		cvm.put("desc", m.opis);
		cvm.put("new", m.nowa?1:0);
		cvm.put("user", m.user?1:0);
		// Prayers whose user flag is false are always stored as sent.
		cvm.put("send", m.send||!m.user?1:0);
		cvm.put("lang", lang);
		cvm.put("no", m.ord);
		
		// For an existing prayer, the content row it already points to is overwritten in place,
		// and its group links are left unchanged.
		if(idm!=-1) {
			db.update("content", cv, "id=?", new String[] {idc+""});
			db.update("mod", cvm, "id=?", new String[] {idm+""});
		}else {
			// The content row is inserted first because the mod row must carry its id in idcnt.
			idc=db.insert("content", null, cv);
			if(idc!=-1) {
				cvm.put("idcnt", idc);
				idm=db.insert("mod", null, cvm);
				if(idm!=-1) {
					c=db.query("grupa", new String[] {"id"}, "myid=? and lang=?", new String[] {idGrupa+"",lang}, null, null, null);
					if(c!=null) {
						if(c.moveToFirst()) {
							idGrupa=c.getInt(0);
							int no=0;
							// The new link goes one past the group's largest position; for
							// example, with positions 0, 1 and 4 the new link gets 5.
							Cursor cm=db.query("grupamod", new String[] {"max(no)"}, "gid=?", new String[] {idGrupa+""}, null, null, null);
							if(cm!=null) {
								if(cm.moveToFirst())
									no=cm.getInt(0)+1;
								cm.close();
							}
							
							ContentValues cvg=new ContentValues();
							
							cvg.put("gid", idGrupa);
							cvg.put("modid", idm);
							cvg.put("no", no);
							db.insert("grupamod", null, cvg);
						}
						c.close();
					}
				}
			}
		}
		if(sqldb==null) {
			dbClose();
		}
	}
	
	/**
	 * Only mod columns are rewritten; the content, myid and lang stay as they were.
	 */
	public void update(Modlitwa m,long idg) {
		if(m.id==-1) return;
		SQLiteDatabase db= sqldb==null?open():sqldb;

		ContentValues cvm=new ContentValues();
		cvm.put("name", m.naz);
		cvm.put("desc", m.opis);
		cvm.put("new", m.nowa?1:0);
		cvm.put("user", m.user?1:0);
		cvm.put("mru", m.rmu);
		cvm.put("no", m.ord);
		cvm.put("send", m.send?1:0);
		db.update("mod", cvm, "id=?", new String[] {m.id+""});
		
		// idg is a group row id; -1 skips updating the per-group position, as run() does.
		if(idg!=-1) {
			ContentValues cvmm=new ContentValues();
			cvmm.put("no", m.ord);
			db.update("grupamod", cvmm, "modid=? and gid=?", new String[] {m.id+"",idg+""});
		}
		if(sqldb==null) {
			dbClose();
		}
	}
	
	public void update(GrupaModlitw g) {
		if(g.id==-1) return;
		SQLiteDatabase db= sqldb==null?open():sqldb;

		ContentValues cv=new ContentValues();
		
		cv.put("myid", g.myid);
		cv.put("lang", lang);
		cv.put("name", g.naz);
		cv.put("desc", g.opis);
		cv.put("prist", g.priest?1:0);
		cv.put("user", g.user);
		cv.put("no", g.lp);
		db.update("grupa", cv, "id=?", new String[] {g.id+""});
		if(sqldb==null) {
			dbClose();
		}
	}

	/**
	 * Unlike add(Modlitwa,int,String), idGrupa here is a group row id, and m.id chooses between
	 * update and insert. It returns false only when an exception is thrown.
	 */
	public boolean addNew(Modlitwa m,long idGrupa,String con) {
		SQLiteDatabase db= sqldb==null?open():sqldb;
		long idm=m.id;
		
		ContentValues cv=new ContentValues();
		cv.put("content", con);
		
		ContentValues cvm=new ContentValues();
		cvm.put("myid", m.myid);
		cvm.put("name", m.naz);
		cvm.put("desc", m.opis);
		cvm.put("lang", lang);
		cvm.put("new", m.nowa?1:0);
		cvm.put("user", m.user?1:0);
		cvm.put("mru", m.rmu);
		cvm.put("no", m.ord);
		cvm.put("send", m.send||!m.user?1:0);
		try {
		if(idm!=-1) {
			// On update, m.idcon must hold the id of the prayer's content row.
			db.update("content", cv, "id=?", new String[] {m.idcon+""});
			db.update("mod", cvm, "id=?", new String[] {idm+""});
		}else {
			long idc=db.insert("content", null, cv);
			if(idc!=-1) {
				cvm.put("idcnt", idc);
				idm=db.insert("mod", null, cvm);
				if(idm!=-1) {
					m.id=idm;
					// The group row must also belong to the current lang; otherwise the prayer is
					// stored but not linked to any group.
					Cursor c=db.query("grupa", new String[] {"id"}, "id=? and lang=?", new String[] {idGrupa+"",lang}, null, null, null);
					if(c!=null) {
						if(c.moveToFirst()) {
							idGrupa=c.getInt(0);
							int no=0;
							Cursor cm=db.query("grupamod", new String[] {"max(no)"}, "gid=?", new String[] {idGrupa+""}, null, null, null);
							if(cm!=null) {
								if(cm.moveToFirst())
									no=cm.getInt(0)+1;
								cm.close();
							}
							
							ContentValues cvg=new ContentValues();
							
							cvg.put("gid", idGrupa);
							cvg.put("modid", idm);
							cvg.put("no", no);
							db.insert("grupamod", null, cvg);
						}
						c.close();
					}
				}
			}
		}
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			if(sqldb==null) {
				dbClose();
			}
		}
		
		return true;
	}

	/**
	 * Removes the prayer from every group along with its content. Nothing happens when no mod row
	 * has this id.
	 */
	public void delModlitwa(long idmod) {
		SQLiteDatabase db=open();
		Cursor c=db.query("mod", new String[] {"idcnt"}, "id=?", new String[] {idmod+""}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				long idcnt=c.getLong(0);
				if(idcnt!=-1) {
					db.delete("grupamod", "modid=?", new String[] {idmod+""});
					db.delete("mod", "id=?", new String[] {idmod+""});
					db.delete("content", "id=?", new String[] {idcnt+""});
				}
			}
			c.close();
		}
		dbClose();
	}
	/**
	 * Matches on the lang argument rather than on the lang field.
	 */
	public void delModlitwa(long myid,String lang) {
		SQLiteDatabase db=open();
		Cursor c=db.query("mod", new String[] {"idcnt","id"}, "myid=? and lang=?", new String[] {myid+"",lang}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				long idcnt=c.getLong(0);
				long idmod=c.getLong(1);
				if(idcnt!=-1) {
					db.delete("grupamod", "modid=?", new String[] {idmod+""});
					db.delete("mod", "id=?", new String[] {idmod+""});
					db.delete("content", "id=?", new String[] {idcnt+""});
				}
			}
			c.close();
		}
		dbClose();
	}

	/**
	 * Only the group and its links are removed; prayers it contained remain in mod even if no
	 * group holds them afterwards.
	 */
	public void delGrupa(long idg) {
		SQLiteDatabase db=open();
		db.delete("grupamod", "gid=?", new String[] {idg+""});
		db.delete("grupa", "id=?", new String[] {idg+""});
		dbClose();
	}
	
	public void delModlitwa(long idmod,long idg) {
		SQLiteDatabase db=open();
		Cursor c=db.query("mod", new String[] {"idcnt"}, "id=?", new String[] {idmod+""}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				long idcnt=c.getLong(0);
				if(idcnt!=-1) {
					db.delete("grupamod", "modid=? and gid=?", new String[] {idmod+"",idg+""});
					// the prayer itself goes only when no group holds it any more
					Cursor cm=db.query("grupamod", new String[] {"gid"}, "modid=?", new String[] {idmod+""}, null, null, null);
					if(cm!=null) {
						if(!cm.moveToFirst()) {
							db.delete("mod", "id=?", new String[] {idmod+""});
							db.delete("content", "id=?", new String[] {idcnt+""});
						}
						cm.close();
					}
				}
			}
			c.close();
		}
		dbClose();
	}

	/**
	 * Returns the prayer's text, or "" when there is no such prayer or no content.
	 */
	public String getText(long idmod,boolean br) {
		SQLiteDatabase db=open();
		String text=null;
		long user=-1;
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// With a left outer join, a mod row without matching content still yields a row whose
		// content is null, which is then turned into "".
		qb.setTables("mod left outer join content ON mod.idcnt=content.id");
		Cursor c=qb.query(db, new String[] { "content", "myid" }, "mod.id=?", new String[] { idmod + "" }, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				text=c.getString(0);
				user=c.getLong(1);
			}
			c.close();
		}
		 
		dbClose();
		if(text==null) text="";
		// The value read into user comes from the myid column, so newlines become <br/> only when
		// the prayer's myid is -1.
		if(br&&user==-1&&text!=null)
			text=text.replace("\n", "<br/>");
		
		return text;
	}
	/**
	 * Maps a group myid to its row id for the current lang; setLang() clears it.
	 */
	private HashMap<Integer,Integer> groupid=new HashMap<Integer, Integer>();
	/**
	 * Hits are cached by typ for the current language. A -1 result is not cached, so a missing
	 * group is looked up again on the next call.
	 */
	public int getGrupID(int typ) {
		Integer iid=groupid.get(typ);
		if(iid!=null) {
			return iid.intValue();
		}
		
		int id=-1;
		SQLiteDatabase db= sqldb==null?open():sqldb;
		Cursor c=db.query("grupa", new String[] {"id"}, "myid=? and lang=?", new String[] {typ+"",lang}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				id=c.getInt(0);
			}
			c.close();
		}
		if(sqldb==null) {
			dbClose();
		}
		if(id!=-1) groupid.put(typ, id);
		return id;
	}
	
	/**
	 * Returns the row id of the prayer with this myid in the current lang, or -1; unlike
	 * getGrupID(), results are not cached.
	 */
	public int getModID(int typ) {
		SQLiteDatabase db= sqldb==null?open():sqldb;
		int id=-1;
		Cursor c=db.query("mod", new String[] {"id"}, "myid=? and lang=?", new String[] {typ+"",lang}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				id=c.getInt(0);
			}
			c.close();
		}
		
		if(sqldb==null) {
			dbClose();
		}
		return id;
	}
	
	/**
	 * Returns null when no prayer has this id.
	 */
	public Modlitwa getModlitwa(long id,long idg) {
		SQLiteDatabase db=open();
		Modlitwa m=null;
		
		Cursor c=db.query("mod", new String[] {"id","idcnt","myid","name","desc","no","mru","user","new","send"}, "id=?", new String[] {id+""}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				m=new Modlitwa(c.getString(3),c.getString(4),"");
				m.id=c.getInt(0);
				m.myid=c.getInt(2);
				m.idcon=c.getInt(1);
				m.ord=c.getInt(5);
				m.rmu=c.getInt(6);
				m.user=c.getInt(7)==1;
				m.nowa=c.getInt(8)==1;
				m.send=c.getInt(9)==1;
			}
			c.close();
		}
		// When a group row id is given, the prayer's position within that group replaces its own
		// no.
		if(idg!=-1) {
			c=db.query("grupamod", new String[] {"no"}, "modid=? and gid=?", new String[] {id+"",idg+""}, null, null, null);
			if(c!=null) {
				if(c.moveToFirst()) {
					m.ord=c.getInt(0);
				}
				c.close();
			}
		}
		
		dbClose();
		return m;
	}
	/**
	 * Returns null when no group has this id.
	 */
	public GrupaModlitw getGrupa(long id) {
		SQLiteDatabase db=open();
		GrupaModlitw g=null;
		
		Cursor c=db.query("grupa", new String[] {"id","myid","name","desc","prist","no","user"}, "id=?", new String[] {id+""}, null, null, null);
		if(c!=null) {
			if(c.moveToFirst()) {
				g=new GrupaModlitw(c.getString(2),c.getString(3));
				g.id=c.getInt(0);
				g.myid=c.getInt(1);
				g.priest=c.getInt(4)==1;
				g.lp=c.getInt(5);
				g.user=c.getInt(6);
			}
			c.close();
		}
		dbClose();
		return g;
	}

	
	/**
	 * Appends to grupy every group in the current lang, ordered by no, and then fills each one
	 * with its linked prayers.
	 */
	public void load(List<GrupaModlitw> grupy,boolean priest) {
		System.out.println("LOAD DB "+lang);

		SQLiteDatabase db=null;
		try {
		db=open();
		Cursor c=db.query("grupa", new String[]{"id","myid","name","desc","prist","no","user"}, "lang=?", new String[]{lang}, null, null, "no");
		if(c!=null) {
			if(c.moveToFirst()) {
				do {
					GrupaModlitw gr=new GrupaModlitw(c.getString(2),c.getString(3));
					gr.id=c.getInt(0);
					gr.myid=c.getInt(1);
					gr.priest=c.getInt(4)==1;
					gr.lp=c.getInt(5);
					gr.user=c.getInt(6);
					// Groups flagged as priest-only are added only when priest is true; the
					// non-short-circuit | gives the same result as || here.
					if(priest|!gr.priest)
						grupy.add(gr);
				}while(c.moveToNext());
			}
			c.close();
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("grupamod left outer join mod ON grupamod.modid=mod.id");
		String[] col=new String[] {"mod.id","mod.myid","mod.name","mod.desc","mod.user","mod.new","mod.mru","mod.no","grupamod.no","mod.send"};
		for(GrupaModlitw gr:grupy) {
			// The connection is reopened when it has been closed during the loop.
			if(!db.isOpen()) {
				db=open();
			}
			c=qb.query(db, col, "grupamod.gid=?", new String[]{gr.id+""}, null, null,null);
			if(c!=null) {
				if(c.moveToFirst()) {
					do {
						Modlitwa m=new Modlitwa(c.getString(2),c.getString(3),"mod"+c.getInt(1));
						m.id=c.getInt(0);
						m.myid=c.getInt(1);
						m.user=c.getInt(4)==1;
						m.nowa=c.getInt(5)==1;
						m.rmu=c.getInt(6);
						// the order within the group wins over the prayer's own order
						m.ord=c.getInt(8)==0?c.getInt(7):c.getInt(8);
						if(m.ord==0&&m.myid!=-1) {
							m.ord=m.myid;
						}
						// As in add(), a prayer whose user flag is false counts as sent.
						m.send=c.getInt(9)==1||!m.user;
						
						gr.add(m);
						if(m.nowa)
							gr.nowa=true;
					}while(c.moveToNext());
				}
				c.close();
			}
		}
	}catch (Exception e) {
		e.printStackTrace();
	}finally {
		if(db!=null)
			dbClose();
	}
	}
			
	/**
	 * Appends the link after the group's current largest position, using groupID as a row id.
	 */
	public void addToGroup(long groupID,long modID) {
		SQLiteDatabase db= sqldb==null?open():sqldb;
		int no=0;
		Cursor cm=db.query("grupamod", new String[] {"max(no)"}, "gid=?", new String[] {groupID+""}, null, null, null);
		if(cm!=null) {
			if(cm.moveToFirst())
				no=cm.getInt(0)+1;
			cm.close();
		}
		ContentValues cvg=new ContentValues();
		
		cvg.put("gid", groupID);
		cvg.put("modid", modID);
		cvg.put("no", no);
		db.insert("grupamod", null, cvg);
		if(sqldb==null) {
			dbClose();
		}
		
	}
	public void removeFromGroup(long groupID,long modID) {
		SQLiteDatabase db=open();
		db.delete("grupamod","gid=? and modid=?", new String[] {groupID+"",modID+""});
		dbClose();
	}

	/**
	 * The query has no ORDER BY, so the ids are returned in whatever order SQLite yields.
	 */
	public ArrayList<Long> getModList(long groupID) {
		ArrayList<Long> mods=new ArrayList<Long>();
		SQLiteDatabase db=open();
		Cursor cm=db.query("grupamod", new String[] {"modid"}, "gid=?", new String[] {groupID+""}, null, null, null);
		if(cm!=null) {
			if(cm.moveToFirst()) {
				do {
					mods.add(cm.getLong(0));
				}while(cm.moveToNext());
			}
			cm.close();
		}
		dbClose();
		return mods;
	}
	/**
	 * Stays null until setLang() is called.
	 */
	public String lang=null;
	
	public void setLang(String ln) {
		// Any value other than pl, en or fr falls back to en; for example, "de" becomes "en".
		if(ln==null||(!ln.equals("pl")&&!ln.equals("en")&&!ln.equals("fr"))) {
			ln="en";
		}
		lang=ln;
		// the cached group ids are the last language's
		groupid.clear();
	}

	public static int getVersion() {
		return db_ver;
	}
	
	/**
	 * Static, so the queue is shared by all instances; each add is followed by a notify on lock to
	 * wake the updater.
	 */
	public static List<UpdatePoz> updatelist=Collections.synchronizedList(new ArrayList<UpdatePoz>());
	public void toUpdate(Modlitwa m) {
		synchronized (lock) {
			updatelist.add(new UpdatePoz(m));
			lock.notifyAll();
		}
	}
	
	public void toUpdate(long mod,int typ) {
		synchronized (lock) {
			updatelist.add(new UpdatePoz(0,mod,typ));
			lock.notifyAll();
		}
	}
	
	/**
	 * Guards the wait/notify handshake between the producers in toUpdate() and the updater thread
	 * in run().
	 */
	private static Object lock=new Object();
	
	private AtomicInteger dbcount=new AtomicInteger(0);
	/**
	 * The flag is changed under the lock and followed by a notify, so a waiting updater wakes up,
	 * finishes draining the queue and exits.
	 */
	public void stop() {
		synchronized (lock) {
			runupdate=false;
			lock.notifyAll();
		}
	}
	/**
	 * Each call starts a new thread on this instance, so calling it twice without stop() leaves
	 * two threads draining the same queue.
	 */
	public void start() {
		runupdate=true;
		Thread t=new Thread(this);
		t.setName("PRAYER UPDATER");
		t.start();
	}
	public static boolean runupdate=true;
	@Override
	public void run() {
		System.out.println("START UPDATER");
		// The thread sleeps while the list is empty and then drains the whole list before
		// waiting again.
		while(runupdate) {
		try {
			synchronized (lock) {
				// The wait happens only while the queue is empty and the updater is running, so
				// work queued before the lock is taken is not missed.
				if(updatelist.isEmpty()&&runupdate) lock.wait();
			}
			
			while(!updatelist.isEmpty()) {
				// Entries are taken from the front, in the order they were queued.
				UpdatePoz mu=updatelist.remove(0);
				if(mu.m!=null) {
					// -1 means only the mod row is rewritten, not any group position.
					update(mu.m,-1);
					continue;
				}
				if(mu.typ==UpdatePoz.TYP_ADD_LIKE) {
					// mu.gid is passed through getGrupID(), so for both like types it is a group
					// myid, not a row id.
					addToGroup(getGrupID(mu.gid),mu.id);
					continue;
				}
				if(mu.typ==UpdatePoz.TYP_REMOVE_LIKE) {
					removeFromGroup(getGrupID(mu.gid),mu.id);
				}
			}
		}catch (Exception e) {
			// An exception ends the current drain; the outer loop then waits again while runupdate
			// is true.
			e.printStackTrace();
		}}
		System.out.println("STOP UPDATER");
	}
}
