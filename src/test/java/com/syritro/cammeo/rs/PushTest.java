/*
 * Drives the app's push handling on Robolectric: push() sends the broadcast the app listens for
 * and runs the main looper. The first test checks the dialog and the single notification a push
 * produces. It also checks that a later push leaves a showing dialog's text alone and that OK
 * clears both. The second test checks that starting Main with three event extras removes the first
 * two and keeps the third.
 */
package com.syritro.cammeo.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16: push messages and the push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The title travels both inside the JSON payload and as a plain extra. The broadcast is sent
	 * under the package's C2D_MESSAGE permission. Idling the main looper delivers it before this
	 * returns, so callers can assert right after.
	 */
	static void push(Main main, String title) {
		Intent push = new Intent(main.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
		push.putExtra("pw_data_json_string", "{\"title\": \"" + title + "\"}");
		push.putExtra("title", title);
		main.sendBroadcast(push, main.getPackageName() + ".permission.C2D_MESSAGE");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushMessageShowsDialogAndOneNotification() throws Exception {
		Main main = Device.start();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts an unrelated notification first, so the count of one checked after the push shows
		// that the earlier one does not stay beside the push's own.
		notifications.notify(7, new Notification());
		push(main, "Your taxi is here");
		Dialog dialog = main.confirmationDialog.dialogPushMessage;
		assertTrue(dialog.isShowing());
		assertEquals("Your taxi is here", ((TextView) dialog.findViewById(R.id.layPushMsg)).getText().toString());
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("Your taxi is here", all.get(0).tickerText.toString());
		assertEquals("Your taxi is here", shadowOf(all.get(0)).getContentText().toString());
		assertEquals(main.getString(R.string.app_name), shadowOf(all.get(0)).getContentTitle().toString());

		// A second push while the dialog is showing must leave its text at the first message.
		push(main, "Second");
		assertEquals("Your taxi is here", ((TextView) dialog.findViewById(R.id.layPushMsg)).getText().toString());

		// Pressing OK both closes the dialog and leaves no notification posted.
		dialog.findViewById(R.id.layPushOK).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void registrationClearsTheNextEventExtra() throws Exception {
		Device.prepare(true, true);
		Intent intent = new Intent(Device.app(), Main.class);
		intent.putExtra("PUSH_RECEIVE_EVENT", "x").putExtra("REGISTER_EVENT", "y").putExtra("UNREGISTER_EVENT", "z");
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// onCreate removes the first event extra, the registration broadcast the next one.
		assertFalse(main.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		assertFalse(main.getIntent().hasExtra("REGISTER_EVENT"));
		assertTrue(main.getIntent().hasExtra("UNREGISTER_EVENT"));
	}
}
