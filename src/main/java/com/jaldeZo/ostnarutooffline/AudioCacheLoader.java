package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
