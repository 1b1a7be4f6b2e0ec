/*
 * Edit form for the signed-in user's profile on the Main layout. loadUserData fills the fields
 * from the local user's stored preferences. updateUser checks that every field is filled, sends
 * the values to the server on a worker thread, and handles the reply back on the main thread
 * through main's handler. A successful reply is saved as the new login settings and the app moves
 * to the service map.
 */
package com.syritro.cammeo.rs;

import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class EditUser { 

	Main main;
	EditText name,surname,email,phone_number,password,address,city,house_number;
	Button btnEditUser;
	/**
	 * Views are looked up in main's current layout, so the edit-user views must already be
	 * inflated when this object is built.
	 */
	public EditUser(Main main) {

		this.main = main;
		
		this.name = (EditText) main.findViewById(R.id.lay_edit_user_first_name);
		this.surname = (EditText) main.findViewById(R.id.lay_edit_user_last_name);
		this.address = (EditText) main.findViewById(R.id.lay_edit_user_address);
		this.house_number = (EditText) main.findViewById(R.id.lay_edit_user_house_no);
		this.city = (EditText) main.findViewById(R.id.lay_edit_user_city);
		
		this.phone_number = (EditText) main.findViewById(R.id.lay_edit_user_phone_number);
		this.email = (EditText) main.findViewById(R.id.lay_edit_user_email);
		this.password = (EditText) main.findViewById(R.id.lay_edit_user_password);
		
		this.btnEditUser = (Button) main.findViewById(R.id.lay_edit_user_btn_save);
		
	}

	public void loadUserData() {
		
		name.setText(main.localUser.preferences.getString(LocalUser.KEY_FIRST_NAME, ""));
		surname.setText(main.localUser.preferences.getString(LocalUser.KEY_LAST_NAME, ""));
		
		address.setText(main.localUser.preferences.getString(LocalUser.KEY_ADDRESS, ""));
		house_number.setText(main.localUser.preferences.getString(LocalUser.KEY_HOUSE_NUMBER, ""));
		city.setText(main.localUser.preferences.getString(LocalUser.KEY_CITY, ""));
		
		phone_number.setText(main.localUser.preferences.getString(LocalUser.KEY_PHONE_NUMBER, ""));
		email.setText(main.localUser.preferences.getString(LocalUser.KEY_EMAIL, ""));
		// The password field is not filled from preferences, so the user must type it again before
		// validateData allows a save.
		name.requestFocus();
	}

	public void updateUser() {
		
		// If any field is empty or whitespace only, a notice is shown and nothing is sent.
		if(!validateData()){
			main.confirmationDialog.displayOneButtonDialog(
				main.getString(R.string.all_fields_must_be_entered), main.getString(R.string.notification), null);
			return;
		}	
		
		// Disabled so the form can't be submitted again while the request runs. It is re-enabled
		// only inside the posted handler, so if the request or JSON parsing throws, the error is
		// logged and the button stays disabled.
		btnEditUser.setEnabled(false);
			
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					final JSONObject jsonUpdate = new JSONObject(main.serverCommunication.updateUser(
							name.getText().toString(),
							surname.getText().toString(),
							address.getText().toString(),
							house_number.getText().toString(),
							city.getText().toString(),
							phone_number.getText().toString(),
							email.getText().toString(),
							password.getText().toString()
							));
					main.mHandler.post(new Runnable(){
						public void run(){
							btnEditUser.setEnabled(true);
							try{
								if(jsonUpdate.getString("response").equals("connectionError")){
									main.confirmationDialog.displayOneButtonDialog(
										main.getString(R.string.connection_error), main.getString(R.string.notification), null);			
								}
								else if(jsonUpdate.getString("response").equals("ok")
										){
									// Only the first element of the reply's data array is stored
									// as login settings. Replies other than ok or connectionError
									// just re-enable the button.
									main.localUser.saveLogInSettings(jsonUpdate.getJSONArray("data").getJSONObject(0));
									main.layout_controller.viewRegisterServiceMap();
								}
							}catch(Exception e){ main.DebugLog("UpUsr2",e.toString(), true); }
						}
					});
				} catch (Exception e) {
					main.DebugLog("UpUsr1",e.toString(), true);
				}

			}
		});
		
		thread.start();
		
	}

	public boolean validateData() {
		// Each value is trimmed before the check, so "  " counts as empty. The texts sent to the
		// server are not trimmed.
		if(name.getText().toString().trim().equals("")
		|| surname.getText().toString().trim().equals("")
		|| address.getText().toString().trim().equals("")
		|| house_number.getText().toString().trim().equals("")
		|| city.getText().toString().trim().equals("")
		|| phone_number.getText().toString().trim().equals("")
		|| email.getText().toString().trim().equals("")
		|| password.getText().toString().trim().equals("")
		){
			return false;
		}
		else{
			return true;
		}
	}

}
