package com.syritro.cammeo.rs;

import com.arellomobile.android.push.PushManager;

/**
 * Registers the device for push messages and tags it with the signed-in user's phone number, so
 * that the dispatcher can push to that user. Main listens for the registration and the messages.
 */
public class PushWrapper {

	public static String TAG_PHONE_NUMBER = "phone_number";

	PushManager pushManager;

	public PushWrapper(Main main) {
		pushManager = new PushManager(main);
		pushManager.registerForPushNotifications();
	}

	public void RegisterPushTAG(String phone_number) {
		pushManager.setTag(TAG_PHONE_NUMBER, phone_number);
	}

	public void unRegisterPushTAG() {
		pushManager.setTag(TAG_PHONE_NUMBER, null);
	}
}
