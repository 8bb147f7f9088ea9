/*
 * Presents a shared, static list of prayer groups (GrupaModlitw), each holding prayers (Modlitwa),
 * as an expandable list, with an optional ad row inserted among the groups. The data lives in
 * static fields, so every instance and the static helpers see the same list. The constructor
 * stores itself in `current`, and static methods such as load, updateLike and get(int) reach the
 * data source and context through that instance. Dane fills the list and ModlitwaComp supplies the
 * sort order. Most mutators end in update(), and row views are built in getGroupView and
 * getChildView and reused through a ViewHolder kept in the view tag.
 */
package pl.mb.modlitewnik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.mb.modlitewnik.ad.Ads;

public class Modlitwy extends BaseExpandableListAdapter
{
	/**
	 * Shared by all instances and static helpers; the group indexes used by get(int) and
	 * getPosition are positions in this list.
	 */
	static List<GrupaModlitw> lista;
	/**
	 * Latest constructed adapter. get(int), getByID, loadFromResources and updateLike dereference
	 * it, so an instance must exist before they run.
	 */
	static Modlitwy current;
	public Dane dane = null;
	Context cnt;
	/**
	 * Container for the ad row, assigned when that row's view is first created; the ad listener
	 * attaches the AdView to it once an ad loads.
	 */
	public LinearLayout lad;
	public  AdView ad;
	/**
	 * While true, getGroupPos reserves adapter position 2 for the ad and getGroupCount adds one
	 * row; closing the ad clears it.
	 */
	public  boolean showAd=false;
	/**
	 * Group and prayer icons with the "news" badge layered on top, built once per constructor call
	 * and shared statically.
	 */
	public  static Drawable dNewH,dNewU,dNewB,dNewD;
	public  Modlitwa selected = null;
	public  GrupaModlitw selectedGrupa = null;
	static final int[] state_pressed = new int[] { android.R.attr.state_pressed };
	static final int[] state_selected = new int[] { android.R.attr.state_selected };

    /**
     * Favourite star icons, tinted with AMainList.cIco.
     */
    public static Drawable s_on,s_off;
    public OnModlitwaClick modClick;
    /**
     * Passed to Dane.load, and used when loading from resources to keep groups flagged as
     * priest-only.
     */
    public static boolean priest=false;
    public static boolean reload=false;
    public static int sortTyp=ModlitwaComp.SORT_UNKNOWN;
    /**
     * Gate for update(): when false, update() skips notifyDataSetChanged, but use() and the ad
     * close handler still call it directly.
     */
    public static boolean update=true;
	
