// Stand-in for the ad SDK's banner: no ad service is reached from here. A loaded banner shows as one
// solid placeholder shape; a paused banner is disabled; a destroyed one shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class	AdView	extends	View
	{
	static final int PLACEHOLDER_COLOR = 0xFF3366CC;

	public AdView(Context context)
		{
		super(context);
		}

	public void setAdSize(AdSize adSize)
		{
		}

	public void setAdUnitId(String adUnitId)
		{
		}

	public void loadAd(AdRequest request)
		{
		setBackgroundColor(PLACEHOLDER_COLOR);
		}

	public void pause()
		{
		setEnabled(false);
		}

	public void resume()
		{
		setEnabled(true);
		}

	public void destroy()
		{
		setBackground(null);
		}
	}
