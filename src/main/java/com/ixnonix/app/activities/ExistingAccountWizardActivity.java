/*
 * Signs in an already registered email on a wizard screen. The email arrives as the "email" intent
 * extra, and the password field enables the logon button only once it holds at least six
 * characters. LogonTask calls the logon API and, on status 1, downloads a security certificate,
 * then LogonUser stores session data, marks the connection online, opens the dashboard and
 * finishes with RESULT_OK. The forgot button runs ForgotPasswordTask for the same email. Both
 * tasks show the loading dialog before their work and remove it afterwards; any non-1 status goes
 * to showError.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

public class ExistingAccountWizardActivity extends IxnonixActivity {
	/**
	 * Read once from the intent extras in onCreate and reused by both tasks and LogonUser.
	 */
	private String email;
	private EditText password;
	private CheckBox remember;
	private Button logon;
	private Button forgot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.account_wizard_exists);

		TextView title = (TextView) findViewById(R.id.new_wiz_title);
		title.setText(
				String.format(
						getResources().getString(R.string.edit_wiz_create_title_long),
						getResources().getString(R.string.app_name)
				)
		);
		Bundle extras = getIntent().getExtras();
		email = extras.getString("email");
		password = (EditText) findViewById(R.id.edit_wiz_passlogon);
		remember = (CheckBox) findViewById(R.id.chb_wiz_rememberlogon);

		logon = (Button) findViewById(R.id.action_exist_logon);
		forgot = (Button) findViewById(R.id.action_exist_forgot);

		// Starts disabled so an empty field cannot submit; in this class only the text watcher
		// below enables it again.
		logon.setEnabled(false);

		password.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s,
									  int start, int before, int count) {
				// Re-evaluated on every edit: "abcde" (5 characters) keeps the button disabled,
				// "abcdef" enables it, and deleting back below six disables it again.
				logon.setEnabled(isValidPassword(s));
			}

			private boolean isValidPassword(CharSequence s) {
				return (!TextUtils.isEmpty(s) && s.length() >= 6);
			}
		});

		logon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The password is read from the field at click time, so the task sends exactly
				// what is typed when the button is pressed.
				new LogonTask().execute(email, password.getText().toString());
			}
		});

		forgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ForgotPasswordTask().execute(email);
			}
		});
	}

	private class LogonTask extends AsyncTask<String, Void, LogonResponse>{
		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected LogonResponse doInBackground(String... params) {
			// params[0] is the email and params[1] the password, in the order passed to execute in
			// onClick.
			LogonResponse resp = APIController.Logon(params[0], params[1]);
			if (resp!=null){
				if (resp.getStatus()==1){//let's download the security certificate
					// The certificate download runs on the worker thread, so it has already run by
					// the time onPostExecute calls LogonUser.
					LocalAuthHelper.downloadCertificate(email, resp.getToken(), getApplicationContext());
				}
			}
			return resp;
		}      

		@Override
		protected void onPostExecute(LogonResponse response) {
			removeDialog(LOADING_DIALOG);
			// A null response only removes the dialog; the user stays on this screen with no
			// message.
			if (response!=null){
				if(response.getStatus()!=1){
					showError(response.getStatus());
				}else{
					LogonUser(response.getToken());
				}
			}
		}
	}

	/**
	 * Runs only after a status-1 logon.
	 */
	private void LogonUser(String token){
		if (remember.isChecked()){
			List<Extra> data = new ArrayList<Extra>();
			data.add(new Extra("email", email));
			data.add(new Extra("password", password.getText().toString()));
			SessionManager.getInstance().savePreferences("LOGON", data);
		}

		// The "SESSION" entry is written on every successful logon, whatever the remember box
		// says.
		List<Extra> keyData = new ArrayList<Extra>();
		keyData.add(new Extra("email", email));
		keyData.add(new Extra("token", token));
		SessionManager.getInstance().savePreferences("SESSION", keyData);
		SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);

		// The session data and online status above are stored before the dashboard starts.
		startActivity(new Intent(getApplicationContext(), DashboardActivity.class));	

		// The result is set before finish so the calling activity receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	private class ForgotPasswordTask extends AsyncTask<String, Void, BasicApiResponse>{
		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(String... params) {
			return APIController.ForgotPassword(params[0]);
		}      

		@Override
		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(LOADING_DIALOG);
			if (response!=null){
				if(response.getStatus()!=1){
					showError(response.getStatus());
				}else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.forgot_mail), Toast.LENGTH_LONG).show();

					// Finishes only on success; after an error the screen stays open for another
					// try.
					finish();
				}
			}
		}
	}
}
