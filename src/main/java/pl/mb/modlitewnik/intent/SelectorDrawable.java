/*
 * Tints a state-list drawable with AMainList.cIco by multiplying while it is in the selected
 * state. It clears the filter on every state change, so deselecting removes the tint. isStateful()
 * returns true so the view passes state changes on.
 */
package pl.mb.modlitewnik.intent;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

import pl.mb.modlitewnik.AMainList;

public class SelectorDrawable extends StateListDrawable {

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean selected=false;
        for(int s:states)
            if(s==android.R.attr.state_selected)
                selected=true;

        super.clearColorFilter();
        if(selected)
            super.setColorFilter(AMainList.cIco, PorterDuff.Mode.MULTIPLY);

        return super.onStateChange(states);
    }
}