	/**
	 * Factory 1 paints the normal row background (cTlo), 2 the pressed or selected one (cTlo2), 3
	 * the group rows (cTlo3).
	 */
	ShapeDrawable.ShaderFactory gradientFactory1=new MyShaderFactory(1);
	ShapeDrawable.ShaderFactory gradientFactory2=new MyShaderFactory(2);
	ShapeDrawable.ShaderFactory gradientFactory3=new MyShaderFactory(3);

	
	public Modlitwy(final Context ctx) {
		current = this;
		cnt = ctx;
		// An existing list is kept, so data already loaded survive the creation of a new adapter.
		if (lista == null) {
			lista = new ArrayList<GrupaModlitw>();
		}
		dane = Dane.getInstance(ctx.getApplicationContext());
		SharedPreferences prefs = ctx.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		int ver = prefs.getInt("DBV", 0);
		// The stored "DBV" defaults to 0, so Updater runs whenever the saved version differs from
		// Dane.getVersion(), including on first start unless that version is 0.
		if (ver != Dane.getVersion()) new Updater(dane).execute(Dane.getVersion());
        Drawable dNew = cnt.getResources().getDrawable(R.drawable.news);
        Drawable dr[] = { AMainList.h1, dNew };
    	// The badge layer is inset 40 px from left and top, so it covers only the lower-right part
    	// of the base icon; the other icons use insets of 50 and 30.
    	dNewH = new LayerDrawable(dr);
		((LayerDrawable) dNewH).setLayerInset(1, 40, 40, 0, 0);

	    Drawable dru[] = { AMainList.u1, dNew };
	   	dNewU = new LayerDrawable(dru);
		((LayerDrawable) dNewU).setLayerInset(1, 40, 40, 0, 0);

	    Drawable drb[] = { AMainList.b1, dNew };
	   	dNewB = new LayerDrawable(drb);
		((LayerDrawable) dNewB).setLayerInset(1, 50, 50, 0, 0);
		
	    Drawable drd[] = { AMainList.d1, dNew };
	   	dNewD = new LayerDrawable(drd);
		((LayerDrawable) dNewD).setLayerInset(1, 30, 30, 0, 0);

   		// mutate() keeps the colour filter on this drawable instead of on the state shared with
   		// other drawables loaded from the same resource.
   		s_on = cnt.getResources().getDrawable(R.drawable.star_on).mutate();
   		s_on.setColorFilter(AMainList.cIco, PorterDuff.Mode.MULTIPLY);
   		s_off = cnt.getResources().getDrawable(R.drawable.star_off).mutate();
   		s_off.setColorFilter(AMainList.cIco, PorterDuff.Mode.MULTIPLY);
   		
   		// The in-list ad is used only when ads are enabled globally and the ad position setting is
   		// 1.
   		showAd = AMainList.showAd && AMainList.adPoz == 1;
   	
		if (showAd) {
	        ad = new AdView(cnt);
	        ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        
	        ad.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	    			System.out.println("LOAD AD");
	    			// The ad is added only once: a view with a parent cannot be added again.
	    			// Margins are 8 dp converted to pixels for the screen density.
	    			if (lad != null && ad != null && ad.getParent() == null) {
	    				int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, cnt.getResources().getDisplayMetrics());
	    				LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    				b.setMargins(0, p, 0, p);
	    				lad.addView(ad, b);
	    				lad.setVisibility(View.VISIBLE);
	    			}
	            }
	            @Override
	            public void onAdFailedToLoad(int errorCode) {
	    			System.out.println("LOAD AD failed: "+errorCode);
	            }
				@Override
				public void onAdClosed() {
	    			// Closing the ad hides its row, records the display through Ads.adIsShown and
	    			// clears showAd. The refresh then drops the extra row and unshifts the group
	    			// positions.
	    			if (lad != null && ad != null) {
	    				lad.setVisibility(LinearLayout.GONE);
	    				Ads.adIsShown(cnt);
	    				showAd=false;
	    				notifyDataSetChanged();
	    			}
					
				}
	        });
		}
	};
	/**
	 * Does nothing without an AdView. getGroupView calls it right after the ad size is set, when
	 * the ad row is first created.
	 */
	private void adRequest() {
		if (ad!=null) {
			System.out.println("AD LOADING: "+ad.isLoading());

			AdRequest adRequest = new AdRequest.Builder()
			  	    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
			  	    .addTestDevice("972FB62B99F6D39828206E6A265243E8")
			  	    .addTestDevice("A9D9913976FD022440248229F9B55DA3")
			  	    .build();
			ad.loadAd(adRequest);
		}		
	}
	
	public void setOnModlitwaClick(OnModlitwaClick modClick)
	{
		this.modClick=modClick;
	}
	/**
	 * Opens and then closes the database, returning early without closing when open() returns null
	 * or throws.
	 */
	public void init() {
		try {
			if (dane.open() == null) return;
		} catch (Exception e) {
			return;
		}
		dane.dbClose();
	}

	/**
	 * g is a group index in lista and m a child index within that group; returns null only when
	 * the list has never been created.
	 */
	public static Modlitwa getModlitwa(int g, int m) {
		if (lista == null) {
			return null;
		}
		return get(g).get(m);
	}

	public void setSorter(Context mContext, int typ) {
		// SORT_UNKNOWN means read the stored "SORT_TYPE", which defaults to SORT_ORDER. sortTyp
		// starts at SORT_UNKNOWN, so the first real type always gets saved and applied.
		if (typ==ModlitwaComp.SORT_UNKNOWN) typ=mContext.getSharedPreferences("MAIN", Context.MODE_PRIVATE).getInt("SORT_TYPE", ModlitwaComp.SORT_ORDER);
		if (sortTyp!=typ) {
			sortTyp=typ;
			SharedPreferences.Editor editor = mContext.getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit();
			editor.putInt("SORT_TYPE", typ);
			editor.commit();
			
			ModlitwaComp.setSort(typ);
			reSort(null);
		}
	}
	
	/**
	 * An empty or missing list triggers a full load instead of a sort. With a group only that
	 * group is re-sorted; with null every group is.
	 */
	public void reSort(GrupaModlitw grupa) {
		if (lista == null || lista.isEmpty()) load();
		else if (grupa != null) {
			Collections.sort(grupa.lista, ModlitwaComp.get());
		} else {
			for (GrupaModlitw g : lista) {
				Collections.sort(g.lista, ModlitwaComp.get());
			}
		}
		update();
	}
	
	
	/**
	 * Resets Modlitwa.lp before Dane refills the list. Without a current instance the list is left
	 * empty.
	 */
	public static void load() {
		System.out.println("RELOAD");
		if (lista == null) lista = new ArrayList<GrupaModlitw>();
		lista.clear();
		Modlitwa.lp = 0;
		Modlitwy m = Modlitwy.getInstance();
		if (m != null) {
			if (m.dane == null) {
				m.dane = Dane.getInstance(m.cnt.getApplicationContext());
			}
			if (m.dane != null) {
				m.dane.load(lista, priest);
			}
		}
	}
	
	/**
	 * Each entry splits on "@" into name, description (an empty description becomes null) and an
	 * optional third field, where "-1" marks the group priest-only.
	 */
	public static void loadFromResources(Context ctx) {
		System.out.println("RELOAD");
		if (lista == null) lista = new ArrayList<GrupaModlitw>();
		lista.clear();
		Modlitwa.lp = 0;
		String s[]=new String[1];
		for (int i = 0; i < s.length; i++) {
			String item[] = s[i].split("@");
			if (item[1].equals("")) item[1] = null;
			GrupaModlitw g = new GrupaModlitw(item[0], item[1]);
			current.dane.add(g);
			if (item.length > 2) {
				g.priest=item[2].equals("-1");
				
			}
			if (!g.priest || priest) lista.add(g);
			// Groups after index 0 take their prayers from the array resource named "m" plus the
			// index, e.g. "m3" for i = 3. updateLike at the end refills the group with myid 0.
			if (i!=0) {
				int rid=ctx.getResources().getIdentifier("m"+i, "array", ctx.getPackageName());
				if (rid!=0) {
					String[] modl = ctx.getResources().getStringArray(rid);
					for (String m : modl) {
						g.add(new Modlitwa(ctx, m));
					}
				}
			}
			Collections.sort(g.lista, ModlitwaComp.get());
		}
		updateLike(null);
	}

	/**
	 * Toggles by id: selecting the already selected prayer clears the selection. The group variant
	 * below works the same way.
	 */
	public void select(Modlitwa mod) {
		if (selected!=null && selected.id == mod.id) selected=null;
		else selected=mod;
		update();
	}
	public void select(GrupaModlitw grupa) {
			if (selectedGrupa!=null && selectedGrupa.id == grupa.id) selectedGrupa=null;
			else selectedGrupa=grupa;
			update();
	}
	public void deselect() {
		selected=null;
		update();
	}
	public void deselectGrupa() {
		selectedGrupa=null;
		update();
	}
	public void deselectAll() {
		selected=null;
		selectedGrupa=null;
		update();
	}
	
	/**
	 * Matches on myid; getGrupaByID below matches on id instead.
	 */
	public static GrupaModlitw getGrupaByMyID(long id) {
		for (GrupaModlitw g :lista) if (g.myid==id) return g;
		return null;
	}

	public static GrupaModlitw getGrupaByID(long id) {
		for (GrupaModlitw g :lista) if (g.id==id) return g;
		return null;
	}
	
	public static long[] getArray(Context ctx, long id) { // zwraca id modlitw grupy; null jesli nie ma grupy
		if (lista == null || lista.isEmpty()) load();
		GrupaModlitw grupa = null;
		for (GrupaModlitw g :lista) {
			if (g.id == id) {
				grupa = g;
				break;
			}
		}
		if (grupa == null) return null;
		
		long array[];
		array = new long[grupa.lista.size()];
		int x = 0;
		for (Modlitwa m : grupa.lista) {
			array[x++] = m.id;
		}
		return array;
	}
	
	/**
	 * True when any group has user value 2; getMojeGrupy returns those groups, or null rather than
	 * an empty list.
	 */
	public static boolean isMojaGrupa() {
		for (GrupaModlitw g :lista) {
			if (g.user==2) return true;
		}
		return false;
	}
	
	public static List<GrupaModlitw> getMojeGrupy() {
		List<GrupaModlitw> array=new ArrayList<GrupaModlitw>();
		for (GrupaModlitw g :lista) {
			if (g.user==2) array.add(g);
		}
		return (array.isEmpty()?null:array);
	}

	/**
	 * Builds a detached Modlitwa from the string and compares its mod field with the loaded
	 * prayers. Returns the loaded match, or the detached object when none matches.
	 */
	public Modlitwa get(String mod) {
		Modlitwa m = new Modlitwa(null, mod);
		for (GrupaModlitw g :lista) {
			for (Modlitwa m2 : g.lista) {
				if (m2.mod!=null && m2.mod.equals(m.mod)) {
					return m2;
				}
			}
		}
		return m;
	}
	
	/**
	 * Matches on myid, not id, and returns {group index, child index}, or null when nothing
	 * matches.
	 */
	public int[] getPosition(long id) {
		int x = 0;
		for (GrupaModlitw g :lista) {
			int y = 0;
			for (Modlitwa m : g.lista) {
				if (m.myid == id) {
					return new int[] { x, y };
				}
				y++;
			}
			x++;
		}
		return null;
	}

	/**
	 * Clears the prayer's "new" mark and lets the group recompute its own, records the use and
	 * queues the prayer for a database update. Returns the prayer's index after any move.
	 */
	public int use(Context ctx,int g, int p) {
		GrupaModlitw grupa = get(g);
		Modlitwa mod = grupa.get(p);
		if (mod.nowa) {
			mod.nowa=false;
			grupa.updateNowa();
		}
		mod.use();
		dane.toUpdate(mod);
		// Under SORT_MRU a used prayer only moves up: it swaps with the one before it while the
		// comparator returns exactly 1, e.g. from index 3 to 1 when items 2 and 1 compare as 1 and
		// item 0 does not. Any other result stops the loop.
		if (p!=0 && ModlitwaComp.getSort()==ModlitwaComp.SORT_MRU) {
			boolean pass=true;
			while (pass && p!=0) {
				Modlitwa mod2=grupa.get(p-1);
				int res=ModlitwaComp.get().compare(mod2, mod);
				if (res==1) {
					grupa.lista.remove(mod);
					grupa.lista.add(p-1,mod);
					p--;
				} else pass=false;
			}
			notifyDataSetChanged();
		}

		return grupa.lista.indexOf(mod);
	}
	/**
	 * The group with myid 0 holds favourites and is rebuilt from AMainList.like. With an activity,
	 * the re-sort and its view refresh are posted to the UI thread.
	 */
	public static void updateLike(final Activity a) {
		AMainList.loadLike();
		final GrupaModlitw g=getByID(0);
		if (g !=null) {
			g.lista.clear();
			for (long id : AMainList.like) {		// move from AMainList.like to grupa 0
				g.add(current.dane.getModlitwa(id, g.id));
			}
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					public void run() {
						if (Modlitwy.current != null) Modlitwy.current.reSort(g);
					}
				});
			}
			else {
				if (Modlitwy.current != null) Modlitwy.current.reSort(g);
			}
		}
	}

	
	public static void add(GrupaModlitw grupa) {
		lista.add(grupa);
	}

	public static Modlitwy getInstance() {
		return current;
	}

	public static int size() {
		return lista.size();
	}

	/**
	 * Loads lazily when the list is empty, and returns null for an index at or past the end.
	 */
	public static GrupaModlitw get(int id) {
		if (lista == null || lista.isEmpty()) {
			if (current.cnt!=null) load();
		}
		if (lista.size()<=id) return null;
		return lista.get(id);
	}

	/**
	 * Looks groups up by myid, unlike getGrupaByID, which uses id.
	 */
	public static GrupaModlitw getByID(int id) {
		if (lista == null || lista.isEmpty()) {
			if (current.cnt!=null) load();
		}
		if (lista.isEmpty()) return null;
		for (GrupaModlitw g : lista) {
			if (g.myid==id) return g;
		}
		return null;
	}

	/**
	 * All selection and sorting changes refresh the views through here, so clearing the static
	 * update flag suppresses them.
	 */
	public void update() {
		if (update) {
			notifyDataSetChanged(); 
		}
	}

	/**
	 * Groups and prayers both pass through here as NazOpis. Without a description the second line
	 * is hidden, and the title takes the container's left padding on its left, top and bottom.
	 */
	public void updateNazOpis(ViewHolder vh, NazOpis nazOpis) {
		TextView tv1=vh.tv1;
		tv1.setText(nazOpis.naz);
		tv1.setTextColor(AMainList.cF1);
		LinearLayout ll=vh.ll;
		TextView tv2=vh.tv2;
		tv2.setTextColor(AMainList.cF2);
		if (nazOpis.opis!=null) {
			tv2.setText(nazOpis.opis);
			tv2.setVisibility(View.VISIBLE);
			tv1.setPadding(ll.getPaddingLeft(),0,0,0);
		} else {
			tv2.setText(null);
			tv2.setVisibility(View.GONE);
			tv1.setPadding(ll.getPaddingLeft(),ll.getPaddingLeft(),0,ll.getPaddingLeft());
		}
		
	}
	
	
	/**
	 * t = 2 is used for prayer rows, which also show the pressed look when selected; t = 3 is used
	 * for group rows, which get cTlo3 as their resting colour.
	 */
	public Drawable getTlo(int t) {
		StateListDrawable background= new StateListDrawable();
		 Drawable d1=null,d2=null;
		// AMainList.dwa chooses gradient-painted drawables over flat colours.
		if (AMainList.dwa) {
			 PaintDrawable clickPaintDrawable = new PaintDrawable();
			 d1=clickPaintDrawable;
			 RectShape shape = new RectShape();
			 clickPaintDrawable.setShape(shape);
			 clickPaintDrawable.setShaderFactory(gradientFactory2);
		} else d1 = new ColorDrawable(AMainList.cTlo2);
		// StateListDrawable uses the first entry whose states match, so the pressed and selected
		// entries must be added before the wildcard fallback.
		background.addState(Modlitwy.state_pressed, d1);
		if (t==2) background.addState(Modlitwy.state_selected, d1);
		if (AMainList.dwa) {
			 PaintDrawable paintDrawable = new PaintDrawable();
			 d2=paintDrawable;
			 RectShape shape2 = new RectShape();
			 paintDrawable.setShape(shape2);
			 if (t==3) paintDrawable.setShaderFactory(gradientFactory3);
			 else paintDrawable.setShaderFactory(gradientFactory1);
		} else if (t==3) d2 = new ColorDrawable(AMainList.cTlo3);
		else d2 = new ColorDrawable(AMainList.cTlo);
		background.addState(StateSet.WILD_CARD, d2);
		return background;
	}

	/**
	 * Returns the same drawable as the pressed state; getChildView uses it to mark the current
	 * prayer.
	 */
	public Drawable getSelTlo(int t) {
		Drawable d1=null;
		if (AMainList.dwa) {
			 PaintDrawable clickPaintDrawable = new PaintDrawable();
			 d1=clickPaintDrawable;
			 RectShape shape = new RectShape();
			 clickPaintDrawable.setShape(shape);
			 clickPaintDrawable.setShaderFactory(gradientFactory2);
		} else d1 = new ColorDrawable(AMainList.cTlo2);
		return d1;
	}

	class MyShaderFactory extends ShapeDrawable.ShaderFactory {
		int nr;
		public MyShaderFactory(int n) {
			nr=n;
		}
		/**
		 * Darkens the base colour by lowering its HSV value by 0.2, clamped at 0 (e.g. 0.9 becomes
		 * 0.7, 0.1 becomes 0). The gradient stops at 0.98 and 1, so only the last 2% of the width
		 * fades, e.g. pixels 490 to 500 on a 500-pixel row.
		 */
		@Override
		public Shader resize(int width, int height) {

			int col;
			if (nr==1) col = AMainList.cTlo; else if (nr==2) col = AMainList.cTlo2; else col=AMainList.cTlo3;
			float hsv[] = new float[3];
			Color.colorToHSV(col, hsv);
			hsv[2]-=0.2;
			if (hsv[2]<0) hsv[2]=0;
			int col2=Color.HSVToColor(hsv);
			
			return new LinearGradient(0, 0, width, 0, new int[] { col, col2 }, new float[] { 0.98f, 1f },
					Shader.TileMode.REPEAT);
		}
	};
	
	/**
	 * setView stores the holder in the view's tag, which the getView methods read back when a view
	 * is reused.
	 */
	class ViewHolder {
		public LinearLayout ll;
		public ImageView iv1, iv2, iv3;
		public TextView tv1, tv2, tv3;
		public void setView(View view) {
			iv1=view.findViewById(R.id.imageView1);
			iv2=view.findViewById(R.id.imageView2);
			iv3=view.findViewById(R.id.imageView3);
			tv1=view.findViewById(R.id.textView1);
			tv2=view.findViewById(R.id.textView2);
			tv3=view.findViewById(R.id.textView3);
			ll=view.findViewById(R.id.listaLL);
			view.setTag(this);
		}
	}
	
	/**
	 * pos is an adapter position; gPos of -1 means the ad row. That row is a hidden LinearLayout
	 * until the ad loads, and a reused ad row gets no further setup.
	 */
	@Override
	public View getGroupView(int pos, boolean isExpanded, View convertView,
			ViewGroup p) {
		int gPos = getGroupPos(pos);
		View view = convertView;
		ViewHolder vh=null;
		if (view == null) {
			if (gPos==-1) {
				System.out.println("SIZE: "+p.getWidth()+", "+p.getHeight());
				LinearLayout ll = new LinearLayout(cnt);
				lad=ll;
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setBackgroundColor(AMainList.cTlo3);
				ll.setVisibility(View.GONE);
				view=ll;
				// Width in dp picks the banner size, e.g. 800 px at density 2 gives 400 dp and so
				// LARGE_BANNER. The size is set only when the AdView has none yet.
				int width = (int)(p.getWidth() / cnt.getResources().getDisplayMetrics().density);
		    	if (ad.getAdSize()==null) {
					if (width>=728) ad.setAdSize(AdSize.LEADERBOARD);
					else if (width>=468) ad.setAdSize(AdSize.FULL_BANNER);
					else if (width>=320) ad.setAdSize(AdSize.LARGE_BANNER);
					else ad.setAdSize(AdSize.SMART_BANNER);
		    	}
		    	adRequest();
			} else {
				LayoutInflater inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.lista, null);
				vh = new ViewHolder();
				vh.setView(view);
				// Group rows use the group background and never show the star icon.
				view.setBackgroundDrawable(getTlo(3));
				vh.iv3.setVisibility(View.GONE);
			}
		} else {
			vh = (ViewHolder)view.getTag();
		}
		if (gPos!=-1) {
			GrupaModlitw g = get(gPos);
			if (g != null) {
			updateNazOpis(vh, g);
			ImageView iv2=vh.iv2;
			iv2.setClickable(true);
			// The group travels in the icon's tag, so the listener reads whichever group the
			// recycled view shows at click time.
			iv2.setTag(g);
			iv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GrupaModlitw g=(GrupaModlitw)v.getTag();
					if (modClick != null) modClick.onModlitwaClick(g, null);
				}
			});
			// Icon precedence is: selected group (edit icon), myid 0 (badge whenever nowa,
			// regardless of shownew), user 1, user 2 (never badged), then all others.
			if (selectedGrupa !=null && selectedGrupa.id == g.id) {
				iv2.setImageDrawable(AMainList.edit);
			} else if (g.myid==0) {
				if (g.nowa) iv2.setImageDrawable(dNewH);
				else iv2.setImageDrawable(AMainList.h1);
			} else if (g.user==1) {
				if (AMainList.shownew && g.nowa) iv2.setImageDrawable(dNewU);
				else iv2.setImageDrawable(AMainList.u1);
			} else if (g.user==2) {
				iv2.setImageDrawable(AMainList.b2);
			} else if (AMainList.shownew && g.nowa) iv2.setImageDrawable(dNewB);
			else {
				iv2.setImageDrawable(AMainList.b1);
			}
			TextView tv3 = vh.tv3;
			tv3.setText(""+g.size());
			tv3.setTextColor(AMainList.cF2);
			}
		}
		return (view);
	}

	// przy reklamie pozycja 2 jest zajeta przez reklame (-1)
	public int getGroupPos(int pos) {
		// With an ad, adapter position 2 is the ad row (-1) and later positions shift down by one:
		// 0→0, 1→1, 2→-1, 3→2, 4→3. getPosition and get(int) work on these group indexes, not on
		// adapter positions.
		if (showAd) {
			if (pos<2) return pos;
			if (pos==2) return -1;
			return (pos-1);
		} else return pos;
	}
	/**
	 * Type 1 marks the ad row. With two view types, the list only hands an ad-row view back to the
	 * ad row, never to a group row.
	 */
	@Override
	public int getGroupType(int pos) {
		if (getGroupPos(pos)==-1) return 1;
		else return 0;
	}
	@Override
	public int getGroupTypeCount() {
		return 2;
	}
	
    @Override
	public int getGroupCount() {
		// An empty list shows no rows at all, not even the ad.
		int s = size();
		if (s == 0) return 0;
		return (showAd ? s+1 : s);   // +1 do reklamy
	}
	@Override
	public Object getGroup(int pos) {
		int gPos = getGroupPos(pos);
		if (gPos==-1) return null;
		return get(gPos);
	}
	/**
	 * Every group and child reports id 0, and hasStableIds returns false.
	 */
	@Override
	public long getGroupId(int pos) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * The ad row never expands, so it has no children.
	 */
	@Override
	public int getChildrenCount(int pos) {
		int gPos = getGroupPos(pos);
		if (gPos==-1) return 0;
		GrupaModlitw g = get(gPos);
		if (g != null) return g.size();
		return 0;
	}
	/**
	 * grupaPos is an adapter position; getGroup maps it through getGroupPos before the child is
	 * looked up.
	 */
	@Override
	public View getChildView(final int grupaPos, final int childPos, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ViewHolder vh=null;
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.lista, null);
			vh = new ViewHolder();
			vh.setView(view);
			view.setBackgroundDrawable(getTlo(2));
			vh.iv2.setImageDrawable(AMainList.d1);
		} else {
			vh = (ViewHolder)view.getTag();
		}
		GrupaModlitw g=(GrupaModlitw)getGroup(grupaPos);
		Modlitwa m = g.get(childPos);
		if (m != null) {
			// Only with gradients and a current prayer is the background reassigned on each bind;
			// otherwise the one set at creation stays.
			if (AMainList.modlitwa!=null && AMainList.dwa) {
				if (m==AMainList.modlitwa) view.setBackgroundDrawable(getSelTlo(1));
				else view.setBackgroundDrawable(getTlo(2));
			}
			ImageView iv3=vh.iv3;
			List<Long> like = AMainList.getLike();
			if (like!=null && like.contains(m.id)) iv3.setImageDrawable(s_on);
			else iv3.setImageDrawable(s_off);
			iv3.setTag(m);
			iv3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Modlitwa m2 = (Modlitwa)v.getTag();
					GrupaModlitw fav=getByID(0);
					// AMainList.updateLike returns true when the prayer became a favourite; the
					// favourites group is then changed in place instead of reloaded.
					if (AMainList.updateLike(m2.id)) {
						fav.addByID(m2);
					} else {
						fav.removeByID(m2);
					}
	    			update();
				}
			});
			
			ImageView iv2=vh.iv2;
			iv2.setClickable(true);
			iv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds {group, prayer} and is reset on every bind, so a recycled row
					// reports its current prayer.
					Object t[] = (Object[])v.getTag(); 
					Modlitwa m=(Modlitwa) t[1];
					GrupaModlitw g=(GrupaModlitw) t[0];
					if (m != null && modClick != null) modClick.onModlitwaClick(g, m);
				}
			});
			iv2.setTag(new Object[] {g,m});
			// Separator rows hide the icon but keep its space.
			if (m.separator) iv2.setVisibility(View.INVISIBLE);
			else if (selected != null && selected.id == m.id) {
				iv2.setImageDrawable(AMainList.edit);
				iv2.setVisibility(View.VISIBLE);
			}
			else {
				if (AMainList.shownew && m.nowa) { 
					iv2.setImageDrawable(dNewD); 
				} else 
					iv2.setImageDrawable(AMainList.d1);
				iv2.setVisibility(View.VISIBLE);
			}
			updateNazOpis(vh, m);
			vh.tv3.setVisibility(View.GONE);
			vh.iv2.setPadding(10, 0, 0, 0);
		}
		return (view);
	}
	@Override
	public Object getChild(int groupPos, int childPos) {
		// Returns null for the ad row. Otherwise the group index is mapped through getGroupPos
		// before the child is taken.
		int gPos = getGroupPos(groupPos);
		if (gPos==-1) return null;
		return get(gPos).get(childPos);
	}
	@Override
	public long getChildId(int groupPos, int childPos) {
		return 0;
	}
	@Override
	public boolean isChildSelectable(int groupPos, int childPos) {
		return true;
	}
	
	/**
	 * True when any group has its expand flag set.
	 */
	public boolean isExpanded() {
		for (GrupaModlitw g : lista) if (g.expand) return true;
		return false;
	}
}
