package com.syritro.cammeo.rs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host: runs Main on Robolectric against the stand-in server, waits past the
 * splash and prints which screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = Device.start();
		long end = System.currentTimeMillis() + 4000;
		Device.waitFor(() -> System.currentTimeMillis() > end);
		System.out.println("Showing: " + Device.screen(main) + (Device.dialog(main) != null ? ", with a dialog: " + Device.dialogMessage(main) : ""));
	}
}
