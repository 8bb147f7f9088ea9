package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the ads SDK, which no registry here serves. It shows a plain box of its size;
 * loadAd reports the ad loaded, and a click counts as the ad opened and closed.
 */
public class AdView extends View {
    private AdSize size;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClosed();
            }
        });
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public AdSize getAdSize() {
        return size;
    }

    public void setAdSize(AdSize s) {
        size = s;
    }

    public boolean isLoading() {
        return false;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdLoaded();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        int w = size == null || size.width < 0 ? MeasureSpec.getSize(widthSpec) : (int) (size.width * d);
        setMeasuredDimension(w, (int) ((size == null ? 50 : size.height) * d));
    }
}
