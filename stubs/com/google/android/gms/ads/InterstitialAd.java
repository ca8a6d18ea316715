// Stand-in for the ad SDK's interstitial: no ad service is reached from here. A load makes it ready;
// show() puts up one full-screen solid placeholder and uses the ad up.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class	InterstitialAd
	{
	static final int PLACEHOLDER_COLOR = 0xFFCC6633;

	private final Context mContext;
	private boolean mLoaded;

	public InterstitialAd(Context context)
		{
		mContext = context;
		}

	public void setAdUnitId(String adUnitId)
		{
		}

	public void loadAd(AdRequest request)
		{
		mLoaded = true;
		}

	public boolean isLoaded()
		{
		return mLoaded;
		}

	public void show()
		{
		View ad = new View(mContext);
		ad.setBackgroundColor(PLACEHOLDER_COLOR);
		Dialog dialog = new Dialog(mContext, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(ad);
		dialog.show();
		mLoaded = false;
		}
	}
