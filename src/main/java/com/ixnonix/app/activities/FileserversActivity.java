/*
 * Shows the user's fileservers in a list inside an ActivityGroup tab. RefreshTask fetches the list
 * into the response field and retries once after restarting the session on status 4004; bindList
 * then builds a new adapter from it. Tapping a paid server opens BrowserActivity inside the parent
 * group, while an unpaid one shows an alert. The options and context menus add servers, refresh,
 * log out, invite guests, change guest settings or delete a server, and each menu entry is gated
 * by settings, permission and ownership. Sub-activities are started through the parent, and
 * handleActivityResult refreshes the list when one returns RESULT_OK.
 */
package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.FileserverListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;

public class FileserversActivity extends IxnonixActivity {
	/**
	 * Request codes for the new-fileserver and guest-settings screens; both are matched in
	 * handleActivityResult.
	 */
	protected static final int SUBACTIVITY_NEWFILESERVER = 15;
	protected static final int SUBACTIVITY_FILESERVERPROP = 343;

	private ListView listView;
	/**
	 * Set on the worker thread in RefreshTask, then read on the UI thread by onPostExecute and
	 * bindList.
	 */
	private FileserversResponse response;
	/**
	 * Set on item clicks and context-menu events; the delete confirmation reads it later, when the
	 * button is pressed.
	 */
	private Fileserver activeFileserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 			
		setContentView(R.layout.fileservers);

		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.title_btn_fileservers));

		listView = (ListView) findViewById(R.id.server_list);

		new RefreshTask().execute();
	}

	/**
	 * Called after every successful refresh, replacing the adapter with one built from the latest
	 * response.
	 */
	private void bindList(){
		FileserverListAdapter adapter = new FileserverListAdapter(this, response.getFileservers(), SessionManager.getInstance().getSessionEmail());
		listView.setAdapter(adapter);

		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				activeFileserver = (Fileserver) listView.getAdapter().getItem(position);
				// Tapping an entry whose permissions were not loaded does nothing.
				if (activeFileserver.getPermissionsWhereLoadedOnListView()){
					if (activeFileserver.getIsPaid()){
						Intent browseIntent = new Intent(FileserversActivity.this, BrowserActivity.class);
						browseIntent.putExtra("path", "/");
						browseIntent.putExtra("parentServer", activeFileserver);

						// The parent must be an ActivityGroup. The browser is started under the id
						// name + ":/", for example "srv1:/" for a server named srv1, and its
						// window becomes the group's content.
						ActivityGroup group = (ActivityGroup) getParent();

						group.setContentView(
								group.getLocalActivityManager()
										.startActivity(activeFileserver.getName()+":/", browseIntent)
										.getDecorView());
					}else{
						// errorTitle and errorMessage come from the base activity. The alert is
						// removed before being shown so it is rebuilt with the new text instead of
						// reusing a cached dialog.
						errorTitle = activeFileserver.getLabel();
						errorMessage = String.format(getResources().getString(R.string.server_notpaid), activeFileserver.getType());
						removeDialog(ALERT_DIALOG);
						showDialog(ALERT_DIALOG);
					}
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_fileserver, menu);

		//Remove add fileserver menu if creating workspaces isn't allowed
		if (!ApplicationManager.getInstance().getAllowCreateWorkspace()){
			for (int i=0;i<menu.size();i++){
				MenuItem menuItem = menu.getItem(i);
				String title = menuItem.getTitle().toString();
				// The add entry is found by comparing titles with the server_add string, not by
				// its item id.
				String compareTitle = getApplication().getApplicationContext().getString(R.string.server_add);
				if (title.equals(compareTitle)){
					menu.removeItem(menuItem.getItemId());
				}
			}
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		int id = item.getItemId();
		if (id == R.id.server_menu_add) {
			Intent newfileserverIntent = new Intent(this, NewFileserverActivity.class);
			// Started from the parent, so the result is delivered to the parent activity and not
			// to this one.
			getParent().startActivityForResult(newfileserverIntent, SUBACTIVITY_NEWFILESERVER);
		} else if (id == R.id.server_menu_refresh) {
			new RefreshTask().execute();
		} else if (id == R.id.menu_logout) {
			((DashboardActivity)getParent().getParent()).logout();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	
	/**
	 * For both request codes, only RESULT_OK triggers a refresh; other results and codes are
	 * ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SUBACTIVITY_NEWFILESERVER:
			if (resultCode == RESULT_OK){
				new RefreshTask().execute();
			}
			break;
		case SUBACTIVITY_FILESERVERPROP:
			//reload fileservers
			if (resultCode == RESULT_OK){
				new RefreshTask().execute();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		activeFileserver = (Fileserver) listView.getAdapter().getItem(info.position);
		menu.setHeaderTitle(activeFileserver.getLabel());

		// Permission for the root path; when none is stored, a default Permission decides whether
		// invite is offered.
		Permission p = activeFileserver.getPermissionForPath("/");
		if (p==null)
			p= new Permission();

		// Servers that are not paid get only a header title and no entries.
		if (activeFileserver.getIsPaid()){
			if (p.isAllowInvite())
				menu.add(getResources().getString(R.string.context_inviteguest));
			// GuestActivity edits the signed-in user's own permission, which only a guest holds
			if (!activeFileserver.isOwner(SessionManager.getInstance().getSessionEmail()))
				menu.add(getResources().getString(R.string.fileserver_guest_change));

			//Show delete only if you're the owner and you are allowed to delete
			if (activeFileserver.isOwner(SessionManager.getInstance().getSessionEmail())&&ApplicationManager.getInstance().getAllowDeleteWorkspace())
				menu.add(getResources().getString(R.string.delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		activeFileserver = (Fileserver) listView.getAdapter().getItem(info.position);
		Resources res = getResources();

		// The entry is matched by its title against the resource strings, case-insensitively.
		String action = item.getTitle().toString();
		if (action.equalsIgnoreCase(getResources().getString(R.string.context_inviteguest))){
			inviteGuest(activeFileserver);
		}else if (action.equalsIgnoreCase(getResources().getString(R.string.fileserver_guest_change))){
			Intent guestIntent = new Intent(this, GuestActivity.class);
			guestIntent.putExtra("fileserver", activeFileserver);
			getParent().startActivityForResult(guestIntent, SUBACTIVITY_FILESERVERPROP);
		}else if (action.equalsIgnoreCase(getResources().getString(R.string.delete))){
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(activeFileserver.getLabel());
			builder.setMessage(String.format(res.getString(R.string.vault_delete), activeFileserver.getLabel()))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Deletes by server name, not label; a successful removal triggers a
							// fresh list.
							new RemoveFileserverTask().execute(activeFileserver.getName());
						}
					})
					.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		return true;
	}

	private void inviteGuest(Fileserver activeFileserver) {
		Intent intent = new Intent(FileserversActivity.this, InviteFileserverActivity.class);
		intent.putExtra("fileserver", activeFileserver);
		startActivity(intent);
	}
	
	private void RefreshFileservers(){
		new RefreshTask().execute();
	}

	private class RefreshTask extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected Void doInBackground(Void... params) {
			response = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
			// On status 4004, the fetch is repeated once with the new token only if restartSession
			// returns 1. Otherwise the 4004 response reaches onPostExecute and showError.
			if (response.getStatus()==4004){
				if (SessionManager.getInstance().restartSession()==1){
					response = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
				}
			}
			return null;
		} 

		@Override
		protected void onPostExecute(Void status) {
			removeDialog(LOADING_DIALOG);
			// Any non-1 status shows an error and leaves the previously bound list in place.
			if (response.getStatus()!=1){
				showError(response.getStatus());
			}else {
				bindList();
				removeDialog(LOADING_DIALOG);
			}
		}
	}
	

	private class RemoveFileserverTask extends AsyncTask<String, String, BasicApiResponse>{

		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(String... params) {
			return APIController.RemoveFileserver(SessionManager.getInstance().getSessionToken(), params[0]);
		}

		@Override
		protected void onPostExecute(BasicApiResponse status) {
			removeDialog(LOADING_DIALOG);
			if (status.getStatus()!=1){
				showError(status.getStatus());
			}else {
				RefreshFileservers();
			}
		}
	}
}
