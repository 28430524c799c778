/*
 * Shows on a map the location of the dashboard passed in the "dashboard" intent extra. onCreate
 * checks for Google Play services and shows their error dialog if they are unavailable; otherwise
 * it adds a MapFragment that fills the content view. Once the fragment's activity is created, it
 * hands its GoogleMap to the activity and starts GetDashboardLocationTask. The task fetches the
 * location for the dashboard's location ID and either places a marker and animates the camera to
 * it or, for coordinates of exactly 0,0, shows a dialog that closes the activity.
 */
package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixMapActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetDashboardLocationResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.GeoDashboard;
import com.ixnonix.app.types.TheftDashboard;

public class TheftguardMapActivity extends IxnonixMapActivity {
	
	private TheftDashboard dashboard;
	private GoogleMap googleMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (status != ConnectionResult.SUCCESS) {
			int requestCode = 10;
	        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
	        // On this path no map fragment is added, so no location is ever fetched.
	        dialog.show();
	    } else {
	    	setupMap();
	    }
	}
	
	private void setupMap() {
		// After rotation or process recreation the fragment manager has brought the map back.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) return;
		SupportMapFragment fragment = new MapFragment();
		getSupportFragmentManager().beginTransaction()
		.add(android.R.id.content, fragment).commit(); 
	}

	/** Named and static, so that the system can recreate it with the screen. */
	public static class MapFragment extends SupportMapFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The cast requires the fragment to be hosted by TheftguardMapActivity; it writes the
			// outer class's private googleMap field directly.
			TheftguardMapActivity activity = (TheftguardMapActivity) getActivity();
			activity.googleMap = getMap();
			// If getMap returns null no task is started and the screen stays without a marker.
			if (activity.googleMap != null) {
				activity.launchTheftTask();
			}
		}
	}
	
	private void launchTheftTask() {
		try {
			// A missing extras bundle or a failed cast lands in the catch, so the task is not
			// started and only a stack trace is printed.
			dashboard = (TheftDashboard) getIntent().getExtras().get("dashboard");
			new GetDashboardLocationTask().execute(); 
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	private void setGeoPoint(GeoDashboard geo) {
		// Only a point of exactly 0,0 counts as having no location; any other pair is plotted.
		if (geo.getLatitude() == 0.0 && geo.getLongitude() == 0.0) {
			alertNoCoordinates(getResources().getString(R.string.title_btn_theftguard), getResources().getString(R.string.theftguard_nolocation)).show();
		} else {
			LatLng latlng = new LatLng(geo.getLatitude(), geo.getLongitude());
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.title(geo.getCity());
			markerOptions.position(latlng);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.theftguard));
			
			CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(latlng).zoom(17).build();
			// The camera animates to the point first, then the marker titled with the city is
			// added there.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			googleMap.addMarker(markerOptions);
		}
	}
	
	private AlertDialog alertNoCoordinates(String title, String text) {
		AlertDialog.Builder builderConfirm = new AlertDialog.Builder(this);
		// Not cancelable, so the OK button, which finishes the activity, is the only way to leave
		// the dialog.
		builderConfirm
		.setTitle(title)
		.setMessage(text)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				finish();
			}
		});
		return builderConfirm.create();
	}
	
	private class GetDashboardLocationTask extends AsyncTask<Void, Void, GetDashboardLocationResponse> {
		@Override
		public void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected GetDashboardLocationResponse doInBackground(Void... arg0) {
			// Reads the dashboard that launchTheftTask stored before calling execute.
			return APIController.GetDashboardLocations(SessionManager.getInstance().getSessionToken(), dashboard.getLocationID());
		}

		@Override
		public void onPostExecute(GetDashboardLocationResponse response) {
			removeDialog(LOADING_DIALOG);
			if (response != null) {
				// Status 1 means success and any other status goes to showError; a null response
				// only removes the loading dialog.
				if (response.getStatus() == 1) {
					setGeoPoint(response.getGeodashboard());
				} else {
					showError(response.getStatus());
				}
			}
		}
	}
}
