package com.syritro.cammeo.rs;

import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * The order form: pickup, destination, passenger count and details. The order is sent on a
 * background thread and its answer handled through main.mHandler.
 */
public class RegisterForm {

	Main main;
	public AutoCompleteTextView etFromAddress;
	public EditText etFromHouseNo;
	public AutoCompleteTextView etFromCity;
	public AutoCompleteTextView etToAddress;
	public EditText etToHouseNo;
	public AutoCompleteTextView etToCity;
	public EditText etDetails;
	public Spinner spinnerPassengerCount;
	Button btnRegisterService;
	boolean is_favorite = false;
	AutoSuggest autoComplete;

	public RegisterForm(Main main) {
		this.main = main;

		etFromAddress = (AutoCompleteTextView) main.findViewById(R.id.lay_order_form_from_address);
		etFromHouseNo = (EditText) main.findViewById(R.id.lay_order_form_from_house_no);
		etFromCity = (AutoCompleteTextView) main.findViewById(R.id.lay_order_form_from_city);
		etToAddress = (AutoCompleteTextView) main.findViewById(R.id.lay_order_form_to_address);
		etToHouseNo = (EditText) main.findViewById(R.id.lay_order_form_to_house_no);
		etToCity = (AutoCompleteTextView) main.findViewById(R.id.lay_order_form_to_city);
		etDetails = (EditText) main.findViewById(R.id.lay_order_form_details);
		spinnerPassengerCount = (Spinner) main.findViewById(R.id.lay_order_form_passenger_count);
		btnRegisterService = (Button) main.findViewById(R.id.lay_order_form_btn_register);

		// AutoSuggest hooks itself to the fields above, so it is made after them.
		autoComplete = new AutoSuggest(this, main);
	}

	/**
	 * Fills the pickup from the last address that the geocoder found at the map's centre and
	 * empties the rest of the form.
	 */
	public void setupForm() {
		etFromAddress.setText(main.geoCoder.street);
		etFromHouseNo.setText(main.geoCoder.house_no);
		etFromCity.setText(main.geoCoder.city);
		etToAddress.setText("");
		etToHouseNo.setText("");
		etToCity.setText("");
		etDetails.setText("");
		spinnerPassengerCount.setSelection(0);
	}

	/**
	 * The pickup is always required, the destination only when the company's destination_required
	 * is "1". Whitespace-only counts as empty.
	 */
	public void registerService() {
		if (etFromAddress.getText().toString().trim().equals("") || etFromHouseNo.getText().toString().trim().equals("")
				|| etFromCity.getText().toString().trim().equals("")
				|| ("1".equals(main.serverCommunication.destination_required)
						&& (etToAddress.getText().toString().trim().equals("") || etToHouseNo.getText().toString().trim().equals("")
								|| etToCity.getText().toString().trim().equals("")))) {
			main.confirmationDialog.displayOneButtonDialog(main.getString(R.string.all_fields_must_be_entered), main.getString(R.string.notification), null);
			return;
		}

		// Blocks a second order while this one is sent; LayoutController enables it on each opening.
		btnRegisterService.setEnabled(false);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					final JSONObject jsonService = new JSONObject(main.serverCommunication.registerService(
							etFromAddress.getText().toString(), etFromHouseNo.getText().toString(), etFromCity.getText().toString(),
							etToAddress.getText().toString(), etToHouseNo.getText().toString(), etToCity.getText().toString(),
							spinnerPassengerCount.getSelectedItem().toString(), etDetails.getText().toString()));

					main.mHandler.post(new Runnable() {
						public void run() {
							try {
								if (jsonService.getString("response").equals("ok")) {
									main.layout_controller.viewRegisterServiceAssigned(jsonService.getString("service_number"));
									main.activeService.checkServiceStatus(jsonService.getString("service_number"));
									return;
								}
								btnRegisterService.setEnabled(true);
								if (jsonService.getString("response").equals("connectionError")) {
									main.confirmationDialog.displayNoInternetConnectionTryAgain();
								} else if (jsonService.getString("response").equals("userBlacklisted")) {
									main.confirmationDialog.displayUserBlackListed();
								} else if (jsonService.getString("response").equals("imeiBlocked")) {
									main.confirmationDialog.displayImeiBlocked();
								}
							} catch (Exception ex) {
								main.DebugLog("RegSrv2", ex.toString(), true);
							}
						}
					});
				} catch (Exception ex) {
					main.DebugLog("RegSrv1", ex.toString(), true);
				}
			}
		});
		t.start();
	}
}
