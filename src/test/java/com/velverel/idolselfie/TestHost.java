/*
 * Gives the tests the app's two servers and a way to finish background work. The server takes its
 * basic-auth login and password from IdolSelfieApp's @ReportsCrashes, so it keeps only reports
 * sent with the app's own credentials. runTasks has to wait on the executor before idling the main
 * looper, because a task posts its results there only once it has finished.
 */
package com.velverel.idolselfie;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.acra.annotation.ReportsCrashes;

import stubs.ReplacementServer;

/** Starts the replacement servers from stubs/ for the tests, and waits for the app's AsyncTasks. */
class TestHost {

	static final File IMAGES = new File("target/test-images");
	static final File REPORTS = new File("target/test-reports");

	/** Ten 400x300 "cat" images, two pages of the search, and one other. */
	static void startServers() throws Exception {
		IMAGES.mkdirs();
		for (int i = 1; i <= 11; i++) {
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg",
					new File(IMAGES, (i <= 10 ? "cat " + i : "dog") + ".jpg"));
		}
		startServers(IMAGES, REPORTS);
	}

	/** The replacement server, taking the login and password of the app's @ReportsCrashes. */
	static void startServers(File images, File reports) throws Exception {
		ReportsCrashes acra = IdolSelfieApp.class.getAnnotation(ReportsCrashes.class);
		// ReplacementServer.start returns at once if a server is already running in this JVM, so a
		// later call with other folders keeps the first folders in use.
		ReplacementServer.start(images, reports, acra.formUriBasicAuthLogin(), acra.formUriBasicAuthPassword());
	}

	static void assertImageSize(File file, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile reads only the header: it returns null and just
		// fills outWidth and outHeight.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		assertEquals(width, bounds.outWidth);
		assertEquals(height, bounds.outHeight);
	}

	/** Waits until the AsyncTasks started so far are done, then delivers their results. */
	static void runTasks() throws InterruptedException {
		awaitTasks();
		shadowOf(getMainLooper()).idle();
	}

	static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in queue order, so this countDown runs only
		// after every AsyncTask queued before it, as long as those tasks used the default
		// executor.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The result of await is not checked, so after 60 seconds the test goes on even if tasks
		// are still running.
		done.await(60, TimeUnit.SECONDS);
	}
}
