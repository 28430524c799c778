/*
 * Startup screen that chooses and runs a logon once external storage is usable. With mounted
 * storage it picks the basic-authentication path (a resource flag with a stored server, or a
 * configured auth method) or the email path, which can branch to SAML. Each path starts a
 * background task. Missing credentials or server send the user to a login or server-URL screen
 * instead. The tasks share this activity's credential fields, last response and title spinner.
 * When they finish they save session preferences, set the connection status and open the online or
 * offline dashboard, or show a retry dialog. Storage that is missing or read-only shows a dialog
 * that only closes the app.
 */
package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends IxnonixActivity {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; any other id goes to the
	 * superclass.
	 */
	private static final int CONNECTION_DIALOG = 0;
	private static final int SD_DIALOG = 7;
	
	/**
	 * Title-bar spinner; every task's onPreExecute looks it up and shows it, and only the error
	 * paths that open CONNECTION_DIALOG hide it again.
	 */
	private ProgressBar smallCircle;
	
	LoginTask logonTask;
	LoginBasicAuthTask logonBasicAuthTask;
	/**
	 * Written by LoginTask or LoginBasicAuthTask in doInBackground and read again in their
	 * onPostExecute for the token.
	 */
	LogonResponse response;
	
	/**
	 * Filled by startLogon and startLogonBasicAuth, then read by the tasks, by certificate
	 * validation and by the retry button of CONNECTION_DIALOG.
	 */
	String email, password, server, username;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any task can reach FileCache.initialize in doInBackground.
		FileCache.setContext(getApplicationContext());
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// With this flag the app uses basic authentication only; without a stored non-empty
			// server it asks for a server URL first.
			if (getResources().getBoolean(R.bool.is_hyperdrive)){
				server = SessionManager.getInstance().getStoredServer();
				if (server != null && !server.equals(""))
					startLogonBasicAuth();
				else
					startServerUrlActivity();
			}else{
				if(getResources().getString(R.string.auth_method).equals("BasicAuthentication")){
					/*
					 * Remember in preferences that this is a basic authentication enabled account
					 */
					List<Extra> rememberList = new ArrayList<Extra>();
					rememberList.add(new Extra("authmethod", AuthenticationMethod.BasicAuthentication.toString()));
					SessionManager.getInstance().savePreferences("LOGON", rememberList);
					startLogonBasicAuth();
				}else
					startLogon();
			}
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// we can read the media but can't do anything with it
			errorTitle = getResources().getString(R.string.err_sdcard);
			// The app name fills the placeholder of the error string; the dialog is built from
			// errorTitle and errorMessage, so both are set before showDialog.
			errorMessage = String.format(getResources().getString(R.string.err_sd_readonly), getResources().getString(R.string.app_name));
			showDialog(SD_DIALOG);
		}
		else {
			// no usable sd card
			errorTitle = getResources().getString(R.string.err_sdcard);
			errorMessage = String.format(getResources().getString(R.string.err_sd_none), getResources().getString(R.string.app_name));
			showDialog(SD_DIALOG);
		}
	}
	
	@Override
	public void onDestroy(){
		// Which task field is cancelled depends only on the stored auth method, so at most one of
		// the two is touched; cancel(true) also interrupts a running doInBackground.
		if (SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
			if (logonBasicAuthTask != null) {
				logonBasicAuthTask.cancel(true);
				logonBasicAuthTask = null;
			}
		} else if (logonTask != null) {
			logonTask.cancel(true);
			logonTask = null;
		}
		super.onDestroy();
	}
	
	private void startLogon() {
		// A fresh task per call, because an AsyncTask instance can be executed only once; it is
		// created even when the login screen is opened instead.
		logonTask = new LoginTask();
		try {
			email = SessionManager.getInstance().getStoredEmail();
			password = SessionManager.getInstance().getStoredPassword();
			
			String authMethod = SessionManager.getInstance().getStoredAuthMethod();
			
			// A missing or empty email or password sends the user to the login screen.
			if (email == null || password == null || email.isEmpty() || password.isEmpty()) {
				startLogonActivity();
			} else {
				// A missing or empty auth method falls back to the plain email/password logon. A
				// stored value that is not an AuthMethod constant makes valueOf throw, which the
				// catch below only logs.
				if(authMethod == null || authMethod.isEmpty()){
					logonTask.execute(email, password);
				}else{
					LoginActivity.AuthMethod currentAuthMethod = LoginActivity.AuthMethod.valueOf(authMethod);
					
					// SAML gets three parameters; the stored username is read into a local that
					// hides the username field.
					if(currentAuthMethod.equals(LoginActivity.AuthMethod.SAML)) {
						SAMLLoginTask samlTask = new SAMLLoginTask();
						String username = SessionManager.getInstance().getStoredUsername();
						samlTask.execute(email, username, password);
					} else {
						logonTask.execute(email, password);	
					}
				}
			}
		} catch (Exception e) {
			// Any exception is only printed, leaving the user on this screen with no task running.
			e.printStackTrace();
		}
	}
	
	private void startLogonBasicAuth(){
		logonBasicAuthTask = new LoginBasicAuthTask();
		try {
			username = SessionManager.getInstance().getStoredUsername();
			password = SessionManager.getInstance().getStoredPassword();
			server = SessionManager.getInstance().getStoredServer();
			
			// An empty or missing stored server falls back to the server string resource; for
			// example a stored "" becomes that resource value.
			if(server == null || server.isEmpty())
				server = IxnonixApplication.getContext().getResources().getString(R.string.server);

			if (username == null || password == null || server == null || username.isEmpty() || password.isEmpty() || server.isEmpty()) {
				startLogonBasicAuthActivity();
			} else {
				List<Extra> rememberList = new ArrayList<Extra>();
				rememberList.add(new Extra("username", username));
				rememberList.add(new Extra("password", password));
				rememberList.add(new Extra("server", server));
				// The three values are written to the "SESSION" preferences before the network
				// call; the task itself ignores its (empty) parameters and reads the fields.
				SessionManager.getInstance().savePreferences("SESSION", rememberList);
				logonBasicAuthTask.execute(new String[] {});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * showDialog builds each id once and reuses it afterwards, so a dialog shows the errorTitle
	 * and errorMessage set before its first showing.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
			
		switch(id){
			case CONNECTION_DIALOG:
	                AlertDialog.Builder connectionAlertBuilder = new AlertDialog.Builder(this);
	                connectionAlertBuilder.setTitle(errorTitle);
	                connectionAlertBuilder.setMessage(errorMessage);
	                connectionAlertBuilder.setPositiveButton(getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
							// Retry chooses the task type by the stored auth method; for basic
							// authentication the passed strings are ignored and the fields are
							// used.
							if (SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString()))
								new LoginBasicAuthTask().execute(new String[] { username, password });
							else
								new LoginTask().execute(new String[] { email, password });
	                    }
	                });                    
	                connectionAlertBuilder.setNegativeButton(getResources().getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        // Quit ends the activity without any further logon attempt.
	                        finish();
	                    }
	                });
	                dialog = connectionAlertBuilder.create();
	                break;
	                
            case SD_DIALOG:
                AlertDialog.Builder sdAlertBuilder = new AlertDialog.Builder(this);
                sdAlertBuilder.setTitle(errorTitle);
                sdAlertBuilder.setMessage(errorMessage);
                sdAlertBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The storage dialog offers no retry; OK only closes the activity.
                        finish();
                    }
                });                    
                dialog = sdAlertBuilder.create();
                break;
	                
	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;
	    }
	    
	    return dialog;
	}
	
	private void startLogonActivity() {
		// Each of these helpers finishes this activity after starting the target, so back
		// navigation does not return to this screen.
		startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		finish();
	}
	
	private void startLogonBasicAuthActivity(){
		startActivity(new Intent(getApplicationContext(), LoginBasicAuthActivity.class));
		finish();
	}
	
	private void startServerUrlActivity(){
		startActivity(new Intent(getApplicationContext(), ServerUrlActivity.class));
		finish();
	}
	
	/**
	 * The result flows only through the connector's callback: doInBackground always returns null
	 * and onPostExecute does nothing.
	 */
	private class SAMLLoginTask extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
			smallCircle.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Final so the anonymous callback below can capture it when saving the session.
				final String email = params[0];
				
				String username = params[1];
				String password = params[2];
				APIController.setController("");
				SAMLConnector samlConnector = new SAMLConnector();
				// On status 1 the callback stores the token, marks the connection online (1) and
				// opens the dashboard. Another status, or a failure (logged), opens the login screen.
				samlConnector.Logon(email, username, password, new ILogonCallback() {

					@Override
					public void onLogonResponseSAML(LogonResponse response) {
						// A null response takes neither branch, so nothing is opened and the
						// spinner stays visible.
						if (response != null) {
							if(response.getStatus() == 1) {
								List<Extra> list = new ArrayList<Extra>();
								list.add(new Extra("email", email));
								list.add(new Extra("token", response.getToken()));
								SessionManager.getInstance().savePreferences("SESSION", list);
								
								SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);
								
								startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
								finish();
							} else
								startLogonActivity();
						}
					}

					@Override
					public void onLogonFailedSAML(String errorMessage) {
						Log.d("Error", errorMessage);
						startLogonActivity();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer status) {
		}
	}
	
	/**
	 * Basic-auth logon against the server field. The status decides the outcome: 1 goes online, 0
	 * goes offline if a local certificate validates, credential errors return to the login screen,
	 * and -1 offers a retry.
	 */
	private class LoginBasicAuthTask extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
			smallCircle.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The parameters are ignored; the server comes from the field set in onCreate or
			// startLogonBasicAuth.
			APIController.setController(server);
			
			LocalAuthHelper.setAppendix(APIController.getController());
			response = APIController.Logon();
			
			// A certificate is fetched only on a successful online logon, with the returned token.
			if (response.getStatus() == 1){
				/*
				 * Try to get a certificate for authentication
				 */
				LocalAuthHelper.downloadCertificate(username, response.getToken(), getApplicationContext());
			}
			
			/*
			 * Initialize the local file cache for this user; it opens only with the certificate
			 * that the password unlocks, so without one the status is handled in onPostExecute
			 */
			if (LocalAuthHelper.validateCertificate(username, password, getApplicationContext()))
				FileCache.initialize(username, password);
			
			return response.getStatus();
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Status 0 with a certificate the password unlocks opens the offline dashboard with
			// only the username saved and no token. Without such a certificate the error for
			// status 0 is shown with a retry.
			if (status == 0) {
				if (LocalAuthHelper.validateCertificate(username, password, getApplicationContext())) {
					/*
					 * Load policy
					 */
					ApplicationManager.getInstance().loadPolicySettings();
					
					List<Extra> list = new ArrayList<Extra>();
					list.add(new Extra("username", username));
					SessionManager.getInstance().savePreferences("SESSION", list);
					
					SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_OFFLINE);
					
					startActivity(new Intent(getApplicationContext(), OfflineDashboard.class));
					finish();
				} else {
					// Found again rather than relying on onPreExecute's lookup, since the retry
					// dialog may run another task.
					smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
					smallCircle.setVisibility(View.INVISIBLE);
						
					String[] error = ErrorUtil.getError(status);
					errorTitle = error[0];
					errorMessage = error[1];
					showDialog(CONNECTION_DIALOG);
				}
			}
			else if (status == 1){
				List<Extra> list = new ArrayList<Extra>();
				list.add(new Extra("username", username));
				list.add(new Extra("token", response.getToken()));
				// Username and token are saved to "SESSION" before the policies are saved and the
				// dashboard opens.
				SessionManager.getInstance().savePreferences("SESSION", list);
				
				/*
				 * Save policies from the settings
				 */
				ApplicationManager.getInstance().savePoliciesFromSettings();
				
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);

				startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				finish();
			}
			else {	
				// Looked up before the switch, though only the -1 case uses it.
				String[] error = ErrorUtil.getError(status);
				switch (status) {
					// These statuses mean the stored credentials no longer work, so the "LOGON"
					// and "MobileDeviceControlSettings" preferences are cleared before returning
					// to the basic-auth login.
					case 401:
					case 2001:
					case 4002:
					case 4005: // the credentials are not right anymore user, has been deleted/disabled
							SessionManager.getInstance().clearLogonPreferences("LOGON");
							SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");
							startLogonBasicAuthActivity();
							finish();
							break;
					case -1:
						smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
						smallCircle.setVisibility(View.INVISIBLE);
							
						errorTitle = error[0];
						errorMessage = error[1];
						showDialog(CONNECTION_DIALOG);
						break;
						
					default:
						// Any other status is reported through the superclass's showError, and the
						// spinner is left as it is.
						showError(status);
						break;
				}
			}
		}
	}
	
	/**
	 * Email/password counterpart of LoginBasicAuthTask: the same status handling, but keyed on
	 * email, with no policy saving on success.
	 */
	private class LoginTask extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
			smallCircle.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			APIController.setController("");
			// The logon uses the passed parameters, while certificate download and validation read
			// the email and password fields; the retry dialog passes those same fields.
			response = APIController.Logon(params[0], params[1]);
			
			if (response.getStatus() == 1){
				/*
				 * Try to get a certificate for authentication
				 */
				LocalAuthHelper.downloadCertificate(email, response.getToken(), getApplicationContext());
			}
			
			/*
			 * Initialize the local file cache for this user; it opens only with the certificate
			 * that the password unlocks, so without one the status is handled in onPostExecute
			 */
			if (LocalAuthHelper.validateCertificate(email, password, getApplicationContext()))
				FileCache.initialize(email, password);
			
			return response.getStatus();
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Example: status 0 with a valid certificate saves only the email, marks the
			// connection offline and opens OfflineDashboard.
			if (status == 0) {
				if (LocalAuthHelper.validateCertificate(email, password, getApplicationContext())) {
					/*
					 * Load policy
					 */
					ApplicationManager.getInstance().loadPolicySettings();
					
					List<Extra> list = new ArrayList<Extra>();
					list.add(new Extra("email", email));
					SessionManager.getInstance().savePreferences("SESSION", list);
					
					SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_OFFLINE);
					
					startActivity(new Intent(getApplicationContext(), OfflineDashboard.class));
					finish();
				} else {
					smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
					smallCircle.setVisibility(View.INVISIBLE);
						
					String[] error = ErrorUtil.getError(status);
					errorTitle = error[0];
					errorMessage = error[1];
					showDialog(CONNECTION_DIALOG);
				}
			}
			else if (status == 1){
				List<Extra> list = new ArrayList<Extra>();
				list.add(new Extra("email", email));
				list.add(new Extra("token", response.getToken()));
				SessionManager.getInstance().savePreferences("SESSION", list);
				
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);
				
				startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				finish();
			}
			else {	
				String[] error = ErrorUtil.getError(status);
				switch (status) {
					// Unlike the basic-auth task, 401 is not listed here and falls to showError.
					case 2001:
					case 4002:
					case 4005: // the credentials are not right anymore user, has been deleted/disabled
							SessionManager.getInstance().clearLogonPreferences("LOGON");
							SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");
							startLogonActivity();
							finish();
							break;
					case -1:
						smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
						smallCircle.setVisibility(View.INVISIBLE);
							
						errorTitle = error[0];
						errorMessage = error[1];
						showDialog(CONNECTION_DIALOG);
						break;
						
					default:
						showError(status);
						break;
				}
			}
		}
	}
	
}
