package pl.mb.modlitewnik.intent;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.mb.modlitewnik.AMainList;
import pl.mb.modlitewnik.R;
import pl.mb.modlitewnik.TextPanel;

/**
 * Rows of IntentDB.getCursor: title, content, date, prayers count and the pray toggle. Unread
 * rows are bold on the darker background.
 */
public class IntentPrayerAdapter extends CursorAdapter {
    private IntentPrayerListener listener;

    public IntentPrayerAdapter(Context context, Cursor c, IntentPrayerListener l) {
        super(context, c, 0);
        listener = l;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.intent_row, parent, false);
        SelectorDrawable sd = new SelectorDrawable();
        sd.addState(StateSet.WILD_CARD, context.getResources().getDrawable(R.drawable.ico_pray));
        ImageView pray = view.findViewById(R.id.imageView1);
        pray.setImageDrawable(sd);
        pray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = !v.isSelected();
                v.setSelected(b);
                TextView count = ((View) v.getParent()).findViewById(R.id.textView3);
                count.setText("" + (Integer.parseInt(count.getText().toString()) + (b ? 1 : -1)));
                if (listener != null) listener.onIntentVote((IntentTag) v.getTag(), b);
            }
        });
        ((TextPanel) view.findViewById(R.id.textPanel)).setLines(2);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        boolean read = c.getInt(6) == 1;
        view.setBackgroundColor(read ? AMainList.cTlo : AMainList.cTlo3);

        TextView title = view.findViewById(R.id.textView1);
        title.setText(c.getString(1));
        title.setTextColor(AMainList.cF1);
        title.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);

        TextView content = ((TextPanel) view.findViewById(R.id.textPanel)).getTextView();
        content.setText(c.getString(2));
        content.setTextColor(AMainList.cF1);

        // the date is dm or dc, as the sort chose
        TextView date = view.findViewById(R.id.textView2);
        date.setText(c.getString(7));
        date.setTextColor(AMainList.cF2);

        TextView count = view.findViewById(R.id.textView3);
        count.setText("" + c.getInt(5));
        count.setTextColor(AMainList.cF2);

        IntentTag tag = new IntentTag();
        tag.id = c.getLong(0);
        tag.user = c.getInt(3) == 1;
        ImageView pray = view.findViewById(R.id.imageView1);
        pray.setTag(tag);
        pray.setSelected(c.getInt(4) == 1);
    }
}
