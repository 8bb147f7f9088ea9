/*
 * Launches AMainList with the package's launch intent, as the launcher would. It waits until the
 * list has rows, prints the action bar title and each row after a "SCREEN:" prefix, then draws the
 * window into a PNG.
 */
package pl.mb.modlitewnik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as the host, as the launcher would, and prints what the screen
 * shows; a screenshot goes to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {
	@Test
	public void start() throws Exception {
		Intent launch = cnt.getPackageManager().getLaunchIntentForPackage(cnt.getPackageName());
		Activity a = Robolectric.buildActivity(AMainList.class, launch).setup().get();
		ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		// 600 rounds of idling plus a 100 ms sleep bound the wait to about a minute, and the loop
		// ends as soon as any row exists.
		for (int i = 0; i < 600 && lv.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("SCREEN: " + ((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar().getTitle());
		// Rows are read through AMainListTest.rows, which idles first and shows rows without a
		// text view as "(ad)".
		for (String row : AMainListTest.rows(lv)) System.out.println("SCREEN:   " + row);

		View root = a.getWindow().getDecorView();
		// In NATIVE graphics mode, draw produces real pixels; the bitmap takes the decor view's
		// laid-out size, which must be non-zero.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
