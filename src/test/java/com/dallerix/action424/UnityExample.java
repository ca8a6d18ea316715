package com.dallerix.action424;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Starts the game's activity under Robolectric, with the Play Store stand-in bound for the
 * billing intent as a device has it, then does the part of the game's C# scripts: it calls
 * methods ending in Unity and prints what they answer. Run it with mvn test -Dtest=UnityExample.
 */
@RunWith(RobolectricTestRunner.class)
public class	UnityExample
	{
	public static void installPlayStore(Map<String, String> prices)
		{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "PlayStoreStandIn"), new PlayStoreStandIn(app, prices));
		}

	@Test
	public void playTheGame() throws InterruptedException
		{
		installPlayStore(Map.of("action424_full", "4,99 €", "action424_full_sp", "2,49 €"));
		Action42OnlineActivity game = Robolectric.buildActivity(Action42OnlineActivity.class).setup().get();
		// The inventory arrives on the main thread once the store has answered.
		for (int i = 0; i < 500 && game.getPriceUnity("action424_full") == null; i++)
			{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			}
		System.out.println("getVersionNameUnity: " + game.getVersionNameUnity());
		System.out.println("getVersionCodeUnity: " + game.getVersionCodeUnity());
		System.out.println("getPurchaseModuleReadyUnity: " + game.getPurchaseModuleReadyUnity());
		System.out.println("getPriceUnity(action424_full): " + game.getPriceUnity("action424_full"));
		System.out.println("getPriceUnity(action424_full_sp): " + game.getPriceUnity("action424_full_sp"));
		System.out.println("getPurchasedItemsCountUnity: " + game.getPurchasedItemsCountUnity());
		System.out.println("getIsPurchasedUnity(action424_full): " + game.getIsPurchasedUnity("action424_full"));
		game.showBannersUnity();
		game.trackEventUnity("Level", "won", "level 1", 1);
		game.purchaseItemUnity("action424_full");
		System.out.println("purchaseItemUnity(action424_full) launched request "
				+ shadowOf(game).getLastIntentSenderRequest().requestCode);
		System.out.println("popNextPurchasedItemUnity: " + game.popNextPurchasedItemUnity());
		}
	}
