/*
 * Signs a user in with username and password, running the logon off the UI thread and routing to
 * an online or offline dashboard based on the response status. A click normalizes the username,
 * then starts LoginTask, which stores the credentials under "SESSION", calls the basic logon API
 * and, on status 1, downloads a certificate and initializes the file cache. The task survives
 * configuration changes: onRetainNonConfigurationInstance hands it over and onCreate rebinds it.
 * It passes its result to onTaskCompleted on whichever activity is current. Status 0 goes offline
 * after certificate validation, status 1 goes online, and other statuses show an error.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

public class LoginBasicAuthActivity extends IxnonixActivity {

	/**
	 * Request code matched in onActivityResult; a result for it carries the new account's "EMAIL"
	 * extra, which prefills the username.
	 */
	private static final int NEWACCOUNT_REQUEST = 533;
	private EditText et_username;
	private EditText et_password;
	private CheckBox chb_remember;
	private Button btn_logon;
	/**
	 * Holds the trimmed, normalized credentials from the last click; the task and onTaskCompleted
	 * read them from here rather than from the input fields.
	 */
	private String username = "";
	private String password = "";

	private LoginTask lTask = null;

	/** On Create */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_basicauth);

		// A non-null value is the LoginTask from onRetainNonConfigurationInstance, whose activity
		// still points to the old instance. The credentials are copied from it before setActivity
		// rebinds the task, which replays the result at once if the task already finished.
		Object retained = getLastNonConfigurationInstance();

		if (retained != null) {
			lTask = (LoginTask) retained;
			username = lTask.activity.username;
			password = lTask.activity.password;
			lTask.setActivity(this);
			removeDialog(ALERT_DIALOG);
		}

		initViews();
	}

	/** Initialize View */
	private void initViews() {
		et_username = (EditText) findViewById(R.id.logon_input_username);
		et_password = (EditText) findViewById(R.id.logon_input_password);
		chb_remember = (CheckBox) findViewById(R.id.logon_chb_remember);
		// When policy forbids remember-me, the box is hidden and disabled; onTaskCompleted checks
		// the policy again, so a checked box alone never saves credentials.
		if (!ApplicationManager.getInstance().getAllowRememberMe()) {
			chb_remember.setVisibility(View.GONE);
			chb_remember.setEnabled(false);
		}
		btn_logon = (Button) findViewById(R.id.logon_btn_logon);
		btn_logon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username = et_username.getText().toString().trim();
				password = et_password.getText().toString().trim();

				if (!username.contains("@") || username.endsWith("@")) {
					;
				} else {
					String[] parts = username.split("[@]");
					parts[1] = parts[1].toUpperCase();
					username = parts[0] + "@" + parts[1];
				}

				try {
					hideKeyboard(v);

					// A new task is created on each click because an AsyncTask runs only once; if
					// starting it throws, an alert dialog is shown instead.
					lTask = new LoginTask(LoginBasicAuthActivity.this);
					lTask.execute(new String[] { username, password });
				} catch (Exception e) {
					errorTitle = getResources().getString(
							R.string.err_1_exception);
					errorMessage = getResources().getString(
							R.string.err_0_tryagain);
					showDialog(ALERT_DIALOG);
				}
			}

		});

		TextWatcher fieldValidator = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Enabled only when both fields are non-empty and the untrimmed password has at
				// least 6 characters: "abc12" keeps the button disabled, "abc123" enables it.
				btn_logon.setEnabled(!isEmptyAccount() && !isEmptyPassword()
						&& et_password.getText().length() >= 6);
			}

			private boolean isEmptyAccount() {
				return TextUtils.isEmpty(et_username.getText());
			}

			private boolean isEmptyPassword() {
				return TextUtils.isEmpty(et_password.getText());
			}

		};

		et_username.addTextChangedListener(fieldValidator);

		et_password.addTextChangedListener(fieldValidator);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == NEWACCOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {
				try {
					// Throws, and is only logged, when data or its extras are null.
					et_username.setText((String) data.getExtras().get("EMAIL"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return lTask;
	}

	/**
	 * Inner Task that performs the logon in the background and hands the
	 * response to the current activity
	 */
	private class LoginTask extends AsyncTask<String, String, Void> {

		/**
		 * Rebound by setActivity after a configuration change; the background thread reads the
		 * credentials through it.
		 */
		private LoginBasicAuthActivity activity;
		private LogonResponse resp;
		/**
		 * Set in onPostExecute so that an activity rebound later still receives the result through
		 * setActivity.
		 */
		private boolean completed = false;

		public LoginTask(LoginBasicAuthActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.showDialog(LOADING_DIALOG);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Any exception here is logged and leaves resp null; onTaskCompleted then only closes
			// the dialogs and the user stays on this screen.
			try {
				// set appendix from the controller
				LocalAuthHelper.setAppendix(APIController.getController());

				// store credentials in session
				List<Extra> sessions = new ArrayList<Extra>();
				sessions.add(new Extra("username", activity.username));
				sessions.add(new Extra("password", activity.password));
				SessionManager.getInstance().savePreferences("SESSION",
						sessions);

				resp = APIController.BasicLogon(activity.username,
						activity.password);

				// The certificate download and cache setup happen only for status 1, the online
				// case; status 0 instead relies on certificate validation in onTaskCompleted.
				if (resp != null && resp.getStatus() == 1) {
					LocalAuthHelper.downloadCertificate(username,
							resp.getToken(), getApplicationContext());
					FileCache.initialize(activity.username, activity.password);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			completed = true;
			if (activity != null)
				activity.onTaskCompleted(resp);
		}

		public void setActivity(LoginBasicAuthActivity activity) {
			this.activity = activity;
			if (completed)
				activity.onTaskCompleted(resp);
		}
	}

	/**
	 * Runs on the UI thread once per finished task, called either from onPostExecute or from
	 * setActivity after rebinding. Clearing lTask means a later configuration change retains
	 * nothing.
	 */
	public void onTaskCompleted(LogonResponse response) {

		removeDialog(LOADING_DIALOG);
		removeDialog(ALERT_DIALOG);
		lTask = null;

		if (response != null) {
			// Status 0 continues offline only if the locally stored certificate validates against
			// the credentials. Otherwise, as for any status other than 0 or 1, showError receives
			// the status.
			if (response.getStatus() == 0) {
				// validate the certificate
				if (LocalAuthHelper.validateCertificate(username, password,
						getApplicationContext())) {
					ApplicationManager.getInstance().loadPolicySettings();
					if (chb_remember.isChecked()
							&& ApplicationManager.getInstance()
									.getAllowRememberMe()) {
						List<Extra> rememberList = new ArrayList<Extra>();
						rememberList.add(new Extra("username", username));
						rememberList.add(new Extra("password", password));
						rememberList.add(new Extra("email", response
								.getEmail()));
						SessionManager.getInstance().savePreferences("LOGON",
								rememberList);
					}
					// The connection status is set before the offline dashboard starts, and finish
					// removes the login screen from the back stack.
					SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_OFFLINE);
					FileCache.initialize(username, password);
					startActivity(new Intent(getApplicationContext(),
							OfflineDashboard.class));
					finish();
				} else
					showError(response.getStatus());
			} else if (response.getStatus() == 1) {

				if (chb_remember.isChecked()
						&& ApplicationManager.getInstance()
								.getAllowRememberMe()) {
					List<Extra> rememberList = new ArrayList<Extra>();
					rememberList.add(new Extra("username", username));
					rememberList.add(new Extra("password", password));
					rememberList
							.add(new Extra("email", response.getEmail()));
					SessionManager.getInstance().savePreferences("LOGON",
							rememberList);
				}

				// store user info in session
				List<Extra> sessionList = new ArrayList<Extra>();
				sessionList.add(new Extra("email", response.getEmail()));
				sessionList.add(new Extra("username", username));
				sessionList.add(new Extra("token", response.getToken()));
				sessionList.add(new Extra("firstname", response
						.getFirstname()));
				sessionList.add(new Extra("lastname", response.getLastname()));
				sessionList.add(new Extra("language", response.getLanguage()));
				sessionList.add(new Extra("brandid", response.getBrandingId()));
				sessionList.add(new Extra("trail", response.getIsTrial()));
				SessionManager.getInstance().savePreferences("SESSION",
						sessionList);

				ApplicationManager.getInstance().savePoliciesFromSettings();
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);

				startActivity(new Intent(getApplicationContext(),
						DashboardActivity.class));
				finish();
			} else
				showError(response.getStatus());
		}
	}
}
