/*
 * Fetches the user's dashboards in the background with the session token, keeps only the stolen
 * ones, and shows them in a sectioned list split into a to-be-shredded group and a shredded group.
 * GetDashboardTask drives the flow: its onPostExecute stores the list and calls filterHistory,
 * which rebuilds both section lists, the adapter and the click listener. The click handler maps a
 * flat list position back to an entry from the two section sizes, assuming one header row ahead of
 * each non-empty section. onResume reruns the fetch when the parent TheftguardActivity's refresh
 * flag is set, then clears that flag.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.TheftguardAdapter;
import com.ixnonix.app.adapter.TheftguardListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetDashboardResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.TheftDashboard;

import java.util.ArrayList;
import java.util.List;

public class TheftguardHistoryActivity extends IxnonixActivity {
	
	private TheftguardAdapter adapter;
	private ListView theftlist;	
	private List<TheftDashboard> dashboards;
	/**
	 * Static, so it is shared by every instance of this activity; filterHistory replaces it with a
	 * new list on each load.
	 */
	private static List<TheftDashboard> dashToBeShredded = new ArrayList<TheftDashboard>();
	private List<TheftDashboard> dashShredded = new ArrayList<TheftDashboard>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theftguard_history);
		theftlist = (ListView) findViewById(R.id.theft_historylist);
		adapter = new TheftguardAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				// A recycled header view is reused as is; a new one is inflated only when there is
				// nothing to recycle.
				TextView result = (TextView) convertView;
				if (convertView == null) {
					result = (TextView) getLayoutInflater().inflate(R.layout.listcategory, null);
				}
				result.setText(caption);
				return result;
			}
		};
		new GetDashboardTask().execute(SessionManager.getInstance().getSessionToken());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The cast assumes this activity runs as a child of TheftguardActivity.
		TheftguardActivity ta = (TheftguardActivity) getParent();	
		// onCreate has already started one fetch, so this refetches only on request, and clearing
		// the flag stops the next resume from fetching again.
		if (ta.isRefresh()) {
			new GetDashboardTask().execute(SessionManager.getInstance().getSessionToken());
			ta.setRefresh(false);
		}
	}
	
	private void filterHistory() {
		// Fresh lists on each call, so a reload does not add to the previous load's entries.
		dashToBeShredded = new ArrayList<TheftDashboard>();
		dashShredded = new ArrayList<TheftDashboard>();
		int count = 0;
		for (TheftDashboard td : dashboards) {
			// Dashboards that are not stolen match neither branch and are left out; count ends as
			// the number of entries kept.
			if (td.isStolen() && !td.isShredded()) {
				dashToBeShredded.add(td);
				count++;
			} else if (td.isShredded() && td.isStolen()) {
				dashShredded.add(td);
				count++;
			}
		}
		
		// A count of zero means no stolen dashboards, which leads to the empty-list branch.
		if (count != 0) {
			adapter.clear();
			if (dashToBeShredded.size() != 0) {
				adapter.addSection(getResources().getString(R.string.theftguard_tobeshredded), new TheftguardListAdapter(this, dashToBeShredded));
			}
			if (dashShredded.size() != 0) {
				adapter.addSection(getResources().getString(R.string.theftguard_shredded), new TheftguardListAdapter(this, dashShredded));
			}
			
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();	
			
			theftlist.setAdapter(adapter);
			theftlist.setTextFilterEnabled(true);
			theftlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TheftDashboard tgdb = null;
					int pos;
					// Each section's header takes one row, so the first to-be-shredded entry sits
					// at position 1 and maps to index 0.
					if (isToBeShreddedCat(position)) { // ToBeShredded Category
						tgdb = dashToBeShredded.get(position - 1);
					} else if (isShreddedCat(position)) { // Shredded Category
						if (dashToBeShredded.size() != 0) {
							// With 3 to-be-shredded entries, rows 0 to 3 hold the first header and
							// its entries, row 4 the second header, and position 5 gives 5 - 3 - 2
							// = 0, the first shredded entry.
							pos = (position - dashToBeShredded.size()) - 2;
						} else {
							// With no to-be-shredded section, the shredded header is row 0 and
							// position 1 maps to index 0.
							pos = position - 1;
						}
						tgdb = dashShredded.get(pos);	
					}
					if (tgdb == null) {
						return;
					}

					// When maps are allowed the tapped dashboard goes to the map screen as an
					// extra; otherwise only its last accessed IP is shown in a toast.
					if (ApplicationManager.getInstance().getAllowGoogleMaps()) {
						Intent gMaps = new Intent(getApplicationContext(), TheftguardMapActivity.class);
						gMaps.putExtra("dashboard", tgdb);
						startActivity(gMaps);				
					} else {
						Toast.makeText(IxnonixApplication.getContext(), tgdb.getLastAccessedIp(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			// An empty adapter clears any rows left from an earlier load.
			theftlist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new	ArrayList<String>())); 
			theftlist.setEmptyView(theftlist);
		}
	}
	
	/**
	 * Position 0 is excluded because it is the first section's header row.
	 */
	private boolean isToBeShreddedCat(int position) {
		boolean notEmpty = !dashToBeShredded.isEmpty();
		boolean biggerThenNul = position > 0;
		boolean inTBSRange = position <= (dashToBeShredded.size() + 1);
		if (notEmpty && biggerThenNul && inTBSRange) {
			return true;
		}
		return false;
	}
	
	/**
	 * Called only after isToBeShreddedCat has failed, so positions taken by the first section do
	 * not reach this check in the click handler.
	 */
	private boolean isShreddedCat(int position) {
		boolean notEmpty = !dashShredded.isEmpty();
		boolean biggerThenToBeShred = position > dashToBeShredded.size();
		boolean posIsInRange = position <= ((dashToBeShredded.size() + dashShredded.size()) + 1);
		if (notEmpty && biggerThenToBeShred && posIsInRange) {
			return true;
		}
		return false;
	}
    
	private class GetDashboardTask extends AsyncTask<String, Void, GetDashboardResponse> {
		@Override
		protected void onPreExecute() {
			// LOADING_DIALOG stays up until onPostExecute removes it.
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected GetDashboardResponse doInBackground(String... params) {
			// Blocking API call on the worker thread; params[0] is the session token passed to
			// execute.
			return APIController.GetDashboards(params[0]);
		}

		@Override
		protected void onPostExecute(GetDashboardResponse resp) {
			removeDialog(LOADING_DIALOG);
			if (resp != null) {
				// Status 1 means success and any other status goes to showError; a null response
				// only closes the dialog and leaves the list as it was.
				if (resp.getStatus() == 1) {
					dashboards = resp.getDashboardList();
					filterHistory();
				} else {
					showError(resp.getStatus());
				}
			}
		}
	}
}
