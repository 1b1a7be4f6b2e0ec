/*
 * Fetches address suggestions from the server as the user types into the register form's four
 * address fields. Each text watcher starts a background request once its text has at least 2
 * characters, but only when suggestions are enabled through setEnabled and its field has focus.
 * Street fields use th_getStreetList and city fields use th_getCityList. The reply is posted
 * through main.mHandler, where the data items become an ArrayAdapter on the field and its dropdown
 * opens. Picking a street suggestion moves focus to the matching house-number field.
 */
package com.syritro.cammeo.rs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoSuggest {

	RegisterForm registerForm;
	Main main;
	/**
	 * Starts false, so no request is sent until setEnabled(true) is called.
	 */
	boolean autoCompleteEnabled = false;
		
	public AutoSuggest(RegisterForm rF, Main m) {
		registerForm = rF;
		main = m;
		
		registerForm.etFromAddress.addTextChangedListener( new TextWatcher() {

	        @Override
	        public void onTextChanged( CharSequence s, int start, int before, int count ) {
	        	
	        }

	        @Override
	        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
	        }

	        @Override
	        public void afterTextChanged( Editable s ) {
	        	// Example: typing "M" sends nothing, typing "Ma" sends one request, and each
	        	// further key sends another.
	        	if (autoCompleteEnabled && registerForm.etFromAddress.isFocused()) {
	                if( s.length() >= 2 )
	                {
	                    // The field passed is read from main.registerForm, not from this object's
	                    // registerForm.
	                    th_getStreetList(main.registerForm.etFromAddress);
	                }
	        	}
	        }
	    } );
		
	
		registerForm.etFromAddress.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parent, View view,
				            int position, long id) {
				    	// Moves the cursor on to the house number once a street is picked.
				    	registerForm.etFromHouseNo.requestFocus();
				    }
				}
			);
		
		registerForm.etToAddress.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parent, View view,
				            int position, long id) {
				    	registerForm.etToHouseNo.requestFocus();
				    }
				}
			);
	
		registerForm.etToAddress.addTextChangedListener( new TextWatcher() {

	        @Override
	        public void onTextChanged( CharSequence s, int start, int before, int count ) {
	        	
	        }

	        @Override
	        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
	        }

	        @Override
	        public void afterTextChanged( Editable s ) {
	        	if (autoCompleteEnabled && registerForm.etToAddress.isFocused()) {
	                if( s.length() >= 2 )
	                {
	                    th_getStreetList(main.registerForm.etToAddress);
	                }
	        	}
	        }
	    });
	
		registerForm.etFromCity.addTextChangedListener( new TextWatcher() {

	        @Override
	        public void onTextChanged( CharSequence s, int start, int before, int count ) {
	        	
	        }

	        @Override
	        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
	        }

	        @Override
	        public void afterTextChanged( Editable s ) {
	        	if (autoCompleteEnabled && registerForm.etFromCity.isFocused()) {
		            if( s.length() >= 2  )
		            {
		                th_getCityList(main.registerForm.etFromCity);
		            }
	        	}
	        }
	    });
		
		registerForm.etToCity.addTextChangedListener( new TextWatcher() {

	        @Override
	        public void onTextChanged( CharSequence s, int start, int before, int count ) {
	        	
	        }

	        @Override
	        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
	        }

	        @Override
	        public void afterTextChanged( Editable s ) {
	        	if (autoCompleteEnabled && registerForm.etToCity.isFocused()) {
		            if( s.length() >= 2  )
		            {
		                th_getCityList(main.registerForm.etToCity);
		            }
	        	}
	        }
	    });
		
	}

	/**
	 * Only toggles the flag read by the watchers; requests already running still update their
	 * fields.
	 */
	public void setEnabled(boolean enabled) {
		main.DebugLog("AutoComplete", "----------------------> Changed to " + enabled, false);
		
		autoCompleteEnabled = enabled;
	}
	
	/**
	 * Sends the field's current text and the navigator group id to the city suggestion service on
	 * a new thread. Each keystroke starts its own thread, so replies can arrive in any order, and
	 * the last one applied sets the adapter. Only a reply whose response is ok changes the field;
	 * exceptions are logged.
	 */
	private void th_getCityList(final AutoCompleteTextView src) {

    	Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					final JSONObject jsonSuggest = new JSONObject(main.serverCommunication.getCityAutoSuggest(src.getText().toString(), main.serverCommunication.navigator_group_id));

					main.mHandler.post(new Runnable() {
						public void run() {
							try {
								if (jsonSuggest.getString("response").equals("ok")) {
									JSONArray temp = jsonSuggest.getJSONArray("data");

					        	    List<String> t = new ArrayList<String>();
					        	    
					        	    for(int i=0;i<temp.length();i++){
					        	    	// Takes each item's street value, here for city
					        	    	// suggestions too.
					        	    	t.add(temp.getJSONObject(i).getString("street"));
									}
					             
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(main, android.R.layout.simple_dropdown_item_1line, t.toArray(new String[t.size()]));
									
									src.setAdapter(adapter);
									// Unlike the street list, the dropdown opens here even if the
									// field has lost focus meanwhile.
									if( ! src.isPopupShowing())
										src.showDropDown();
								}
							}
							catch (Exception ex) {
								main.DebugLog("autSug3", ex.toString(), true);
							}
						}
					});
					
				}
				catch (Exception ex) {
					main.DebugLog("autSug4", ex.toString(), true);
				}
			}
    	});
		t.start();
	}
	
	private void th_getStreetList(final AutoCompleteTextView src) {
		// get street list
		
    	Thread t = new Thread(new Runnable() {
			public void run() {
        		
				try {
					
					// Same flow as th_getCityList, but asks the street suggestion service with the
					// field's current text.
					final JSONObject jsonSuggest = new JSONObject(main.serverCommunication.getStreetAutoSuggest(src.getText().toString(), main.serverCommunication.navigator_group_id));

					main.mHandler.post(new Runnable() {
						public void run() {
							try {
								if (jsonSuggest.getString("response").equals("ok")) {
									JSONArray temp = jsonSuggest.getJSONArray("data");
	
					        	    List<String> t = new ArrayList<String>();
					        	    
					        	    for(int i=0;i<temp.length();i++){
					        	    	t.add(temp.getJSONObject(i).getString("street"));
									}
					             
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(main, android.R.layout.simple_dropdown_item_1line, t.toArray(new String[t.size()]));
									
									src.setAdapter(adapter);
									// The adapter is replaced either way, but the dropdown opens
									// only if the field still has focus when the reply arrives and
									// is not already showing.
									if (src.isFocused())
										if( ! src.isPopupShowing())
											src.showDropDown();
	
								}
							}
							catch (Exception ex) {
								main.DebugLog("autSug1", ex.toString(), true);
							}
						}
					});
					
				}
				catch (Exception ex) {
					main.DebugLog("autSug2", ex.toString(), true);
				}
			}
    	});
		t.start();
	}

}
