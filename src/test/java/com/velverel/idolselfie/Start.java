/*
 * Starts the server replacements, installs PlayStoreStandIn, and launches whatever activity the
 * manifest's launch intent names. Optionally it searches the -Dq query, then draws the window into
 * target/screen.png. It runs through JUnit only to get a Robolectric environment.
 */
package com.velverel.idolselfie;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.PlayStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start (README): starts the replacements from stubs/, launches the app
 * from its manifest, searches -Dq if given, and saves the screen as target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@BeforeClass
	public static void startServers() throws Exception {
		// Images come from the folder named by -Dimages (default "images"), and crash reports go
		// to target/reports.
		TestHost.startServers(new File(System.getProperty("images", "images")), new File("target/reports"));
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Installed before launch so that billing setup finds a service and shows no alert in the
		// picture.
		PlayStoreStandIn.install(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		String query = System.getProperty("q");
		if (query != null) {
			((EditText) screen.findViewById(R.id.et_search)).setText(query);
			screen.findViewById(R.id.btn_search).performClick();
			TestHost.runTasks();
		}
		// runToEndOfTasks also runs delayed tasks, so the window is drawn after all pending UI
		// work.
		shadowOf(getMainLooper()).runToEndOfTasks();
		View decor = screen.getWindow().getDecorView();
		// NATIVE graphics mode makes drawing produce real pixels. The bitmap takes the decor
		// view's laid-out size.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
