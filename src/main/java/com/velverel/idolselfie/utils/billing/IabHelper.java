/*
 * Talks to the in-app billing service over a bound AIDL interface. startSetup binds the service
 * and checks in-app support, and it must succeed before queryInventoryAsync or launchPurchaseFlow,
 * because both call the service directly. Both of those claim the single asyncOperation slot,
 * which is cleared when the inventory task finishes, when a launch fails, or in
 * handleActivityResult once the purchase screen answers. Every purchase is checked against the
 * public key before it becomes a Purchase, and dispose unbinds the service and silences any
 * listeners still pending.
 */
package com.velverel.idolselfie.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the Play Store's in-app billing service, version 3. Every purchase's signature is
 * verified against the public key given to the constructor; one that fails is neither owned nor
 * bought.
 */
public class IabHelper {

	/**
	 * Zero and three are codes the service sends; the negative codes are made up by this helper
	 * for failures on the client side. IabResult counts any code but 0 as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private Logger LOG = LoggerFactory.getLogger(IabHelper.class);

	private final Context context;
	private final String signatureBase64;
	private boolean debugLog;
	/**
	 * Checked in onServiceConnected and onPostExecute, so that no listener runs after dispose.
	 */
	private boolean disposed;
	/**
	 * Name of the operation in progress, or null; flagStartAsync refuses to start a second one
	 * while this is set.
	 */
	private String asyncOperation;

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConn;

	/**
	 * Remembered by launchPurchaseFlow so that handleActivityResult can pick out the purchase
	 * screen's result from the caller's other results.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * @param base64PublicKey the app's public key (X.509, base64) that signs its purchases
	 */
	public IabHelper(Context context, String base64PublicKey) {
		// The application context is used so that the service binding does not depend on any one
		// Activity's lifetime.
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/** Binds the billing service; the listener hears whether it is there and supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and no listener is called.
				if (disposed)
					return;
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK ? new IabResult(response,
							"Setup successful.") : new IabResult(response, "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}
		};
		// The intent is limited to the Play Store package, and binding is only tried if some
		// service answers it. On success the listener is called later from onServiceConnected;
		// otherwise it is called right away with code 3.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				&& context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
			return;
		}
		// Cleared so that dispose does not unbind a connection that was never made.
		serviceConn = null;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device."));
	}

	/** Unbinds the service; the helper can't be used afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		if (serviceConn != null) {
			context.unbindService(serviceConn);
		}
		disposed = true;
		serviceConn = null;
		service = null;
		purchaseListener = null;
	}

	/** Reads the owned purchases on a background thread; the listener runs on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException before any task starts if another operation is still
		// running.
		flagStartAsync("refresh inventory");
		new AsyncTask<Void, Void, IabResult>() {
			private final Inventory inventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					return queryPurchases(inventory);
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The flag is cleared even after dispose, so the helper's state stays consistent.
				flagEndAsync();
				if (!disposed) {
					listener.onQueryInventoryFinished(result, inventory);
				}
			}
		}.execute();
	}

	/**
	 * Reads the owned purchases page by page: the first call passes a null token, and each later
	 * call passes the token returned by the previous one. The loop stops when the token is null or
	 * empty. For example, a first page returning token "t" and a second returning none makes two
	 * calls. A page that is not OK returns its error at once, but purchases from earlier pages
	 * stay in the inventory. A JSONException from any Purchase aborts the whole query.
	 */
	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: the signature at index i belongs to the purchase data at
			// index i.
			for (int i = 0; i < purchaseData.size(); i++) {
				if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
					inventory.addPurchase(new Purchase(purchaseData.get(i)));
				} else {
					LOG.warn("Purchase signature verification FAILED, not adding item: " + purchaseData.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the billing service's purchase screen for the SKU; its result must be passed to
	 * handleActivityResult, which calls the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// Every failure path below clears the flag before calling the listener; on success it
		// stays set until handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData is sent as the developer payload, which Purchase.getDeveloperPayload later
			// returns.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both values are stored before the screen starts, so they are in place when its
			// result arrives.
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException | RemoteException e) {
			flagEndAsync();
			// The code shows which call failed: the service call (remote exception) or starting
			// the screen (send intent failed).
			listener.onIabPurchaseFinished(new IabResult(e instanceof RemoteException ? IABHELPER_REMOTE_EXCEPTION
					: IABHELPER_SEND_INTENT_FAILED, "Unable to start the purchase flow: " + e), null);
		}
	}

	/**
	 * Takes the purchase screen's result.
	 * 
	 * @return false if the request code is not the purchase flow's, and the result is not handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) {
			return false;
		}
		// Any result carrying this request code ends the purchase operation, whatever its outcome.
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// With no data the response becomes the bad-response code. Extras without RESPONSE_CODE
		// count as OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// Three outcomes are possible. A result of OK with an OK response is verified and parsed.
		// An OK result with a failing response, or any result with a failing response, reports
		// that response. Only a non-OK result with an OK response counts as cancelled. For
		// example, a cancelled screen with null data has response -1002 and is reported as
		// "Problem purchasing item." rather than as cancelled.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// verifyPurchase returns false for null data or a null signature, so these are
			// reported as a verification failure.
			if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		logDebug("Purchase result: " + result);
		// After dispose the listener is null and the result is only logged.
		if (purchaseListener != null) {
			purchaseListener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/** Ends the current asynchronous operation, so that another may start. */
	public void flagEndAsync() {
		asyncOperation = null;
	}

	private void flagStartAsync(String operation) {
		if (asyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
	}

	/** RESPONSE_CODE of a reply of the service; the service leaves it out when it is OK. */
	private static int getResponseCode(Bundle bundle) {
		// A null bundle or an absent code both count as OK. The value is read as a Number, so an
		// Integer or a Long both work.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/** Checks the purchase data's SHA1withRSA signature against the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The public key is decoded again on every call. Any failure (a bad key, a null
			// argument, bad base64 or a bad signature format) is logged and yields false, never an
			// exception.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the JSON string exactly as received, which
			// is why the raw string is verified rather than parsed JSON.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LOG.warn("Purchase signature could not be verified", e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (debugLog) {
			LOG.debug("In-app billing: " + msg);
		}
	}
}
