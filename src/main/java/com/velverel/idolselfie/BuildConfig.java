package com.velverel.idolselfie;

public final class BuildConfig {

	public final static boolean DEBUG = false;
}
