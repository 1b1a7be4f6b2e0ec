/*
 * Drives the login screen: a language spinner that saves a new language and offers a restart, and
 * logInUser, which checks that both fields are filled, sends them to the server on a background
 * thread and handles the reply on the UI thread. The login button stays disabled while a request
 * is running and is enabled again when a reply or an error comes back. A successful login opens
 * the map screen and stores the returned user settings.
 */
package com.syritro.cammeo.rs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public class LayoutLogin {

	Main main;
	
	Spinner spinnerLanguage;
	EditText etEmail;
	EditText etPassword;
	Button btnLogin;
	String[] languages;
	
	/**
	 * Starts true so that the first selection event, fired for the spinner's initial item, is
	 * skipped.
	 */
	boolean boot = true;
	
	public LayoutLogin(Main referencedActivity) {
		
		this.main = referencedActivity;
		
		// Spinner positions index this array directly, so it must list language codes in the same
		// order as the spinner entries.
		languages = main.getResources().getStringArray(R.array.definition_languages);
		
		spinnerLanguage = (Spinner) main.findViewById(R.id.lay_login_spinner_language);
		etEmail = (EditText) main.findViewById(R.id.lay_login_et_mail);
		etPassword = (EditText) main.findViewById(R.id.lay_login_et_password);
		btnLogin = (Button) main.findViewById(R.id.lay_login_btn_login);

		spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				
				// the first call comes from the initial selection, not from the user
				if (!boot) {
					// restart app
					main.language.setLanguage(languages[position]);
					// The locale is applied first and then saved, so LanguageSupport picks it up
					// after the restart offered in the dialog.
					main.localUser.saveLanguage(languages[position]);
					main.confirmationDialog.displayOneButtonDialog(
							main.getString(R.string.change_language_restart),
							main.getString(R.string.notification),
							new Runnable() { public void run() { main.restartApplication(); }});
				}
				
				boot = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
		
	}
	
	public void logInUser() {
		if (!etEmail.getText().toString().trim().equals("")
				&& !etPassword.getText().toString().trim().equals("")){
			// Disabling the button stops a second tap from starting another request while this one
			// runs.
			btnLogin.setEnabled(false);
			
			Thread loginThread = new Thread(new Runnable() {
				public void run() {
					try {
						final JSONObject jsonLogin = new JSONObject(main.serverCommunication.logInUser(etEmail.getText().toString(), etPassword.getText().toString()));
						main.mHandler.post(new Runnable() {
							public void run() {
								try {
									btnLogin.setEnabled(true);
									// A response other than these three only enables the button
									// again, with no message.
									if (jsonLogin.getString("response").equals("connectionError")) {
										main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.connection_error), main.getString(R.string.notification), null);
									} else if (jsonLogin.getString("response").equals("ok")) {
										main.layout_controller.viewRegisterServiceMap();
										
										// The null argument is ignored by setMapCenterLocation, so
										// this call moves nothing.
										main.gmapController.setMapCenterLocation(null);
										
										// Only the first entry of the reply's data array is saved
										// as the user's settings.
										main.localUser.saveLogInSettings(jsonLogin.getJSONArray("data").getJSONObject(0));
										main.hideKeyboard();
										etEmail.setText("");
										etPassword.setText("");
									} else if (jsonLogin.getString("response").equals("invalidUserOrPassword")) {
										main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.user_invalid_username_or_password), main.getString(R.string.notification), null);
									}
										
								} catch (Exception e1) {
								}
								
							}
						});

					} catch (Exception e) {
					
						// A failed request or unparsable reply shows no dialog; only the button is
						// enabled again.
						main.mHandler.post(new Runnable() {
							public void run() {
								btnLogin.setEnabled(true);
							}
						});

					} 
				}
			});
			loginThread.start();
			
		} else {
			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.all_fields_must_be_entered), main.getString(R.string.notification), null);
		}
	}
	
}
