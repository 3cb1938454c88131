/*
 * Sends a crash report through ACRA and waits for it to appear among the files that the support
 * server replacement writes. It also checks that the app's logger writes into its log file.
 */
package com.velverel.idolselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash reports against the replacement of the support server (stubs/), and the app log. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@BeforeClass
	public static void startServers() throws Exception {
		TestHost.startServers();
	}

	@Test
	public void reportReachesSupportServer() throws Exception {
		// The nanoTime suffix makes the message unique, so reports left by other runs in the same
		// folder are not matched.
		String message = "crash " + System.nanoTime();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException(message));

		List<JSONObject> reports = new ArrayList<JSONObject>();
		// Polls every 200 ms for up to 60 s and stops at the first pass that finds a match.
		// listFiles returns null until the folder exists.
		for (long end = System.currentTimeMillis() + 60000; reports.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
			File[] files = TestHost.REPORTS.listFiles();
			for (File file : files == null ? new File[0] : files) {
				String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				if (text.contains(message)) {
					reports.add(new JSONObject(text));
				}
			}
		}
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).getString("STACK_TRACE").contains(message));
	}

	@Test
	public void appLogGoesToLogFile() throws Exception {
		((IdolSelfieApp) RuntimeEnvironment.getApplication()).disposeBillingHelper();

		File log = new File(System.getenv("ANDROID_DATA"), "data/com.velverel.idolselfie/files/log/IdolSelfie.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Destroying billing helper."));
	}
}
