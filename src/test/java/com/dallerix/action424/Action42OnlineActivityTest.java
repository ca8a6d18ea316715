/*
 * Robolectric tests of Action42OnlineActivity: its content layout, the analytics hits it sends,
 * the user class it derives from stored preferences, its methods called from Unity, the system UI
 * flags, the ad layer and interstitial, and the lifecycle reaching the banner. Hits are read back
 * as log lines tagged "Analytics", so tests that compare hits clear ShadowLog first or compare
 * everything logged since start. userClass writes the activity's preferences before each start and
 * returns the first hit, which the first test shows is the UserClass event.
 */
package com.dallerix.action424;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class	Action42OnlineActivityTest
	{
	/**
	 * One day in milliseconds, 86,400,000, used to move FirstStartTime back whole days.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Every event hit ends with these same type and tracking-ID entries, so expected strings share
	 * this tail.
	 */
	static final String TRACKED = ", &t=event, &tid=" + A42Application.TrackingID + "}";

	private static Action42OnlineActivity start()
		{
		// setup() drives the activity through create, start, resume and making it visible before
		// it is returned.
		return Robolectric.buildActivity(Action42OnlineActivity.class).setup().get();
		}

	/** The hits that the analytics stand-in dispatched, one log line each. */
	private static List<String> hits()
		{
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			hits.add(item.msg);
		return hits;
		}

	private static FrameLayout adLayer(Action42OnlineActivity activity)
		{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 is the game view and child 1 the ad layer, as the first test asserts.
		return (FrameLayout) content.getChildAt(1);
		}

	@Test
	public void startLaysTheAdLayerOverTheGameAndTracksTheStart()
		{
		Action42OnlineActivity activity = start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		assertEquals(View.class, content.getChildAt(0).getClass());
		assertNotNull(adLayer(activity));
		// The activity uses the application's single tracker, not one of its own.
		assertSame(((A42Application) activity.getApplication()).getTracker(), activity.getTracker());
		// With no stored history, the first start sends the 0d install and 1.2d frequency classes,
		// then the version hit with the manifest's version name.
		assertEquals(List.of(
				"{&ea=A-InstallType:0d, &ec=UserClass, &el=A-FrequType:Every 1.2d, &ev=1" + TRACKED,
				"{&ea=started, &ec=Version, &el=1.0, &ev=0" + TRACKED), hits());
		}

	/** The preferences that Activity.getPreferences gives the activity. */
	private static SharedPreferences activityPreferences()
		{
		// Activity.getPreferences names the file after the activity's local class name, which this
		// reads directly.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Action42OnlineActivity", 0);
		}

	/** Starts the activity with the given stored history and returns its UserClass hit. */
	private static String userClass(long firstStartDaysAgo, long daysPlayed, long lastDayPlayed)
		{
		ShadowLog.clear();
		SharedPreferences prefs = activityPreferences();
		// commit() writes synchronously, so the history is in place when the activity starts and
		// reads it.
		prefs.edit().putLong("FirstStartTime", System.currentTimeMillis() - firstStartDaysAgo * DAY)
				.putLong("DayPlayedCounter", daysPlayed).putLong("LastDayPlayed", lastDayPlayed).commit();
		start();
		return hits().get(0);
		}

	@Test
	public void classifiesUsersByInstallAgeAndPlayFrequency()
		{
		SharedPreferences prefs = activityPreferences();
		long before = System.currentTimeMillis();
		start();
		long firstStart = prefs.getLong("FirstStartTime", 0);
		assertTrue(before <= firstStart && firstStart <= System.currentTimeMillis());

		// Installed 10 days ago falls in the 7-30 day class; the stored history of 4 days with
		// last day 9 gives the 4-day frequency.
		assertEquals("{&ea=C-InstallType:7-30d, &ec=UserClass, &el=B-FrequType:Every 4d, &ev=1" + TRACKED,
				userClass(10, 4, 9));
		// A new day index counts as a played day; the same day again does not.
		assertEquals(5, prefs.getLong("DayPlayedCounter", 0));
		// The stored day index after this run is 10, the number of days since FirstStartTime.
		assertEquals(10, prefs.getLong("LastDayPlayed", 0));
		assertEquals("{&ea=B-InstallType:1-7d, &ec=UserClass, &el=C-FrequType:Every 8d, &ev=1" + TRACKED,
				userClass(5, 1, 5));
		assertEquals("{&ea=F-InstallType:365-730d, &ec=UserClass, &el=F-FrequType:>30d, &ev=1" + TRACKED,
				userClass(400, 10, 400));
		assertEquals("{&ea=G-InstallType:>730d, &ec=UserClass, &el=E-FrequType:Every 30d, &ev=1" + TRACKED,
				userClass(800, 39, 800));
		assertEquals("{&ea=Invalid, &ec=UserClass, &el=Invalid Type, &ev=1" + TRACKED,
				userClass(-3, 1, -3));
		}

	@Test
	public void unitySendsEventsAndScreens()
		{
		Action42OnlineActivity activity = start();
		ShadowLog.clear();
		// The arguments become the category, action, label and value of the hit.
		activity.trackEventUnity("Level", "won", "level 3", 42);
		// Only the page name appears in the resulting screenview hit.
		activity.setPageUnity("Menu", true, false, 0, 0);
		activity.trackPageViewUnity("Shop");
		assertEquals(List.of(
				"{&ea=won, &ec=Level, &el=level 3, &ev=42" + TRACKED,
				"{&cd=Menu, &t=screenview, &tid=" + A42Application.TrackingID + "}",
				"{&cd=Shop, &t=screenview, &tid=" + A42Application.TrackingID + "}"), hits());
		}

	@Test
	public void unityOpensPagesAndTheStore()
		{
		Action42OnlineActivity activity = start();
		activity.openUrlUnity("https://example.com/news");
		assertEquals("https://example.com/news", viewed(activity));
		activity.rateItUnity();
		// Rating and update both open the app's own store page through the market scheme.
		assertEquals("market://details?id=com.dallerix.action424", viewed(activity));
		activity.openUpdateSiteUnity();
		assertEquals("market://details?id=com.dallerix.action424", viewed(activity));
		}

	private static String viewed(Action42OnlineActivity activity)
		{
		// getNextStartedActivity consumes the intent it returns, so each call checks the next
		// launch.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
		}

	@Test
	public void unityReadsTheManifestVersion()
		{
		Action42OnlineActivity activity = start();
		assertEquals(1, activity.getVersionCodeUnity());
		assertEquals("1.0", activity.getVersionNameUnity());
		}

	@Test
	public void immersiveModeSetsAndRestoresTheSystemUiFlags()
		{
		Action42OnlineActivity activity = start();
		View decor = activity.getWindow().getDecorView();
		activity.SetImmersiveModeUnity(true);
		// Turning immersive mode on sets these seven flags together.
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.getSystemUiVisibility());
		activity.SetImmersiveModeUnity(false);
		// Turning it off sets the value to 0, clearing every flag.
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
		}

	@Test
	public void startRequestsAHiddenBannerAtTheTopAndAnInterstitial()
		{
		Action42OnlineActivity activity = start();
		FrameLayout layer = adLayer(activity);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().height);
		// The layer covers the whole content but stays invisible until banners are shown.
		assertEquals(View.INVISIBLE, layer.getVisibility());
		View banner = layer.getChildAt(0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
		float density = activity.getResources().getDisplayMetrics().density;
		// The banner is 320 by 50 dp converted to pixels and truncated; at density 1.5 that is 480
		// by 75.
		assertEquals((int) (320 * density), params.width);
		assertEquals((int) (50 * density), params.height);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params.gravity);
		assertNotNull(banner.getBackground());
		// The interstitial is already loaded at start, read through the package-visible field.
		assertTrue(activity.mInterstitialAd.isLoaded());
		}

	@Test
	public void unityShowsAndHidesTheBanners()
		{
		Action42OnlineActivity activity = start();
		FrameLayout layer = adLayer(activity);
		View banner = layer.getChildAt(0);
		// The background is cleared so that one present afterwards shows showBannersUnity set it.
		banner.setBackground(null);
		activity.showBannersUnity();
		assertEquals(View.VISIBLE, layer.getVisibility());
		assertNotNull(banner.getBackground());
		activity.hideBannersUnity();
		assertEquals(View.INVISIBLE, layer.getVisibility());
		}

	@Test
	public void anInterstitialShowsOncePerStart()
		{
		Action42OnlineActivity activity = start();
		activity.showInterstitialAdUnity();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		activity.showInterstitialAdUnity();
		// The second call shows nothing, so one dialog in total was shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		}

	@Test
	public void theActivityLifecycleReachesTheBanner()
		{
		ActivityController<Action42OnlineActivity> controller =
				Robolectric.buildActivity(Action42OnlineActivity.class).setup();
		View banner = adLayer(controller.get()).getChildAt(0);
		controller.pause();
		// Pausing disables the banner and resuming enables it again.
		assertFalse(banner.isEnabled());
		controller.resume();
		assertTrue(banner.isEnabled());
		// A return to the foreground replaces the banner and its layer instead of stacking them.
		controller.pause().stop().restart().resume();
		// The old banner has lost its background, and the content still holds two children.
		assertNull(banner.getBackground());
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		banner = adLayer(controller.get()).getChildAt(0);
		assertTrue(banner.isEnabled());
		controller.pause().stop().destroy();
		// Destroying the activity also clears the current banner's background.
		assertNull(banner.getBackground());
		}
	}
