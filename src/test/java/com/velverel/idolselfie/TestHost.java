package com.velverel.idolselfie;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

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
		ReportsCrashes acra = IdolSelfieApp.class.getAnnotation(ReportsCrashes.class);
		ReplacementServer.start(IMAGES, REPORTS, acra.formUriBasicAuthLogin(), acra.formUriBasicAuthPassword());
	}

	/** Waits until the AsyncTasks started so far are done, then delivers their results. */
	static void runTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(60, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}
}
