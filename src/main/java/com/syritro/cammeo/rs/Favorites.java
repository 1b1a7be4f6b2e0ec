/*
 * Lists the user's saved routes and applies a chosen one to the service registration form.
 * loadFavorites clears the list and fetches the favorites on a worker thread. Back on the main
 * thread, through main's handler, it parses each entry into a Favorites_item and shows them
 * through a FavoritesAdapter. Tapping an entry copies its addresses and details into the register
 * form, sets routing values on main's server communication object and records the entry's id.
 * setFavoriteButtonState keeps the star button, the form's is_favorite flag and that id in step.
 */
package com.syritro.cammeo.rs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welnovo.favorites.FavoritesAdapter;
import com.welnovo.favorites.Favorites_item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Favorites {

	Main main;
	ListView lvFavorites;
	ProgressBar spinnerLoading;
	ImageButton btnFavoriteStar;
	
	public Favorites(Main main) {

		this.main = main;
		
		this.spinnerLoading = (ProgressBar) main.findViewById(R.id.lay_favorites_spinnerLoading);
		this.lvFavorites = (ListView) main.findViewById(R.id.lay_favorites_lvFavorites);
		this.btnFavoriteStar = (ImageButton) main.findViewById(R.id.lay_order_form_btn_add_fav);
		
		lvFavorites.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				// position indexes favorites directly; the adapter was built from a copy of this
				// same list.
				if (position >= 0){
					
					// setupForm runs first, so the favorite's values are written into a form that
					// is already prepared.
					main.registerForm.setupForm();
					
					Favorites_item favorite = favorites.get(position);
					
					main.registerForm.etFromAddress.setText(favorite.from_address);
					main.registerForm.etFromHouseNo.setText(favorite.from_house_no);
					main.registerForm.etFromCity.setText(favorite.from_city);
					
					main.registerForm.etToAddress.setText(favorite.to_address);
					main.registerForm.etToHouseNo.setText(favorite.to_house_no);
					main.registerForm.etToCity.setText(favorite.to_city);
					
					main.registerForm.etDetails.setText(favorite.details);
					
					// Besides the text fields, the favorite's dispatch flags, group id, server IP
					// and port replace the values held by serverCommunication.
					main.serverCommunication.destination_required = favorite.destination_required;
					main.serverCommunication.fix_dispatch_queue = favorite.fix_dispatch_queue;
					main.serverCommunication.navigator_group_id = favorite.group_id;
					main.serverCommunication.navigator_IP = favorite.server_ip;
					main.serverCommunication.navigator_port = favorite.server_port;
					
					selected_favorite_id = favorite.id;
				
					main.layout_controller.viewRegisterServiceForm(false, true);
					
				}
				
			}
		});
	}
	
	public void setFavoriteButtonState(boolean isFav){
		if (isFav) {
			main.registerForm.is_favorite = true;
			btnFavoriteStar.setImageResource(R.drawable.remove_from_favorites);
		} else {
			main.registerForm.is_favorite = false;
			// Clearing the flag also resets the selected id to "0", its starting value. For
			// example, false gives is_favorite false, id "0" and the add icon; true keeps the id
			// of the last tapped entry.
			selected_favorite_id = "0";
			btnFavoriteStar.setImageResource(R.drawable.add_to_favorite);
		}		
	}
	
	/**
	 * Filled only on the main thread by loadFavorites, and read by position in the item click
	 * handler.
	 */
	List<Favorites_item> favorites = new ArrayList<Favorites_item>();
	
	public void loadFavorites() {
		
		// Removing the adapter first means old rows can't be tapped while the new list loads.
		lvFavorites.setAdapter(null);
		spinnerLoading.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					final JSONObject jsonFavs = new JSONObject(main.serverCommunication.getFavorites());
					
					main.mHandler.post(new Runnable(){
						public void run(){
							try{
								spinnerLoading.setVisibility(View.GONE);
								
								if(jsonFavs.getString("response").equals("connectionError")){
									// On a connection error the list keeps no adapter, the retry
									// notice is shown, and the user is taken back to the map.
									main.confirmationDialog.displayNoInternetConnectionTryAgain();
									main.layout_controller.viewRegisterServiceMap();
								}
								else if(jsonFavs.getString("response").equals("ok")){
									
									favorites.clear();
									
									// With an empty array the user is sent to the map, and the
									// code below still sets an empty adapter.
									if(jsonFavs.getJSONArray("data").length() == 0){
										main.showToast(main.getString(R.string.favorite_no_favorites_added));
										main.layout_controller.viewRegisterServiceMap();
									}
									else{
										// A missing key, or a from_lat or from_lng that is not a
										// number, throws and ends the loop; the catch below drops
										// the items read so far.
										for(int i = 0; i < jsonFavs.getJSONArray("data").length(); i++){
											Favorites_item item = new Favorites_item();
											
											item.destination_required 	= jsonFavs.getJSONArray("data").getJSONObject(i).getString("destination_required");
											item.fix_dispatch_queue 	= jsonFavs.getJSONArray("data").getJSONObject(i).getString("fix_dispatch_queue");
											item.from_address 			= jsonFavs.getJSONArray("data").getJSONObject(i).getString("from_address");
											item.from_city 				= jsonFavs.getJSONArray("data").getJSONObject(i).getString("from_city");
											item.from_house_no 			= jsonFavs.getJSONArray("data").getJSONObject(i).getString("from_house_no");
											item.group_id 				= jsonFavs.getJSONArray("data").getJSONObject(i).getString("group_id");
											item.group_name 			= jsonFavs.getJSONArray("data").getJSONObject(i).getString("group_name");
											item.id 					= jsonFavs.getJSONArray("data").getJSONObject(i).getString("id");
											item.passenger_count 		= jsonFavs.getJSONArray("data").getJSONObject(i).getString("passenger_count");
											item.server_ip 				= jsonFavs.getJSONArray("data").getJSONObject(i).getString("server_ip");
											item.server_port 			= jsonFavs.getJSONArray("data").getJSONObject(i).getString("server_port");
											item.to_address 			= jsonFavs.getJSONArray("data").getJSONObject(i).getString("to_address");
											item.to_city 				= jsonFavs.getJSONArray("data").getJSONObject(i).getString("to_city");
											item.to_house_no 			= jsonFavs.getJSONArray("data").getJSONObject(i).getString("to_house_no");
											item.details 				= jsonFavs.getJSONArray("data").getJSONObject(i).getString("details");
											
											item.from_lat				= jsonFavs.getJSONArray("data").getJSONObject(i).getDouble("from_lat");
											item.from_lng				= jsonFavs.getJSONArray("data").getJSONObject(i).getDouble("from_lng");
											
									        favorites.add(item);
										}
									}
									
									// The adapter gets an array copy of the list, which matches
									// favorites until the next load clears it.
									FavoritesAdapter adapter = new FavoritesAdapter(main, R.layout.layout_favorite_item, favorites.toArray(new Favorites_item[favorites.size()]));
									lvFavorites.setAdapter(adapter);
									
								}
							}catch(Exception e){
								main.DebugLog("lf2", e.toString(), true);
								// A reply that can't be read is handled like a lost connection.
								favorites.clear();
								main.confirmationDialog.displayNoInternetConnectionTryAgain();
								main.layout_controller.viewRegisterServiceMap();
							}
						}
					});
				} catch (Exception e) {
					// If fetching or parsing the reply throws here, nothing is posted: the error
					// is only logged and the spinner stays visible.
					main.DebugLog("lf1", e.toString(), true);
				}

			}

		});

		thread.start();
		
	}

	/**
	 * "0" means no favorite is selected. It is set from a tapped entry and reset when the star
	 * shows the item as not a favorite.
	 */
	String selected_favorite_id = "0";
	
	public void saveToFavorite() {
	}

}
