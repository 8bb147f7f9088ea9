package pl.mb.modlitewnik;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Sets up R.id.toolbar as the support action bar, as ATresc2 does.
 */
public class ToolbarActivity {
	public static Toolbar install(Activity a, int title) {
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(AMainList.cHeader);
		toolbar.setTitle(title);
		toolbar.setNavigationIcon(R.drawable.abc_ic_back);
		((AppCompatActivity) a).setSupportActionBar(toolbar);
		return toolbar;
	}
}
