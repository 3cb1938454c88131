/*
 * Lets the user search an image web service, shows the result thumbnails in a grid, and saves the
 * full-size image the user taps to a temporary file before the activity finishes with a result.
 * The search and more buttons both start GetFromNetTask. That task downloads a JSON page, then
 * fetches and resizes each thumbnail in the background, appends it to the list on the UI thread
 * and sends the static handler a message to refresh the adapter. Tapping a grid cell starts
 * FullImageDownloader, which writes the full image to the file. The paging offset, search text and
 * image list are carried across recreation in the saved instance state.
 */
package com.velverel.idolselfie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.velverel.idolselfie.constants.Arguments;
import com.velverel.idolselfie.constants.Properties;
import com.velverel.idolselfie.model.GoogleImage;
import com.velverel.idolselfie.model.GoogleImagesAdapter;
import com.velverel.idolselfie.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleImgActivity extends Activity {

	Logger LOG = LoggerFactory.getLogger(GoogleImgActivity.class);

	private IdolSelfieApp app;

	private Button btn_more;

	private GridView gallery;

	/**
	 * Static so that the static handler can reach it; onCreate replaces it each time it runs, so
	 * the handler refreshes whichever adapter was built last.
	 */
	private static GoogleImagesAdapter adapter;

	private ProgressDialog dialog;

	private String searchText;

	private static final String GI_URL = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=8&imgsz=xlarge|xxlarge|huge&q=";

	/**
	 * Offset of the next page to request: reset to 1 by a new search and raised by 8 after each
	 * fetch, matching the rsz value in GI_URL. The first search sends no start parameter, so the
	 * first "more" asks for start=9, then 17.
	 */
	private int start = 1;

	private ArrayList<GoogleImage> images;

	private static final Handler handler = new Handler() {
		/**
		 * Actions to do with GoogleImage objects
		 */
		@Override
		public void handleMessage(Message msg) {
			// arg1 value 1 is the only action handled; any other message is ignored.
			switch (msg.arg1) {
			case 1: // notify adapter to add new image to bitmap list
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.trace("[Create] GoogleImgActivity");
		setContentView(R.layout.acivity_googleimg); 

		app = (IdolSelfieApp) getApplication();

		// Init top buttons
		final EditText et_search = findViewById(R.id.et_search);
		Button btn_search = findViewById(R.id.btn_search);

		// Init gallery
		gallery = findViewById(R.id.gallery);
		btn_more = findViewById(R.id.btn_more);

		images = new ArrayList<GoogleImage>();
		adapter = new GoogleImagesAdapter(GoogleImgActivity.this, images);
		gallery.setAdapter(adapter);

		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.debug("[Search] Get data from Google Image");
				try {
					// Encoded once here and reused by the more button, so "more" keeps paging the
					// last searched text even if the box has since been edited.
					searchText = URLEncoder.encode(et_search.getText().toString(), "UTF-8");
					// A new search starts from an empty grid and the first page.
					images.clear();
					adapter.notifyDataSetChanged();
					start = 1;
					new GetFromNetTask().execute(GI_URL + "\"" + searchText + "\"");
				} catch (UnsupportedEncodingException e) {
					LOG.warn("EncodingException: Encode data from edit text search", e);
				}
			}
		});

		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.debug("[More] Get more images from Google Image");
				new GetFromNetTask().execute(GI_URL + "\"" + searchText + "\"&start=" + start);
			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LOG.debug("[CHOOSE] Choose image");
				// position indexes the same list that backs the adapter, so it matches the tapped
				// cell; the listener reads the images field at click time and so also sees a list
				// restored below.
				new FullImageDownloader().execute(images.get(position).getUrl());
			}
		});

		// Restore activity state
		if (savedInstanceState != null) {
			start = savedInstanceState.getInt("start");
			searchText = savedInstanceState.getString(Arguments.SEARCH_TEXT);
			// Replaces the empty list and adapter built above, so the grid reappears without new
			// downloads.
			images = savedInstanceState.getParcelableArrayList("images");
			adapter = new GoogleImagesAdapter(GoogleImgActivity.this, images);
			gallery.setAdapter(adapter);
		} else {
			btn_more.setEnabled(false);
		}
	}

	/**
	 * Returns the whole body with line breaks dropped. Any failure is logged and yields "", which
	 * the JSONObject constructor then rejects, so the caller ends on its JSON error branch.
	 */
	private String downloadUrl(String gi_url) throws IOException {
		try {
			URL url = new URL(gi_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
			reader.close();
			return builder.toString();

		} catch (Exception e) {
			LOG.warn("Exception: download from Url", e);
			return "";
		}
	}

	/**
	 * No timeouts are set here, unlike downloadUrl. BitmapFactory.decodeStream returns null when
	 * the bytes cannot be decoded.
	 */
	public Bitmap downloadBitmap(String img_url) throws IOException {
		// Open a connection to the image URL
		URL url = new URL(img_url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);

		// Starts the query
		conn.connect();
		InputStream is = conn.getInputStream();
		Bitmap image = BitmapFactory.decodeStream(is);
		is.close();
		return image;
	}

	// ==================ASYNC CLASS================ //
	private class GetFromNetTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			LOG.debug("Start GetFromNetTask");
			// Disabled while a page loads, so a second page request can't start alongside it;
			// onPostExecute re-enables it whatever the outcome.
			btn_more.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				String str = downloadUrl(urls[0]);
				JSONObject jsonObject = new JSONObject(str);
				JSONArray jsonArray = jsonObject.getJSONObject("responseData").getJSONArray("results");

				for (int i = 0; i < jsonArray.length(); i++) {
					// Each result gives two addresses: "url" is kept for the full-size download on
					// tap, and "tbUrl" is fetched now as the grid thumbnail.
					jsonObject = jsonArray.getJSONObject(i);
					GoogleImage img = new GoogleImage();
					img.setUrl(jsonObject.getString("url"));
					// Download image and resize it
					Bitmap bitmap = downloadBitmap(jsonObject.getString("tbUrl"));
					img.setTbImage(Utils.resizeBitmap(GoogleImgActivity.this, bitmap));
					// The list backs the grid's adapter, so it changes only on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							images.add(img);
						}
					});
					// Send message to add bitmap in gallery ...
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}

				// Neither this value nor the error strings below are read by onPostExecute.
				return str;
			} catch (IOException e) {
				LOG.warn("IOException: get data from Google Image", e);
				return "Unable to retrieve web page. URL may be invalid.";
			} catch (JSONException e) {
				LOG.warn("JSONException: get data from Google Image", e);
				return "Problem with json";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			btn_more.setEnabled(true);
			// Advances even when the fetch failed, so that page is skipped: a failed request at
			// start=9 makes the next "more" ask for 17.
			start += 8;
			LOG.debug("Stop GetFromNetTask");
		}
	}

	// ==================ASYNC CLASS================ //
	private class FullImageDownloader extends AsyncTask<String, Void, String> {
		File intImage;

		boolean saved;

		@Override
		protected void onPreExecute() {
			LOG.debug("Start FullImageDownloader");
			// Resolved on the UI thread before the background work, which writes to this file.
			intImage = Utils.getOutputMediaFile(GoogleImgActivity.this, Properties.TMP_INTERNET_FILE);
			// ----------------------------PROGRESS
			dialog = new ProgressDialog(GoogleImgActivity.this);
			dialog.setMessage("waiting...");
			// A non-cancelable dialog blocks further taps until onPostExecute dismisses it and
			// finishes the activity.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				String url = urls[0];
				Bitmap image = downloadBitmap(url);
				OutputStream stream;
				try {
					stream = new FileOutputStream(intImage);
					image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.flush();
					stream.close();
					// Set only after flush and close succeed. A null bitmap or a write error lands
					// in the catch, leaving it false.
					saved = true;
				} catch (Exception ex) {
					LOG.warn("Exception: save image from Google Image", ex);
				}
				return url;
			} catch (IOException e) {
				LOG.warn("IOException: download image from Google Image", e);
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The intent carries no extras; the picked image reaches the caller only through the
			// file written in doInBackground, so without that file the pick is cancelled.
			setResult(saved ? RESULT_OK : RESULT_CANCELED, new Intent());
			dialog.dismiss();
			finish();
			LOG.debug("Stop FullImageDownloader");
		}
	}

	/**
	 * Saveinstance, to archive data before pause activity
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read back in onCreate's restore branch.
		savedInstanceState.putInt("start", start);
		savedInstanceState.putString(Arguments.SEARCH_TEXT, searchText);
		savedInstanceState.putParcelableArrayList("images", images);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * App tracker control
	 */
	@Override
	protected void onStart() {
		LOG.trace("[Start] GoogleImgActivity");
		// Billing alerts raised by the application use this activity as their dialog context
		// while it is started.
		app.setCurrentActivity(this);
		GoogleAnalytics.getInstance(getBaseContext()).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		LOG.trace("[Stop] GoogleImgActivity");
		// Cleared when stopped, so billing alerts are not shown on an activity that is no longer
		// visible.
		app.setCurrentActivity(null);
		GoogleAnalytics.getInstance(getBaseContext()).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * ON DESTROY
	 */
	@Override
	public void onDestroy() {
		// The progress dialog may still be up if the activity is destroyed while a full image
		// downloads.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
