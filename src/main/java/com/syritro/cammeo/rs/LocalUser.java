/*
 * Login copies the user fields from a JSON object into preferences and registers the phone number
 * as a push tag. Logout overwrites those same fields and unregisters the tag. Readers fall back to
 * placeholder defaults when nothing has been stored.
 */
package com.syritro.cammeo.rs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the signed-in user's profile in the private preference file "com.syritro.driver", with
 * one string per field.
 */
public class LocalUser {

	/**
	 * Public, so other classes can read or write these preferences directly instead of going
	 * through the getters.
	 */
	public SharedPreferences preferences;
	Main main;

	/**
	 * The activity is kept because saving and clearing go through its DebugLog method and its
	 * pushWrapper field.
	 */
	public LocalUser(Main activity) {
		main = activity;
		preferences = main.getSharedPreferences("com.syritro.driver",Context.MODE_PRIVATE);
	}

	public static String KEY_USER_ID = "user_id";
	public static String KEY_FIRST_NAME = "first_name";
	public static String KEY_LAST_NAME = "last_name";
	public static String KEY_ADDRESS = "address";
	public static String KEY_HOUSE_NUMBER = "house_number";
	public static String KEY_CITY = "city";
	public static String KEY_PHONE_NUMBER = "phone_number";
	public static String KEY_EMAIL = "email";
	public static String KEY_LANGUAGE = "language";

	/**
	 * "-1" means no signed-in user: it is the default when nothing was stored, and saveLogOutUser
	 * writes the same value on logout.
	 */
	public String getUserID() {
		return preferences.getString(KEY_USER_ID, "-1");
	}
	
	public void saveLanguage(String IsoCode) {
		main.DebugLog("LOCAL STORAGE SAVE", IsoCode, false);
		preferences.edit().putString(KEY_LANGUAGE, IsoCode).apply();
	}
	
	public String getLanguage() {
		// The default is the four-letter string "null", not a Java null, so callers must compare
		// against that text to detect an unset language.
		return preferences.getString(KEY_LANGUAGE, "null");
	}

	/**
	 * Last name comes first, with a space between the two names; with nothing stored the result is
	 * a single space.
	 */
	public String getPassengerName() {
		return preferences.getString(KEY_LAST_NAME, "")+" "+preferences.getString(KEY_FIRST_NAME, "");
	}
	
	public String getPhoneNumber() {
		return preferences.getString(KEY_PHONE_NUMBER, "-1");
	}

	/**
	 * Each field is written by its own apply(). A missing JSON key makes getString throw partway
	 * through, so the fields already written stay saved and the push tag is not registered. For
	 * example, if "city" is absent, the id, names, address and house number are kept and the rest
	 * is skipped.
	 */
	public void saveLogInSettings(JSONObject user) {
		try {
			main.DebugLog("SaveData", user.toString(), false);
			preferences.edit().putString(KEY_USER_ID, user.getString("id")).apply();
			preferences.edit().putString(KEY_FIRST_NAME, user.getString("first_name")).apply();
			preferences.edit().putString(KEY_LAST_NAME, user.getString("last_name")).apply();
			preferences.edit().putString(KEY_ADDRESS, user.getString("address")).apply();
			preferences.edit().putString(KEY_HOUSE_NUMBER, user.getString("house_no")).apply();
			preferences.edit().putString(KEY_CITY, user.getString("city")).apply();
			preferences.edit().putString(KEY_PHONE_NUMBER, user.getString("phone_number")).apply();
			preferences.edit().putString(KEY_EMAIL, user.getString("email")).apply();
			main.pushWrapper.RegisterPushTAG(user.getString("phone_number"));
		} catch (Exception ex)
		{
			main.DebugLog("LocUsr1", ex.toString(), true);
		}
	}

	/**
	 * The language key is not touched, so the chosen language survives logout.
	 */
	public void saveLogOutUser() {
		try
		{
			preferences.edit().putString(KEY_USER_ID, "-1").apply();
			preferences.edit().putString(KEY_FIRST_NAME, "").apply();
			preferences.edit().putString(KEY_LAST_NAME, "").apply();
			preferences.edit().putString(KEY_ADDRESS, "").apply();
			preferences.edit().putString(KEY_HOUSE_NUMBER, "").apply();
			preferences.edit().putString(KEY_CITY, "").apply();
			preferences.edit().putString(KEY_PHONE_NUMBER, "").apply();
			preferences.edit().putString(KEY_EMAIL, "").apply();
			main.pushWrapper.unRegisterPushTAG();
		} catch (Exception ex) {
			main.DebugLog("LocUsr2", ex.toString(), true);
		}
	}

}
