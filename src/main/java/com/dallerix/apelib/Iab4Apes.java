/*
 * Wraps the billing helper for the game activity. It tracks the setup state, caches the last
 * inventory and queues SKUs for the game to collect. Setup starts a helper and, on success,
 * queries the inventory with SKU details; restores reuse the same query callback. Purchase and
 * restore results push SKUs onto two stacks, one for bought items and one for canceled items. The
 * game drains them one at a time through the pop methods, and each push and pop synchronizes on
 * the stack itself.
 */
package com.dallerix.apelib;

import android.app.Activity;
import android.content.Intent;

import com.dallerix.apelib.in_appbilling.IabHelper;
import com.dallerix.apelib.in_appbilling.IabResult;
import com.dallerix.apelib.in_appbilling.Inventory;
import com.dallerix.apelib.in_appbilling.Purchase;

import java.util.List;
import java.util.Stack;

public class	Iab4Apes
	{
	/**
	 * NotInitiated before setup and after dispose, WaitingForResult while the setup callback is
	 * pending, then Success or Failed depending on that callback.
	 */
	enum IabTaskState
		{NotInitiated, WaitingForResult, Failed, Success}
	
	private IabHelper 			mIab;
	private	InventoryListener	mInventoryListener;
	private IabTaskState 		mSetupState = IabTaskState.NotInitiated;
	/**
	 * SKUs waiting to be collected. Each inventory query pushes every matching purchase again, so
	 * the game can see the same SKU more than once.
	 */
	private Stack<String>		mNextManagedItem = new Stack<String>();
	private Stack<String>		mNextCanceledItem = new Stack<String>();
	
	/**
	 * Inventory from the last successful query. It is null until a query succeeds and is kept when
	 * a later query fails.
	 */
	private	Inventory			mInventory;
	
	static final int 			RC_REQUEST = 10001; // request code for the purchase flow
	static	String				TAG 	   = "Iab4Apes";
	
	String		mPublicKey;
	Activity	mActivity;
	
	
	/**
	 * Constructor
	 */
	public Iab4Apes(Activity ctx, String key, InventoryListener il)	
		{
		mPublicKey = key;
		mActivity  = ctx;
		mInventoryListener = il;
		}

	public	IabTaskState getSetupState()
		{
		return mSetupState;
		}
	
	public	String popNextBoughtItem()
		{
        // The size check and the pop share one lock, so no push or pop can slip in between them.
        // An empty stack gives null instead of an exception.
        synchronized(mNextManagedItem) 
            {        		
			String s;
			if (mNextManagedItem.size()==0)
           	s = null;
			else	
           	s = mNextManagedItem.pop();
     		return s;
        	}
		}

	
	public	String popNextCanceledItem()
		{
        synchronized(mNextCanceledItem) 
            {        		
			String s;
			if (mNextCanceledItem.size()==0)
          	s = null;
			else	
          	s = mNextCanceledItem.pop();
     		return s;
        	}
		}
	
	/**
	 * Needs a helper to exist. Resetting the state to NotInitiated makes the next restorePurchases
	 * run setup again.
	 */
	public void dispose()
		{
		mIab.dispose();
		mIab = null;
		mSetupState = IabTaskState.NotInitiated;
		}
	
	public void restorePurchases(List<String> skus)
		{		
		// Without a working setup, a restore falls back to a full setup, and that setup's callback
		// runs the same inventory query.
		if (mSetupState != IabTaskState.Success)
			{
			doIabSetup(skus);
			}
		else
	 		mIab.queryInventoryAsync(true, skus, mRestorePurchases);
		}

	// callback when query inventory is finished:
	IabHelper.QueryInventoryFinishedListener mRestorePurchases = new IabHelper.QueryInventoryFinishedListener()
	    {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	    	{
	        DallerixGameActivity.Logd(TAG, "Query inventory finished.");
			// On success the inventory is cached before the listener runs, so getInventory already
			// returns it inside UpdatedInventory.
			if (!result.isFailure())
				{
				mInventory = inventory;
				List<Purchase> purchases = inventory.getAllPurchases();
				
				for (Purchase p : purchases)
					{
					DallerixGameActivity.Logd(TAG,"Purchase: " + p.getSku() + " state:" + p.getPurchaseState());
					if (p.getPurchaseState() == 0 || p.getPurchaseState()== 2) //purchased or refunded
						synchronized (mNextManagedItem)
							{
							mNextManagedItem.add(p.getSku());
							}
					if (p.getPurchaseState() == 1) //canceled
						synchronized (mNextCanceledItem)
							{
							mNextCanceledItem.add(p.getSku());
							}					
					}
				// The listener is called only after both stacks have been filled.
				mInventoryListener.UpdatedInventory(inventory);
				DallerixGameActivity.Logd(TAG,"Query inventory was successful.");
				}
			else
				{
				DallerixGameActivity.Logd(TAG, "Failed to query inventory: " + result);						
				}
			}
	    };
	    
	    
	
    // Callback for when a purchase is finished
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    	{
	    	DallerixGameActivity.Logd(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	
			// Only a non-failed result is examined. State 0 queues the SKU as bought, state 1
			// queues it as canceled, and any other state queues nothing.
			if (!result.isFailure()) 
				{
				if (purchase.getPurchaseState() ==0 )
					{			
					synchronized (mNextManagedItem)
	           			{
	           			mNextManagedItem.add(purchase.getSku());
	   					}
					}
	    		if (purchase.getPurchaseState() ==1 )
					{			
	    			synchronized (mNextCanceledItem)
	    				{
	    				mNextCanceledItem.add(purchase.getSku());
	    				}
	    			}

	    		DallerixGameActivity.Logd(TAG, "Purchase successful.");
	    		}
	    	}
    	};
    
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    	{
    	// Needs a helper created by doIabSetup.
    	return mIab.handleActivityResult(requestCode, resultCode, data);
    	}
    
    public	Inventory	getInventory()
    	{
    	return mInventory;
    	}
	
	/**
	 * Initiates Iab Module
	 */
	public void	doIabSetup(final List<String> skus)
		{	
		// very important:
		if (mIab != null)
			{
			// A repeat setup disposes the old helper first, so only one helper is active at a
			// time.
			mIab.dispose();
			}
		
		// The state changes before startSetup is called, so readiness checks report false until
		// the callback arrives.
		mSetupState = IabTaskState.WaitingForResult;
		mIab = new IabHelper(mActivity, mPublicKey);
		mIab.enableDebugLogging(false);
		
	    DallerixGameActivity.Logd(TAG, "Starting setup.");
	    
	    mIab.startSetup(new IabHelper.OnIabSetupFinishedListener()
	        {
	        public void onIabSetupFinished(IabResult result)
				{
				DallerixGameActivity.Logd(TAG, "Setup finished.");
				
				if (!result.isSuccess())
					{
					mSetupState = IabTaskState.Failed;
					DallerixGameActivity.Logd(TAG, "Problem setting up in-app billing: " + result);
					}
				else
					{
					// Hooray, IAB is fully set up!  Now, let's get an inventory of stuff we own.
					mSetupState = IabTaskState.Success;
					DallerixGameActivity.Logd(TAG, "Setup successful. Querying inventory.");
					// true asks for the details of these SKUs, which give the prices returned by
					// getPriceUnity.
					mIab.queryInventoryAsync(true, skus, mRestorePurchases);
					}
				}
	        });
		}

	public boolean	startPurchase(String sku)
    	{
      	boolean ok = false;
		
    	// Returns false without starting a flow unless setup has succeeded. The outcome arrives
    	// later through mPurchaseFinishedListener.
    	if (mSetupState == IabTaskState.Success)
			{
			DallerixGameActivity.Logd(TAG, "StartPurchase " + sku);
			mIab.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener,"");
			ok = true;
	        }
		return ok;
     	}

	/**
	 * DallerixGameActivity implements this and keeps the purchase count from each report.
	 */
	public interface	InventoryListener
		{
		void UpdatedInventory(Inventory inventory);
		}
	}
