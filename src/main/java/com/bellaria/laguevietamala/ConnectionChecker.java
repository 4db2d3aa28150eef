/*
 * Both public checks share getActiveNetworkInfo and each reads one flag of the NetworkInfo it
 * returns. Any failure to reach the application or its ConnectivityManager therefore reads as no
 * network.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the application's ConnectivityManager about the active network. The callers have no
 * Context, so the application is reached through ActivityThread.currentApplication().
 */
public class ConnectionChecker
{
	/**
	 * True when there is an active network that can be used, connected or still connecting.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * True when the active network is connected and can pass data.
	 */
	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Null when there is no active network, or no application to ask.
	 */
	private static NetworkInfo getActiveNetworkInfo()
	{
		try
		{
			// invoke(null) works because currentApplication is static. A null result means there
			// is no application to ask.
			Context application = (Context)Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			if (application != null)
			{
				ConnectivityManager manager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (manager != null)
					return manager.getActiveNetworkInfo();
			}
		}
		catch (Exception e)
		{
		}
		// Reached when the reflection throws (class or method missing, access refused) or no
		// manager is found.
		return null;
	}
}
