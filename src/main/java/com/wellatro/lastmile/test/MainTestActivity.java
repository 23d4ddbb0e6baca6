/*
 * Presents a debug menu whose rows either toggle a runtime setting in place or launch another
 * activity by class name. A static ordered map pairs each visible title with an action key. The
 * toggle rows use the keys "log", "api" and "maa"; every other value is a class name. onCreate
 * copies the map's keys into titles, so a clicked row position maps back to its entry. The
 * listener then flips Logger2's level, the ApiConfig host or the SettingsManager flag and relabels
 * the tapped row, or starts the named activity.
 */
package com.wellatro.lastmile.test;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.ApiConfig;
import unnamed.Logger2;
import unnamed.SettingsManager;

public class MainTestActivity extends ListActivity {

	/**
	 * Insertion order is the row order on screen. The three toggle titles are chosen once, when
	 * the class is loaded, from the state at that moment.
	 */
	private static Map<String, String> entries = new LinkedHashMap<String, String>();
	static {
		entries.put("Internal Version Info", "InternalVersionInfoActivity");
		entries.put("Test Screen Resolution", "TestScreenActivity");
		entries.put("Sign Out", "com.wellatro.lastmile.ui.settings.LoginActivity");
		if (Logger2.getLevel() == Log.VERBOSE)
			entries.put("Log Level VERBOSE (switch to DEBUG)", "log");
		else
			entries.put("Log Level DEBUG (switch to VERBOSE)", "log");
		
		if(ApiConfig.getApiHost().startsWith("http://a3.api.example"))
			entries.put("a3 (click to switch a1)", "api");
		else
			entries.put("a1 (click to swith a3)","api");
		if(SettingsManager.getInstance().isMaaEnabled())
			entries.put("maa enabled (click to disable)", "maa");
		else
			entries.put("maa disabled (click to enbale)", "maa");
	}
	
	private String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Row i shows titles[i], which is the i-th key of entries in insertion order.
		titles = new String[entries.size()];
		entries.keySet().toArray(titles);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, titles);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(itemClickListener);
	}
	
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
			Logger2.info("MainTestActivity", "item " + position + " clicked.");
			if (position >= entries.size())
				return;

			String name = entries.get(titles[position]);
			// A toggle rewrites only the tapped row's text; the map keys keep their load-time
			// titles, so lookups by titles[position] still find the entry.
			if(name.equals("log")){
				if(Logger2.getLevel() == Log.VERBOSE){
					Logger2.setLevel(Log.DEBUG);
					((TextView)view).setText("Log Level DEBUG (switch to VERBOSE)");
				}else{
					Logger2.setLevel(Log.VERBOSE);
					((TextView)view).setText("Log Level VERBOSE (switch to DEBUG)");
				}
			}else if(name.equals("api")){
				if(ApiConfig.getApiHost().startsWith("http://a3.api.example")){
					ApiConfig.setApiHost("http://a1.api.example/Website/");
					((TextView)view).setText("a1.api.example (click to swith a3)");
				}else{
					ApiConfig.setApiHost("http://a3.api.example/Website/");
					((TextView)view).setText("a3.api.example (click to switch a1)");
				}
			}else if(name.equals("maa")){
				if(SettingsManager.getInstance().isMaaEnabled()){
					SettingsManager.getInstance().setMaaEnabled(false);
					((TextView)view).setText("maa disabled (click to enable, Reboot phone to effect)");
				}else{
					SettingsManager.getInstance().setMaaEnabled(true);
					((TextView)view).setText("maa enabled (click to disable, Reboot phone to effect)");
				}
			} else {
				name = entries.get(titles[position]);
				// Short names resolve in the test package. For example, "TestScreenActivity"
				// becomes "com.wellatro.lastmile.test.TestScreenActivity". Names already under
				// com.wellatro.lastmile are used unchanged.
				if (!name.startsWith("com.wellatro.lastmile"))
					name = "com.wellatro.lastmile.test." + name;
				
				// Signing out clears the current user's stored login and unsets the user in
				// AccountManager before the login screen is started.
				if (titles[position].equals("Sign Out")) {
					AccountManager.getInstance().getCurrentUser().clearLoginInfo();
					AccountManager.getInstance().setCurrentUser(null);
				}
								
				Class<?> activity = null;
				Intent intent = null;
				try {
					activity = Class.forName(name);
					// For "Sign Out" the value is already a fully qualified class name, so it is
					// loaded unchanged and the intent targets that class directly.
					intent = new Intent(MainTestActivity.this, activity);
					if (titles[position].equals("Best News")) {
						intent.putExtra("source_type", 1);
					}					
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		}
	};
	
	
		
}
