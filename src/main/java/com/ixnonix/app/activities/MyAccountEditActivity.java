/*
 * Edit form for first name, last name and email, prefilled from the EditAccount in the intent
 * extra "account". The update button is enabled only while all three fields are non-empty and the
 * email passes ValidatorUtil. Update sends the three values with the session token on a background
 * task. On status 1 the returned account goes back to the caller under "result" with RESULT_OK;
 * otherwise showError reports the status. Cancel returns RESULT_CANCELED.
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
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.utils.ValidatorUtil;

public class MyAccountEditActivity extends IxnonixActivity {

	/**
	 * Only used to prefill the fields; the update sends a new EditAccount.
	 */
	private EditAccount edit;
	
	private EditText fname, lname, email;
	private Button btnUpdate, btnCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myaccount_editaccount);
		// If the extra is absent this is null, and placeInfoInEdit's null pointer exception is
		// caught and printed, leaving the fields empty.
		edit = (EditAccount) getIntent().getSerializableExtra("account");
		
		initLayout();
		placeInfoInEdit();
		setButtonListeners();
	}

	private void initLayout() {
		try {
			fname = (EditText) findViewById(R.id.edit_account_fname);
			lname = (EditText) findViewById(R.id.edit_account_lname);
			email = (EditText) findViewById(R.id.edit_account_email);

			btnUpdate = (Button) findViewById(R.id.edit_btn_update);
			// Starts disabled. The watcher is attached before placeInfoInEdit runs, and setText
			// fires it, so valid prefilled data enables the button.
			btnUpdate.setEnabled(false);
			btnCancel = (Button) findViewById(R.id.edit_btn_cancel);

			editListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void editListener() {
		// One watcher serves all three fields and recomputes the whole condition on every change.
		// For example "Ann", "" and a valid email leave the button disabled.
		TextWatcher tw = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnUpdate.setEnabled(!isEmptyFName() && !isEmptyLName() && !isEmptyEmail() && isValidEmail());
			}

			public void afterTextChanged(Editable s) {}
			
			private boolean isEmptyFName() {
				return TextUtils.isEmpty(fname.getText());
			}
			
			private boolean isEmptyLName() {
				return TextUtils.isEmpty(lname.getText());
			}
			
			private boolean isEmptyEmail() {
				return TextUtils.isEmpty(email.getText());
			}
			
			private boolean isValidEmail() {
				return ValidatorUtil.isValidEmail(email.getText().toString());
			}
		};

		fname.addTextChangedListener(tw);
		lname.addTextChangedListener(tw);
		email.addTextChangedListener(tw);
	}

	private void placeInfoInEdit() {
		try {
			if (edit.getFirstName() != null)
				fname.setText(edit.getFirstName());
			if (edit.getLastName() != null)
				lname.setText(edit.getLastName());
			if (edit.getEmail() != null)
				email.setText(edit.getEmail());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setButtonListeners() {
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				updateAccountInfo();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	protected void updateAccountInfo() {
		// Holds only the three edited fields; nothing else is copied from the incoming account.
		EditAccount update = new EditAccount();

		try {

			update.setFirstName(fname.getText().toString());
			update.setLastName(lname.getText().toString());
			update.setEmail(email.getText().toString());

			new UpdateAccountTask().execute(update);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs on the UI thread from onPostExecute; on status 1 the activity closes with the server's
	 * edited account as the result.
	 */
	public void doResult(GetAccountInfoResponse response){
		if(response.getStatus() == 1){
			Intent intent = new Intent();
			intent.putExtra("result", response.getEdit());
			setResult(RESULT_OK, intent);
			finish();
		}else{
			showError(response.getStatus());
		}
			
	}
	
	private class UpdateAccountTask extends AsyncTask<EditAccount, Void, GetAccountInfoResponse> {
		
		public void onPreExecute() {
			// The loading dialog comes from IxnonixActivity's onCreateDialog; this activity has none.
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected GetAccountInfoResponse doInBackground(EditAccount ... params) {
			// The session token is read when the task runs, on the background thread.
			return APIController.ChangeAccountInfo(SessionManager.getInstance().getSessionToken(), params[0]);
		}

		public void onPostExecute(GetAccountInfoResponse response) {
			// removeDialog, rather than dismiss, also drops the cached dialog, so the next
			// showDialog builds it fresh.
			removeDialog(LOADING_DIALOG);
			doResult(response);
		}
	}
	
}
