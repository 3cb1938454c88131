/*
 * Static helpers for screen-based image sizing, for writing JPEGs into an app-named folder under
 * the public Pictures directory, and for premium-purchase data. Every path comes from
 * getOutputMediaFile, which returns null when that folder cannot be created; the Uri, compress,
 * save and next-filename helpers all depend on it. resizeBitmap and compressFile recycle a bitmap
 * once a scaled copy replaces it, so the replaced bitmap must not be reused. getLicensePublicKey
 * and getPremiumPayload both read the split key constants.
 */
package com.velverel.idolselfie.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.velverel.idolselfie.R;
import com.velverel.idolselfie.constants.LicensePublicKey;
import com.velverel.idolselfie.constants.Properties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static Logger LOG = LoggerFactory.getLogger(Utils.class);

	/**
	 * Divides by the density relative to the 160 dpi baseline and truncates; for example, 300 px
	 * at 480 dpi gives 300 / 3 = 100 dp.
	 */
	public static int convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) (px / (metrics.densityDpi / 160f));
	}

	/**
	 * The context is cast to Activity, so passing any other Context throws ClassCastException.
	 */
	private static int getScreenWidth(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	// Return size in pixels
	public static float getTargetWidth(Context context) {
		// This is seventy percent of the screen width, divided by three; a 1080 px screen gives
		// 0.7 * 1080 / 3 = 252 px.
		return 0.7f * getScreenWidth(context) / 3f;
	}

	/**
	 * Scales the bitmap to the target width, keeping its aspect ratio, and
	 * recycles the original if a new bitmap was created.
	 * 
	 * @return the scaled bitmap, or null if the given bitmap is null
	 */
	public static Bitmap resizeBitmap(Context context, Bitmap orig) {
		if (orig == null)
			return null;
		float targetWidth = getTargetWidth(context);
		// The same ratio scales both sides, so a 1000x500 bitmap with a 252 px target becomes
		// 252x126; images narrower than the target are enlarged.
		float ratio = targetWidth / orig.getWidth();
		Bitmap scaled = Bitmap.createScaledBitmap(orig,
				(int) (orig.getWidth() * ratio),
				(int) (orig.getHeight() * ratio), false);
		// createScaledBitmap can return the source itself when the size is unchanged, and
		// recycling it then would destroy the result.
		if (scaled != orig) {
			orig.recycle();
		}
		return scaled;
	}

	/** File Uri in the app's pictures directory, or null if it is unavailable */
	public static Uri getOutputMediaFileUri(Context context, String fileName) {
		File file = getOutputMediaFile(context, fileName);
		return file == null ? null : Uri.fromFile(file);
	}

	/** File in the app's pictures directory, or null if it is unavailable */
	public static File getOutputMediaFile(Context context, String fileName) {
		// res stays null only when the folder is missing and mkdirs fails.
		File res = null;
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				context.getResources().getString(R.string.app_name));
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				String warningTxt = context.getResources().getString(
						R.string.create_dir_problem);
				LOG.warn(warningTxt);
				Toast.makeText(context, warningTxt, Toast.LENGTH_SHORT).show();
			} else {
				res = new File(mediaStorageDir.getPath() + File.separator
						+ fileName);
			}
		} else {
			res = new File(mediaStorageDir.getPath() + File.separator
					+ fileName);
		}
		return res;
	}

	public static void compressFile(Context context, String filename) {
		try {
			// The image is decoded through its Uri, shrunk, and written back over the same file.
			Uri imageUri = getOutputMediaFileUri(context, filename);
			if (imageUri == null) {
				LOG.warn("[Compress File] Uri for file " + filename
						+ " is null!");
				return;
			}
			Bitmap picture = MediaStore.Images.Media.getBitmap(
					context.getContentResolver(), imageUri);
			if (picture == null) {
				LOG.warn("[Compress File] Picture " + filename + " is null!");
				return;
			}
			float factor = 1f;
			// The divisor grows by powers of SCALE_FACT until both sides fit. For 5000x3000,
			// 5000/2.1 ≈ 2381 is still too large, so the factor becomes 4.41 and the output is
			// 1133x680. An image already within 2048 keeps factor 1.
			while (picture.getWidth() / factor > Properties.MAX_BITMAP_SIZE
					|| picture.getHeight() / factor > Properties.MAX_BITMAP_SIZE) {
				factor *= Properties.SCALE_FACT;
			}
			Bitmap tmpPict = Bitmap.createScaledBitmap(picture,
					(int) (picture.getWidth() / factor),
					(int) (picture.getHeight() / factor), false);
			// This is the same identity check as in resizeBitmap, so the loaded bitmap is recycled
			// only when a distinct copy exists.
			if (tmpPict != picture) {
				picture.recycle();
				picture = tmpPict;
			}
			// The file is truncated only here, after its content is fully decoded into memory.
			FileOutputStream fileOutStream = new FileOutputStream(
					Utils.getOutputMediaFile(context, filename));
			if (!picture.isRecycled()) {
				// This method owns the bitmap it loaded, so the bitmap is recycled as soon as it
				// has been written.
				picture.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
				picture.recycle();
			}
			fileOutStream.close();
		} catch (FileNotFoundException e) {
			LOG.warn("FileNotFoundException: compress file", e);
		} catch (IOException e) {
			LOG.warn("IOException: compress file", e);
		}
	}

	/**
	 * Method that saves into external storage
	 * 
	 * @return true if bitmap is saved otherwise false
	 */
	public static boolean saveBitmap(Context context, Bitmap bitmap,
			String filename) {
		boolean res = false;
		File file = getOutputMediaFile(context, filename);
		if (file == null) {
			return res;
		}
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			// The bitmap is written at JPEG quality 100 and is not recycled, so it stays owned by
			// the caller.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			// Need to show image into Gallery
			ContentValues content = new ContentValues(3);
			content.put(MediaStore.Images.Media.TITLE, filename);
			content.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Passing the absolute path lets the media store index the file that was just written.
			content.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
			// true is returned only after the file is written and the media insert runs without an
			// exception.
			res = true;
		} catch (FileNotFoundException e) {
			LOG.warn("FileNotFoundException: save bitmap", e);
		} catch (IOException e) {
			LOG.warn("IOException: save bitmap", e);
		}
		return res;
	}

	public static boolean saveBitmap(Context context, Bitmap bitmap) {
		// Uses the first IMAGE_n.jpg name that does not already exist in the folder.
		return saveBitmap(context, bitmap, getNextFilename(context));
	}

	private static String getNextFilename(Context context) {
		// Probes IMAGE_1.jpg, IMAGE_2.jpg and so on until a name is free; if the folder cannot be
		// created, tmp is null and IMAGE_1.jpg is returned.
		int index = 1;
		String filename = Properties.FILENAME_PREFIX + index
				+ Properties.FILENAME_SUFIX;
		File tmp = getOutputMediaFile(context, filename);
		while (tmp != null && tmp.exists()) {
			index++;
			filename = Properties.FILENAME_PREFIX + index
					+ Properties.FILENAME_SUFIX;
			tmp = getOutputMediaFile(context, filename);
		}
		return filename;
	}

	public static String getLicensePublicKey() {
		// Any other append order would produce a different string.
		StringBuilder licenseBuilder = new StringBuilder();
		licenseBuilder.append(LicensePublicKey.PART1);
		licenseBuilder.append(LicensePublicKey.PART2);
		licenseBuilder.append(LicensePublicKey.PART3);
		licenseBuilder.append(LicensePublicKey.PART4);
		return licenseBuilder.toString();
	}

	/**
	 * Upper-case hex SHA-1 of the email followed by a fixed salt, or null if
	 * the email is null or hashing fails.
	 */
	public static String getPremiumPayload(String email) {
		String res = null;
		if (email == null) {
			res = null;
		} else {
			try {
				// SHA-1 yields 20 bytes, so a successful result is always 40 upper-case hex
				// characters.
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				StringBuilder hashString = new StringBuilder();
				hashString.append(email);
				hashString.append(LicensePublicKey.PART3);
				byte[] hash = md.digest(hashString.toString().getBytes("UTF-8"));
				// converting byte array to Hexadecimal String
				StringBuilder sb = new StringBuilder();
				// %02X pads each byte to two digits and formats negative bytes as unsigned, so -1
				// becomes FF.
				for (byte b : hash)
					sb.append(String.format("%02X", b));
				res = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				LOG.error("NoSuchAlgorithmException:getPremiumPayload", e);
			} catch (UnsupportedEncodingException e) {
				LOG.error("UnsupportedEncodingException:getPremiumPayload", e);
			}
			// The log line runs after a hashing failure too, in which case it shows a null
			// payload.
			LOG.debug("Payload for " + email + ": " + res);
		}
		return res;
	}

	/**
	 * Names of the Google accounts on the device, or null if there are none.
	 */
	public static String[] getEmails(Context context) {
		String[] res = null;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		// An empty account list becomes null rather than an empty array, so callers must check for
		// null.
		if (accounts != null && accounts.length > 0) {
			res = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				res[i] = (accounts[i].name);
			}
		} else {
			LOG.warn("Google Account not found on device");
		}
		return res;
	}

}
