package com.dallerix.action424;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's one analytics Tracker, made on first use.
 */
public class	A42Application	extends	Application
	{
	static final String TrackingID = "YOUR_ANALYTICS_TRACKING_ID";

	private Tracker mTracker;

	public synchronized Tracker getTracker()
		{
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TrackingID);
		return mTracker;
		}
	}
