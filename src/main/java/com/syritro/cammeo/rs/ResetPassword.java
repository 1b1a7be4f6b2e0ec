/*
 * Reads an email and phone number from the reset screen, requires both to be non-blank, and sends
 * them to the server on a background thread with the button disabled. The reply's "response" value
 * is handled on the UI thread. A connection error shows a retry dialog, and an invalid pair clears
 * both fields after a notice. When the reset is sent, the app switches to the login view with the
 * email prefilled and then clears both fields.
 */
package com.syritro.cammeo.rs;

import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class ResetPassword {
	Main main;
	EditText email;
	EditText phone_number;
	Button btnResetPassword;
	
	public ResetPassword(Main main) {
		this.main = main;
		
		email = (EditText) main.findViewById(R.id.lay_reset_et_email);
		phone_number = (EditText) main.findViewById(R.id.lay_reset_et_phone_number);
		btnResetPassword = (Button) main.findViewById(R.id.lay_reset_btn_reset_pwd);
	}	
	
	public void resetPassword() {
		if(email.getText().toString().trim().equals("") || phone_number.getText().toString().trim().equals("")) {
			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.all_fields_must_be_entered), main.getString(R.string.notification), null);
			return;
		}
		
		btnResetPassword.setEnabled(false);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() { 
				try {
					// The server method takes the phone number first and the email second.
					final JSONObject jsonReset = new JSONObject(main.serverCommunication.resetPassword(phone_number.getText().toString(), email.getText().toString()));
					main.mHandler.post(new Runnable() {  
					    @Override  
					    public void run() {
					    	try {
					    		btnResetPassword.setEnabled(true);
					    		
					    		if(jsonReset.getString("response").equals("connectionError")) {
					    			main.confirmationDialog.displayNoInternetConnectionTryAgain();
					    		}
					    		else if(jsonReset.getString("response").equals("invalidMailOrPhoneNumber")) {
					    			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.wrong_email_or_phone_number), main.getString(R.string.notification), null);
					    			email.setText("");
					    			phone_number.setText("");
					    		}
					    		else if(jsonReset.getString("response").equals("restorePasswordSent")) {
					    			main.layout_controller.viewLogIn();
					    			// The email is copied into the login form before the next line
					    			// clears the field it is read from.
					    			main.layoutLogin.etEmail.setText(email.getText().toString());
					    			email.setText("");
					    			phone_number.setText("");
					    		}
					    	}
					    	catch (Exception exjs) { }
					    }  
					});
				}
				catch (Exception ex) { }
			}
		});
		t.start();
	}
}
