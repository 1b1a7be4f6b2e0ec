/*
 * Binds the registration screen's fields and button from the Main activity, checks that required
 * fields are filled and that both password entries match, then sends the registration to the
 * server on a background thread. The server's JSON reply is handled back on the UI thread through
 * main.mHandler. On success, the login form gets the entered email and password, the login view is
 * shown and this form is cleared. If the user already exists, the login view is shown with only
 * the email filled in. The button stays disabled from the moment the request starts until its
 * reply or failure is posted.
 */
package com.syritro.cammeo.rs;

import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class RegisterUserForm {
	Main main;
	EditText name;
	EditText surname;
	EditText address;
	EditText house_number;
	EditText city;
	EditText phone_number;
	EditText email;
	EditText password;
	EditText password_repeat;	
	Button btnRegisterUser;
	
	/**
	 * Looks up every view in main by ID, so the registration layout must already be in main's view
	 * hierarchy when this runs.
	 */
	public RegisterUserForm(Main main) {
		this.main = main;
		
		name = (EditText) main.findViewById(R.id.lay_register_user_first_name);
		surname = (EditText) main.findViewById(R.id.lay_register_user_last_name);
		address = (EditText) main.findViewById(R.id.lay_register_user_address);
		house_number = (EditText) main.findViewById(R.id.lay_register_user_house_no);
		city = (EditText) main.findViewById(R.id.lay_register_user_city);
		phone_number = (EditText) main.findViewById(R.id.lay_register_user_phone_number);
		email = (EditText) main.findViewById(R.id.lay_register_user_email);
		password = (EditText) main.findViewById(R.id.lay_register_user_user_passwords);
		password_repeat = (EditText) main.findViewById(R.id.lay_register_user_password_repeat);
		btnRegisterUser = (Button) main.findViewById(R.id.lay_register_user_btn_register_user);
	}	
	
	public void clearForm() {
		name.setText("");
		surname.setText("");
		address.setText("");
		house_number.setText("");
		city.setText("");
		phone_number.setText("");
		email.setText("");
		password.setText("");
		password_repeat.setText("");
	}
	
	/**
	 * Returns false if any of the seven address, contact or password fields is blank after
	 * trimming. First and last name are checked only when the string resource
	 * first_last_name_mandatory is exactly "1", so with "0" a name of "  " still passes.
	 */
	public boolean validateData() { 
		if(main.getString(R.string.first_last_name_mandatory).equals("1"))
		{
			if(name.getText().toString().trim().equals("") || surname.getText().toString().trim().equals("")) {
				return false;
			}
		}
		if(address.getText().toString().trim().equals("") || house_number.getText().toString().trim().equals("") ||
		city.getText().toString().trim().equals("") || phone_number.getText().toString().trim().equals("") || 
		email.getText().toString().trim().equals("") || password.getText().toString().trim().equals("") || 
		password_repeat.getText().toString().trim().equals("")) {
			return false;
		}
		
		return true;
	}
	
	public void registerUser() {
		if(!validateData()) {
			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.all_fields_must_be_entered), main.getString(R.string.notification), null);
			return;
		}
		
		// Compares the untrimmed text, so "abc " and "abc" count as different even though
		// validation trims.
		if(!password_repeat.getText().toString().equals(password.getText().toString())) {
			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.password_not_equal_repeated_password), main.getString(R.string.notification), null);
			return;
		}
		
		// Disabled before the thread starts so a second tap cannot launch a parallel request; both
		// posted callbacks below re-enable it.
		btnRegisterUser.setEnabled(false);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() { 
				try {
					// The server call runs here rather than on the UI thread because it is made
					// synchronously. Its string result must parse as JSON with a "response" key;
					// if parsing fails, the outer catch logs the error and only re-enables the
					// button.
					final JSONObject jsonRegisterUser = new JSONObject(main.serverCommunication.registerUser(name.getText().toString(), surname.getText().toString(), 
							address.getText().toString(), house_number.getText().toString(), city.getText().toString(), phone_number.getText().toString(), 
							email.getText().toString(), password.getText().toString()));

					// Dialogs, view switches and field edits all happen inside this posted
					// runnable, keeping view access on the handler's thread.
					main.mHandler.post(new Runnable() {  
					    @Override  
					    public void run() {
					    	btnRegisterUser.setEnabled(true);
					    	try {
					    		if(jsonRegisterUser.getString("response").equals("connectionError")) {
					    			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.connection_error), main.getString(R.string.notification), null);
					    		}
					    		else if(jsonRegisterUser.getString("response").equals("ok")) {
					    			// The email and password are copied to the login form before
					    			// clearForm runs below, because clearForm would otherwise
					    			// empty them first.
					    			main.layoutLogin.etEmail.setText(email.getText().toString());
					    			main.layoutLogin.etPassword.setText(password.getText().toString());
					    			main.layout_controller.viewLogIn();
					    			
					    			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.user_registered_ok), main.getString(R.string.notification), null);
					    			clearForm();
					    		}
					    		else if(jsonRegisterUser.getString("response").equals("userExists")) {
					    			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.user_exists), main.getString(R.string.notification), null);

					    			main.layout_controller.viewLogIn();
					    			
					    			main.layoutLogin.etEmail.setText(email.getText().toString());
					    		}
					    	}
					    	catch (Exception exjs) { }
					    }  
					});
				}
				catch (Exception ex) {
					main.DebugLog("regUser1", ex.toString(), true);
					// views may only be touched on the UI thread
					main.mHandler.post(new Runnable() {
					    @Override
					    public void run() {
					    	btnRegisterUser.setEnabled(true);
					    }
					});
				}
			}
		});
		t.start();
	}
}
