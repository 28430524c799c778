/*
 * Builds the offline-mode dashboard as tabs: offline files, the offline browser, and a settings
 * tab only when local caching is allowed. Each tab indicator is an inflated layout with a label
 * and an icon, and both views are collected so that rotating the device shows labels in landscape
 * and icons in other orientations. Logout clears the stored logon preferences, opens the server
 * address or login screen depending on the stored authentication method, shuts the file cache down
 * and closes the dashboard.
 */
package com.ixnonix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.util.ArrayList;
import java.util.List;

public class OfflineDashboard extends AbstractDashboardActivity {
	
	private TabHost mTabHost;
	/**
	 * Filled by createTabView, one entry per tab, in the same order as textTabs.
	 */
	private List<ImageView> imageTabs = new ArrayList<ImageView>();
	private List<TextView> textTabs = new ArrayList<TextView>();

	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The TabHost must be set up before setupTab adds any tab.
		mTabHost.setup();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_browse_offline, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res;

		// The logout item is handled here; any other item goes to the superclass.
		if (item.getItemId() == R.id.menu_logout) {
			logout();
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// In landscape only the labels are shown; in any other orientation only the icons are
		// shown.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			for (int i = 0; i < imageTabs.size(); i++)
				imageTabs.get(i).setVisibility(View.GONE);

			for (int i = 0; i < textTabs.size(); i++)
				textTabs.get(i).setVisibility(View.VISIBLE);
		} else {
			for (int i = 0; i < imageTabs.size(); i++)
				imageTabs.get(i).setVisibility(View.VISIBLE);

			for (int i = 0; i < textTabs.size(); i++)
				textTabs.get(i).setVisibility(View.GONE);

		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);
	
		// Must come before any setupTab call, which reads mTabHost.
		setupTabHost();
		

		Intent favorites = new Intent().setClass(this, FavoritesActivity.class);		
		setupTab(new TextView(this), getResources().getString(R.string.title_btn_offline_files_list), R.drawable.ic_menu_favorites, favorites);
	
		Intent browse = new Intent().setClass(this, OfflineBrowserActivity.class);
		setupTab(new TextView(this), getResources().getString(R.string.title_btn_offline_files_browse), R.drawable.ic_menu_browse, browse);
	
		// The settings tab is added only when local caching is allowed.
		if(ApplicationManager.getInstance().getAllowLocalCaching()){
			Intent settings = new Intent().setClass(this,
					SettingsActivity.class);
			setupTab(new TextView(this), getResources().getString(
					R.string.title_btn_settings), R.drawable.ic_menu_settings,
					settings);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	private void setupTab(final View view, final String tag, final int image,
			Intent callIntent) {
		
		
		View tabview = createTabView(mTabHost.getContext(), tag, image);
		
		
		// The label text also serves as the tab's tag.
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(callIntent));

	}
	
	private View createTabView(final Context context, final String text,
			final int image) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dashboard_tabs_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		// Stored so onConfigurationChanged can change its visibility later.
		textTabs.add(tv);
		
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setImageResource(image);
		imageTabs.add(iv);
		return view;

	}
	
	public void logout() {
		
		// The stored authentication method, read before LOGON is cleared, decides whether the user
		// goes back to server entry or to the login screen.
		String authMethod = SessionManager.getInstance().getStoredAuthMethod();
		
		// Clears both the LOGON and MobileDeviceControlSettings preference groups, after the auth
		// method has already been read.
		SessionManager.getInstance().clearLogonPreferences("LOGON");
		SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");
		
		// Basic authentication returns the user to the server address screen; any other method
		// opens the login screen.
		if(authMethod.equals(AuthenticationMethod.BasicAuthentication.toString())){
			startActivity(new Intent(getApplicationContext(),  ServerUrlActivity.class));	
		}else{
			startActivity(new Intent(getApplicationContext(),  LoginActivity.class));	
		}
		
		//Clean the cache
        FileCache.shutdown();
        // Public cached files are removed after the cache has been shut down.
        FileCache.cleanPublicFiles();
        
		// Closes the dashboard so that Back from the next screen does not return here.
		finish();

	}
}
