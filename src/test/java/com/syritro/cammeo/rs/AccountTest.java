/*
 * Drives Main through the account screens on a Robolectric device, clicking views and waiting for
 * screens or dialogs, then checks stored preferences, the push tag and which buttons are enabled
 * afterwards. The helpers fill, text, atLogin and waitForDialog are shared with OrderTest and
 * BackKeyTest. Each test makes a fresh address with Device.newEmail, so registering never meets an
 * account from an earlier test. Error paths either stop StandInServer or put
 * Device.maintenancePage on its ports. The next Device.start or Device.prepare stops those servers
 * and starts StandInServer again.
 */
package com.syritro.cammeo.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Jobs 3, 4, 5, 14 and 15: log in, register, reset the password, edit the profile, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Reads back the tag that PushWrapper sets, from the "push_tags" preferences; the logout test
	 * expects null here once unRegisterPushTAG has set the tag to null.
	 */
	static String pushTag() {
		return Device.app().getSharedPreferences("push_tags", Context.MODE_PRIVATE).getString(PushWrapper.TAG_PHONE_NUMBER, null);
	}

	/**
	 * The cast to TextView lets one helper fill EditText and AutoCompleteTextView fields alike.
	 */
	static void fill(Main main, int id, String text) {
		((android.widget.TextView) main.findViewById(id)).setText(text);
	}

	static String text(Main main, int id) {
		return ((android.widget.TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Device.start prepares the device; waitForScreen then runs the looper until login is the
	 * first visible layout in Device.SCREENS.
	 */
	static Main atLogin() throws Exception {
		Main main = Device.start();
		Device.waitForScreen(main, R.id.layout_login);
		return main;
	}

	/**
	 * Compares with the localized string, so the check holds under any default locale.
	 * dialogMessage is null while no dialog shows, and calling equals on the expected text keeps
	 * that case from throwing.
	 */
	static void waitForDialog(Main main, int message) throws InterruptedException {
		Device.waitFor(() -> main.getString(message).equals(Device.dialogMessage(main)));
	}

	@Test
	public void logInStoresProfileTagsPushAndShowsMap() throws Exception {
		String email = Device.newEmail();
		Main main = Device.loggedIn(email, "0612345678");
		// Log-in must store the e-mail, replace the "-1" user id that the logout test treats as
		// logged out, and tag push with the account's phone number.
		assertEquals(email, main.localUser.preferences.getString(LocalUser.KEY_EMAIL, ""));
		assertFalse(main.localUser.getUserID().equals("-1"));
		assertEquals("0612345678", pushTag());
		// Both login fields are emptied after a successful log-in.
		assertEquals("", text(main, R.id.lay_login_et_mail));
		assertEquals("", text(main, R.id.lay_login_et_password));
	}

	@Test
	public void logInErrors() throws Exception {
		Main main = atLogin();
		// A whitespace-only e-mail counts as empty, so validation fails before any request is
		// sent.
		fill(main, R.id.lay_login_et_mail, "  ");
		fill(main, R.id.lay_login_et_password, "secret");
		Device.click(main, R.id.lay_login_btn_login);
		Device.dismiss(main, R.string.all_fields_must_be_entered);

		String email = Device.newEmail();
		// Registers straight through serverCommunication, so the only difference from a valid
		// log-in is the password.
		main.serverCommunication.registerUser("Ana", "Anic", "Terazije", "23", "Beograd", "0613333333", email, "right");
		fill(main, R.id.lay_login_et_mail, email);
		fill(main, R.id.lay_login_et_password, "wrong");
		Device.click(main, R.id.lay_login_btn_login);
		waitForDialog(main, R.string.user_invalid_username_or_password);
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);

		// With the server stopped, the request cannot connect: the screen stays on login and no
		// user id is stored.
		StandInServer.stop();
		Device.click(main, R.id.lay_login_btn_login);
		waitForDialog(main, R.string.connection_error);
		assertEquals("layout_login", Device.screen(main));
		assertEquals("-1", main.localUser.getUserID());

		Device.dismiss(main, R.string.connection_error);
		// An HTML page instead of JSON must also end in connection_error, and the login button
		// must be enabled again for a retry.
		Device.maintenancePage();
		Device.click(main, R.id.lay_login_btn_login);
		waitForDialog(main, R.string.connection_error);
		assertTrue(main.layoutLogin.btnLogin.isEnabled());
	}

	/**
	 * Fills every register field; only the first name, the e-mail and the two passwords differ
	 * between calls.
	 */
	static void fillRegister(Main main, String first, String email, String password, String repeat) {
		fill(main, R.id.lay_register_user_first_name, first);
		fill(main, R.id.lay_register_user_last_name, "Jovic");
		fill(main, R.id.lay_register_user_address, "Dunavska");
		fill(main, R.id.lay_register_user_house_no, "5");
		fill(main, R.id.lay_register_user_city, "Novi Sad");
		fill(main, R.id.lay_register_user_phone_number, "0614444444");
		fill(main, R.id.lay_register_user_email, email);
		fill(main, R.id.lay_register_user_user_passwords, password);
		fill(main, R.id.lay_register_user_password_repeat, repeat);
	}

	@Test
	public void registerFillsLoginAndClearsForm() throws Exception {
		// A successful registration returns to login with the new credentials filled in and the
		// register form emptied.
		Main main = atLogin();
		Device.click(main, R.id.lay_login_btn_register);
		String email = Device.newEmail();
		fillRegister(main, "Jovan", email, "pass1", "pass1");
		Device.click(main, R.id.lay_register_user_btn_register_user);
		waitForDialog(main, R.string.user_registered_ok);
		assertEquals("layout_login", Device.screen(main));
		assertEquals(email, text(main, R.id.lay_login_et_mail));
		assertEquals("pass1", text(main, R.id.lay_login_et_password));
		assertEquals("", text(main, R.id.lay_register_user_email));
	}

	@Test
	public void registerErrors() throws Exception {
		Main main = atLogin();
		Device.click(main, R.id.lay_login_btn_register);
		String email = Device.newEmail();
		// first_last_name_mandatory is "1": the first name is required
		fillRegister(main, " ", email, "pass1", "pass1");
		Device.click(main, R.id.lay_register_user_btn_register_user);
		Device.dismiss(main, R.string.all_fields_must_be_entered);

		// The passwords differ only in case and must still be rejected, so the comparison is
		// case-sensitive.
		fillRegister(main, "Jovan", email, "pass1", "Pass1");
		Device.click(main, R.id.lay_register_user_btn_register_user);
		Device.dismiss(main, R.string.password_not_equal_repeated_password);

		// Another account takes the e-mail first, so the server answers user_exists; the app then
		// returns to login with the e-mail filled in.
		main.serverCommunication.registerUser("Other", "User", "Jevrejska", "20", "Novi Sad", "0615555555", email, "x");
		fillRegister(main, "Jovan", email, "pass1", "pass1");
		Device.click(main, R.id.lay_register_user_btn_register_user);
		waitForDialog(main, R.string.user_exists);
		assertEquals("layout_login", Device.screen(main));
		assertEquals(email, text(main, R.id.lay_login_et_mail));
	}

	@Test
	public void resetPassword() throws Exception {
		Main main = atLogin();
		String email = Device.newEmail();
		main.serverCommunication.registerUser("Ana", "Anic", "Terazije", "23", "Beograd", "0616666666", email, "pw");
		Device.click(main, R.id.lay_login_link_lost_password);
		assertEquals("layout_reset_password", Device.screen(main));

		// With the phone number still empty, the reset is refused without a request.
		fill(main, R.id.lay_reset_et_email, email);
		Device.click(main, R.id.lay_reset_btn_reset_pwd);
		Device.dismiss(main, R.string.all_fields_must_be_entered);

		// A phone number that does not match the account: the server refuses and both fields are
		// emptied.
		fill(main, R.id.lay_reset_et_phone_number, "0610000000");
		Device.click(main, R.id.lay_reset_btn_reset_pwd);
		waitForDialog(main, R.string.wrong_email_or_phone_number);
		assertEquals("", text(main, R.id.lay_reset_et_email));
		assertEquals("", text(main, R.id.lay_reset_et_phone_number));
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);

		// A matching e-mail and phone number return to login with the e-mail filled in.
		fill(main, R.id.lay_reset_et_email, email);
		fill(main, R.id.lay_reset_et_phone_number, "0616666666");
		Device.click(main, R.id.lay_reset_btn_reset_pwd);
		Device.waitForScreen(main, R.id.layout_login);
		assertEquals(email, text(main, R.id.lay_login_et_mail));

		// Reset failures show no_internet_connection_message, not the connection_error that log-in
		// uses.
		StandInServer.stop();
		Device.click(main, R.id.lay_login_link_lost_password);
		fill(main, R.id.lay_reset_et_email, email);
		fill(main, R.id.lay_reset_et_phone_number, "0616666666");
		Device.click(main, R.id.lay_reset_btn_reset_pwd);
		waitForDialog(main, R.string.no_internet_connection_message);

		Device.dismiss(main, R.string.no_internet_connection_message);
		// The maintenance page gives the same dialog, and the reset button must be enabled again.
		Device.maintenancePage();
		Device.click(main, R.id.lay_reset_btn_reset_pwd);
		waitForDialog(main, R.string.no_internet_connection_message);
		assertTrue(main.passwordReset.btnResetPassword.isEnabled());
	}

	@Test
	public void editProfileThenLogOut() throws Exception {
		String email = Device.newEmail();
		Main main = Device.loggedIn(email, "0617777777");
		// The edit screen is filled from the stored profile, except the password field, which
		// starts empty.
		Device.click(main, R.id.gps_edit_user);
		assertEquals("layout_edit_user", Device.screen(main));
		assertEquals("Petar", text(main, R.id.lay_edit_user_first_name));
		assertEquals(email, text(main, R.id.lay_edit_user_email));
		assertEquals("", text(main, R.id.lay_edit_user_password));

		// Saving the form as loaded is refused as incomplete; the fills below give the check what
		// it needs.
		Device.click(main, R.id.lay_edit_user_btn_save);
		Device.dismiss(main, R.string.all_fields_must_be_entered);

		fill(main, R.id.lay_edit_user_city, "Novi Sad");
		fill(main, R.id.lay_edit_user_phone_number, "0618888888");
		fill(main, R.id.lay_edit_user_password, "newsecret");
		// First the save meets the maintenance page: connection_error shows and the save button
		// stays enabled for a retry.
		Device.maintenancePage();
		Device.click(main, R.id.lay_edit_user_btn_save);
		waitForDialog(main, R.string.connection_error);
		assertTrue(main.editUser.btnEditUser.isEnabled());
		Device.dismiss(main, R.string.connection_error);
		Device.prepare(true, true); // the stand-in is back
		// The retry succeeds. The city is stored locally, the push tag follows the new phone
		// number, and the server accepts the new password.
		Device.click(main, R.id.lay_edit_user_btn_save);
		Device.waitForScreen(main, R.id.layout_map_order);
		assertEquals("Novi Sad", main.localUser.preferences.getString(LocalUser.KEY_CITY, ""));
		assertEquals("0618888888", pushTag());
		assertEquals("ok", new org.json.JSONObject(main.serverCommunication.logInUser(email, "newsecret")).getString("response"));

		Device.click(main, R.id.gps_edit_user);
		// Log-out returns to login, resets the user id to "-1" and clears the push tag.
		Device.click(main, R.id.lay_edit_user_btn_logout);
		assertEquals("layout_login", Device.screen(main));
		assertEquals("-1", main.localUser.getUserID());
		assertNull(pushTag());
	}
}
