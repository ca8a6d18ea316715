/*
 * Binds to the Play Store billing service and, once bound, offers an inventory query run off the
 * main thread, a purchase flow started through an intent sender, and the activity-result handling
 * that closes that flow. The service object lives in mService, set only by onServiceConnected, so
 * calls made before setup succeeds or after dispose hit a null service; the inventory query and
 * purchase launch catch that and report HELPER_REMOTE_EXCEPTION. Purchase data from both paths
 * must pass verifyPurchase against the constructor's base64 key before it becomes a Purchase. One
 * purchase flow at a time waits, recorded in mRequestCode and mPurchaseListener.
 */
package com.dallerix.apelib.in_appbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service, API version 3, for items of type "inapp".
 * Every purchase is checked against the app's public key before it is reported.
 */
public class	IabHelper
	{
	/**
	 * Passed to every service call, which answers according to this API level.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	// Response codes of the billing service, and the helper's own, below zero.
	static final int RESPONSE_OK = 0;
	/**
	 * IabResult.isSuccess compares only against RESPONSE_OK, so every other code here, from the
	 * service or the helper, counts as a failure.
	 */
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_ERROR = 6;
	static final int HELPER_REMOTE_EXCEPTION = -1001;
	static final int HELPER_BAD_RESPONSE = -1002;
	static final int HELPER_VERIFICATION_FAILED = -1003;

	/**
	 * Supplies the package name for every service call and is the context that binds and unbinds
	 * the service.
	 */
	private final Context mContext;
	/**
	 * Kept as text and decoded into a key on every verifyPurchase call, so an unusable key fails
	 * each check instead of the constructor.
	 */
	private final String mSignatureBase64;
	private boolean mDebugLog = false;

	/**
	 * Null until onServiceConnected runs, and again after a disconnection or dispose.
	 */
	private IInAppBillingService mService;
	/**
	 * Null when binding failed or after dispose, which lets dispose skip unbinding in those cases.
	 */
	private ServiceConnection mServiceConn;

	// The purchase flow that waits for its activity result.
	private int mRequestCode;
	/**
	 * handleActivityResult takes a non-null value as the sign that a flow is waiting; it is
	 * cleared on launch failure, on handling and on dispose.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * No binding happens here; startSetup must be called before any service call can succeed.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
		{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
		}

	public void enableDebugLogging(boolean enable)
		{
		mDebugLog = enable;
		}

	/**
	 * Binds to the billing service. The listener hears whether "inapp" billing is supported, or
	 * that billing is unavailable when no service answers.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
		{
		// Android delivers these callbacks on the main thread, so the setup listener runs there.
		mServiceConn = new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
				{
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// The service's answer becomes the result code unchanged, so 0 means inapp
					// billing is supported and any other value is a failure.
					int response = mService == null ? RESPONSE_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, "Billing support for inapp items: " + response);
					}
				catch (Exception e)
					{
					// A failing support check leaves mService set; only the reported result shows
					// the failure.
					result = new IabResult(HELPER_REMOTE_EXCEPTION, "Error checking for billing support: " + e);
					}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
				}

			@Override
			public void onServiceDisconnected(ComponentName name)
				{
				// Later queries then hit a null service and report HELPER_REMOTE_EXCEPTION through
				// their listeners.
				mService = null;
				}
			};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on Android 5.0
		// and later.
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no callback will ever come, so the listener is told here,
		// inside startSetup, and the connection is dropped so dispose won't unbind something never
		// bound.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
		}

	public void dispose()
		{
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Clearing the listener makes any late purchase result go to handleActivityResult
		// unclaimed, which then returns false.
		mPurchaseListener = null;
		}

	/**
	 * Asks for the owned items and, when querySkuDetails is set, the details of moreSkus, on a
	 * background thread. The listener is called on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener)
		{
		// Tied to the main looper, so the listener runs on the main thread whichever thread called
		// this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				Inventory inv = new Inventory();
				IabResult result;
				try {
					// Details are asked only after the purchase query returns 0; for example, a
					// purchase reply of 3 ends the query with code 3 and no details call.
					int response = queryPurchases(inv);
					if (response == RESPONSE_OK && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
					result = new IabResult(response, "Inventory query: " + response);
					}
				catch (Exception e)
					{
					result = new IabResult(HELPER_REMOTE_EXCEPTION, "Error querying inventory: " + e);
					}
				final IabResult finalResult = result;
				// A failed query hands the listener null, even if some purchases were already
				// added to inv.
				final Inventory finalInv = result.isSuccess() ? inv : null;
				handler.post(new Runnable()
					{
					@Override
					public void run()
						{
						listener.onQueryInventoryFinished(finalResult, finalInv);
						}
					});
				}
			}).start();
		}

	private int queryPurchases(Inventory inv) throws Exception
		{
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		// Bundle.getInt returns 0 for a missing key, so a reply without RESPONSE_CODE is treated
		// as success.
		int response = owned.getInt("RESPONSE_CODE");
		if (response != RESPONSE_OK)
			return response;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (data == null || signatures == null)
			return HELPER_BAD_RESPONSE;
		// The two lists are paired by index; a signature list shorter than the data list throws,
		// and the whole query is reported as HELPER_REMOTE_EXCEPTION.
		for (int i = 0; i < data.size(); i++)
			{
			// An owned item whose signature fails the check is left out.
			if (verifyPurchase(data.get(i), signatures.get(i)))
				inv.addPurchase(new Purchase(data.get(i)));
			}
		return RESPONSE_OK;
		}

	private int querySkuDetails(Inventory inv, List<String> skus) throws Exception
		{
		Bundle query = new Bundle();
		// A null SKU list throws in this copy and the query is reported as
		// HELPER_REMOTE_EXCEPTION.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != RESPONSE_OK)
			return response;
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null)
			return HELPER_BAD_RESPONSE;
		// Inventory keys details by productId, so a repeated SKU replaces the earlier entry.
		for (String json : list)
			inv.addSkuDetails(new SkuDetails(json));
		return RESPONSE_OK;
		}

	/**
	 * Starts the store's buy screen; its answer comes back through handleActivityResult with
	 * requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
		{
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			// For example, an unknown SKU: the listener is told at once and mRequestCode and
			// mPurchaseListener keep their previous values.
			if (response != RESPONSE_OK)
				{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
				}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the launch so the result, which reaches the activity's
			// onActivityResult and must be forwarded here, can be matched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			}
		catch (Exception e)
			{
			// A null service, a missing BUY_INTENT or a failed launch ends here; clearing the
			// listener keeps a later result from being taken as this flow's.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow: " + e), null);
			}
		}

	/**
	 * Returns false for any result but the waiting purchase flow's. For that one it tells the
	 * flow's listener, with the purchase only when its signature passes the check.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
		{
		// For example, with a flow waiting on 10001, a result for request 7 returns false and the
		// flow keeps waiting.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result returns false and the listener
		// may start a new flow from its callback.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(RESPONSE_USER_CANCELED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK || data == null)
			result = new IabResult(RESPONSE_ERROR, "Unknown purchase result " + resultCode);
		else
			{
			// A missing code defaults to success, leaving the data and signature checks to decide.
			int response = data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != RESPONSE_OK)
				result = new IabResult(response, "Problem purchasing item.");
			else if (purchaseData == null || signature == null)
				result = new IabResult(HELPER_BAD_RESPONSE, "Purchase data or signature missing.");
			else if (!verifyPurchase(purchaseData, signature))
				result = new IabResult(HELPER_VERIFICATION_FAILED, "Signature verification failed.");
			else
				{
				try {
					// Only this branch yields a non-null purchase; every other outcome reports
					// null.
					purchase = new Purchase(purchaseData);
					result = new IabResult(RESPONSE_OK, "Success");
					}
				catch (Exception e)
					{
					result = new IabResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
		}

	/**
	 * SHA1withRSA over the purchase JSON with the app's public key. Anything that goes wrong,
	 * an invalid key among it, fails the check.
	 */
	private boolean verifyPurchase(String signedData, String signature)
		{
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so any change to its
			// text fails the check.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
			}
		catch (Exception e)
			{
			// Logged whatever mDebugLog says.
			Log.e(TAG, "Purchase signature check failed: " + e);
			return false;
			}
		}

	private void logDebug(String msg)
		{
		if (mDebugLog)
			Log.d(TAG, msg);
		}

	/**
	 * Called from onServiceConnected on the main thread, or directly inside startSetup when
	 * binding fails.
	 */
	public interface	OnIabSetupFinishedListener
		{
		void onIabSetupFinished(IabResult result);
		}

	/**
	 * Gets a null inventory whenever the result is a failure.
	 */
	public interface	QueryInventoryFinishedListener
		{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
		}

	/**
	 * Gets a purchase only with a successful result.
	 */
	public interface	OnIabPurchaseFinishedListener
		{
		void onIabPurchaseFinished(IabResult result, Purchase info);
		}
	}
