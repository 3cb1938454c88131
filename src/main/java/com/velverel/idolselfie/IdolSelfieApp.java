package com.velverel.idolselfie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.velverel.idolselfie.utils.Utils;
import com.velverel.idolselfie.utils.billing.IabHelper;
import com.velverel.idolselfie.utils.billing.IabResult;
import com.velverel.idolselfie.utils.billing.Inventory;
import com.velverel.idolselfie.utils.billing.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crash reports are sent silently as JSON by POST with basic auth, and include the app log file
 * and the listed fields.
 */
@ReportsCrashes(
		httpMethod = HttpSender.Method.POST, 
		formKey = "",
		formUri = "https://support.example/mobile/android/addmobilelog.php", 
		formUriBasicAuthLogin = "support", 
		formUriBasicAuthPassword = "YOUR_REPORT_PASSWORD", 
		reportType = org.acra.sender.HttpSender.Type.JSON, 
		mode = ReportingInteractionMode.SILENT, 
		applicationLogFile = "/data/data/com.velverel.idolselfie/files/log/IdolSelfie.log",
		customReportContent = { 
				ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, 
				ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
				ReportField.PACKAGE_NAME, ReportField.BUILD, 
				ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, 
				ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, 
				ReportField.DISPLAY, ReportField.USER_APP_START_DATE, 
				ReportField.USER_CRASH_DATE, ReportField.DEVICE_FEATURES, 
				ReportField.ENVIRONMENT, ReportField.SETTINGS_GLOBAL, 
				ReportField.SETTINGS_SYSTEM, ReportField.SETTINGS_SECURE, 
				ReportField.SHARED_PREFERENCES, ReportField.APPLICATION_LOG, 
				ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, 
				ReportField.LOGCAT })
@SuppressLint("SdCardPath")
public class IdolSelfieApp extends Application {

	Logger LOG = LoggerFactory.getLogger(IdolSelfieApp.class);

	// Only passed to the billing helper's debug logging.
	private static boolean IS_DEBUG_MODE = true;
	
	/**
	 * Analytics tracker
	 */
	private Tracker app_tracker;
	
	/**
	 * Billing variables
	 */
	private IabHelper billingHelper;
	// Dialog context for alert(); while null, billing errors are only logged.
	private Activity currentActivity;
	// Not persisted; each process starts non-premium until the inventory query or a purchase sets
	// it.
	private boolean appIsPremium;

	// Called when the application is created.
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		app_tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
		appIsPremium = false;
	}
	
	public void setCurrentActivity(Activity activity){
		currentActivity = activity;
	}
	
	public Tracker getAppTracker(){
		return app_tracker;
	}
	
	private void complain(String message) {
		LOG.error("**** Billing Error: " + message);
		alert(getResources().getString(R.string.error) + message);
	}

	private void alert(String message) {
		if (currentActivity != null) {
			AlertDialog.Builder bld = new AlertDialog.Builder(currentActivity);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			LOG.debug("Showing alert dialog: " + message);
			bld.create().show();
		}
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		// A purchase without a payload is never accepted.
		String payload = p.getDeveloperPayload();
		
		if(payload != null){
			// does the payload match an address on the device
			String[] adresses = Utils.getEmails(IdolSelfieApp.this);
			if(adresses != null){
				for(String a : adresses){
					if(payload.equals(Utils.getPremiumPayload(a))){
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Disposes the billing helper. */
	public void disposeBillingHelper() {
		LOG.debug("Destroying billing helper.");
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	public void initBillingHelper(Activity context) {
		LOG.debug("Init billing helper");
		// Keeps a single helper; the old one is disposed before a new setup starts.
		disposeBillingHelper();
		billingHelper = new IabHelper(context, Utils.getLicensePublicKey());
		billingHelper.enableDebugLogging(IS_DEBUG_MODE);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		LOG.debug("Starting billing setup");
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				LOG.debug("Billing setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null)
					return;
				LOG.debug("Billing setup successful. Querying inventory.");
				billingHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LOG.debug("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (billingHelper == null)
				return;

			// Lets the helper start another asynchronous operation, such as a later purchase flow.
			billingHelper.flagEndAsync();

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			LOG.debug("Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */ // Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("premium");
			// Premium requires both an owned "premium" item and a matching payload.
			appIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			LOG.debug("User is " + (appIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			LOG.debug("Initial inventory query finished.");
		}
	};

	public boolean isPremium() {
		return appIsPremium;
	}

	// The payload is derived from the email, so the purchase is accepted only if this email is one
	// of the device accounts. 1890 is the request code the activity must pass back to
	// handleActivityResult.
	public void upgradeToPremium(Activity context, String email) {
		if (billingHelper != null)
			billingHelper.flagEndAsync();
		billingHelper.launchPurchaseFlow(context, "premium", 1890, mPurchaseFinishedListener, 
				Utils.getPremiumPayload(email));
	}

	// Called when a purchase finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LOG.debug("Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null)
				return;

			billingHelper.flagEndAsync();

			if (result.isFailure()) {
				complain(getResources().getString(R.string.error_purchasing) + result);
				return;
			}
			// Rejects a purchase whose payload does not match any device account.
			if (!verifyDeveloperPayload(purchase)) {
				complain(getResources().getString(R.string.error_authenticity));
				return;
			}

			LOG.debug("Purchase successful.");

			// Only the "premium" SKU sets the flag; other SKUs change nothing.
			if (purchase.getSku().equals("premium")) {
				LOG.debug("Purchase is premium upgrade. Congratulating user.");
				alert(getResources().getString(R.string.thanks));
				appIsPremium = true;
				return;
			}
		}
	};

	// Must be called from the purchasing activity's onActivityResult; returns whether the helper
	// consumed the result.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
