/*
 * Map-screen counterpart of the shared base activity, built on the support FragmentActivity. It
 * offers the same home routing, menu button and loading and alert dialogs. showError always uses
 * the alert dialog, with no special timeout or theft handling. It also holds a handler whose
 * message method does nothing and a runnable that only writes a log line.
 */
package com.ixnonix.app.activities.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.utils.ErrorUtil;

public class IxnonixMapActivity extends FragmentActivity {
	
	protected final static int LOADING_DIALOG = 1;
	protected final static int ALERT_DIALOG = 5;
	
	protected String errorTitle = "";
	protected String errorMessage = "";
	
	protected SessionManager sessionManager;
	
	/**
	 * handleMessage is empty, so messages sent here are dropped, although posted runnables still
	 * run.
	 */
	private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * getClass() here is the anonymous runnable's class, so that class name is the log tag.
     */
    private Runnable disconnectCallback = new Runnable() { 
        public void run() {
        	Log.d(getClass().toString(), "DISCONNECTED");
        }
    };
	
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
	 * Same rule as the other base activities: offline dashboard only when not online and caching
	 * is allowed; otherwise the online dashboard with CLEAR_TOP.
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
			// Dialogs are built on this activity directly; no walk up to a parent is made.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.dialog_loading));
			progressDialog.setIndeterminate(true);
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
			// Unknown ids clear the error text before delegating to the framework.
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
		// Removing before showing rebuilds the cached alert, so each call shows the newly loaded
		// text.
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
	    // For sizes above large, screenLayout is set to large just while the menu opens, then
	    // restored.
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
