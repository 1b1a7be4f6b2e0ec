/*
 * Calls code that no screen reaches: DownloadImageTask against a local HttpServer, then the group
 * lookup, the Google and route requests, a push after the receivers are unregistered, and the Play
 * Store check against Robolectric's package manager. Each check calls the method directly and
 * asserts on its return value or on the state it leaves.
 */
package com.syritro.cammeo.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.welnovo.server.DownloadImageTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: the calls that no screen makes.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	@Test
	public void downloadImageTaskCachesTheImage() throws Exception {
		// Serves the launcher icon's bytes for every path; nanoTime in the URL gives each run a
		// new file name, so no earlier cached file can satisfy the test.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/taxi" + System.nanoTime() + ".png";

		ImageView downloaded = new ImageView(Device.app());
		new DownloadImageTask(downloaded).execute(url);
		Device.waitFor(() -> downloaded.getDrawable() != null);
		// The image must be saved in the cache directory, at the path that buildFilePath derives
		// from the URL.
		assertTrue(new File(DownloadImageTask.buildFilePath(url)).getPath().contains("/cache/"));
		assertTrue(new File(DownloadImageTask.buildFilePath(url)).isFile());

		// With the server stopped, the second task can only get the image from that cached file.
		images.stop(0);
		ImageView cached = new ImageView(Device.app());
		new DownloadImageTask(cached).execute(url);
		Device.waitFor(() -> cached.getDrawable() != null);
	}

	@Test
	public void groupsGoogleRequestAndPlayStore() throws Exception {
		Main main = Device.start();
		JSONObject groups = new JSONObject(main.serverCommunication.getGroups());
		assertEquals(2, groups.getJSONArray("data").length());
		assertEquals("Beo Taxi", groups.getJSONArray("data").getJSONObject(0).getString("group_name"));
		// Nothing listens on local port 1, so the request fails; RequestGoogle must return JSON
		// with status connectionError rather than throw.
		assertEquals("connectionError", new JSONObject(main.serverCommunication.RequestGoogle("http://127.0.0.1:1/")).getString("status"));

		// Dunavska 5 to Bulevar oslobodjenja 100, Novi Sad: about a kilometre apart.
		JSONObject route = new JSONObject(main.serverCommunication.requestRoute("45.2566", "19.8480", "45.2478", "19.8395"));
		assertEquals("OK", route.getString("status"));
		JSONObject leg = route.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
		// Distance is in metres and duration in seconds, so the route must be between 900 and 1500
		// m long and take more than 0 s.
		assertTrue(leg.getJSONObject("distance").getInt("value") > 900 && leg.getJSONObject("distance").getInt("value") < 1500);
		assertTrue(leg.getJSONObject("duration").getInt("value") > 0);

		// Once unregisterReceivers has run, a push must not open the push-message dialog.
		main.unregisterReceivers();
		PushTest.push(main, "After");
		assertNull(main.confirmationDialog.dialogPushMessage);

		// The check is expected to be true only when com.android.vending is installed with the
		// label given first; reinstalled under another label it must be false again.
		assertFalse(Main.isGooglePlayInstalled(main));
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		store.applicationInfo.nonLocalizedLabel = "Google Play Store";
		shadowOf(main.getPackageManager()).installPackage(store);
		assertTrue(Main.isGooglePlayInstalled(main));
		store.applicationInfo.nonLocalizedLabel = "Market";
		shadowOf(main.getPackageManager()).installPackage(store);
		assertFalse(Main.isGooglePlayInstalled(main));
	}
}
