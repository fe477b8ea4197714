/*
 * Runs in Robolectric with native graphics, so drawing the decor view into a Bitmap gives real
 * pixels. The test finds the package's launcher Activity from its manifest and builds it through
 * setup. It then passes the decor view to print, which walks the view tree depth-first.
 */
package it.audi.connectionbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: the stand-in server, then the launcher Activity with Robolectric as its host;
 * prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in servers: the app's on 127.0.0.1:" + AppTestSupport.server().getPort() + ", the module's on " + System.getProperty("evdario.host"));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if no launcher Activity is declared for the
		// package.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen " + type.getSimpleName() + ":");
		print(screen);
		// The decor view has a size only after setup has laid it out; a zero side makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Saved target/start.png");
	}

	private static void print(View view) {
		// A hidden view is skipped with all its children, so INVISIBLE and GONE branches print
		// nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Subclasses such as Button print under their own class name; empty text prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
