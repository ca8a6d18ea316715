package com.dallerix.apelib.in_appbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the owned purchases and the details of the asked SKUs, by SKU.
 */
public class	Inventory
	{
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases()
		{
		return new ArrayList<Purchase>(mPurchases.values());
		}

	public Purchase getPurchase(String sku)
		{
		return mPurchases.get(sku);
		}

	public SkuDetails getSkuDetails(String sku)
		{
		return mSkuDetails.get(sku);
		}

	void addPurchase(Purchase p)
		{
		mPurchases.put(p.getSku(), p);
		}

	void addSkuDetails(SkuDetails d)
		{
		mSkuDetails.put(d.mSku, d);
		}
	}
