/*
 * Applies the user's language by replacing the default Locale and updating the base context's
 * resource configuration, once at construction from the stored value and again whenever
 * setLanguage is called.
 */
package com.syritro.cammeo.rs;

import android.content.res.Configuration;

import java.util.Locale;

public class LanguageSupport {
	
	
	Main main;
	
	public LanguageSupport(Main referencedActivity) {
		
		this.main = referencedActivity;
			
		
			// The text "null" marks an unsaved language.
			if (!main.localUser.getLanguage().equals("null")) {
				
				setLanguage(main.localUser.getLanguage());
			}
	
	}
	
	public void setLanguage(String language) {
		
		// A blank or whitespace-only code changes nothing.
		if (!language.trim().equals("")) {
			
			main.DebugLog("Lng1", "Language changed " + language + " !", false);
			
			Locale locale = new Locale(language); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
		    config.locale = locale;
		    main.getBaseContext().getResources().updateConfiguration(config,
		    		main.getBaseContext().getResources().getDisplayMetrics());
		}
	}

}
