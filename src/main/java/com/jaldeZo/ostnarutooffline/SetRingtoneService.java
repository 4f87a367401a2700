package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
