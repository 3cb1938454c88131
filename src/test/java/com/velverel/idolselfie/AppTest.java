/*
 * Runs the app under Robolectric to check that it starts from its manifest with the search
 * screen's views, and to test the Utils file helpers. It covers saving bitmaps under the next free
 * name, failing when the folder cannot be made, and scaling large JPEGs down. The scaling test
 * swaps in a MediaStore shadow that really decodes the file, so that sizes can be measured.
 */
package com.velverel.idolselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.velverel.idolselfie.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets the application fresh from
	 * RuntimeEnvironment.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startsFromManifest() throws Exception {
		// The manifest must name IdolSelfieApp as the application, and its tracker must exist
		// right after start.
		assertTrue(app instanceof IdolSelfieApp);
		assertNotNull(((IdolSelfieApp) app).getAppTracker());

		// The launcher entry of the manifest must resolve to GoogleImgActivity, which is then set
		// up from that intent.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(GoogleImgActivity.class, launch).setup().get();
		assertEquals(GoogleImgActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(screen.findViewById(R.id.et_search) instanceof EditText);
		assertTrue(screen.findViewById(R.id.btn_search) instanceof Button);
		assertTrue(screen.findViewById(R.id.gallery) instanceof GridView);
		// The more button stays disabled until a search has run.
		assertFalse(screen.findViewById(R.id.btn_more).isEnabled());
	}

	@Test
	public void saveBitmapTakesNextFreeName() {
		// Robolectric's fake MediaStore enforces Android 10's scoped storage, which refuses the _data
		// column that this legacy-storage code sets; with no provider the host records the insert.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		// Two saves in a row must take IMAGE_1.jpg and then IMAGE_2.jpg in the IdolSelfie folder,
		// each with a MediaStore insert into the external images table and the file name as its
		// title.
		assertTrue(Utils.saveBitmap(app, bitmap));
		assertTrue(Utils.saveBitmap(app, bitmap));

		assertTrue(Utils.getOutputMediaFile(app, "IMAGE_1.jpg").isFile());
		assertTrue(Utils.getOutputMediaFile(app, "IMAGE_2.jpg").isFile());
		assertEquals("IdolSelfie", Utils.getOutputMediaFile(app, "IMAGE_2.jpg").getParentFile().getName());
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(2, rows.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(1).getUri());
		assertEquals("IMAGE_2.jpg", rows.get(1).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
	}

	@Test
	public void saveBitmapFailsWithoutPicturesFolder() throws Exception {
		// A link to nowhere, so the app's folder cannot be made.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IdolSelfie");
		// Nothing can be created beneath /dev/null, so creating the folder through this link fails
		// and saveBitmap must return false rather than throw.
		Files.createSymbolicLink(folder.toPath(), Paths.get("/dev/null/IdolSelfie"));
		assertFalse(Utils.saveBitmap(app, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
	}

	/** Robolectric's own shadow of getBitmap answers a blank 100x100 image; this one decodes, as Android does. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	@Test
	@Config(shadows = DecodingMedia.class)
	public void compressFileScalesDownByFactorsOf21() throws Exception {
		writeJpeg("big.jpg", 5000, 3000);
		writeJpeg("small.jpg", 2048, 1000);

		Utils.compressFile(app, "big.jpg");
		Utils.compressFile(app, "small.jpg");

		TestHost.assertImageSize(Utils.getOutputMediaFile(app, "big.jpg"), 1133, 680);
		TestHost.assertImageSize(Utils.getOutputMediaFile(app, "small.jpg"), 2048, 1000);
	}

	/**
	 * Writes a blank JPEG of the given size to the path that compressFile later reads, so that
	 * only the size matters.
	 */
	private void writeJpeg(String name, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(Utils.getOutputMediaFile(app, name))) {
			Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
