/*
 * Sends a password-reset request for an email address. The field is prefilled from the
 * "emailforgot" extra, and the send button is enabled only while the text is non-empty and passes
 * ValidatorUtil.isValidEmail. A click runs ForgotPasswordTask, which shows the loading dialog and
 * calls APIController.ForgotPassword off the UI thread. On status 1 it shows a toast and closes
 * the screen, other statuses go to showError, and a null response only removes the dialog.
 */
package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.utils.ValidatorUtil;

public class ForgotPasswordActivity extends IxnonixActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword);
		
		final EditText emailEdit = (EditText)findViewById(R.id.edit_forgot_email);
		TextView title = (TextView)findViewById(R.id.forgot_pwd_info);
		// The info string is a format string whose placeholder receives the app name.
		title.setText(String.format(getResources().getString(R.string.str_enter_email_for_instructions), getResources().getString(R.string.app_name)));
		String alreadyEmail = getIntent().getExtras().getString("emailforgot");
		if(!TextUtils.isEmpty(alreadyEmail) && !alreadyEmail.equals(""))
			emailEdit.setText(alreadyEmail);
		final Button forgot = (Button)findViewById(R.id.action_forgot_send);
		// The button starts disabled and is enabled here only for a valid prefilled address,
		// because the watcher below reacts only to later edits.
		forgot.setEnabled(false);
		if(!TextUtils.isEmpty(emailEdit.getText().toString())){
			if(ValidatorUtil.isValidEmail(emailEdit.getText().toString()))
				forgot.setEnabled(true);			
		}
		
		emailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
				// Re-evaluated on every edit, so clearing the field or typing an invalid address
				// disables the button again.
				forgot.setEnabled((emailEditTextFieldIsValid() && ValidatorUtil.isValidEmail(s.toString())) ? true : false);	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
			
			private boolean emailEditTextFieldIsValid() {
				return !TextUtils.isEmpty(emailEdit.getText());
			}
		});
		
		forgot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are stripped from the address sent to the server.
				new ForgotPasswordTask().execute(new String[]{emailEdit.getText().toString().trim()});
			}
		});
	}
	private class ForgotPasswordTask extends AsyncTask<String, Void, BasicApiResponse>{
		
		@Override
		protected void onPreExecute() {
			// The loading dialog is shown here and removed in onPostExecute before the result is handled.
			showDialog(LOADING_DIALOG);
		}
		@Override
		protected BasicApiResponse doInBackground(String... email) {
			
			return APIController.ForgotPassword(email[0]);
		}
		@Override
		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(LOADING_DIALOG);
			if(response != null){
				// Status 1 is treated as success; every other status code is handed to showError.
				if(response.getStatus() == 1){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.forgot_mail), Toast.LENGTH_LONG).show();
					finish();
				}else{
					showError(response.getStatus());	
				}	
			}
		}		
	}
}
