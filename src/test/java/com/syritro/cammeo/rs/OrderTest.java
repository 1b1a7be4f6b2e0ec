/*
 * Drives ordering against StandInServer. Camera moves are geocoded into the map's address, and the
 * order form takes the pickup and the company found for it. An order goes from the assigning
 * screen to tracking in MapController, then back to order mode. The helpers build on one another:
 * atMap logs in and waits for the geocoded address, openForm waits for the company lookup, and
 * ordered submits a destination. Failures come from stopping StandInServer. Moving to the second
 * city's coordinates switches to a company whose destination_required is "0".
 */
package com.syritro.cammeo.rs;

import static com.syritro.cammeo.rs.AccountTest.fill;
import static com.syritro.cammeo.rs.AccountTest.text;
import static com.syritro.cammeo.rs.AccountTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Jobs 7 to 13: the map, the order form, suggestions, ordering, cancelling, favorites, my services.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * The address the tests expect geocoded at Device.LAT and LNG, in the format that
	 * displayStreetOnLayout writes.
	 */
	static final String ADDRESS = "Knez Mihailova 10, Beograd";

	/**
	 * Moves at zoom 18, then waits until gmapController.lat holds the new latitude as text, e.g.
	 * 45.2557 becomes "45.2557", which shows that the app has seen the move.
	 */
	static void moveTo(Main main, double lat, double lng) throws InterruptedException {
		main.gmapController.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
		Device.waitFor(() -> main.gmapController.lat.equals(String.valueOf(lat)));
	}

	/** The map's order button, then the company lookup's answer. */
	static void openForm(Main main) throws InterruptedException {
		Device.click(main, R.id.lay_order_map_btn_order);
		assertEquals("layout_order_form", Device.screen(main));
		// autoCompleteEnabled turns true once the company lookup has answered.
		Device.waitFor(() -> main.registerForm.autoComplete.autoCompleteEnabled);
	}

	static void fillDestination(Main main, String street, String house_no, String city) {
		fill(main, R.id.lay_order_form_to_address, street);
		fill(main, R.id.lay_order_form_to_house_no, house_no);
		fill(main, R.id.lay_order_form_to_city, city);
	}

	/** Logged in, on the map, with the address at its centre found. */
	static Main atMap(String phone) throws Exception {
		Main main = Device.loggedIn(Device.newEmail(), phone);
		// The geocoded address appears some time after log-in, so later steps wait for it.
		Device.waitFor(() -> text(main, R.id.lay_order_map_tv_address).equals(ADDRESS));
		return main;
	}

	static Main ordered(String phone) throws Exception {
		Main main = atMap(phone);
		openForm(main);
		fillDestination(main, "Terazije", "23", "Beograd");
		Device.click(main, R.id.lay_order_form_btn_register);
		Device.waitForScreen(main, R.id.layout_service_is_being_assigned);
		return main;
	}

	/**
	 * Order mode counts as reached only when the flag is set, the status check thread is gone, no
	 * tracking thread is alive, and the map is on screen.
	 */
	static void waitForOrderMode(Main main) throws InterruptedException {
		Device.waitFor(() -> main.layout_controller.mapController.is_order_mode && main.activeService.thCheck == null
				&& (main.activeService.thTrack == null || !main.activeService.thTrack.isAlive()) && Device.screen(main).equals("layout_map_order"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lay_order_map_controls).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lay_order_map_tracking).getVisibility());
	}

	@Test
	public void mapFollowsFirstFixAndGeocodesCameraMoves() throws Exception {
		Main main = Device.loggedIn(Device.newEmail(), "0621000000");
		// Before any new GPS fix, the camera sits on the last known fix.
		assertEquals(Device.LAT, main.gmapController.map.getCameraPosition().target.latitude, 1e-9);
		Device.waitFor(() -> text(main, R.id.lay_order_map_tv_address).equals(ADDRESS));

		LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// A first fix moves the camera to it at zoom 18, and the address follows.
		shadowOf(locationManager).simulateLocation(Device.fix(44.8131, 20.4612));
		Device.waitFor(() -> text(main, R.id.lay_order_map_tv_address).equals("Terazije 23, Beograd"));
		CameraPosition camera = main.gmapController.map.getCameraPosition();
		assertEquals(44.8131, camera.target.latitude, 1e-9);
		assertEquals(18, camera.zoom, 0);
		// A second fix only updates myLocation; the camera stays where it was.
		shadowOf(locationManager).simulateLocation(Device.fix(44.8098, 20.4637));
		Device.waitFor(() -> main.gmapController.myLocation.getLatitude() == 44.8098);
		assertEquals(camera, main.gmapController.map.getCameraPosition());

		// No address near: the last one stays.
		moveTo(main, 44.83, 20.40);
		// There is no change to wait for, so the test waits a fixed second, then checks that the
		// geocoder kept the previous street.
		long end = System.currentTimeMillis() + 1000;
		Device.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals("Terazije", main.geoCoder.street);
		moveTo(main, 44.8098, 20.4637);
		Device.waitFor(() -> text(main, R.id.lay_order_map_tv_address).equals("Kralja Milana 12, Beograd"));
	}

	@Test
	public void orderFormTakesPickupAndCompany() throws Exception {
		Main main = atMap("0621000001");
		openForm(main);
		// As setupForm does, the pickup comes from the geocoder's last address and the destination
		// starts empty.
		assertEquals("Knez Mihailova", text(main, R.id.lay_order_form_from_address));
		assertEquals("10", text(main, R.id.lay_order_form_from_house_no));
		assertEquals("Beograd", text(main, R.id.lay_order_form_from_city));
		assertEquals("", text(main, R.id.lay_order_form_to_address));
		// The company lookup for the pickup's city sets the group, the port and a required
		// destination.
		assertEquals("1", main.serverCommunication.navigator_group_id);
		assertEquals("18080", main.serverCommunication.navigator_port);
		assertEquals("1", main.serverCommunication.destination_required);
		main.onBackPressed();

		moveTo(main, 45.81, 15.98); // no dispatch area
		Device.click(main, R.id.lay_order_map_btn_order);
		waitForDialog(main, R.string.cannot_find_city_no_service_message);
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		assertEquals("layout_map_order", Device.screen(main));

		// With the server stopped, the lookup offers a retry. Restarting the server before
		// confirming lets the retry find the second city's company, which needs no destination.
		moveTo(main, 45.2557, 19.8449); // Novi Sad
		StandInServer.stop();
		Device.click(main, R.id.lay_order_map_btn_order);
		waitForDialog(main, R.string.no_internet_connection_find_service);
		Device.prepare(true, true);
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		Device.waitFor(() -> "2".equals(main.serverCommunication.navigator_group_id));
		assertEquals("0", main.serverCommunication.destination_required);
	}

	@Test
	public void suggestionsForStreetsAndCities() throws Exception {
		Main main = atMap("0621000002");
		openForm(main);
		AutoCompleteTextView street = main.registerForm.etToAddress;
		// Suggestions need the field focused; two typed letters give one street.
		street.requestFocus();
		street.setText("te");
		Device.waitFor(() -> street.getAdapter() != null && street.isPopupShowing());
		assertEquals(1, street.getAdapter().getCount());
		assertEquals("Terazije", street.getAdapter().getItem(0));

		AutoCompleteTextView city = main.registerForm.etToCity;
		city.requestFocus();
		city.setText("no");
		Device.waitFor(() -> city.getAdapter() != null);
		assertEquals("Novi Sad", city.getAdapter().getItem(0));
	}

	@Test
	public void orderIsAssignedTrackedAndEnds() throws Exception {
		Main main = ordered("0621000003");
		String number = main.activeService.service_number;
		// The assigning text shows the last four digits of the service number.
		assertTrue(text(main, R.id.lay_service_assigned_assigning_text).contains(number.substring(number.length() - 4)));

		MapController map = main.layout_controller.mapController;
		// Once the status reaches tracking, displayServiceDetails creates the taxi marker, hides
		// the order controls and starts the cancel countdown.
		Device.waitFor(() -> map.taxi != null);
		assertEquals("layout_map_order", Device.screen(main));
		assertFalse(map.is_order_mode);
		assertEquals(View.GONE, main.findViewById(R.id.lay_order_map_controls).getVisibility());
		assertFalse(text(main, R.id.lay_order_map_tv_vehicle).isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lay_order_map_cancel_timer_progressbar).getVisibility());
		// The camera went to the taxi's first position, north-east of the pickup; the taxi then comes closer.
		LatLng camera = main.gmapController.map.getCameraPosition().target;
		assertTrue(camera.latitude > Device.LAT);
		// Later positions move only the marker: gps_track_first_position is already false, so the
		// camera keeps its first target.
		Device.waitFor(() -> map.taxi != null && map.taxi.getPosition().latitude < camera.latitude);
		assertEquals(camera, main.gmapController.map.getCameraPosition().target);
		Device.waitFor(() -> !text(main, R.id.lay_order_map_cancel_timer_seconds_left).isEmpty());

		// When the service ends, mapOrderMode removes the marker and sets taxi to null.
		waitForOrderMode(main);
		assertEquals(null, map.taxi);
	}

	@Test
	public void requiredFieldsFollowTheCompanysRule() throws Exception {
		Main main = atMap("0621000004");
		openForm(main);
		Device.click(main, R.id.lay_order_form_btn_register); // Beograd needs the destination
		Device.dismiss(main, R.string.all_fields_must_be_entered);
		fillDestination(main, "Terazije", "23", "Beograd");
		// A whitespace-only pickup house number fails the trim check even with the destination
		// filled.
		fill(main, R.id.lay_order_form_from_house_no, " ");
		Device.click(main, R.id.lay_order_form_btn_register);
		Device.dismiss(main, R.string.all_fields_must_be_entered);
		main.onBackPressed();

		moveTo(main, 45.2557, 19.8449); // Novi Sad: no destination needed
		// The form copies the geocoder's address when it opens, so the new street must be found
		// first.
		Device.waitFor(() -> "Zmaj Jovina".equals(main.geoCoder.street));
		openForm(main);
		// An empty destination passes because destination_required is not "1".
		Device.click(main, R.id.lay_order_form_btn_register);
		Device.waitForScreen(main, R.id.layout_service_is_being_assigned);
		// Cancels through the server directly, so the status check sees the service end.
		main.serverCommunication.cancelService(main.activeService.service_number);
		waitForOrderMode(main);
	}

	@Test
	public void refusedOrders() throws Exception {
		Main main = atMap("0609999999"); // blacklisted
		openForm(main);
		fillDestination(main, "Terazije", "23", "Beograd");
		Device.click(main, R.id.lay_order_form_btn_register);
		waitForDialog(main, R.string.user_blacklisted_message);
		// A refused order enables the register button again.
		assertTrue(main.registerForm.btnRegisterService.isEnabled());
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);

		StandInServer.stop();
		// With the server stopped, the connectionError answer shows the no-internet dialog.
		Device.click(main, R.id.lay_order_form_btn_register);
		waitForDialog(main, R.string.no_internet_connection_message);
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		// Logs out so that a new Main can log in under another device id.
		Device.click(main, R.id.gps_edit_user);
		Device.click(main, R.id.lay_edit_user_btn_logout);

		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("353918050000000"); // blocked
		Main blocked = atMap("0621000005");
		openForm(blocked);
		fillDestination(blocked, "Terazije", "23", "Beograd");
		Device.click(blocked, R.id.lay_order_form_btn_register);
		Device.waitFor(() -> blocked.getString(R.string.imei_blacklisted_message).equals(Device.dialogMessage(blocked)));
		// An imeiBlocked answer shows its dialog and leaves the form open.
		assertEquals("layout_order_form", Device.screen(blocked));
	}

	@Test
	public void statusWithoutOrdersGoesBackToMap() throws Exception {
		Main main = atMap("0621000009");
		openForm(main);
		// Shows the assigning screen without ordering; the status reply for this number sends the
		// app back to order mode.
		main.layout_controller.viewRegisterServiceAssigned("100000");
		main.activeService.checkServiceStatus("100000"); // noActiveServices
		waitForOrderMode(main);
	}

	@Test
	public void cancelAnOrder() throws Exception {
		Main main = ordered("0621000006");
		// Looks the button up inside the assigning layout rather than the whole activity.
		View cancel = main.findViewById(R.id.layout_service_is_being_assigned).findViewById(R.id.lay_service_assigned_btn_cancel_service);
		cancel.performClick();
		waitForDialog(main, R.string.cancel_service_message);
		// Cancel closes the confirmation without sending a request.
		Device.clickDialog(main, R.id.nav_btn_confirm_cancel);
		assertEquals(null, Device.dialog(main));

		// With the server stopped, a confirmed cancel shows the no-internet dialog and the service
		// goes on.
		StandInServer.stop();
		cancel.performClick();
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		waitForDialog(main, R.string.no_internet_connection_message);
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);

		Device.prepare(true, true);
		// With the server back, the same cancel succeeds and order mode returns.
		cancel.performClick();
		Device.clickDialog(main, R.id.nav_btn_confirm_yes);
		waitForOrderMode(main);
	}

	@Test
	public void favorites() throws Exception {
		Main main = atMap("0621000007");
		Device.click(main, R.id.lay_order_map_btn_favorites);
		// With no favorites, a toast shows and the map stays on screen.
		Device.waitFor(() -> ShadowToast.showedCustomToast(main.getString(R.string.favorite_no_favorites_added), R.id.toast_text));
		assertEquals("layout_map_order", Device.screen(main));

		openForm(main);
		fillDestination(main, "Terazije", "23", "Beograd");
		View star = main.findViewById(R.id.lay_order_form_btn_add_fav);
		// The star toggles: adding switches it to the remove icon, and removing sets
		// selected_favorite_id back to "0" and restores the add icon.
		star.performClick();
		Device.waitFor(() -> ShadowToast.showedCustomToast(main.getString(R.string.favorite_added), R.id.toast_text));
		assertEquals(R.drawable.remove_from_favorites, shadowOf(((android.widget.ImageButton) star).getDrawable()).getCreatedFromResId());
		star.performClick();
		Device.waitFor(() -> ShadowToast.showedCustomToast(main.getString(R.string.favorite_removed), R.id.toast_text));
		assertEquals("0", main.favorites.selected_favorite_id);
		assertEquals(R.drawable.add_to_favorite, shadowOf(((android.widget.ImageButton) star).getDrawable()).getCreatedFromResId());
		// Added once more, so the list below has exactly one entry.
		star.performClick();
		Device.waitFor(() -> main.registerForm.is_favorite);
		main.onBackPressed();

		// Opening the form in the second city switches the company, so choosing the favorite must
		// restore the first city's group and rule.
		moveTo(main, 45.2557, 19.8449);
		openForm(main); // Novi Sad's company
		main.onBackPressed();
		Device.click(main, R.id.lay_order_map_btn_favorites);
		ListView list = (ListView) main.findViewById(R.id.lay_favorites_lvFavorites);
		Device.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the first row opens the form filled from that favorite, with a selected id
		// other than "0".
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("layout_order_form", Device.screen(main));
		assertEquals("Knez Mihailova", text(main, R.id.lay_order_form_from_address));
		assertEquals("Terazije", text(main, R.id.lay_order_form_to_address));
		assertEquals("1", main.serverCommunication.navigator_group_id);
		assertEquals("1", main.serverCommunication.destination_required);
		assertNotEquals("0", main.favorites.selected_favorite_id);
	}

	@Test
	public void myServices() throws Exception {
		Main main = Device.loggedIn(Device.newEmail(), "0621000008");
		Device.click(main, R.id.lay_order_map_btn_my_services);
		// With no past orders, a toast shows and the map stays on screen.
		Device.waitFor(() -> ShadowToast.showedCustomToast(main.getString(R.string.my_service_no_services), R.id.toast_text));
		assertEquals("layout_map_order", Device.screen(main));

		Device.waitFor(() -> text(main, R.id.lay_order_map_tv_address).equals(ADDRESS));
		openForm(main);
		fillDestination(main, "Terazije", "23", "Beograd");
		Device.click(main, R.id.lay_order_form_btn_register);
		Device.waitForScreen(main, R.id.layout_service_is_being_assigned);
		// Cancelled through the server so the order ends and appears in the list.
		main.serverCommunication.cancelService(main.activeService.service_number);
		waitForOrderMode(main);

		Device.click(main, R.id.lay_order_map_btn_my_services);
		ListView list = (ListView) main.findViewById(R.id.lay_lvMyServices);
		Device.waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		// The row shows both addresses, the company's name, a price made of digits followed by
		// RSD, and a time entered.
		assertEquals(ADDRESS, ((android.widget.TextView) row.findViewById(R.id.lay_favorite_from_address)).getText().toString());
		assertEquals("Terazije 23, Beograd", ((android.widget.TextView) row.findViewById(R.id.lay_favorite_to_address)).getText().toString());
		assertEquals("Beo Taxi", ((android.widget.TextView) row.findViewById(R.id.lay_favorite_group_name)).getText().toString());
		assertTrue(((android.widget.TextView) row.findViewById(R.id.lay_favorite_price)).getText().toString().matches("\\d+ RSD"));
		assertFalse(((android.widget.TextView) row.findViewById(R.id.lay_favorite_time_entered)).getText().toString().isEmpty());

		main.onBackPressed();
		// With the server stopped, the list request shows the no-internet dialog and the map stays
		// on screen.
		StandInServer.stop();
		Device.click(main, R.id.lay_order_map_btn_my_services);
		waitForDialog(main, R.string.no_internet_connection_message);
		assertEquals("layout_map_order", Device.screen(main));
	}
}
