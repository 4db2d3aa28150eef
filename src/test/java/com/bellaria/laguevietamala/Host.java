/*
 * Supplies the Android behaviour these Robolectric tests need: one instance per service class,
 * started intents delivered synchronously, and helpers that run the main looper and wait. The
 * constructor clears static state and registers the binders the app will bind to. settle
 * alternates idling the main looper with delivering queued starts. until repeats settle with short
 * sleeps so real threads can progress. rowMenu and pick stand in for a long press, heard collects
 * local broadcasts, and advance moves the main looper's clock.
 */
package com.bellaria.laguevietamala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoutcast.StreamServer;

/**
 * Android's part, which Robolectric leaves to the test: creates each service the app binds or
 * starts (one instance each) and hands its binder to bindService, delivers every started intent
 * to its service, runs the main looper, gives the media player shadow each track's duration and
 * starts the stream server stand-in.
 */
public class Host
{
	/**
	 * Duration the player shadow gives a track file; the live stream runs for an hour.
	 */
	public static final int TRACK_MS = 4000;

	public final Application app = RuntimeEnvironment.getApplication();
	public final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Grows across every delivery, so each onStartCommand gets a distinct id starting at 1.
	 */
	private int startId;

	public Host()
	{
		// LocalBroadcastManager's one instance and the cache service's registry of maps are static:
		// an earlier test's services and maps would otherwise still hear and answer this test's.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// These resets come before the first service() call, so the services created below start
		// from cleared statics.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		StreamServer.ensureStarted();
		// A data source containing "/live" lasts an hour; every other source lasts TRACK_MS, which
		// PlayerTest sees as "0:04".
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.toString().contains("/live") ? 3_600_000 : TRACK_MS, 0));
		// Robolectric hands one binder per bind intent: the cache service's for its START intent,
		// the player's for every other.
		IBinder player = service(AudioService.class).onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.bellaria.laguevietamala.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
	}

	/**
	 * The one running instance of a service, created (and its binder registered) on first use.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls)
	{
		Service s = services.get(cls);
		if (s == null)
		{
			// create() runs onCreate. Storing the instance in the map means later starts, binds
			// and test lookups all see the same object.
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return (T)s;
	}

	public ActivityController<Audio600804> launch()
	{
		// setup takes the activity to resumed; settle then delivers whatever it started.
		ActivityController<Audio600804> controller = Robolectric.buildActivity(Audio600804.class).setup();
		settle();
		return controller;
	}

	/**
	 * Runs the main looper and delivers started intents until nothing is left to do.
	 */
	public void settle()
	{
		// At most 50 rounds. A chain of services that keeps starting new intents stops here, and
		// settle returns with intents still queued.
		for (int round = 0; round < 50; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			deliver(intent);
		}
	}

	public void deliver(Intent intent)
	{
		try
		{
			// The service class comes from the intent's explicit component, so each delivered
			// intent must name one.
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service s = service(cls);
			s.onStartCommand(intent, 0, ++startId);
			if (s instanceof IntentService)
			{
				// An IntentService handles work on its own looper. Idling that looper runs
				// onHandleIntent now, so deliver returns only after the work is done unless that
				// work blocks.
				Looper looper = ReflectionHelpers.getField(s, "mServiceLooper");
				shadowOf(looper).idle();
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Settles, lets time pass, until the condition holds or ten seconds are up.
	 */
	public boolean until(BooleanSupplier condition)
	{
		// Wall-clock deadline. The condition is checked after each settle, so it returns at once
		// if the condition already holds.
		long end = System.currentTimeMillis() + 10_000;
		while (true)
		{
			settle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				// The pause lets real threads, such as downloads and HTTP fetches, make progress
				// between settles.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt is treated like a timeout.
				return false;
			}
		}
	}

	/**
	 * The row's context menu, as a long press builds it.
	 */
	public static ContextMenuBuilder rowMenu(Audio600804 activity, int position)
	{
		// Builds the menu without a view; the position goes straight to the activity's
		// onCreateItemContextMenu.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, position);
		return menu;
	}

	/**
	 * Picks the row menu's item of the group and settles; false when the menu has none.
	 */
	public boolean pick(Audio600804 activity, int position, int group)
	{
		ContextMenuBuilder menu = rowMenu(activity, position);
		for (int i = 0; i < menu.size(); i++)
		{
			// The first item in the group is picked.
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				settle();
				return true;
			}
		}
		return false;
	}

	/**
	 * The local broadcasts of these actions, as they arrive.
	 */
	public List<Intent> heard(String... actions)
	{
		// Synchronized because receivers add to it while tests read it; callers copy it before
		// iterating.
		List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An IntentFilter matches only when every category on the intent is in the filter, so
		// broadcasts carrying CATEGORY_DEFAULT still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/**
	 * Lets playback time pass on the main looper.
	 */
	public void advance(long ms)
	{
		// idleFor moves the main looper's clock forward and runs whatever falls due, such as
		// PlayerTest's pause blink; settle then delivers any intents this queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}
}
