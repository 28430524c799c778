package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixTabActivity;
import com.ixnonix.app.adapter.TheftguardListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.GetDashboardResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.TheftDashboard;

/**
 * The Theft guard tab: the account's devices, where one can be reported lost, and the history of
 * stolen devices (TheftguardHistoryActivity).
 */
public class TheftguardActivity extends IxnonixTabActivity {

	private ListView devices;
	/** Set after a report, so that the history fetches again when it shows. */
	private boolean refresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theftguard);

		devices = (ListView) findViewById(R.id.theft_devicelist);
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TheftDashboard device = (TheftDashboard) parent.getItemAtPosition(position);
				if (!Boolean.TRUE.equals(device.isStolen())) {
					confirmReportLost(device);
				}
			}
		});

		TabHost tabHost = getTabHost();
		String devicesTitle = getResources().getString(R.string.theftguard_devices);
		tabHost.addTab(tabHost.newTabSpec(devicesTitle).setIndicator(devicesTitle).setContent(R.id.theft_devicelist));
		String history = getResources().getString(R.string.theftguard_history);
		tabHost.addTab(tabHost.newTabSpec(history).setIndicator(history)
				.setContent(new Intent(this, TheftguardHistoryActivity.class)));

		new GetDashboardsTask().execute(SessionManager.getInstance().getSessionToken());
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	private void confirmReportLost(final TheftDashboard device) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.theftguard_reportlost))
				.setMessage(String.format(getResources().getString(R.string.theftguard_reportlost_confirm), device.getName()))
				.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new ReportLostTask().execute(device.getLocationID());
					}
				})
				.setNegativeButton(getResources().getString(R.string.dialog_no), null)
				.show();
	}

	private class GetDashboardsTask extends AsyncTask<String, Void, GetDashboardResponse> {
		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected GetDashboardResponse doInBackground(String... params) {
			return APIController.GetDashboards(params[0]);
		}

		@Override
		protected void onPostExecute(GetDashboardResponse resp) {
			removeDialog(LOADING_DIALOG);
			if (resp.getStatus() == 1) {
				devices.setAdapter(new TheftguardListAdapter(TheftguardActivity.this, resp.getDashboardList()));
			} else {
				showError(resp.getStatus());
			}
		}
	}

	private class ReportLostTask extends AsyncTask<String, Void, BasicApiResponse> {
		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(String... params) {
			return APIController.ReportLost(SessionManager.getInstance().getSessionToken(), params[0]);
		}

		@Override
		protected void onPostExecute(BasicApiResponse resp) {
			removeDialog(LOADING_DIALOG);
			if (resp.getStatus() == 1) {
				Toast.makeText(TheftguardActivity.this, getResources().getString(R.string.theftguard_reported), Toast.LENGTH_LONG).show();
				setRefresh(true);
				new GetDashboardsTask().execute(SessionManager.getInstance().getSessionToken());
			} else {
				showError(resp.getStatus());
			}
		}
	}
}
