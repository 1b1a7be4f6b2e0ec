/*
 * Covers the app's start on Robolectric against StandInServer. The tests cover the splash leading
 * to login and the Play services and GPS-off dialogs that stop the start. They also cover a stored
 * user whose unfinished order a new Main picks up, and a stored user whose server can't be
 * reached. Device sets up the device and the logged-in state, and each later Main built in a test
 * starts on that shared state.
 */
package com.syritro.cammeo.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInServer;

/**
 * Jobs 1 and 2: the start and the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutStoredUserSplashThenLogin() throws Exception {
		Main main = Device.start();
		// Right after start the splash shows with no dialog; the login screen comes only after
		// waiting past it.
		assertEquals("layout_splash", Device.screen(main));
		assertNull(Device.dialog(main));
		Device.waitForScreen(main, R.id.layout_login);
	}

	@Test
	public void withoutPlayServicesOnlyTheirDialogShows() throws Exception {
		Device.prepare(false, true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The Play services error dialog is the latest AlertDialog, and the start goes no further:
		// no controller is built and the splash still shows.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
		assertNull(main.layout_controller);
		assertEquals("layout_splash", Device.screen(main));
	}

	@Test
	public void gpsOffDialogOpensSettingsAndFinishes() throws Exception {
		Device.prepare(true, false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Dismissing the GPS-off message opens the location settings and finishes Main.
		Device.dismiss(main, R.string.gps_off_message);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(main.isFinishing());
	}

	@Test
	public void storedUserResumesLastOrder() throws Exception {
		Main first = Device.loggedIn(Device.newEmail(), "0611111111");
		Device.click(first, R.id.lay_order_map_btn_order);
		// The area lookup must have answered with group "1" before registerService is called
		// directly. That call places an order with the area's dispatch server and returns its
		// number.
		Device.waitFor(() -> "1".equals(first.serverCommunication.navigator_group_id));
		String number = new org.json.JSONObject(first.serverCommunication.registerService("Knez Mihailova", "10", "Beograd",
				"Terazije", "23", "Beograd", "1", "")).getString("service_number");

		// A new Main started on the same stored user finds the open order and takes the area's
		// rules from the answer.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Device.waitFor(() -> number.equals(main.activeService.service_number));
		assertEquals("1", main.serverCommunication.navigator_group_id);
		assertEquals("1", main.serverCommunication.destination_required);
		Device.waitForScreen(main, R.id.layout_service_is_being_assigned);
		// Cancelling on the server ends the order, and the test then waits until the status check
		// thread is gone.
		main.serverCommunication.cancelService(number);
		Device.waitFor(() -> main.activeService.thCheck == null);
	}

	@Test
	public void storedUserWithServerDownGetsDialogThatEnds() throws Exception {
		Main first = Device.loggedIn(Device.newEmail(), "0611111112");
		// Stopping the server keeps its data, so the stored login remains but every request now
		// fails to connect.
		StandInServer.stop();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Device.waitFor(() -> Device.dialog(main) != null);
		assertEquals(main.getString(R.string.no_internet_connection_message), Device.dialogMessage(main));
		assertEquals("layout_splash", Device.screen(main));
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		// Confirming the no-internet dialog kills the process rather than only finishing this
		// activity; the first Main is left running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(first.isFinishing());

		// With Device.maintenancePage() in effect, a fresh start ends on the same no-internet
		// dialog.
		Device.maintenancePage();
		Main onPage = Robolectric.buildActivity(Main.class).setup().get();
		Device.waitFor(() -> Device.dialog(onPage) != null);
		assertEquals(main.getString(R.string.no_internet_connection_message), Device.dialogMessage(onPage));
	}
}
