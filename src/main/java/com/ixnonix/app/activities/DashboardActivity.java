/*
 * Main dashboard that hosts the app's tabs and ends the session on logout, idle timeout or back.
 * Files and favorites tabs are always added; account, theftguard and settings tabs depend on
 * ApplicationManager flags. Each tab's icon and label views are recorded so an orientation change
 * can show icons in portrait and labels in landscape. Every user interaction restarts an idle
 * countdown that calls logout when it expires, and a successful logout clears the stored
 * preferences and file cache before returning to MainActivity. The back key deletes the app's
 * folder on external storage and then kills the process, unless a successful logout has already
 * run.
 */
package com.ixnonix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogoutResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**This is the definition of class DashboardActivity
 * Dashboard class is the main tab controller view (controller) of the application - 
 * this is the class that manages at main level all the tabs, exit and watches for changes. 
 * 
 *
 */
public class DashboardActivity extends AbstractDashboardActivity {
	/**
	 * Assigned in setupTabHost, which must run after setContentView and before any setupTab call.
	 */
	private TabHost mTabHost;
	/**
	 * Filled in createTabView, one icon and one label per tab, and toggled together in
	 * onConfigurationChanged.
	 */
	private List<ImageView> imageTabs = new ArrayList<ImageView>();
	private List<TextView> textTabs = new ArrayList<TextView>();
	/**
	 * Cleared only after a successful logout, so removeFiles then skips killing the process.
	 */
	private boolean allowFinish = true;

	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
	}

	/**
	 * Created with the activity on the main thread, so the idle logout runs on the UI thread.
	 */
	Handler _idleHandler = new Handler();

	Runnable _idleRunnable = new Runnable() {
		@Override
		public void run() {
			logout();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Landscape hides every icon and shows every label; any other orientation does the
		// reverse.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			for (int i = 0; i < imageTabs.size(); i++) {
				imageTabs.get(i).setVisibility(View.GONE);
			}
			for (int i = 0; i < textTabs.size(); i++) {
				textTabs.get(i).setVisibility(View.VISIBLE);
			}
		} else {
			for (int i = 0; i < imageTabs.size(); i++) {
				imageTabs.get(i).setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < textTabs.size(); i++) {
				textTabs.get(i).setVisibility(View.GONE);
			}
		}
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first, which purges cached files when local caching is off before
		// any tab is built.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		setupTabHost();

		// Files Tab
		Intent vaults;
		// Tabs appear in the order they are added; the settings tab is tied to the local-caching
		// flag, not to a separate settings flag.
		vaults = new Intent().setClass(this, BrowserActivityGroup.class);
		setupTab(new TextView(this),
				getResources().getString(R.string.title_btn_fileservers),
				R.drawable.ic_menu_browse, vaults);

		// Favorites Tab
		Intent favorites;
		favorites = new Intent().setClass(this, FavoritesActivity.class);
		setupTab(new TextView(this),
				getResources().getString(R.string.title_btn_offline_files_list),
				R.drawable.ic_menu_favorites, favorites);

		if (ApplicationManager.getInstance().getAllowAccountInfo()) {
			// My Account Tab
			Intent account;
			account = new Intent().setClass(this, MyAccountActivity.class);
			setupTab(new TextView(this),
					getResources().getString(R.string.title_btn_account),
					R.drawable.ic_menu_account, account);
		}

		if (ApplicationManager.getInstance().getAllowTheftguard()) {
			// Theftguard Tab
			Intent theftguard;
			theftguard = new Intent().setClass(this, TheftguardActivity.class);
			setupTab(new TextView(this),
					getResources().getString(R.string.title_btn_theftguard),
					R.drawable.ic_menu_theftguard, theftguard);
		}

		if (ApplicationManager.getInstance().getAllowLocalCaching()) {
			// Settings Tab
			Intent settings;
			settings = new Intent().setClass(this, SettingsActivity.class);
			setupTab(new TextView(this),
					getResources().getString(R.string.title_btn_settings),
					R.drawable.ic_menu_settings, settings);
		}

		// Marks the dashboard as active in the session state.
		SessionManager.getInstance().setActiveDashboard(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Drops any pending idle logout so it cannot fire while the activity is stopped.
		_idleHandler.removeCallbacks(_idleRunnable);
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// A timeout of 0 disables idle logout; otherwise each interaction restarts the full
		// countdown.
		if (ApplicationManager.getInstance().getSessionTimoutMinutes() != 0)
			delayedIdle(ApplicationManager.getInstance()
					.getSessionTimoutMinutes());

	}

	private void delayedIdle(int delayMinutes) {
		_idleHandler.removeCallbacks(_idleRunnable);
		// Minutes become milliseconds in int arithmetic, e.g. 15 gives 15 * 60000 = 900000 ms;
		// values above 35791 minutes overflow int.
		_idleHandler.postDelayed(_idleRunnable, (delayMinutes * (1000 * 60)));
	}

	/**
	 * This creates and adds a tab to the tabs array.
	 */
	private void setupTab(final View view, final String tag, final int image,
			Intent intent) {
		// The same string serves as the tab spec's tag and as the label drawn by createTabView.
		View tabview = createTabView(mTabHost.getContext(), tag, image);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(intent));
	}

	/**
	 * Creates the visual view of the tabs
	 */
	private View createTabView(final Context context, String text, int image) {
		// Each inflated indicator adds exactly one label and one icon to the lists used for
		// orientation switching.
		View view = LayoutInflater.from(context).inflate(
				R.layout.dashboard_tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		textTabs.add(tv);

		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setImageResource(image);
		imageTabs.add(iv);

		return view;
	}

	/**
	 * Logout from Ixnonix server/account.
	 * 
	 */
	public void logout() {
		// Logs out with the token currently held by SessionManager.
		new LogoutTask().execute(SessionManager.getInstance()
				.getSessionToken());

	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returned = false;
		// Back is consumed here, so the default back handling never runs; all other keys fall
		// through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			removeFiles();
			returned = true;
		} else
			returned = super.onKeyDown(keyCode, event);

		return returned;
	}

	private class LogoutTask extends AsyncTask<String, String, Void> {

		/**
		 * Stays null when the logout call throws, in which case onPostExecute only dismisses the
		 * loading dialog.
		 */
		LogoutResponse response = null;

		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				response = APIController.Logout(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void status) {
			removeDialog(LOADING_DIALOG);
			if (response != null) {
				// A failed logout shows the error and leaves the session and dashboard unchanged.
				if (response.getStatus() != 1) {
					showError(response.getStatus());
				} else {
					// Clearing allowFinish first means a later back press deletes files but no
					// longer kills the process. The stored "LOGON" and
					// "MobileDeviceControlSettings" preferences are then cleared, the session goes
					// offline and the file cache is shut down before MainActivity opens.
					allowFinish = false;
					SessionManager.getInstance().clearLogonPreferences(
							"LOGON");
					SessionManager.getInstance().clearLogonPreferences(
							"MobileDeviceControlSettings");
					SessionManager
							.getInstance()
							.setConnectionStatus(SessionManager.CONNECTION_OFFLINE);
					removeDialog(LOADING_DIALOG);
					FileCache.cleanPublicFiles();
					FileCache.shutdown();
					startActivity(new Intent(getApplicationContext(),
							MainActivity.class));
					finish();
				}
			}
		}
	}
	
	
	private void removeFiles(){
		try {
            // Only runs when external storage is mounted; the folder is the storage root plus the
            // URI-encoded app name, so a space in the name becomes "%20" in the path.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Uri.encode(getResources().getString(R.string.app_name)) + "/");
                if (appDir.exists()) {
                	DeleteRecursive(appDir);
                 }
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		 finally {
			 // In finally, so the process is killed even if deletion throws, unless a successful
			 // logout has cleared allowFinish.
			 if (allowFinish)
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * This method is called recursive for deleting files or directorys off the sdcard
	 * 
	 * @param folder
	 */
	private void DeleteRecursive(File folder) {
        // Depth first: each subfolder is emptied before it is deleted, and the folder itself goes
        // last, since File.delete does not remove a non-empty directory. A plain file passed in is
        // left untouched.
        if (folder.isDirectory()) {
        String[] files = folder.list();
        for (int i=0; i<files.length;i++)
        	{
        	File temp= new File(folder,files[i]);
        	if (temp.isDirectory())
        	{
        		DeleteRecursive(temp);
        	}
        	else
        	{
        		temp.delete();
        	}
        	}
        folder.delete();
      }
    }
}
