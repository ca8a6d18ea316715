// Stand-in for the Play Store's billing service, which is not rebuilt: it sells the SKUs of its
// catalogue at their prices and answers unpaid, so it reports no purchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class	PlayStoreStandIn	extends	IInAppBillingService.Stub
	{
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final Context mContext;
	private final Map<String, String> mPrices;

	public PlayStoreStandIn(Context context, Map<String, String> prices)
		{
		mContext = context;
		mPrices = prices;
		}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
		{
		// Only the type is checked here; the API version and package name are ignored, where the
		// real service checks them too.
		return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
			if (!mPrices.containsKey(sku))
				continue;
			try {
				// Each detail carries just these four fields, with the SKU standing as its title,
				// while the real service's details also give a description and the price in micros
				// with its currency code.
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("price", mPrices.get(sku)).put("title", sku).toString());
				}
			catch (JSONException e)
				{
				throw new IllegalStateException(e);
				}
			}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
		}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
		if (!mPrices.containsKey(sku))
			return answer(RESULT_ITEM_UNAVAILABLE);
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle answer = answer(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
		}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
		}

	private static Bundle answer(int responseCode)
		{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
		}
	}
