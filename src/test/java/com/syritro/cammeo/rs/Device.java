/*
 * Prepares the Robolectric device and drives Main for every test class. prepare installs Play
 * services, sets GPS and a last known fix, and registers the notification sound. It also starts
 * StandInServer on the provision ports. start builds Main on top of that, and loggedIn takes it on
 * to the map. Waiting idles the main looper in 20 ms steps while background threads run in real
 * time, up to 30 s. The visible layout in SCREENS names the current screen, and
 * DialogConfirmation's dialog field gives the current dialog.
 */
package com.syritro.cammeo.rs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The host's part of a run: a device with Play services installed, GPS on, a last known fix in
 * Belgrade and a notification sound, the stand-in server on this machine, and Main started on that
 * device.
 */
class Device {

	/**
	 * The last known fix for every test; OrderTest compares the camera's first target with LAT.
	 */
	static final double LAT = 44.8163, LNG = 20.4580; // Knez Mihailova 10, Beograd
	/**
	 * screen returns the first visible entry, so the order decides the answer if two layouts were
	 * ever visible together.
	 */
	static final int[] SCREENS = { R.id.layout_splash, R.id.layout_login, R.id.layout_register_user, R.id.layout_reset_password,
			R.id.layout_map_order, R.id.layout_order_form, R.id.layout_edit_user, R.id.layout_favorites, R.id.layout_myServices,
			R.id.layout_service_is_being_assigned };

	/**
	 * The servers that maintenancePage started; prepare stops them and empties the array, so the
	 * provision ports are free again.
	 */
	static HttpServer[] maintenance = {};

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Stopping the maintenance servers first frees both provision ports before StandInServer.start
	 * binds them.
	 */
	static void prepare(boolean playServices, boolean gps) throws Exception {
		for (HttpServer server : maintenance) {
			server.stop(0);
		}
		maintenance = new HttpServer[0];
		StandInServer.start(Integer.parseInt(app().getString(R.string.provision_PORT)), Integer.parseInt(app().getString(R.string.provision_HTTPS_PORT)));
		// With playServices false, the Play services package is left uninstalled.
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(app().getPackageManager()).installPackage(gms);
		}
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// The last known fix is set even when GPS is off.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LNG));
		// Media info of 1000 ms length and no preparation delay lets ShadowMediaPlayer play the
		// default notification sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * The provision server answers every request, HTTP and HTTPS, with a maintenance page instead
	 * of JSON, until the next prepare.
	 */
	static void maintenancePage() throws Exception {
		StandInServer.stop();
		byte[] page = "<html><body>Down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8);
		// The HTTPS server uses the JVM's default SSLContext.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(app().getString(R.string.provision_HTTPS_PORT))), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		// Both provision ports get the same page, so HTTP and HTTPS calls alike receive HTML.
		maintenance = new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(app().getString(R.string.provision_PORT))), 0), https };
		for (HttpServer server : maintenance) {
			server.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			server.start();
		}
	}

	/**
	 * Sets an accuracy of 5 m and the current time rather than leaving both at zero.
	 */
	static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	static Main start() throws Exception {
		prepare(true, true);
		// setup takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static String newEmail() {
		// nanoTime makes each address new, so each test registers an unused e-mail.
		return "user" + System.nanoTime() + "@example.com";
	}

	/**
	 * Registers an account with the stand-in and logs in on the login screen, as a user would.
	 */
	static Main loggedIn(String email, String phone) throws Exception {
		Main main = start();
		waitForScreen(main, R.id.layout_login);
		// Registration goes straight to the server; only the log-in goes through the login screen.
		main.serverCommunication.registerUser("Petar", "Petrovic", "Knez Mihailova", "10", "Beograd", phone, email, "secret");
		main.layoutLogin.etEmail.setText(email);
		main.layoutLogin.etPassword.setText("secret");
		click(main, R.id.lay_login_btn_login);
		waitForScreen(main, R.id.layout_map_order);
		return main;
	}

	static void click(Main main, int id) {
		// performClick runs the click listener at once; anything the listener posts waits for the
		// looper.
		main.findViewById(id).performClick();
	}

	/**
	 * The dialog shows the message; its OK closes it.
	 */
	static void dismiss(Main main, int message) {
		org.junit.Assert.assertEquals(main.getString(message), dialogMessage(main));
		clickDialog(main, R.id.nav_btn_confirm_yes);
	}

	static void clickDialog(Main main, int id) {
		// Fails with a NullPointerException if no dialog is showing. Idling afterwards runs what
		// the click posted.
		dialog(main).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds; background threads work in real time.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the paused looper 20 ms, running due posts such as mHandler.post, then
		// checks, then sleeps 20 ms so background threads progress; a condition met in the third
		// round returns after about 60 ms of looper time.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	static String screen(Main main) {
		for (int id : SCREENS) {
			// Compares the views that have the ids in SCREENS; the first visible one wins.
			if (main.findViewById(id).getVisibility() == View.VISIBLE) {
				return app().getResources().getResourceEntryName(id);
			}
		}
		return "none";
	}

	static void waitForScreen(Main main, int id) throws InterruptedException {
		// getResourceEntryName turns the id into the name that screen returns, e.g.
		// R.id.layout_login gives "layout_login".
		String name = app().getResources().getResourceEntryName(id);
		waitFor(() -> screen(main).equals(name));
	}

	/**
	 * The dialog that Main's DialogConfirmation shows, if any.
	 */
	static Dialog dialog(Main main) {
		Dialog dialog = main.confirmationDialog.dialog;
		// The field may still hold a closed dialog; only one that is showing counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static String dialogMessage(Main main) {
		Dialog dialog = dialog(main);
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.nav_confirm_dialog_message)).getText().toString();
	}
}
