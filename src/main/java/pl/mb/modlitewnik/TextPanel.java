/*
 * A vertical panel that shows a text view cut to a set number of lines, with a right-aligned arrow
 * button below it. Each click flips the expanded flag, and update then either shows all of the
 * text's lines or cuts it back to lineCount.
 */
package pl.mb.modlitewnik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextPanel extends LinearLayout
{
	TextView tv=null;
	Button btn=null;
	/**
	 * Starts collapsed; lineCount is the height used while collapsed.
	 */
	boolean expanded=false;
	int lineCount=1;

	public TextPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.setOrientation(VERTICAL);
		tv=new TextView(context);
		tv.setText("ala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\nala ma kota\n");
		tv.setLines(lineCount);
		this.addView(tv);
		LinearLayout ll=new LinearLayout(context);
		ll.setOrientation(HORIZONTAL);
		ll.setGravity(Gravity.RIGHT);
		btn=new Button(context);
		btn.setText("\u25B2\u25BC");
		btn.setBackgroundDrawable(null);

		btn.setHeight(30);

		ll.addView(btn);
		this.addView(ll);

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// XOR with true flips the flag on each click.
				expanded^=true;
				update();
			}
		});
	}

	public TextView getTextView()
	{
		return tv;
	}

	/**
	 * Stores the collapsed height; while the panel is expanded the change shows only after it is
	 * collapsed.
	 */
	public void setLines(int n)
	{
		lineCount=n;
		update();
	}

	private void update()
	{
		if (expanded)
		{
			// Uses the text view's current line count, which depends on its last layout.
			tv.setLines(tv.getLineCount());
			btn.setText("\u25B2\u25BC");
		}
		else
		{
			tv.setLines(lineCount);
			btn.setText("\u25B2\u25BC");
		}
	}
}
