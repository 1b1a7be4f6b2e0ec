/*
 * Stand-in for the push client's PushManager. The push service is a cloud service that can't be
 * had here: registering answers, as the service would, with the registration broadcast a moment
 * later, and the device's tags are kept in the shared preferences file "push_tags".
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {

	public static final String REGISTER_BROAD_CAST_ACTION = "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";

	private final Context context;
	private final SharedPreferences tags;

	public PushManager(Context context) {
		this.context = context;
		this.tags = context.getSharedPreferences("push_tags", Context.MODE_PRIVATE);
	}

	public void registerForPushNotifications() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent registered = new Intent(context.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
				registered.putExtra("REGISTER_EVENT", UUID.randomUUID().toString());
				context.sendBroadcast(registered);
			}
		});
	}

	/**
	 * A null value clears the tag.
	 */
	public void setTag(String key, String value) {
		tags.edit().putString(key, value).apply();
	}
}
