/*
 * Callbacks MyZoom raises; i counts 10-pixel changes in finger spread.
 */
package pl.mb.modlitewnik;

import android.view.View;

interface OnZoomListener{
    void onZoom(View v,int i);
    void onTouchOne(View v);
    void onStartZoom(View v);
    void onStopZoom(View v,int i);
}
