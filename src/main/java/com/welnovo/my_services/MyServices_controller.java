/*
 * Loads the user's past services and shows them in a ListView. showMyServices switches to the
 * services screen with a spinner, fetches JSON on a background thread through
 * main.serverCommunication, then posts the parsing and UI work back through main.mHandler. A
 * connectionError reply shows a retry dialog and returns to the map; an empty list shows a toast
 * and returns to the map; otherwise the items are bound with MyServiceAdapter.
 */
package com.welnovo.my_services;

import android.widget.ListView;
import android.widget.ProgressBar;

import com.syritro.cammeo.rs.Main;
import com.syritro.cammeo.rs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyServices_controller {
	public Main main;
	public ListView lvMyServices;
	public ProgressBar progressBar;
	
	/**
	 * The views are looked up in the activity, so its layout must already contain them;
	 * findViewById returns null otherwise.
	 */
	public MyServices_controller (Main mainActivity)
	{
		this.main = mainActivity;
		lvMyServices = (ListView)mainActivity.findViewById(R.id.lay_lvMyServices);
		progressBar = (ProgressBar)mainActivity.findViewById(R.id.lay_myServicesProgress);
	}
	
	public void showMyServices ()
	{
		progressBar.setVisibility(ProgressBar.VISIBLE);
		main.layout_controller.viewMyServices(); 
		// Removing the old adapter keeps the previous results from showing while the new request
		// runs.
		lvMyServices.setAdapter(null);
		
		// loading my services in a new thread
  		Thread th;
        // The network call blocks, so it runs on its own thread; Android does not allow network
        // access on the UI thread.
        th = new Thread(new Runnable() {
            public void run() {
                try {
                	
                	// recive my services
      	            final JSONObject myServicesJson = new JSONObject(main.serverCommunication.getMyServices());
      	         
      	            // Views may only be changed on the UI thread, so all parsing and display
      	            // happen in a Runnable posted to the main handler.
      	            main.mHandler.post(new Runnable() {
      	                public void run() {
      	                	try{
      	                		progressBar.setVisibility(ProgressBar.GONE);
      	                		
      	                		// connection error
      	                		if(myServicesJson.getString("response").equals("connectionError")){
      	                			main.confirmationDialog.displayNoInternetConnectionTryAgain();
      	                			main.layout_controller.viewRegisterServiceMap(); 
      	                			return;
      	                		}
      	                		
      	                		// services received
      	                		if(myServicesJson.getString("response").equals("ok"))
      	                		{
      	                			
      	                			List<MyService_item> items = new ArrayList<MyService_item>();	                			
      	                			JSONArray ar = myServicesJson.getJSONArray("final_data");
      	                			if(ar.length() != 0)
      	                			{
      	                				// Each entry must contain all ten keys; a missing one
      	                				// makes getString throw, the catch below logs it, and
      	                				// nothing is shown.
      	                				for(int i = 0; i < ar.length(); i ++)
          	                        {
          	                        	MyService_item item = new MyService_item();
          	                        	item.from_address = ar.getJSONObject(i).getString("from_address");
          	                        	item.from_city = ar.getJSONObject(i).getString("from_city");
          	                        	item.from_house_no = ar.getJSONObject(i).getString("from_house_no");
          	                        	item.group_name = ar.getJSONObject(i).getString("group_name");
          	                        	item.time_entered = ar.getJSONObject(i).getString("time_entered");
          	                        	item.to_address = ar.getJSONObject(i).getString("to_address");
          	                        	item.to_city = ar.getJSONObject(i).getString("to_city");
          	                        	item.price = ar.getJSONObject(i).getString("price");
          	                        	item.to_house_no = ar.getJSONObject(i).getString("to_house_no");
          	                        	item.currency = ar.getJSONObject(i).getString("currency");
                                        items.add(item);
          	                        }
          	                        
          	                        // Setowanie adaptera
          	                        MyServiceAdapter adapter = new MyServiceAdapter(main, 
                                            R.layout.layout_my_service_item, 
                                            items.toArray(new MyService_item[items.size()]));
                                    
          	                        lvMyServices.setAdapter(adapter);
      	                			}
      	                			else
      	                			{
      	                				// no services to display
      	                				main.showToast(main.getString(R.string.my_service_no_services));
      	                				// With no services, the map screen is shown again instead
      	                				// of an empty list.
      	                				main.layout_controller.viewRegisterServiceMap();
      	                			}
      	                		}
      	                	}
      	                	catch(Exception ex)
      	                	{
      	                		// Failures while parsing or binding are only logged, leaving the
      	                		// spinner hidden and the list empty.
      	                		main.DebugLog("mySer2", ex.toString(), true);
      	                	}      	                	
      	                }
      	            });
                } catch (Exception ex) {
                	// An exception on the background thread stops before anything is posted, so
                	// the spinner stays visible.
                	main.DebugLog("mySer1", ex.toString(), true);
                }
            }
        });
        th.start();
	}
}
