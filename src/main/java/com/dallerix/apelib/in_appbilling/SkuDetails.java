package com.dallerix.apelib.in_appbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store listing, read from the details JSON of the billing service.
 */
public class	SkuDetails
	{
	final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException
		{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		}

	public String getPrice()
		{
		return mPrice;
		}
	}
