package com.ixnonix.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.TheftguardLocationManager;

/**This is the definition of class IxnonixApplication
 * Provides a global context without using references for every object
 * 
 *
 */
public class IxnonixApplication extends Application {
	private static Context mContext;

	static{
	// Loads the native chilkat library once, when the class is first used, before any onCreate
	// code runs.
	System.loadLibrary("chilkat");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the managers below are touched, so that getContext() is non-null for them
		// during startup.
		mContext = this;
		// Whatever activity comes first (a share starts UploadActivity), the cache has a context
		FileCache.setContext(getApplicationContext());
		ApplicationManager.getInstance();
		InstallationManager.id(getApplicationContext());
		
		// Location tracking starts with the process and is only disconnected in onTerminate.
		TheftguardLocationManager.getInstance().connect();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	public void onTerminate() {
		// Public cached files are removed before the cache is shut down, since the cleanup needs
		// the cache.
		FileCache.cleanPublicFiles();
		FileCache.shutdown();
		TheftguardLocationManager.getInstance().disconnect();
		super.onTerminate();
	}

	/** Gets the parent application Context.
	 * @return Context
	 */
	public static Context getContext() {
		return mContext;
	}
}
