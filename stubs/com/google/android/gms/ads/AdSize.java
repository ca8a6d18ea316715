// Stand-in for the ad SDK's banner size; no ad service is reached from here.
package com.google.android.gms.ads;

public class	AdSize
	{
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	private AdSize(int width, int height)
		{
		mWidth = width;
		mHeight = height;
		}

	/** Width in dp. */
	public int getWidth()
		{
		return mWidth;
		}

	/** Height in dp. */
	public int getHeight()
		{
		return mHeight;
		}
	}
