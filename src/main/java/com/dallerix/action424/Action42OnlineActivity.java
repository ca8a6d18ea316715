/*
 * Concrete game activity that gives its base class the billing key, log tag and product list, and
 * runs mobile ads for the game. Each onStart rebuilds a banner container at the top centre and a
 * new interstitial, then starts loading both. The banner stays invisible until showBannersUnity
 * asks for it. The Unity-facing methods post their work to the UI thread, since they touch views
 * or start activities. onPause, onResume and onDestroy act on whichever banner onStart created
 * last, so they rely on the lifecycle running onStart first.
 */
package com.dallerix.action424;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dallerix.apelib.DallerixGameActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Vector;

public class	Action42OnlineActivity	extends	DallerixGameActivity
	{
	/**
	 * Added to every ad request built in this class, for both the banner and the interstitial.
	 */
	static final String TestDeviceID = "YOUR_TEST_DEVICE_ID";

	static final String Admob_BannerAdUnitID = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
    static final String Admob_InterstitialAdUnitID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    	
    private AdView mAdView;
    	
    InterstitialAd mInterstitialAd;
    private FrameLayout mLayoutAd;
	/**
	 * Banner container size in physical pixels. onStart overwrites these values from the ad size
	 * and the screen density; the initial values are the banner size in dp.
	 */
	private int mBannerHeight = 50;
	private int mBannerWidth = 320;
	private boolean bannerLoaded=false;

	
    /**
     * Product IDs passed to the billing layer through getSkuList. The constructor puts both of
     * them into mSkus.
     */
    static final String SKU_Full = "action424_full";
    static final String SKU_Full_SO = "action424_full_sp";

	
	/**
	 * Passed as is to setSystemUiVisibility when immersive mode is turned off.
	 * With no flag set, the system bars show again.
	 */
	private int decorViewflags=View.SYSTEM_UI_FLAG_VISIBLE;

	private List<String> mSkus;
	
	/**
	 * The list is filled at construction, so it is ready before the base onCreate calls getSkuList
	 * to set up billing.
	 */
	public Action42OnlineActivity()
		{
		mSkus = new  Vector<String>();
		mSkus.add(SKU_Full);
		mSkus.add(SKU_Full_SO);
		}
	
	/**
	 * The tracker comes from the application object, so this cast needs the app's Application
	 * class to be A42Application.
	 */
	public Tracker getTracker()
		{
		return ((A42Application) getApplication()).getTracker();
		}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		}

	public void onStart()
		{
		super.onStart();
	   	// onStart runs on every return to the foreground, so each start builds a new interstitial
	   	// and replaces the banner container. mAdView then refers to the newest banner.
	   	mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(Admob_InterstitialAdUnitID);

    	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
    	adRequestBuilder.addTestDevice(TestDeviceID);

    	// Worked example: AdSize.BANNER is 320x50 dp, so at density 2.0 the inner frame is 640x100
    	// pixels.
    	DisplayMetrics displaymetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);
        AdSize bannerAdSize = AdSize.BANNER;
		mBannerHeight = (int) (bannerAdSize.getHeight() * displaymetrics.density);
		mBannerWidth =  (int) (bannerAdSize.getWidth() * displaymetrics.density);
		
		// The outer container fills the content area, while the banner inside it gets a fixed
		// pixel size at the top centre.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		FrameLayout.LayoutParams fparams = 
				new FrameLayout.LayoutParams(mBannerWidth, mBannerHeight );
		fparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		
		// An earlier start left a container in the content view, so its banner is destroyed and
		// the container detached before a new one is added; otherwise containers would pile up on
		// each restart.
		if (mLayoutAd != null)
			{
			mAdView.destroy();
			((ViewGroup) mLayoutAd.getParent()).removeView(mLayoutAd);
			}
		mLayoutAd = new FrameLayout(this);

		mAdView = new AdView(this);
		mAdView.setAdSize(bannerAdSize);
		mAdView.setAdUnitId(Admob_BannerAdUnitID);
		
		mLayoutAd.addView(mAdView, fparams);
		// addContentView lays the container over the existing game content rather than replacing
		// it.
		addContentView(mLayoutAd, params);
		
		bannerLoaded = false;

		// A failure in either ad request is logged and swallowed, so onStart still finishes.
		try	{
			// The first banner request goes out while the container is hidden, and each later
			// showAdvertising call sends another request.
			showAdvertising(false);
			mInterstitialAd.loadAd(adRequestBuilder.build());
		    }
	    catch (Exception e)
			{
	        Log.e(getTag(), "Problems Loading Advertisings!");
	        Log.e(getTag(), "" + e.getMessage());
	        Log.e(getTag(), Log.getStackTraceString(e));
	     	}
		Logd(getTag(),"Finished onStart");
	    }
	
	
	@SuppressLint("NewApi")
	public void SetImmersiveModeUnity(final boolean enabled)
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				// Only API 19 and up changes the system bars; on older versions this runnable does
				// nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // level 19
					{
					if (enabled)
						{
						// The flags combine as a bit mask. On API 19 and up every inner check
						// passes, so the full sticky immersive set is applied: the bars are hidden
						// and the layout is sized as if they were absent.
						int flag = 0; 
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
						    flag |= View.SYSTEM_UI_FLAG_LOW_PROFILE; 
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
							    flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							    {
							    flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
							    flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							    flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
							    flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
							    flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
							    flag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
							    }
						getWindow().getDecorView().setSystemUiVisibility(flag);
						}
					else
						{
						getWindow().getDecorView().setSystemUiVisibility(decorViewflags);
						}
					Logd(getTag(), "ImmersiveMode called "+enabled);
					}
				}
			});
		}
	
	/**
	 * Sets the container's visibility and then sends a new banner request. If the request throws,
	 * the error is logged and the visibility change stays.
	 */
	private void showAdvertising(boolean enabled)
		{
		Logd(getTag(), "Try show banners!");
		mLayoutAd.setVisibility(enabled?View.VISIBLE : View.INVISIBLE);
    	AdRequest.Builder adRequestBuilder;

    	try {
    		adRequestBuilder = new AdRequest.Builder();
        	adRequestBuilder.addTestDevice(TestDeviceID);
        	
			mAdView.loadAd(adRequestBuilder.build());
		    }
	     	catch (Exception e)
	     		{
	        	Log.e(getTag(), "Problems Loading Banners!");
	        	Log.e(getTag(), "" + e.getMessage());
	        	Log.e(getTag(), Log.getStackTraceString(e));
				}
		}
	
	/**
	 * Only hides the container. The banner keeps what it loaded, and no request is sent.
	 */
	private void hideAdvertising()
		{
		Logd(getTag(), "Hide Banners");
		mLayoutAd.setVisibility(View.INVISIBLE);
		}


	@Override
	public void onPause()
		{
		// The banner is paused before the base class pauses, and resumed after the base class
		// resumes.
		mAdView.pause();
		super.onPause();
		}

	@Override
	public void onResume()
		{
		super.onResume();
		mAdView.resume();
		}

	@Override
	public void onDestroy()
		{
		// Destroys only the current banner, since earlier ones were destroyed in onStart.
		mAdView.destroy();
		super.onDestroy();
		}
	
	public	void	showInterstitialAdUnity()
		{
			Logd(getTag(), "Calling Interstitial");
		runOnUiThread(new Runnable()
			{
			@Override
			public void run() 
				{
				// The ad is shown only if it has finished loading. Otherwise the call does nothing
				// and no new load starts.
				if (mInterstitialAd.isLoaded())
					mInterstitialAd.show(); 
				}
			});	
	    }

	public	void	showBannersUnity()
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run() 
				{
				showAdvertising(true);
				}
			});
		}
	
	public	void	hideBannersUnity()
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run() 
				{
				hideAdvertising();
				}
			});
		}
	
    public	void	openUpdateSiteUnity()
    	{
       	runOnUiThread(new Runnable()
			{
			@Override
			public void run() 
				{
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        // Opens the store listing for this app's own package name.
		        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		        startActivity(intent);
				}
			});
    	}

    
	@Override
	protected String getPublicKey()
		{
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		}

	@Override
	protected String getTag()
		{
		// Log tag for every message in this activity and in its base class.
		return "Action424Online";
		}
	
	@Override
	protected List<String> getSkuList()
		{
		// Returns the list field built in the constructor itself.
		return mSkus;
		}
	}
