/*
 * Tests billing as the activity and IabHelper use it, with UnityExample.installPlayStore binding a
 * billing service that prices two SKUs, plus Iab4Apes' listeners fed by hand. Without
 * installPlayStore the tests expect billing never to become ready, and several tests check both
 * cases. The inventory query answers from a background thread through a main-thread post, so
 * awaitInventory pumps the main looper until the activity reports no purchased items.
 */
package com.dallerix.apelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.dallerix.action424.Action42OnlineActivity;
import com.dallerix.action424.UnityExample;
import com.dallerix.apelib.in_appbilling.IabHelper;
import com.dallerix.apelib.in_appbilling.IabResult;
import com.dallerix.apelib.in_appbilling.Inventory;
import com.dallerix.apelib.in_appbilling.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class	BillingTest
	{
	static final String FULL = "action424_full";
	static final String FULL_SP = "action424_full_sp";

	static void installPlayStore()
		{
		// A third SKU, "action424_other", has no price here, so the tests use it as the item that
		// cannot be bought or priced.
		UnityExample.installPlayStore(Map.of(FULL, "4,99 €", FULL_SP, "2,49 €"));
		}

	static ActivityController<Action42OnlineActivity> start()
		{
		return Robolectric.buildActivity(Action42OnlineActivity.class).setup();
		}

	/** The inventory comes back on the main thread once the query's background thread is done. */
	static void awaitInventory(Action42OnlineActivity activity) throws InterruptedException
		{
		// Waits up to 500 rounds of 10 ms, about 5 seconds, for the count to drop from the 1
		// reported before the inventory arrives; the assert fails if it never does.
		for (int i = 0; i < 500 && activity.getPurchasedItemsCountUnity() != 0; i++)
			{
			Thread.sleep(10);
			// Running the main looper delivers the posted inventory callback.
			shadowOf(Looper.getMainLooper()).idle();
			}
		assertEquals(0, activity.getPurchasedItemsCountUnity());
		}

	@Test
	public void billingIsReadyOnlyWithTheStore()
		{
		assertFalse(start().get().getPurchaseModuleReadyUnity());
		installPlayStore();
		assertTrue(start().get().getPurchaseModuleReadyUnity());
		}

	@Test
	public void pricesComeFromTheStore() throws Exception
		{
		installPlayStore();
		Action42OnlineActivity activity = start().get();
		awaitInventory(activity);
		assertEquals("4,99 €", activity.getPriceUnity(FULL));
		assertEquals("2,49 €", activity.getPriceUnity(FULL_SP));
		// A SKU missing from the price map has no price.
		assertNull(activity.getPriceUnity("action424_other"));
		}

	@Test
	public void purchasesNeedSetupAndAValidSignature() throws Exception
		{
		Action42OnlineActivity noStore = start().get();
		noStore.purchaseItemUnity(FULL);
		// Without the store no buy screen is launched at all.
		assertNull(shadowOf(noStore).getLastIntentSenderRequest());

		installPlayStore();
		Action42OnlineActivity activity = start().get();
		activity.purchaseItemUnity(FULL);
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A canceled purchase puts the item in neither queue.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertNull(activity.popNextPurchasedItemUnity());
		assertNull(activity.popNextCanceledItemUnity());

		activity.purchaseItemUnity(FULL_SP);
		// This signature cannot pass verifyPurchase with the activity's key, so the paid result
		// yields no bought item.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + FULL_SP + "\",\"purchaseState\":0}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
		assertNull(activity.popNextPurchasedItemUnity());

		Object lastLaunch = shadowOf(activity).getLastIntentSenderRequest();
		activity.purchaseItemUnity("action424_other");
		// An unpriced SKU fails in getBuyIntent, so no new launch happens and the last request is
		// the same object.
		assertSame(lastLaunch, shadowOf(activity).getLastIntentSenderRequest());
		}

	@Test
	public void theHelperAnswersOnlyItsOwnFlow() throws Exception
		{
		installPlayStore();
		Activity activity = start().get();
		IabHelper helper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		List<IabResult> results = new ArrayList<IabResult>();
		helper.startSetup(results::add);
		// Running the main looper delivers onServiceConnected and thus the setup result.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.get(0).isSuccess());

		helper.launchPurchaseFlow(activity, "action424_other", 10001, (result, purchase) -> results.add(result), "");
		assertTrue(results.get(1).isFailure());
		// The failed launch left no flow waiting, so the result is not claimed.
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));

		helper.launchPurchaseFlow(activity, FULL, 10001, (result, purchase) -> results.add(result), "");
		// A result with another request code is ignored and the listener is not called.
		assertFalse(helper.handleActivityResult(7, Activity.RESULT_CANCELED, null));
		assertEquals(2, results.size());
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
		// The matching canceled result is claimed and reported as a failure.
		assertTrue(results.get(2).isFailure());
		}

	@Test
	public void restoreRerunsSetupAndFindsNothingBought() throws Exception
		{
		Action42OnlineActivity activity = start().get();
		// Before any store is bound, the activity reports a count of 1.
		assertEquals(1, activity.getPurchasedItemsCountUnity());
		installPlayStore();
		// Restoring reruns setup, which now binds the store installed just before.
		activity.restorePurchasesUnity();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getPurchaseModuleReadyUnity());
		awaitInventory(activity);
		assertFalse(activity.getIsPurchasedUnity(FULL));
		assertNull(activity.popNextPurchasedItemUnity());
		assertNull(activity.popNextCanceledItemUnity());
		}

	private static Purchase purchase(String sku, int state) throws JSONException
		{
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + "}");
		}

	@Test
	public void iab4ApesQueuesPurchasesByState() throws Exception
		{
		final List<String> seenByListener = new ArrayList<String>();
		final Iab4Apes[] iab = new Iab4Apes[1];
		// The one-element array lets the listener refer to the object being built; it records what
		// popNextBoughtItem returns when the listener runs.
		iab[0] = new Iab4Apes(null, "key", inventory -> seenByListener.add(iab[0].popNextBoughtItem()));
		// Purchase states are 0 purchased, 2 refunded and 1 canceled.
		final List<Purchase> owned = List.of(purchase("a", 0), purchase("b", 2), purchase("c", 1));
		Inventory inventory = new Inventory()
			{
			@Override
			public List<Purchase> getAllPurchases()
				{
				return owned;
				}
			};

		iab[0].mRestorePurchases.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		// States 0 and 2 go to the bought queue and state 1 to the canceled queue; the listener,
		// called once, pops "b", leaving "a".
		assertEquals(List.of("b"), seenByListener);
		assertEquals("a", iab[0].popNextBoughtItem());
		assertNull(iab[0].popNextBoughtItem());
		assertEquals("c", iab[0].popNextCanceledItem());
		assertNull(iab[0].popNextCanceledItem());

		iab[0].mRestorePurchases.onQueryInventoryFinished(new IabResult(6, "error"), null);
		// A failed query keeps the previous inventory and does not call the listener.
		assertSame(inventory, iab[0].getInventory());
		assertEquals(1, seenByListener.size());

		iab[0].mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), purchase("d", 0));
		iab[0].mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), purchase("e", 1));
		iab[0].mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(1, "canceled"), purchase("f", 0));
		assertEquals("d", iab[0].popNextBoughtItem());
		// A failed result queues nothing, even for a state-0 purchase, so "f" never appears.
		assertNull(iab[0].popNextBoughtItem());
		assertEquals("e", iab[0].popNextCanceledItem());
		}

	@Test
	public void destroyUnbindsTheStore() throws Exception
		{
		installPlayStore();
		ActivityController<Action42OnlineActivity> controller = start();
		Application app = RuntimeEnvironment.getApplication();
		// The connection is captured while bound so its unbinding can be checked after destroy.
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		awaitInventory(controller.get());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
		}
	}
