/*
 * Drives a two-step sign-in screen. The user enters an email, and CheckAccountStatusTask asks the
 * server which authentication method that account uses. The view then shows a password field, plus
 * a username field for SAML. LoginTask runs the logon off the UI thread and passes its
 * LogonResponse to onTaskCompleted, which stores session and remember-me preferences, sets the
 * online or offline connection status and opens a dashboard. One LogonAuthUser holds email,
 * password, username and method for all listeners and both tasks, and the running LoginTask
 * survives configuration changes through the non-configuration instance.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.utils.LocalAuthHelper;
import com.ixnonix.app.utils.ValidatorUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends IxnonixActivity {
	
	/**
	 * Chosen from the account-status response and read by LoginTask to pick the logon route;
	 * resetView puts it back to Password.
	 */
	public static enum AuthMethod{
		Password,
		SAML
	};
	
	/**
	 * Intent extra key read in onTaskCompleted; only the exact value "No" suppresses the dashboard
	 * launch, while a missing extra or any other string still starts it.
	 */
	public static String LAUNCH_DASHBOARD = "com.ixnonix.LOGIN_LAUNCH_DASHBOARD";
	public static String LAUNCH_DASHBOARD_YES = "Yes";
	public static String LAUNCH_DASHBOARD_NO = "No";

	private EditText et_email;
	private EditText et_password;
	private EditText et_username;
	private CheckBox chb_remember;
	private ProgressBar progress_checkaccountstatus;
	private Button btn_logon;
	private Button btn_checkaccount;
	private TextView linkForgotPassword;
	private TextView linkNewAccount;
	/**
	 * Non-null while a logon is in flight; returned from onRetainNonConfigurationInstance and
	 * cleared in onTaskCompleted.
	 */
	private LoginTask lTask = null;
	
	//ACCOUNT CREATE WIZARD
	private static final int NEWACCOUNT_REQUEST = 533;

	// CHECK EMAIL
	private CheckAccountStatusTask mCheckAccountStatusTask;
	/**
	 * Shared credential holder written by the text watchers and click handlers and read by both
	 * tasks; created in onCreate unless taken over from a retained task.
	 */
	private LogonAuthUser lAuthUser;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);	

		// A non-null value can only be the LoginTask returned by onRetainNonConfigurationInstance,
		// so the cast is safe here.
		Object retained = getLastNonConfigurationInstance();
		 // Check to see if there is already a task running
	    if (retained != null) {
	        // The task is still running. Reattach it to your UI...
	        lTask = (LoginTask) retained;
	        // Copies the credentials from the previous activity instance so the new UI and the
	        // task share one LogonAuthUser.
	        lAuthUser = lTask.activity.lAuthUser;
	        // Tell the task to use the new Activity
	        lTask.setActivity(this);
	        
	        // Drops an alert carried over from the destroyed instance, since it referred to state
	        // no longer on screen.
	        removeDialog(ALERT_DIALOG);
	    }
	    
		initViews();
		initListeners();	
		// Runs after initListeners, which is fine because the listeners only read lAuthUser when
		// they fire, not when they are attached.
		if (lAuthUser == null) lAuthUser = new LogonAuthUser();
	}

	private void initViews() {
		et_email = (EditText) findViewById(R.id.logon_input_email);
		et_password = (EditText) findViewById(R.id.logon_input_password);
		et_username = (EditText) findViewById(R.id.logon_input_username);
		chb_remember = (CheckBox) findViewById(R.id.logon_chb_remember);
		progress_checkaccountstatus = (ProgressBar) findViewById(R.id.progress_checkaccountstatus);
		btn_logon = (Button) findViewById(R.id.logon_btn_logon);
		btn_checkaccount = (Button) findViewById(R.id.logon_btn_continue);
		linkForgotPassword = (TextView) findViewById(R.id.logon_btn_forgot);
		linkNewAccount = (TextView) findViewById(R.id.logon_btn_new);
		
		// Policy flags from ApplicationManager hide and disable the forgot-password link, the
		// new-account link and remember-me independently.
		if (!ApplicationManager.getInstance().getAllowChangePassword()) {
			linkForgotPassword.setVisibility(View.GONE);
			linkForgotPassword.setEnabled(false);
		}
		
		if (!ApplicationManager.getInstance().getAllowCreateAccount()) {
			linkNewAccount.setVisibility(View.GONE);
			linkNewAccount.setEnabled(false);
		}
		
		if (!ApplicationManager.getInstance().getAllowRememberMe()) {
			chb_remember.setVisibility(View.GONE);
			chb_remember.setEnabled(false);
		}
	}

	
	private void initListeners() {
		btn_logon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Trimmed values overwrite what the watchers stored untrimmed, so the logon and
				// the later remember-me save use the trimmed text.
				lAuthUser.setEmail(et_email.getText().toString().trim());
				lAuthUser.setPassword(et_password.getText().toString().trim());
				try
				{
					hideKeyboard(v);
					lTask = new LoginTask(LoginActivity.this);
					lTask.execute(lAuthUser.getEmail(), lAuthUser.getPassword());
				}
				catch(Exception excp)
				{
					errorTitle = getResources().getString(R.string.err_1_exception);
					errorMessage = getResources().getString(R.string.err_0_tryagain);
					showDialog(ALERT_DIALOG);
				}
				
				
			}
		});
		
		btn_checkaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	checkAccountStatus();
            }
        });
		
		// Any edit to the email sends the form back to step one through resetView. The check
		// button is then re-enabled only when the current text is a valid email, so the account
		// must be checked again after each change.
		et_email.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override 
			public void afterTextChanged(Editable editable) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				resetView();
				lAuthUser.setEmail(charSequence.toString());
				if(ValidatorUtil.isValidEmail(charSequence.toString()))
				{
					btn_checkaccount.setEnabled(true);
				}
			}
		});
		
		et_username.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override 
			public void afterTextChanged(Editable editable) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				lAuthUser.setUsername(charSequence.toString());
				
				// Enables logon only when the stored email is valid and both the username and the
				// stored password pass the length check.
				btn_logon.setEnabled(ValidatorUtil.isValidEmail(lAuthUser.getEmail()) 
						&& ValidatorUtil.hasMoreThenCharacters(charSequence.toString(), 1) 
						&& ValidatorUtil.hasMoreThenCharacters(lAuthUser.getPassword(), 1));
				
			}
		});
		
		et_password.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override 
			public void afterTextChanged(Editable editable) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				lAuthUser.setPassword(charSequence.toString());

				// Nested ternaries: in SAML mode logon is enabled only if the email is valid, the
				// new password passes the length check and the username passes it too. In any
				// other mode the email and password checks alone decide. For example, with a valid
				// email and an empty username, SAML mode yields false.
				if(lAuthUser.getAuthMethod().equals(AuthMethod.SAML))
					btn_logon.setEnabled(!ValidatorUtil.isValidEmail(lAuthUser.getEmail()) ? false : ValidatorUtil.hasMoreThenCharacters(charSequence.toString(), 1) ? !ValidatorUtil.hasMoreThenCharacters(lAuthUser.getUsername(), 1) ? false : true : false);
				else 
					btn_logon.setEnabled(!ValidatorUtil.isValidEmail(et_email.getText().toString()) ? false : ValidatorUtil.hasMoreThenCharacters(charSequence.toString(), 1) ? true : false);				
			}
		});		
	}
	
	/**
	 * Stores the trimmed email first, because the task's background step reads lAuthUser rather
	 * than its own mEmail.
	 */
	private void checkAccountStatus() {
		lAuthUser.setEmail(et_email.getText().toString().trim());
		mCheckAccountStatusTask = new CheckAccountStatusTask(lAuthUser.getEmail());
		mCheckAccountStatusTask.execute((Void) null);
	}

	
	public void onClickForgotPass(View v){		
		Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
		// Passes whatever is currently typed, even if empty or invalid, under the key
		// "emailforgot".
		intent.putExtra("emailforgot", et_email.getText().toString());
		
		startActivity(intent);
	}
	
	public void onClickCreateNewAccount(View v){		
		Intent wizard = new Intent(getApplicationContext(), AccountWizardActivity.class);
		wizard.putExtra("emailwiz", et_email.getText().toString());
		
		startActivityForResult(wizard, NEWACCOUNT_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Prefills the email the wizard returned under "EMAIL". Setting the text fires the email
		// watcher, which resets the form to step one.
		if (requestCode == NEWACCOUNT_REQUEST &&
			resultCode == RESULT_OK ) {
			try{
				et_email.setText((String) data.getExtras().get("EMAIL"));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}			
		}
	}
	
	
	// Keeps the running login task across configuration changes
    @Override
    public Object onRetainNonConfigurationInstance() {
        return lTask;
    }
    
    /**
     * Runs on the UI thread, either from onPostExecute or replayed by setActivity after a
     * configuration change. A null response only clears the dialogs and the task reference.
     */
    public void onTaskCompleted(LogonResponse resp) {
        
    	removeDialog(LOADING_DIALOG);
    	removeDialog(ALERT_DIALOG);
    	lTask = null;
		
    	if(resp != null)
		{
			// Status 0 takes the offline route. If the locally stored certificate validates
			// against these credentials, the user is signed in offline; otherwise the error for
			// status 0 is shown.
			if(resp.getStatus() == 0) //ERROR
			{
				if(LocalAuthHelper.validateCertificate(lAuthUser.getEmail(), lAuthUser.getPassword(), this.getApplicationContext()))
				{
					ApplicationManager.getInstance().loadPolicySettings();
					// Remember-me is saved only when the box is checked and the policy allows it,
					// because a hidden checkbox may still report its earlier checked state.
					if(chb_remember.isChecked() && ApplicationManager.getInstance().getAllowRememberMe())
					{
						List<Extra> rememberList = new ArrayList<Extra>();
						rememberList.add(new Extra("email",  lAuthUser.getEmail()));
						rememberList.add(new Extra("password", lAuthUser.getPassword()));
						
						SessionManager.getInstance().savePreferences("LOGON", rememberList);
					}
					// As MainActivity's offline logon: this user's cache and session, offline dashboard
					FileCache.initialize(lAuthUser.getEmail(), lAuthUser.getPassword());
					List<Extra> session = new ArrayList<Extra>();
					session.add(new Extra("email", lAuthUser.getEmail()));
					SessionManager.getInstance().savePreferences("SESSION", session);
					SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_OFFLINE);

					String dash = getIntent().getStringExtra(LAUNCH_DASHBOARD);
					// Same dashboard rule as the online route, but this one opens
					// OfflineDashboard.
					if(dash == null || !LAUNCH_DASHBOARD_NO.equals(dash))
						startActivity(new Intent(getApplicationContext(), OfflineDashboard.class));

					setResult(RESULT_OK);
					finish();
				}
				else
				{
					showError(resp.getStatus());
				}
			}
			else if(resp.getStatus() == 1) //SUCCESS
			{
				// The online save adds the auth method, and the username for SAML, so a remembered
				// login can repeat the same route.
				if(chb_remember.isChecked() && ApplicationManager.getInstance().getAllowRememberMe())
				{
					List<Extra> rememberList = new ArrayList<Extra>();
					rememberList.add(new Extra("email",  lAuthUser.getEmail()));
					rememberList.add(new Extra("password", lAuthUser.getPassword()));
					rememberList.add(new Extra("authmethod", lAuthUser.getAuthMethod().toString()));
					
					if(lAuthUser.getAuthMethod().equals(AuthMethod.SAML))
						rememberList.add(new Extra("username", lAuthUser.getUsername()));
					
					SessionManager.getInstance().savePreferences("LOGON", rememberList);
				}	
				
				List<Extra> sessionList = new ArrayList<Extra>();
				sessionList.add(new Extra("email",  lAuthUser.getEmail()));
				sessionList.add(new Extra("token", resp.getToken()));
				sessionList.add(new Extra("firstname", resp.getFirstname()));
				sessionList.add(new Extra("lastname", resp.getLastname()));
				sessionList.add(new Extra("language", resp.getLanguage()));
				sessionList.add(new Extra("brandid", resp.getBrandingId()));
				sessionList.add(new Extra("trail", resp.getIsTrial()));
			
				SessionManager.getInstance().savePreferences("SESSION", sessionList);
				
				// Policies are saved only after the session preferences are written, and before
				// the connection is marked online and the dashboard starts.
				ApplicationManager.getInstance().savePoliciesFromSettings();
				
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);
				
				String dash = getIntent().getStringExtra(LAUNCH_DASHBOARD);
				if(dash == null || !LAUNCH_DASHBOARD_NO.equals(dash))
					startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// ErrorUtil supplies a pair, used as a title and a message joined by ": ".
				String[] err = ErrorUtil.getError(resp.getStatus());
				Toast.makeText(this, err[0] + ": " + err[1], Toast.LENGTH_LONG).show();
			}
		}
    }
	
	/**
	 * Returns to step one: only email and the check button show, the button stays disabled until
	 * the watcher sees a valid email, and password, username and method are cleared so stale
	 * values cannot reach LoginTask.
	 */
	private void resetView(){
		et_email.setVisibility(View.VISIBLE);
		btn_checkaccount.setVisibility(View.VISIBLE);
		btn_checkaccount.setEnabled(false);
		linkForgotPassword.setVisibility(View.VISIBLE);
		linkNewAccount.setVisibility(View.VISIBLE);
		btn_logon.setVisibility(View.GONE);
		btn_logon.setEnabled(false);
		et_password.setVisibility(View.GONE);
		et_password.setText("");
		lAuthUser.setPassword("");
		et_username.setVisibility(View.GONE);
		et_username.setText("");
		lAuthUser.setUsername("");
		progress_checkaccountstatus.setVisibility(View.GONE);
		chb_remember.setVisibility(View.GONE);
		lAuthUser.setAuthMethod(AuthMethod.Password);		
	}
	
	/**
	 * Hides every input except the email while the account status request runs.
	 */
	private void showProgress(){
		progress_checkaccountstatus.setVisibility(View.VISIBLE);
		et_username.setVisibility(View.GONE);
		et_password.setVisibility(View.GONE);
		btn_checkaccount.setVisibility(View.GONE);
		btn_logon.setVisibility(View.GONE);
		linkForgotPassword.setVisibility(View.GONE);
		linkNewAccount.setVisibility(View.GONE);
		chb_remember.setVisibility(View.GONE);
	}
	
	/**
	 * Reveals step two with logon disabled; the password and username watchers enable it once the
	 * fields pass validation.
	 */
	private void showAuthView(AuthMethod authMethod){
		progress_checkaccountstatus.setVisibility(View.GONE);
		btn_checkaccount.setVisibility(View.GONE);
		et_password.setVisibility(View.VISIBLE);
		btn_logon.setVisibility(View.VISIBLE);
		btn_logon.setEnabled(false);
		linkForgotPassword.setVisibility(View.VISIBLE);
		linkNewAccount.setVisibility(View.VISIBLE);
		chb_remember.setVisibility(View.VISIBLE);
		
		switch (authMethod) {
		case SAML:
			et_username.setVisibility(View.VISIBLE);
			break;
			
		default:
			et_username.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Inner non-static task, so it reads and updates the activity's views and lAuthUser directly
	 * on the UI thread in its callbacks.
	 */
	public class CheckAccountStatusTask extends AsyncTask<Void, Void, CheckAccountStatusResponse>{

		private CheckAccountStatusResponse tResponse;
		private final String mEmail;
		
		public CheckAccountStatusTask(String email){
			mEmail = email;
		}
		
		@Override
	    protected void onPreExecute() {
			showProgress();
			
			// An invalid email cancels the task, so onCancelled runs in place of onPostExecute and
			// restores step one via resetView.
			if (!ValidatorUtil.isValidEmail(mEmail)) {
				et_email.setError(getString(R.string.err_4003));
				cancel(true);
			}
		}
		
		@Override
		protected CheckAccountStatusResponse doInBackground(Void... params) {
			try {	
				APIController.setController("");
				// Any exception yields a null result, which onPostExecute passes on unchanged.
				tResponse = APIController.CheckAccountStatus(lAuthUser.getEmail());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return tResponse;
		}
		
		@Override
		protected void onPostExecute(final CheckAccountStatusResponse response) {
			mCheckAccountStatusTask = null;
			// The view follows the response's method even when its status is not 1, but lAuthUser
			// keeps its method unless the status is 1.
			showAuthView(response.getAuthMethod());
			
			if (response.getStatus() == 1) {
				lAuthUser.setAuthMethod(response.getAuthMethod());
			}
			else{
				et_email.setError(response.getMessage());
			}
		}

		@Override
		protected void onCancelled(){
			mCheckAccountStatusTask = null;
			resetView();
		}
	}
	
	/**
	 * Keeps its own activity reference, so setActivity can swap in the recreated instance and the
	 * result reaches the live UI.
	 */
	private class LoginTask extends AsyncTask<String, String, Void>{
		
	    private boolean completed = false;
	    private LogonResponse resp;
	    
	    private LoginActivity activity; 

	    public LoginTask(LoginActivity activity){  
	        this.activity = activity;  
	    }
	    @Override
	    protected void onPreExecute(){
	    	activity.showDialog(LOADING_DIALOG);
	    }
	    
		@Override
		protected Void doInBackground(String... params) {
			try
			{				
				APIController.setController("");
				
				// Reads the method from the activity that created the task, which onCreate's copy
				// of lAuthUser keeps in step with the current instance.
				switch (lAuthUser.getAuthMethod()) {
				case Password:
					resp = APIController.Logon(activity.lAuthUser.getEmail(), activity.lAuthUser.getPassword());
					break;
				case SAML:
					SAMLConnector samlConnector = new SAMLConnector();
					// resp is checked right after Logon returns, so the certificate download below
					// happens only if a callback has already set a status-1 response by then.
					samlConnector.Logon(lAuthUser.getEmail(), lAuthUser.getUsername(), lAuthUser.getPassword(), new ILogonCallback() {
						
						@Override
						public void onLogonResponseSAML (LogonResponse response) {
							resp = response;
						}
						
						@Override
						public void onLogonFailedSAML(String error) {
							Log.d("Error", error);
							resp = new LogonResponse(-1, error);
							// The failure callback can run off the UI thread, so restoring the
							// SAML form is posted with runOnUiThread.
							runOnUiThread(() -> showAuthView(AuthMethod.SAML));
						}
					});
					break;

				default:
					break;
				}
									
				// Status 1 gets the certificate used by the offline check in onTaskCompleted, then
				// sets up FileCache with these credentials.
				if(resp != null)
				{
					if(resp.getStatus() == 1)
					{
						//Download Certificate
						LocalAuthHelper.downloadCertificate(lAuthUser.getEmail(), resp.getToken(), LoginActivity.this.getApplicationContext());
						
						//GENERATE CRYPTOGRAPHY BY USERNAME AND PASSWORD
						FileCache.initialize(activity.lAuthUser.getEmail(), activity.lAuthUser.getPassword());
					}
				}

			}
			catch(Exception exp)
			{
				exp.printStackTrace();
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void unused) {
	        // Set before delivery so setActivity can replay the result if the activity is
	        // replaced.
	        completed = true;
	        if (activity != null) {
	            activity.onTaskCompleted(resp);
	        }
	    }

	    /**
	     * Called from onCreate on a retained task. If the task has already finished, the stored
	     * response is delivered to the new activity at once, since the old one may have missed it.
	     */
	    public void setActivity(LoginActivity activity) {
	        this.activity = activity;
	        //If the async task has finished completely, and it's returned it's result to the now dead activity, we must send it to the new activity
	        if(completed) {
	            activity.onTaskCompleted(resp);
	        }
	    }
	}
}
