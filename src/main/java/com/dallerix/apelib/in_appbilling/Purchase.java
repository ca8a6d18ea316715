package com.dallerix.apelib.in_appbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase JSON that the billing service signed.
 */
public class	Purchase
	{
	private final String mOriginalJson;
	private final String mSku;
	private final int mPurchaseState;

	public Purchase(String json) throws JSONException
		{
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		}

	public String getSku()
		{
		return mSku;
		}

	/**
	 * 0 purchased, 1 canceled, 2 refunded.
	 */
	public int getPurchaseState()
		{
		return mPurchaseState;
		}

	@Override
	public String toString()
		{
		return "Purchase: " + mOriginalJson;
		}
	}
