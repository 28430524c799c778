/*
 * Base tab activity that switches the user between the online and offline dashboards as
 * connectivity changes. On creation it first deletes every cached file when local caching is not
 * allowed. While resumed, a connectivity receiver reacts to connect and disconnect broadcasts. A
 * connect seen by an offline OfflineDashboard logs on in the background with the cached
 * credentials; on success it stores the token, marks the session online and replaces itself with
 * DashboardActivity. A disconnect seen by an online DashboardActivity schedules a 4-second check
 * on the activity's timer that may mark the session offline and open OfflineDashboard.
 */
package com.ixnonix.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixnonix.app.activities.custom.IxnonixTabActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**This is the definition of class AbstractDashboard. This activity is
 * the base class for main dashboards of the app (DashboardActivity, OfflineDashboard)	
 * This class is responsible for monitoring connectivity status and act accordingly. 
 * 
 *
 */
public class AbstractDashboardActivity extends IxnonixTabActivity {
	/**
	 * Same instance is registered in onResume and unregistered in onPause, so broadcasts are only
	 * handled while this activity is in the foreground.
	 */
	private NetworkSwitcher networkSwitcher;
	/**
	 * Runs the delayed go-offline checks off the UI thread; cancelled in onDestroy.
	 */
	private Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		networkSwitcher = new NetworkSwitcher();
		timer = new Timer();
		// The purge runs before super.onCreate, so it happens on every creation of either
		// dashboard, before any tab content is built.
		if (!ApplicationManager.getInstance().getAllowLocalCaching()) {
			List<FileCache.CachedFile> cachedFiles = FileCache.getFileCache().getCachedFiles();
			if (cachedFiles.size() > 0) {
				for (FileCache.CachedFile localFile : cachedFiles) {
					localFile.delete();
				}
			}
		}
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		// Must stay paired with the unregister in onPause; registering here without that would
		// leave a second registration on each resume.
		registerReceiver(networkSwitcher, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterReceiver(networkSwitcher);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancelling discards any go-offline task still pending, so a disconnect shortly before
		// destruction cannot start OfflineDashboard afterwards.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Auto login to the server. This is triggered by
	 * a change in the connectivity status	*
	 */
	private class LoginTask extends AsyncTask<String, String, Integer> {
		/**
		 * Kept in a field so onPostExecute can read the token; only the status code is passed
		 * through as the task result.
		 */
		private LogonResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			String email = params[0];
			String password = params[1];
			response = APIController.Logon(email, password);

			// A status of 1 is treated as success; the certificate download then happens on this
			// background thread, before onPostExecute runs.
			if (response.getStatus() == 1) {
				LocalAuthHelper.downloadCertificate(email, response.getToken(),
						getApplicationContext());

			}

			return response.getStatus();
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Any status other than 1 leaves the user on the offline dashboard with no message.
			if (status == 1) {
				List<Extra> list = new ArrayList<Extra>();
				list.add(new Extra("token", response.getToken()));
				SessionManager.getInstance().savePreferences("SESSION", list);
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);
				startActivity(new Intent(getApplicationContext(),
						DashboardActivity.class));
				finish();

			}
		}
	}

	/**
	 * Receiver that is monitoring the connectivity status.
	 * 
	 * 
	 */
	private class NetworkSwitcher extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo.isConnected()) {
					System.out.println("Network connected");

					// Only an offline session shown in OfflineDashboard tries to log on;
					// savePoliciesFromSettings runs right after the task is started, without
					// waiting for the logon result.
					if (SessionManager.getInstance().getConnectionStatus() == SessionManager.CONNECTION_OFFLINE
							&& AbstractDashboardActivity.this instanceof OfflineDashboard) {
						try {
							new LoginTask().execute(FileCache.getFileCache()
									.getEmail(), FileCache.getFileCache()
									.getPassword());
							ApplicationManager.getInstance()
									.savePoliciesFromSettings();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					System.out.println("Network disconnected");
					// A disconnect only matters for an online session shown in DashboardActivity;
					// other combinations are ignored.
					if (SessionManager.getInstance().getConnectionStatus() == SessionManager.CONNECTION_ONLINE
							&& AbstractDashboardActivity.this instanceof DashboardActivity) {
						TimerTask goOffline = new TimerTask() {
							@Override
							public void run() {
								ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo network = connMgr
										.getActiveNetworkInfo();
								// The active network is read again when the task fires, so a
								// connection that came back within the 4000 ms window keeps the
								// session online.
								if ((network == null || !network.isConnected())
										&& SessionManager.getInstance().getConnectionStatus() == SessionManager.CONNECTION_ONLINE) {
									SessionManager
											.getInstance()
											.setConnectionStatus(SessionManager.CONNECTION_OFFLINE);
									startActivity(new Intent(
											getApplicationContext(),
											OfflineDashboard.class));
									finish();
								}
							}
						};
						// Each disconnect event schedules its own task on the shared timer; a task
						// that finds the session already offline does nothing.
						timer.schedule(goOffline, 4000);
					}
				}
			}
		}
	}

}
