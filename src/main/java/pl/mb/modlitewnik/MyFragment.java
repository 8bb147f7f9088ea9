/*
 * Shows one prayer as a page: a title and an HTML body inside a scroll view, coloured by
 * preferences that depend on the light or dark theme. onCreateView reads the prayer id from the
 * arguments, inflates the layout and calls update(long), which registers the page with the hosting
 * ATresc2's helper and styles it. The text arrives through update(Modlitwa, String), which then
 * tells the MyFragmentListener the page is ready. A MyZoom on the body turns pinches into the
 * onStartZoom, onZoom and onStopZoom calls here, which resize the body and save the size under
 * FONT.
 */
package pl.mb.modlitewnik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment implements OnZoomListener{
	
	/**
	 * Prayer id read from the "ID" argument in onCreateView.
	 */
	public long modid;
	public boolean like=false;
	public boolean send=false;
	public int[] scrol=null;
	public  String tytul;
	
	public static Bitmap bmp;
	
	int id;
	View view;
	
	public MyFragment(){
		if (scrol==null)
			scrol=new int[2];
	}
	
	MyFragmentListener listener;
	
	public void setMyFragmentListener(MyFragmentListener list){
		listener=list;		
	}
	
	MyZoom listen;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // getArguments() must carry a long under "ID"; a fragment created without arguments fails
        // here.
        modid=getArguments().getLong("ID");    
        System.out.println("Create: "+modid);
        
        view=inflater.inflate(R.layout.tresc, null);      
        
        update(modid);
        
        return view;
    }
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Restores the [x, y] offset written by onSaveInstanceState under SCROL1; a first creation
		// has no bundle, so the page starts at the top.
		if (savedInstanceState != null){
			int[] pos = savedInstanceState.getIntArray("SCROL1");
			if (pos!=null){
				ScrollView scroll = view.findViewById(R.id.scrollView1);
				scroll.scrollTo(pos[0], pos[1]);	
			}
		}		
	}
	
	public void onDestroyView(){
		// the page is already off the window, whose observer holds the listener
		getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(onScroll);
		super.onDestroyView();
	}

	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);	 
		
		ScrollView sv=view.findViewById(R.id.scrollView1);
		outState.putIntArray("SCROL1",new int[]{sv.getScrollX(),sv.getScrollY()});
	}
		
	/**
	 * Builds a 1x5 strip from the header colour: a slightly darker line (value -0.03), one darker
	 * by another 0.3 in value and 0.3 less saturated, then a grey of that value with alpha lowered
	 * by 200, and lines lowered by 210, 220 and 230; for an opaque header these alphas are 55, 45,
	 * 35 and 25.
	 */
	public Bitmap getBMP(){
														
		Bitmap bmp=Bitmap.createBitmap(1, 5, Bitmap.Config.ARGB_8888);
		
		float[] hsv=new float[3];
		Color.colorToHSV(AMainList.cHeader, hsv);
		hsv[2]-=0.03;
		int c1=Color.HSVToColor(hsv);
		hsv[2]-=0.3;
		hsv[1]-=0.3;
		int c2=Color.HSVToColor(hsv);
		hsv[1]=0;

		int base = Color.HSVToColor(hsv);
		
		int alpha = Color.alpha(base);
		int a = alpha - 200;
		base = Color.argb( a, Color.red(base), Color.green(base), Color.blue(base) );
		
		Canvas cv=new Canvas (bmp);
		
		Paint paint=new Paint();
		paint.setColor(c1);
		cv.drawLine(0, 0, 1 , 0, paint);
		paint.setColor(c2);
		cv.drawLine(0, 1, 1 , 1, paint);
		paint.setColor(base);		
		cv.drawLine(0, 2 , 1 , 2, paint);
		paint.setAntiAlias(true);
		
		a=alpha-210;
		paint.setColor(Color.argb(a, Color.red(base), Color.green(base), Color.blue(base)));		
		cv.drawLine(0, 3, 1 , 3, paint);
		a=alpha-220;
		paint.setColor(Color.argb(a, Color.red(base), Color.green(base), Color.blue(base)));		
		cv.drawLine(0, 4, 1 , 4, paint);
		a=alpha-230;
		paint.setColor(Color.argb(a, Color.red(base), Color.green(base), Color.blue(base)));		
		cv.drawLine(0, 5, 1 , 5, paint);
		
		return bmp;		
	}
	
	
	public void update(long id)
	{
		// Registers this page with the host's helper first; the cast requires the activity to be
		// an ATresc2.
		TextView text=view.findViewById(R.id.textView2);
		TextView nazwa=view.findViewById(R.id.textView1);
		
		((ATresc2)getActivity()).helper.add(this,id);
			
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// -1 means no size has been saved yet, so the layout sizes stay; otherwise the pixel size
		// saved by onStopZoom applies to title and body alike.
		float s = sp.getFloat("FONT", -1);
		
		int c,bg;
						
		if (isLightTheme()){
			c=sp.getInt("KC1",0xFF000000); bg=sp.getInt("KT1",0xFFECECEC);			
		}
		else{
			c=sp.getInt("KC2",0xFFFFFFFF); bg=sp.getInt("KT2",0xFF334868);
		}
						    
    	// Only the body gets the pinch handler, so a pinch resizes the body, and the title picks
    	// up the saved size on a later update.
    	listen = new MyZoom();
		listen.setOnZoomListener(this);
		
		text.setOnTouchListener(listen);
		
		if (s!=-1){
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
			nazwa.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
		}
		
		text.setTextColor(c);
		nazwa.setTextColor(c);
		
		ScrollView sv=view.findViewById(R.id.scrollView1);
		sv.setBackgroundColor(bg);
		

    	// Returning false lets the scroll view still handle the touch itself.
    	sv.setOnTouchListener(new View.OnTouchListener() {
    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	// held once, however often the page is touched
    			v.getViewTreeObserver().removeOnScrollChangedListener(onScroll);
    			v.getViewTreeObserver().addOnScrollChangedListener(onScroll);
    	        return false;
    	    }

    	});
		
		like=AMainList.isLike(modid);
	}
	
	
	public void update(Modlitwa m,String l)
	{
		TextView text=view.findViewById(R.id.textView2);
		// A null body leaves the current text; non-null text is parsed as HTML.
		if (l!=null)
			text.setText(Html.fromHtml(l));
							    	
		TextView nazwa=view.findViewById(R.id.textView1);
		// Example: a prayer with user true and send false leaves send false; any other prayer, or
		// none, leaves it true.
		send=true;
		if (m!=null){
			tytul=m.naz;
			nazwa.setText(m.naz);			
			if (!m.send && m.user) {
				send=false;
			}
		}
				
		if (listener!=null)
			listener.onMyFragmentReady(this);
	}
	
	public String getTresc(){
		// Returns the rendered plain text, so HTML tags passed to update are not in it.
		return ((TextView)view.findViewById(R.id.textView2)).getText().toString();
	}

	int lastY=-1;

    final ViewTreeObserver.OnScrollChangedListener onScroll=new ViewTreeObserver.OnScrollChangedListener() {
            @SuppressLint("NewApi")
			@Override
            public void onScrollChanged() {
                ScrollView sv=view.findViewById(R.id.scrollView1);
                int scrollY = sv.getScrollY();
                if (lastY!=scrollY){
                	lastY=scrollY;
                }
            }
        };
	
	/**
	 * Body size in pixels when the current pinch began; onZoom offsets from it, not from the
	 * previous step.
	 */
	float ts=0;

	@Override
	public void onTouchOne(View v) {
	}

	@Override
	public void onStartZoom(View v) {
		TextView text=(TextView)v;
		ts=text.getTextSize();				
	}

	@Override
	public void onZoom(View v,int i) {
		// Sizes under 10 px are skipped and the previous step stays: with ts 30, i of -25 would
		// give 5 and is ignored.
		if (ts+i>=10){
			TextView text=(TextView)v;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts+i);
		}
	}

	@Override
	public void onStopZoom(View v,int i) {
		TextView text=(TextView)v;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());		    		    			
		SharedPreferences.Editor editor=sp.edit();
		
		// Saves the size the body ended at, so a skipped step leaves the last accepted size;
		// commit writes synchronously.
		editor.putFloat("FONT", text.getTextSize());	
		editor.commit();
	}
	
	public boolean isLightTheme(){

		// The theme lives in the "MAIN" preferences file, not the default one; a missing entry
		// counts as light.
		SharedPreferences sp = getActivity().getSharedPreferences("MAIN", Context.MODE_PRIVATE);
		return sp.getBoolean("THEME", true);
	}
}
