/*
 * Shared string keys for the filename, email and search-text arguments.
 */
package com.velverel.idolselfie.constants;

public class Arguments {
	public static final String FILENAME = "filename";
	public static final String EMAIL = "email";
	public static final String SEARCH_TEXT = "search_text";

}
