/*
 * Checks the login screen's language spinner. Choosing an entry stores the language code and shows
 * the restart dialog, and a code stored before start gives translated text at once. The After hook
 * resets the default locale to US so later tests see English strings.
 */
package com.syritro.cammeo.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: changing the language on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@After
	public void englishAgain() {
		Locale.setDefault(Locale.US);
	}

	@Test
	public void chosenLanguageIsStoredAndAskedToRestart() throws Exception {
		Main main = AccountTest.atLogin();
		// The spinner's first, automatic selection changes nothing.
		assertEquals("null", main.localUser.getLanguage());
		assertNull(Device.dialog(main));

		((Spinner) main.findViewById(R.id.lay_login_spinner_language)).setSelection(1);
		Device.waitFor(() -> Device.dialog(main) != null);
		assertEquals("sr", main.localUser.getLanguage());
		assertEquals("Aplikacija će se ponovo pokrenuti da bi promenila jezik.", Device.dialogMessage(main));
	}

	@Test
	public void storedLanguageShowsOnStart() throws Exception {
		// Writes the code to the "com.syritro.driver" preferences before Main starts, where
		// LocalUser.getLanguage reads it.
		Device.app().getSharedPreferences("com.syritro.driver", Context.MODE_PRIVATE).edit().putString(LocalUser.KEY_LANGUAGE, "sr").commit();
		Main main = Device.start();
		assertEquals("Prijava", ((Button) main.findViewById(R.id.lay_login_btn_login)).getText().toString());
	}
}
