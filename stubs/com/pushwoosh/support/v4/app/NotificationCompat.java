/*
 * Stand-in for the push client's copy of NotificationCompat (the served push client versions use
 * other packages): its Builder is the support library's.
 */
package com.pushwoosh.support.v4.app;

import android.content.Context;

public class NotificationCompat {

	public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
