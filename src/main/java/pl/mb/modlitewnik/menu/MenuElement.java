/*
 * Pairs an icon resource, a string resource and an id for one menu row. getAdapter() wraps an
 * array of these in an ArrayAdapter that inflates lista_menu, shows the row's icon tinted with
 * AMainList.cHeader and its text coloured with AMainList.cF1. Each newly inflated row gets a
 * background that switches between two colours while pressed.
 */
package pl.mb.modlitewnik.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import pl.mb.modlitewnik.AMainList;
import pl.mb.modlitewnik.R;

public class MenuElement {
    public int idDrawable,idString,id;

    public MenuElement(int idDrawable,int idString,int id)
    {
        this.idDrawable=idDrawable;
        this.idString=idString;
        this.id=id;
    }

    public static ArrayAdapter<MenuElement> getAdapter(Context cnt, MenuElement[] items) {
        return new ArrayAdapter<MenuElement>(cnt, R.layout.lista_menu, items) {

            @Override
            public @NonNull View getView(int position, View v, @NonNull ViewGroup parent) {

                final MenuElement h = getItem(position);
                // The background is built only when a row is inflated; recycled rows keep theirs,
                // and only the icon and text are reset below.
                if (v == null) {
                    final LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.lista_menu, null);

                    final StateListDrawable drawable = new StateListDrawable();
                    // The pressed entry must be added before the wildcard, because a
                    // StateListDrawable uses the first state that matches, and the wildcard
                    // matches every state.
                    drawable.addState(state_pressed, new ColorDrawable(AMainList.cTlo2));
                    drawable.addState(StateSet.WILD_CARD, new ColorDrawable(AMainList.cTlo));
                    v.setBackgroundDrawable(drawable);
                }

                final ImageView ico = v.findViewById(R.id.imageView2);
                ico.setImageResource(h.idDrawable);
                ico.setColorFilter(AMainList.cHeader);

                final TextView tv = v.findViewById(R.id.textView1);
                tv.setText(h.idString);
                tv.setTextColor(AMainList.cF1);

                return v;
            }
        };

    }

    /**
     * Single-entry state set shared by every row background.
     */
    static final int[] state_pressed ={android.R.attr.state_pressed};

}
