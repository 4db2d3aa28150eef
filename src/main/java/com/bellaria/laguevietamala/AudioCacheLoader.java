package com.bellaria.laguevietamala;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written for real
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
}
