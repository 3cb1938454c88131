/*
 * Shared constants for the preferences name, temporary and output image filenames, the sizing
 * limits used by Utils.compressFile, request codes and the premium SKU id.
 */
package com.velverel.idolselfie.constants;

public class Properties {
	public static final String PREFS_NAME = "app_prefs";
	
	public static final String TMP_CAMERA_FILE = ".TMP_IMG_CAM.jpg";
	public static final String TMP_INTERNET_FILE = ".TMP_IMG_INT.jpg";
	public static final String TMP_OUT_FILE = ".IMG_OUT.jpg";
	//Some default params
	public static final float SCALE_FACT = 2.1f;//Factor of resize
	public static final int MAX_BITMAP_SIZE = 2048;//Max size of image
	//Standard file properties
	public static final String FILENAME_PREFIX = "IMAGE_";
	/**
	 * Together with FILENAME_PREFIX, getNextFilename builds names such as IMAGE_1.jpg and
	 * IMAGE_2.jpg.
	 */
	public static final String FILENAME_SUFIX = ".jpg";
	
	//Request Ids
	public static final int CAMERA_REQUEST = 1888;
	public static final int GOOGLESEARCH_REQUEST = 1889;
	public static final int PREMIUM_REQUEST = 1890;
	
	public static final String SKU_PREMIUM = "premium";
	
	
}
