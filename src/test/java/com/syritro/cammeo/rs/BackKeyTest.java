/*
 * Checks Main.onBackPressed on each screen. Screens opened from login or from the map go back to
 * them, while login, the map and the assigning screen ask whether to exit. Robolectric's
 * ShadowProcess records whether the app killed its own process, which shows whether it exited.
 */
package com.syritro.cammeo.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Job 17: the back key on each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

	/**
	 * Back on a top screen opens the exit dialog; cancel must close it and leave the app running.
	 */
	static void backShowsExitDialog(Main main) {
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_app_message), Device.dialogMessage(main));
		Device.clickDialog(main, R.id.nav_btn_confirm_cancel);
		assertNull(Device.dialog(main));
	}

	@Test
	public void fromLoginScreens() throws Exception {
		Main main = AccountTest.atLogin();
		Device.click(main, R.id.lay_login_btn_register);
		main.onBackPressed();
		assertEquals("layout_login", Device.screen(main));
		Device.click(main, R.id.lay_login_link_lost_password);
		main.onBackPressed();
		assertEquals("layout_login", Device.screen(main));

		backShowsExitDialog(main);
		// Cancel kept the process alive; confirming the same dialog kills it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		main.onBackPressed();
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void fromMapScreens() throws Exception {
		Main main = Device.loggedIn(Device.newEmail(), "0631000000");
		// Each button must leave the map, and back must return to it.
		for (int button : new int[] { R.id.lay_order_map_btn_favorites, R.id.lay_order_map_btn_my_services, R.id.lay_order_map_btn_order, R.id.gps_edit_user }) {
			Device.click(main, button);
			assertFalse(Device.screen(main).equals("layout_map_order"));
			main.onBackPressed();
			assertEquals("layout_map_order", Device.screen(main));
		}
		backShowsExitDialog(main);
		// The empty favorites and my-services replies go back to the map: let them come first.
		Device.waitFor(() -> main.favorites.spinnerLoading.getVisibility() == View.GONE && main.myServices.progressBar.getVisibility() == View.GONE);
		// Opens the assigning screen directly, without an order; back there asks to exit too and
		// keeps that screen.
		main.layout_controller.viewRegisterServiceAssigned("100123");
		backShowsExitDialog(main);
		assertEquals("layout_service_is_being_assigned", Device.screen(main));
	}
}
