// Stand-in for the ad SDK's request; no ad service is reached from here, so it carries nothing.
package com.google.android.gms.ads;

public class	AdRequest
	{
	public static class	Builder
		{
		public Builder addTestDevice(String deviceId)
			{
			return this;
			}

		public AdRequest build()
			{
			return new AdRequest();
			}
		}
	}
