/*
 * Abstract base activity that connects a Unity game to in-app billing and analytics. onCreate
 * builds the billing wrapper with the subclass's key and product list and starts setup. The
 * wrapper later reports the inventory through UpdatedInventory, which keeps the purchase count.
 * onStart sends a user-class event and a version event on each start. The methods ending in Unity
 * are called from game code. Those that start activities, purchase flows or tracking are posted to
 * the UI thread; the getters and pop methods read state directly. Subclasses supply the tracker,
 * public key, SKU list and log tag.
 */
package com.dallerix.apelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dallerix.action424.UnityPlayerNativeActivity;
import com.dallerix.apelib.in_appbilling.Inventory;
import com.dallerix.apelib.in_appbilling.Purchase;
import com.dallerix.apelib.in_appbilling.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public abstract	class	DallerixGameActivity	extends UnityPlayerNativeActivity	implements	Iab4Apes.InventoryListener
	{
    private Iab4Apes mIab;
	/**
	 * When true, trackEvent and trackPageView send nothing, because both check it before they
	 * touch the tracker.
	 */
	static	final	boolean	Developing = false;
	/**
	 * Replaced by the purchase count each time the billing wrapper reports an inventory.
	 */
	private	int	mPurchasedItems = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

	     //In App Billing
		mIab = new Iab4Apes(this, getPublicKey(), this);
		// Setup runs asynchronously. Until its callback reports success,
		// getPurchaseModuleReadyUnity returns false and getInventory returns null.
		mIab.doIabSetup(getSkuList());
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		Logd(getTag(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mIab.handleActivityResult(requestCode, resultCode, data)==false)
			{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
			}
		else
			{
			Logd(getTag(),"onActivityResult handled by IABUtil.");
			}
		}

	@Override
	public void UpdatedInventory(Inventory inv)
		{
		// A null inventory counts as zero. Otherwise the count includes every purchase returned,
		// whatever its state.
		int boughtitems=0;
        if (inv != null)
        	{
        	boughtitems = inv.getAllPurchases().size();
        	}
       	mPurchasedItems = boughtitems;
		}

	/**
	 * GoogleAnalytics Tracker
	 */
	abstract public Tracker getTracker();

	@Override
	public void onStart()
		{
		super.onStart();

		Log.v(getTag(), "Package Name "+getPackageName());

		// The user-class event is sent before the version event on each start.
		trackUserType();
		trackVersion();
		}


	/**
	 * Track App version
	 */
	private void trackVersion()
		{
		try {
			// If the package lookup throws, the error is ignored and no version event is sent.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
	        String versionName = pinfo.versionName;
	        trackEvent("Version", "started", "" + versionName, 0);
	        }
	        catch( Exception ex)
	        	{
	        	}
		}

	/**
	 * Classifies the user by install age and play frequency
	 */
		private void trackUserType()
		{
		// Private storage scoped to this activity, so these keys are not shared with other
		// activities.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		String StartTimeKey = "FirstStartTime";

		// The first run stores the current time, so that run counts zero days since install.
		long firststarttime = 0;

		if (!prefs.contains(StartTimeKey))
			{
			SharedPreferences.Editor edit = prefs.edit();

			firststarttime = System.currentTimeMillis();

			
			edit.putLong(StartTimeKey, firststarttime);
			edit.commit();
			}
		else
			{
			firststarttime = prefs.getLong(StartTimeKey, 0);
			}

		long mssinceinstall = System.currentTimeMillis() - firststarttime;
		// Integer division gives whole days. For example, 36 hours since the first start gives 1.
		long dayssinceinstall = mssinceinstall / (1000 * 60 * 60 * 24);

		String DaysPlayedCounter = "DayPlayedCounter";
		String LastDayPlayed = "LastDayPlayed";

		// The counter starts at 1 for day 0 and goes up by one when a start falls on a new whole
		// day since install, so it counts distinct days played.
		long daysplayed = prefs.getLong(DaysPlayedCounter, 1);
		long lastdayplayed = prefs.getLong(LastDayPlayed, 0);

		// Day numbers are compared rather than timestamps, so several starts on the same day count
		// once.
		if (lastdayplayed != dayssinceinstall)
			{
			daysplayed++;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(DaysPlayedCounter, daysplayed);
			edit.putLong(LastDayPlayed, dayssinceinstall);
			edit.commit();
			}

		double daysinceinstalldouble = ((double) mssinceinstall / (1000 * 60 * 60 * 24));

		// Average span per played day. For example, 10.5 days since install over 3 played days
		// gives 3.5, which lands in bucket B (1.2 up to under 4).
		double avgsdaysbetweenstarts = daysinceinstalldouble / daysplayed;

		String frequtype = "";

		// A negative value happens only when the clock is earlier than the stored first start, and
		// it is labelled invalid.
		if (avgsdaysbetweenstarts < 0) frequtype = "Invalid Type";
		else
			if (avgsdaysbetweenstarts < 1.2) frequtype = "A-FrequType:Every 1.2d";
			else
				if (avgsdaysbetweenstarts < 4) frequtype = "B-FrequType:Every 4d";
				else
					if (avgsdaysbetweenstarts < 8) frequtype = "C-FrequType:Every 8d";
					else
						if (avgsdaysbetweenstarts < 15) frequtype = "D-FrequType:Every 15d";
						else
							if (avgsdaysbetweenstarts < 30) frequtype = "E-FrequType:Every 30d";
							else
								frequtype = "F-FrequType:>30d";
								  
		String installstype ;

		// Day counts below 0 or above 10000, or a stored start time of 0 or less, are reported as
		// invalid instead of being bucketed.
		if ((dayssinceinstall < 0) || (dayssinceinstall > 10000) || (firststarttime <= 0))
		installstype = "Invalid";
		else
			{
			// Each bound is an exclusive upper limit, so exactly 7 days lands in C, not B.
			if (dayssinceinstall == 0) installstype = "A-InstallType:0d";
			else
				if (dayssinceinstall < 7) installstype = "B-InstallType:1-7d";
				else
					if (dayssinceinstall < 30) installstype = "C-InstallType:7-30d";
					else
						if (dayssinceinstall < 90) installstype = "D-InstallType:30-90d";
						else
							if (dayssinceinstall < 365) installstype = "E-InstallType:90-365d";
							else
								if (dayssinceinstall < 730) installstype = "F-InstallType:365-730d";
								else
									installstype = "G-InstallType:>730d";
			}

		//Send start event
		trackEvent("UserClass", installstype, frequtype, 1);
		}

	@Override
	public void	onStop()
		{
		super.onStop();
		}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void onDestroy()
		{
		// After disposal the reference is cleared, so the pop methods return null from then on.
		super.onDestroy();

		// very important:
		if (mIab != null)
			{
			mIab.dispose();
			}
	    mIab = null;
		}

	/**
	 * Tracking
	 */
	private void trackPageView(String screenName)
		{
		try {
			// Any exception from the tracker is swallowed, so a tracking failure does not reach
			// the caller.
			if (!Developing)
				{
				Logd(getTag(), "Track Screen " + screenName);
				getTracker().setScreenName(screenName);
				getTracker().send(new HitBuilders.AppViewBuilder().build());
				}
		}catch (Exception ex){}
		}

	private void trackEvent(String category, String action, String label, int value)
		{
		try{
			if (!Developing)
				{
				Logd(getTag(), "Track Event " + category + " " + action + " " + label + " " + value);
				// Builds one event hit. The user-class event passes value 1 and the version event
				// passes 0.
				getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
				}
		}catch (Exception ex){}
		}

	/**
	 * Version
	 */
	public int getVersionCodeUnity()
		{
		// Returns 0 if the package lookup throws.
		int i=0;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
			i = pi.versionCode;
			}
		catch( Exception ex)
			{}
		return i;
		}

	public	String	getVersionNameUnity()
		{
		// Returns the empty string if the package lookup throws.
		String s="";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
			s = pi.versionName;
			}
		catch( Exception ex)
			{
			}
		return s;
		}

	/**
	 * Unity C# Interface
	 */
	public	void	trackEventUnity(final String category, final String action, final String label, final int value)
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run() {
				trackEvent(category,action,label,value);
				}
			});
		}

    public	void	trackPageViewUnity(final String page)
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				trackPageView(page);
				}
			});
		}

    /**
     * The URL is parsed as given, and the system chooses an app to handle ACTION_VIEW.
     */
    public	void	openUrlUnity(final String url)
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				}
			});
		}

    public	void	rateItUnity()
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
				}
			});
		}

    public	String	popNextPurchasedItemUnity()
		{
		// Returns null both after billing is disposed and when no SKU is waiting. Because the
		// queue is a stack, each call removes the SKU that was added most recently.
		return mIab == null ? null : mIab.popNextBoughtItem();
		}


    public	String	popNextCanceledItemUnity()
		{
		return mIab == null ? null : mIab.popNextCanceledItem();
		}


	public	void	restorePurchasesUnity()
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				// If setup has not succeeded, this restarts setup instead of querying. The
				// inventory query then follows from the setup callback.
				mIab.restorePurchases(getSkuList());
				}
			});
		}


	/**
	 * Return number of purchased items.
	 */
	public int getPurchasedItemsCountUnity()
		{
		// UpdatedInventory sets this value. It keeps its initial value until the first inventory
		// arrives.
		return mPurchasedItems;
		}


	/**
	 * Purchase Actions
	 */
	public boolean getPurchaseModuleReadyUnity()
		{
		// True only after the setup callback reports success. It is false while setup is pending,
		// after a failure, or before setup starts.
		return mIab.getSetupState()==Iab4Apes.IabTaskState.Success;
		}

    public	void	purchaseItemUnity(final String sku)
        {
		Logd(getTag(), "Trying to purchase " + sku);
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
            	{
            	// startPurchase does nothing and returns false when setup has not succeeded, and
            	// that result is not passed back to the game.
            	mIab.startPurchase(sku);
				}
            });
		}


    public	boolean	getIsPurchasedUnity(String sku)
		{
		boolean IsPurchased = false;
		// Reads the inventory cached by the last successful query, so this returns false until a
		// query has succeeded.
		Inventory i = mIab.getInventory();
		
		if (i != null)
			{
			Purchase p = i.getPurchase(sku);
		    if (p != null)
		     	{
		     	int state = p.getPurchaseState();
		     	IsPurchased = state == 0 || state == 1;
	     	     }
		    }
		
		return IsPurchased;
		}
	
	
	public	String	getPriceUnity(String sku)
		{
		// Returns null when no inventory is cached yet or the SKU has no details in it.
		String price = null;
		Inventory i = mIab.getInventory();
		
		if (i != null)
			{
			SkuDetails d = i.getSkuDetails(sku);
		    if (d != null)
		    	{
		    	price = d.getPrice();
		    	}
		    }
		
		return price;
		}
     
	protected static void Logd(String tag, String msg)
		{
		}
	
	public	void	setPageUnity(final String pagename, final boolean allowads, final boolean dontremovead, final int lcr, final int tmb)
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				trackPageView(pagename);
				}
			});
		}

	/**
	 * Key passed to the billing helper when setup starts.
	 */
	abstract protected String getPublicKey();

	/**
	 * Products queried at setup and on each restore.
	 */
	abstract protected List<String> getSkuList();

	abstract protected String getTag();
	}
