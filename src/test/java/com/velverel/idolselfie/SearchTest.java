/*
 * Exercises GoogleImgActivity against the image search server replacement: searching, paging with
 * the more button, picking an image, recreation, and empty results. Each test gets a new set-up
 * activity controller. Clicks are followed by TestHost task runs so that network work and UI
 * updates finish before the assertions.
 */
package com.velverel.idolselfie;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;

import com.velverel.idolselfie.constants.Properties;
import com.velverel.idolselfie.model.GoogleImage;
import com.velverel.idolselfie.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The search screen against the replacement of the image search server (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private final ActivityController<GoogleImgActivity> controller = Robolectric.buildActivity(GoogleImgActivity.class)
			.setup();

	@BeforeClass
	public static void startServers() throws Exception {
		TestHost.startServers();
	}

	/**
	 * A null text keeps the query already in the field, which is how the more button is pressed.
	 */
	private void click(int button, String text) throws InterruptedException {
		Activity screen = controller.get();
		if (text != null) {
			((EditText) screen.findViewById(R.id.et_search)).setText(text);
		}
		screen.findViewById(button).performClick();
		TestHost.runTasks();
	}

	private GridView gallery() {
		return controller.get().findViewById(R.id.gallery);
	}

	@Test
	public void searchShowsThumbnailsOnTheUiThread() throws Exception {
		((EditText) controller.get().findViewById(R.id.et_search)).setText("Cat");
		controller.get().findViewById(R.id.btn_search).performClick();
		// The results must not be in the adapter until the main looper runs, showing that they are
		// delivered on the UI thread.
		TestHost.awaitTasks();
		assertEquals(0, gallery().getAdapter().getCount());
		shadowOf(getMainLooper()).idle();

		assertEquals(8, gallery().getAdapter().getCount());
		GoogleImage first = (GoogleImage) gallery().getAdapter().getItem(0);
		// Thumbnails are scaled to the width given by Utils.getTargetWidth, and the query "Cat"
		// must lead to a url ending in cat+1.jpg.
		assertEquals((int) Utils.getTargetWidth(controller.get()), first.getTbImage().getWidth());
		assertTrue(first.getUrl().endsWith("/img/cat+1.jpg"));
		assertTrue(controller.get().findViewById(R.id.btn_more).isEnabled());
	}

	@Test
	public void moreAppendsNextPageAndSearchStartsAnew() throws Exception {
		click(R.id.btn_search, "cat");
		click(R.id.btn_more, null);

		// A first page of 8 plus a second page of 2 gives 10. Searching again must clear the list
		// and restart paging, since the next more gives 10 again and not 12.
		assertEquals(10, gallery().getAdapter().getCount());
		assertTrue(((GoogleImage) gallery().getAdapter().getItem(9)).getUrl().endsWith("/img/cat+9.jpg"));
		click(R.id.btn_search, "cat");
		assertEquals(8, gallery().getAdapter().getCount());
		click(R.id.btn_more, null);
		assertEquals(10, gallery().getAdapter().getCount());
	}

	@Test
	public void pickWritesFullImageAndCloses() throws Exception {
		click(R.id.btn_search, "cat");
		// Clicking item 2 must download its full 400 by 300 image to TMP_INTERNET_FILE, set
		// RESULT_OK and finish the screen.
		gallery().performItemClick(null, 2, 2);
		TestHost.runTasks();

		TestHost.assertImageSize(Utils.getOutputMediaFile(controller.get(), Properties.TMP_INTERNET_FILE), 400, 300);
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void failedPickIsCancelled() throws Exception {
		click(R.id.btn_search, "cat");
		GoogleImage third = (GoogleImage) gallery().getAdapter().getItem(2);
		// The changed url makes the full-image download fail, which must end the screen with
		// RESULT_CANCELED.
		third.setUrl(third.getUrl() + ".gone");
		gallery().performItemClick(null, 2, 2);
		TestHost.runTasks();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void recreationKeepsImagesAndOffset() throws Exception {
		click(R.id.btn_search, "cat");
		// The 8 images and the paging offset must survive recreation: the next more still appends
		// the same 2 images.
		controller.recreate();
		assertEquals(8, gallery().getAdapter().getCount());

		click(R.id.btn_more, null);
		assertEquals(10, gallery().getAdapter().getCount());
	}

	@Test
	public void emptyOrUnmatchedSearchFindsNothing() throws Exception {
		// Both an empty query and one with no matches must leave the grid empty, yet the more
		// button stays enabled.
		click(R.id.btn_search, "");
		assertEquals(0, gallery().getAdapter().getCount());
		click(R.id.btn_search, "zebra");
		assertEquals(0, gallery().getAdapter().getCount());
		assertTrue(controller.get().findViewById(R.id.btn_more).isEnabled());
	}
}
