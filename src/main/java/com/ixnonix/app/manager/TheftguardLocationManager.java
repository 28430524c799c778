package com.ixnonix.app.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;

import java.io.File;

/**
 * Singleton that follows the device's position for theft guard, and wipes the app's local data
 * when the service says that this device was reported stolen.
 */
public class TheftguardLocationManager implements LocationListener {

	/**
	 * Created eagerly when the class loads.
	 */
	private static final TheftguardLocationManager instance = new TheftguardLocationManager();

	/**
	 * Updates come at most about every 60 000 ms and after 50 m of movement.
	 */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 50;

	private Location location;

	public static TheftguardLocationManager getInstance() {
		return instance;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) IxnonixApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts location updates from every enabled provider.
	 */
	public void connect() {
		LocationManager lm = getLocationManager();
		// Only providers enabled now are asked; one enabled later is not picked up, since
		// onProviderEnabled does nothing.
		for (String provider : lm.getProviders(true)) {
			try {
				// Callbacks run on the main looper whichever thread calls connect.
				lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.d("Location Services", "No permission for " + provider);
			}
		}
	}

	public void disconnect() {
		getLocationManager().removeUpdates(this);
	}

	/**
	 * The last position that an update gave, else the newest one that a provider knows; null when
	 * none is known.
	 */
	public Location getLocation() {
		// Once a position is held, last-known lookups stop, and only onLocationChanged replaces
		// it. Among providers the one with the newest getTime wins.
		if (location == null) {
			LocationManager lm = getLocationManager();
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		}
		return location;
	}

	/**
	 * The device was reported stolen: the stored logons, settings, certificates and the file cache
	 * go, then the service is told that the wipe succeeded.
	 */
	public void reportedAsStolen() {
		Context context = IxnonixApplication.getContext();
		// Caught so that a failure here still lets the rest of the wipe run.
		try {
			FileCache.cleanPublicFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The cache is shut down before its storage preferences are cleared.
		FileCache.shutdown();
		for (String prefs : new String[] { SessionManager.PREFS_LOGON, SessionManager.PREFS_SESSION,
				ApplicationManager.PREFS_SETTINGS, FileCache.STORAGE_PREFERENCES }) {
			SessionManager.getInstance().clearLogonPreferences(prefs);
		}
		// getDir creates the folder if it is missing; only its contents are removed.
		deleteContents(context.getDir("certs", Context.MODE_PRIVATE));
		// getExternalCacheDir is null when external storage is unavailable, and deleteContents
		// accepts null.
		deleteContents(context.getExternalCacheDir());
		String[] databases = context.databaseList();
		for (String database : databases) {
			context.deleteDatabase(database);
		}

		// Runs off the main thread after the local deletes, whatever their results, since those
		// results are not checked.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				APIController.TheftGuardSuccess();
				return null;
			}
		}.execute();
	}

	private static void deleteContents(File dir) {
		// listFiles is null for a plain file or on an I/O error, which ends the recursion.
		// Children go before their folder because a non-empty folder cannot be deleted.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteContents(file);
				file.delete();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
