/*
 * Turns raw touches on a view into pinch callbacks for an OnZoomListener: a first finger reports
 * onTouchOne, a second finger starts a zoom, moves report the change in finger spread in steps of
 * 10 pixels, and lifting a finger ends the zoom with onStopZoom.
 */
package pl.mb.modlitewnik;

import android.view.MotionEvent;
import android.view.View;

public class MyZoom implements View.OnTouchListener {

    OnZoomListener zoomListener;

    int tryb=0; // 1-scroll   //2-zoom

    /**
     * Spread when the second finger landed, measured from where the first finger went down.
     */
    float r=0;
        
    float x0;
    float y0;
    
    float ts=0;
    int last=0;
    

    public void setOnZoomListener(OnZoomListener l) {
        zoomListener=l;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()&MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            tryb = 1;
            
            x0=event.getX();
            y0=event.getY();
            
            if (zoomListener!=null)
            	zoomListener.onTouchOne(v);
            
           break;
        case MotionEvent.ACTION_UP:
            if (tryb==2 && zoomListener!=null)            		
        		zoomListener.onStopZoom(v,last);            		                
            
            tryb = 0;
            
            break;

        case MotionEvent.ACTION_POINTER_DOWN: 
            tryb=2;
                        
            float x1=event.getX(1);
            float y1=event.getY(1);                        
                    
            float xd=x0-x1;
            float yd=y0-y1;
             
            r=(float) Math.sqrt(xd*xd+yd*yd);
            last=0;

            if (zoomListener!=null){
            	zoomListener.onStartZoom(v);
            }
                   
            break;
        case MotionEvent.ACTION_POINTER_UP: 
        	
        	if (tryb==2 && zoomListener!=null) {
        		zoomListener.onStopZoom(v,last);
            }         
        	// Back to one-finger mode; another second finger starts a new zoom with a fresh r.
        	tryb = 1;
            
            break;

        case MotionEvent.ACTION_MOVE:
                        
            if (tryb==2){
            	
            	float nx0=event.getX(0);
                float ny0=event.getY(0);
                
                float nx1=event.getX(1);
                float ny1=event.getY(1);                        
                
                float nxd=nx0-nx1;
                float nyd=ny0-ny1;

            	// Example: r of 200 and a current spread of 265 give 6.5, rounded to 7; onZoom
            	// fires only when this step differs from the last one.
            	float dx=(float) Math.sqrt(nxd*nxd+nyd*nyd)-r;
            	dx/=10;                
                
            	int now=Math.round(dx);
                if (last!=now){
                	last=now;
                	
	                if (zoomListener!=null)
	                	zoomListener.onZoom(v, now);
                }
            }
            
            break;
        }

        // Every event is consumed, so the view's own touch handling does not run.
        return true;   
    }

}
