/*
 * Drives IdolSelfieApp's premium purchase and billing setup the way a screen would, with
 * PlayStoreStandIn installed or left out. It also tests the premium payload and the email lookup
 * that the purchase uses. Setup is run by initialising the billing helper, then running the main
 * looper and TestHost tasks, and results are read from the latest alert dialog.
 */
package com.velverel.idolselfie;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.PlayStoreStandIn;
import com.velverel.idolselfie.constants.LicensePublicKey;
import com.velverel.idolselfie.constants.Properties;
import com.velverel.idolselfie.utils.Utils;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The premium purchase, called as a screen would, against the Play Store stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String EMAIL = "fan@example.com";

	private final IdolSelfieApp app = (IdolSelfieApp) RuntimeEnvironment.getApplication();

	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The current activity is set first so that alerts have a screen to show on. The main looper
	 * is idled so that callbacks queued by setup run before TestHost.runTasks.
	 */
	private void startBilling() throws InterruptedException {
		app.setCurrentActivity(screen);
		app.initBillingHelper(screen);
		shadowOf(getMainLooper()).idle();
		TestHost.runTasks();
	}

	/**
	 * Fails with a NullPointerException if no alert has been shown.
	 */
	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void inventoryOfStandInIsNotPremium() throws Exception {
		PlayStoreStandIn.install(app);
		startBilling();
		// With PlayStoreStandIn installed and no purchase handed back, setup and the inventory
		// must succeed quietly and leave the app not premium.
		assertFalse(app.isPremium());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The purchase flow up to the stand-in's purchase screen, whose answer goes back as a screen's onActivityResult passes it. */
	private void assertPurchaseFails() throws Exception {
		startBilling();
		app.upgradeToPremium(screen, EMAIL);
		// The activity started by upgradeToPremium is built as PlayStoreStandIn.PurchaseScreen
		// from the very intent the app started.
		Activity store = Robolectric.buildActivity(PlayStoreStandIn.PurchaseScreen.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// true means the app recognised PREMIUM_REQUEST as its purchase result.
		assertTrue(app.handleActivityResult(Properties.PREMIUM_REQUEST, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent()));

		assertTrue(alert().startsWith(app.getString(R.string.error) + app.getString(R.string.error_purchasing)));
		assertFalse(app.isPremium());
	}

	@Test
	public void cancelledPurchaseShowsError() throws Exception {
		PlayStoreStandIn.install(app);
		// With nothing handed back, the purchase must still end in the purchasing error alert.
		assertPurchaseFails();
	}

	@Test
	public void purchaseSignedWithOtherKeyIsRefused() throws Exception {
		// A Google account is added so that the payload can be built from the same email that
		// upgradeToPremium uses.
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
		String purchase = "{\"productId\":\"premium\",\"developerPayload\":\"" + Utils.getPremiumPayload(EMAIL) + "\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		// The key pair is new and is not the app's, so the purchase's data and payload are valid,
		// but IabHelper's signature check must reject it.
		signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		signer.update(purchase.getBytes("UTF-8"));
		PlayStoreStandIn.install(app).handBack(purchase, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		assertPurchaseFails();
	}

	@Test
	public void setupFailsWithoutBillingService() throws Exception {
		// Without PlayStoreStandIn no service answers the bind intent, so startSetup reports code
		// 3 at once, and the alert quotes IabResult's toString.
		startBilling();
		assertEquals(app.getString(R.string.error) + "Problem setting up in-app billing: "
				+ "IabResult: Billing service unavailable on device. (response: 3)", alert());
	}

	@Test
	public void stoppedSearchScreenShowsNoBillingAlert() throws Exception {
		// The screen is stopped before setup fails, and the app must then not show an alert on it.
		Activity search = Robolectric.buildActivity(GoogleImgActivity.class).setup().pause().stop().get();
		app.initBillingHelper(search);
		shadowOf(getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void premiumPayloadIsSha1OfEmailAndKeyPart() throws Exception {
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((EMAIL + LicensePublicKey.PART3).getBytes("UTF-8"));
		// The payload is SHA-1 of the email followed by LicensePublicKey.PART3, written as 40
		// uppercase hex digits. %040X keeps leading zeros, and the signum 1 keeps the number
		// positive.
		assertEquals(String.format("%040X", new BigInteger(1, sha1)), Utils.getPremiumPayload(EMAIL));
		assertNull(Utils.getPremiumPayload(null));
	}

	@Test
	public void emailsAreTheGoogleAccounts() {
		// With no accounts the result is null, not an empty array. Only accounts of type
		// com.google are returned, in the order they were added.
		assertNull(Utils.getEmails(app));
		shadowOf(AccountManager.get(app)).addAccount(new Account("a@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("b@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("c@example.com", "com.other"));
		assertArrayEquals(new String[] { "a@example.com", "b@example.com" }, Utils.getEmails(app));
	}
}
