package com.bellaria.laguevietamala;

// SKELETON: to be written for real
public class ConnectionChecker
{
	public static boolean isAvailable() { return true; }
	public static boolean isConnected() { return true; }
}
