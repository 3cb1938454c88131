/*
 * Stand-in for the Play Store's in-app billing service (version 3), for the tests and the start
 * command: install() registers it with Robolectric as the device's billing service. It answers
 * unpaid: billing is supported, nothing is owned, and its purchase screen answers that the user
 * cancelled. Only a test's own call to handBack makes the screen return a purchase.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

	private static final int BILLING_OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3;

	private static PlayStoreStandIn installed;

	private final Application app;

	private String purchaseData, signature;

	private PlayStoreStandIn(Application app) {
		this.app = app;
	}

	public static PlayStoreStandIn install(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = PlayStoreStandIn.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		installed = new PlayStoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), installed);
		return installed;
	}

	/** A test's own call: the purchase screen hands back this purchase instead of cancelling. */
	public void handBack(String purchaseData, String signature) {
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only type inapp counts as supported here, so subs gets 3, while the real service answers
		// 0 for subs on devices that support subscriptions.
		return apiVersion >= 3 && "inapp".equals(type) ? BILLING_OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", BILLING_OK);
		owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent(app, PurchaseScreen.class);
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", BILLING_OK);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return reply;
	}

	/** The purchase screen: it answers at once, as the user would. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent result = new Intent();
			if (installed.purchaseData == null) {
				setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", USER_CANCELED));
			} else {
				setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", BILLING_OK)
						.putExtra("INAPP_PURCHASE_DATA", installed.purchaseData)
						.putExtra("INAPP_DATA_SIGNATURE", installed.signature));
			}
			finish();
		}
	}
}
