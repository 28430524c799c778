/*
 * Tab-host version of the shared base activity, built on TabActivity. It offers the same home
 * routing, menu button, loading and alert dialogs, error display and keyboard hiding. Like the map
 * variant, its showError always shows the plain alert and builds dialogs on this activity itself.
 */
package com.ixnonix.app.activities.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.utils.ErrorUtil;

public class IxnonixTabActivity extends TabActivity {
	
	/**
	 * Ids handled by onCreateDialog; no timeout dialog is defined for tabs.
	 */
	protected final static int LOADING_DIALOG = 1;
	protected final static int ALERT_DIALOG = 5;
	
	protected String errorTitle = "";
	protected String errorMessage = "";
	
	protected SessionManager sessionManager;
	
	public void onClickHome(View v) {
		goHome(this);
	}
	
	public void onClickMenuButton(View v) {
		openOptionsMenu();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SessionManager.getInstance();
	}
	
	/**
	 * Chooses the offline dashboard only when the session is not online and local caching is on.
	 */
	private void goHome(Context context) {
		if ( (SessionManager.getInstance().getConnectionStatus() != SessionManager.CONNECTION_ONLINE) &&
			ApplicationManager.getInstance().getAllowLocalCaching() ) {
			Intent openStartingPoint = new Intent(context, OfflineDashboard.class);
			openStartingPoint.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(openStartingPoint);
		} else {
			Intent openStartingPoint = new Intent(context, DashboardActivity.class);
			openStartingPoint.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(openStartingPoint);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case LOADING_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.dialog_loading));
			progressDialog.setIndeterminate(true);
			// Not cancelable by the user; code has to dismiss it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case ALERT_DIALOG:
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(errorTitle);
			alertBuilder.setMessage(errorMessage);
			alertBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				}
			);
			dialog = alertBuilder.create();
			break;
		default:
			// Falls back to the framework for any other id, clearing the error fields first.
			errorTitle = "";
			errorMessage = "";
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	protected void showError(int error) {
		String[] errorMsgArray = ErrorUtil.getError(error);
		errorTitle = errorMsgArray[0];
		errorMessage = errorMsgArray[1];
		// The removal is needed because showDialog reuses a dialog already built for this id.
		removeDialog(ALERT_DIALOG);
		showDialog(ALERT_DIALOG);
	}
	
	protected void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    // Sizes above large are reported as large for the duration of the super call only.
	    if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    	int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}

}
