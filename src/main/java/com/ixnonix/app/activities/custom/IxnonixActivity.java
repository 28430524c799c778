/*
 * Base activity that gives screens a shared home button, menu button, dialog set and error
 * display. Home goes to the offline dashboard when the session is not online and local caching is
 * allowed, and to the online dashboard otherwise. showError loads a title and message from
 * ErrorUtil into errorTitle and errorMessage, which onCreateDialog reads when it builds an alert,
 * so the fields must be set before the dialog is shown. Error 4004 opens a timeout dialog whose OK
 * button shuts down the file cache and restarts at MainActivity. Error 4081 shows a toast and
 * reports the device as stolen.
 */
package com.ixnonix.app.activities.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.MainActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.utils.ErrorUtil;

public class IxnonixActivity extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct from
	 * each other.
	 */
	protected final static int LOADING_DIALOG = 1;
	protected final static int ALERT_DIALOG = 5;
	protected final static int TIMEOUT_DIALOG = 13;
	
	/**
	 * Shared between showError, which fills them, and onCreateDialog, which copies them into the
	 * alert and timeout dialogs.
	 */
	protected String errorTitle = "";
	protected String errorMessage = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Called only for its side effect; the returned instance is discarded.
		SessionManager.getInstance();
	}
	
	public void onClickHome(View v) {
		goHome(this);
	}
	
	public void onClickMenuButton(View v) {
		openOptionsMenu();
	}
	
	/**
	 * The offline dashboard needs both conditions: not online and local caching allowed. CLEAR_TOP
	 * finishes any activities above an existing copy of the target instead of stacking another
	 * one.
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
		// Walks up to the outermost parent activity, so an activity embedded in another one
		// attaches its dialogs to the top-level window.
		Activity ctx = this;
		while (ctx.getParent() != null) ctx = ctx.getParent();
		
		switch(id) {
		case LOADING_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(ctx);
			progressDialog.setMessage(getResources().getString(R.string.dialog_loading));
			progressDialog.setIndeterminate(true);
			// The loading dialog cannot be dismissed with back; code must dismiss or remove it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case ALERT_DIALOG:
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
			// showDialog caches the created dialog per id, so the title and message read here are
			// fixed the first time it is built unless the dialog is removed first (showError does).
			alertBuilder.setTitle(errorTitle);
			alertBuilder.setMessage(errorMessage);
			alertBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				}
			);
			dialog = alertBuilder.create();
			break;
		case TIMEOUT_DIALOG:
			AlertDialog.Builder timeoutAlertBuilder = new AlertDialog.Builder(ctx);
			timeoutAlertBuilder.setTitle(errorTitle);
			timeoutAlertBuilder.setMessage(errorMessage);
			timeoutAlertBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					// Confirming a timeout closes the file cache, starts MainActivity fresh and
					// finishes this activity.
					public void onClick(DialogInterface dialog, int id) {
						FileCache.shutdown();
						
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					    startActivity(intent);
					    finish();
					}
				}
			);
			dialog = timeoutAlertBuilder.create();
			break;
		default:
			// Any other id clears the error fields before the framework default handles it.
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
		
		// 4004 goes to the timeout dialog and 4081 to a toast plus theft report; every other code
		// uses the plain alert.
		if (error == 4004) {
			showDialog(TIMEOUT_DIALOG);
		} else if (error == 4081) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			
			TheftguardLocationManager.getInstance().reportedAsStolen();
		} else {
			// Removing first forces onCreateDialog to run again, so the alert shows the title and
			// message just loaded.
			removeDialog(ALERT_DIALOG);
			showDialog(ALERT_DIALOG);
		}
	}
	
	/**
	 * Any view attached to this window works here; only its window token is used.
	 */
	protected void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    // The mask extracts the size bits, so this branch runs only for sizes above large. The
	    // whole screenLayout value is set to large while the menu opens, then the saved value is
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
