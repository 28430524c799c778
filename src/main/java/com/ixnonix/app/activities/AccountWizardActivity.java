/*
 * Collects an email address, asks the server for that account's status and branches on it. The
 * start button is enabled only while the field holds a non-empty, valid email. A background status
 * check maps the server's status string onto the Account enum and stores it in wizardType, which
 * both doPickWizard and the resend task read. New opens the new-account wizard; Existing and
 * Invited open the existing-account wizard; Pending and ConfirmationExpired show a dialog offering
 * to resend a mail. Results from the sub-wizards either start a fresh session and open the
 * dashboard, or hand the email back to the caller as "EMAIL" with RESULT_OK.
 */
package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.ValidatorUtil;

import java.util.ArrayList;
import java.util.List;

/**This is the definition of class AccountWizardActivity. This activity is responsible for managing a 
 * wizard that takes care of checking the status of the account associated with the provided email 
 * address. has 5 states : New, Invited, Pending, Existing, ConfirmationExpired. 
 * 
 *New, Existing and Invited open up a new activity, Pending and ConfirmationExpired
 *offer to resend the mail. 
 * 
 *
 */
public class AccountWizardActivity extends IxnonixActivity {
	private EditText ETemail;
	private Button wizardAction;
	/**
	 * Request codes that let onActivityResult tell the two sub-wizards apart.
	 */
	private static final int WIZARD_NEW = 30;
	private static final int WIZARD_EXIST = 31;

	private enum Account {
		Pending, New, Existing, ConfirmationExpired, Invited
	}

	/**
	 * Set only from the server's answer in AccountStatusTask.onPostExecute; it must be set before
	 * doPickWizard or ResendInviteMail runs, as both branch on it.
	 */
	private Account wizardType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_wizard_start);

		ETemail = (EditText) findViewById(R.id.edit_wiz_email);

		TextView title = (TextView) findViewById(R.id.create_acc_title);
		title.setText(String.format(getResources().getString(
				R.string.edit_wiz_create_title), getResources().getString(
				R.string.app_name)));

		TextView subtitle = (TextView) findViewById(R.id.create_acc_subtitle);
		subtitle.setText(String.format(getResources().getString(
				R.string.edit_wiz_create_title_long), getResources().getString(
				R.string.app_name)));
		// Optional prefill passed by the caller under "emailwiz".
		String alreadyEmail = getIntent().getExtras().getString("emailwiz");
		if (!TextUtils.isEmpty(alreadyEmail) && !alreadyEmail.equals("")) {
			ETemail.setText(alreadyEmail);
		}
		wizardAction = (Button) findViewById(R.id.action_start_email);
		// Starts disabled; the check below covers a prefilled address, because the text watcher is
		// attached only after setText and never sees the prefill.
		wizardAction.setEnabled(false);
		if (!TextUtils.isEmpty(ETemail.getText().toString())
				&& ValidatorUtil.isValidEmail(ETemail.getText().toString())) {
			wizardAction.setEnabled(true);
		}

		wizardAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				// The address is trimmed before it is sent for the status check.
				new AccountStatusTask().execute(ETemail.getText().toString().trim());
			}
		});

		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Re-evaluated on every edit, so clearing the field or typing an invalid address
				// disables the button again.
				wizardAction
						.setEnabled(emailEditTextFieldIsValid()
								&& ValidatorUtil.isValidEmail(s.toString()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			private boolean emailEditTextFieldIsValid() {
				return !TextUtils.isEmpty(ETemail.getText());
			}
		};

		ETemail.addTextChangedListener(fieldValidatorTextWatcher);
	}

	/**This methods starts a new proper activity depending on the state of the email 
	 * returned from the server. 
	 * 
	 */
	private void doPickWizard() {

		// Pending and ConfirmationExpired stay on this screen with a resend dialog; the other
		// states hand over to a sub-wizard whose outcome arrives in onActivityResult.
		switch (wizardType) {
		case Pending:
			createAlertDialog(
					getResources().getString(R.string.pending_message)).show();
			break;
		case New:
			Intent newIntent = new Intent(getApplicationContext(),
					NewAccountWizardActivity.class);
			newIntent.putExtra("email", ETemail.getText().toString().trim());
			startActivityForResult(newIntent, WIZARD_NEW);
			break;
		case Existing:
			Intent exIntent = new Intent(getApplicationContext(),
					ExistingAccountWizardActivity.class);
			exIntent.putExtra("email", ETemail.getText().toString().trim());
			startActivityForResult(exIntent, WIZARD_EXIST);
			break;
		case ConfirmationExpired:
			createAlertDialog(
					getResources().getString(R.string.confirmedExp_message))
					.show();
			break;
		// Invited uses the same wizard and request code as Existing, so both are handled
		// identically on return.
		case Invited:
			Intent invIntent = new Intent(getApplicationContext(),
					ExistingAccountWizardActivity.class);
			invIntent.putExtra("email", ETemail.getText().toString().trim());
			startActivityForResult(invIntent, WIZARD_EXIST);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A new account returns its email and token only on RESULT_OK; they are saved under
		// "SESSION", the session is marked online and the dashboard replaces this screen. Any
		// other result code leaves the user here.
		switch (requestCode) {
		case WIZARD_NEW:
			if (resultCode == RESULT_OK) {
				String email = data.getExtras().getString("email");
				String token = data.getExtras().getString("token");
				List<Extra> list = new ArrayList<Extra>();
				list.add(new Extra("email", email));
				list.add(new Extra("token", token));
				SessionManager.getInstance().savePreferences("SESSION", list);
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);
				startDashActivity();
			}

			break;
		// Whatever result code the existing-account wizard returns, this screen reports RESULT_OK
		// with the field's untrimmed text as "EMAIL" and closes.
		case WIZARD_EXIST:
			Intent datas = new Intent();
			datas.putExtra("EMAIL", ETemail.getText().toString());
			setResult(RESULT_OK, datas);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Not cancelable, so the user has to pick resend or cancel; resend sends the field's text, and
	 * wizardType decides which mail is requested.
	 */
	private AlertDialog createAlertDialog(String text) {
		final AlertDialog.Builder builderConfirm = new AlertDialog.Builder(this);
		builderConfirm
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.dialog_resend),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new ResendInviteMail()
										.execute(ETemail.getText().toString());
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builderConfirm.create();
	}

	private void startDashActivity() {
		startActivity(new Intent(getApplicationContext(),
				DashboardActivity.class));
		finish();
	}

	/**
	 * The response is filled on the background thread and read on the UI thread in onPostExecute.
	 */
	private class AccountStatusTask extends
			AsyncTask<String, Void, Void> {

		CheckAccountStatusResponse response;

		@Override
		protected void onPreExecute() {
			// The progress dialog is removed again in onPostExecute.
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected Void doInBackground(String... params) {

			response = APIController.CheckAccountStatus(params[0]);
			return null;

		}

		@Override
		protected void onPostExecute(Void v) {
			removeDialog(LOADING_DIALOG);
			// Status 1 means the lookup succeeded; any other value is shown through showError.
			if (response.getStatus() == 1) {
				String status = response.getAccountstatus();
				// Matching ignores case, so a server value of "pending" or "PENDING" both select
				// Account.Pending.
				if (status.equalsIgnoreCase("Pending"))
					wizardType = Account.Pending;
				else if (status.equalsIgnoreCase("New"))
					wizardType = Account.New;
				else if (status.equalsIgnoreCase("Existing"))
					wizardType = Account.Existing;
				else if (status.equalsIgnoreCase("ConfirmationExpired"))
					wizardType = Account.ConfirmationExpired;
				else if (status.equalsIgnoreCase("Invited"))
					wizardType = Account.Invited;

				// Runs on the UI thread after wizardType has just been set, which doPickWizard
				// relies on.
				doPickWizard();

			} else {
				showError(response.getStatus());
			}
		}
	}

	/**
	 * Issues one resend request and, on success, closes this screen with the email as its result.
	 */
	private class ResendInviteMail extends
			AsyncTask<String, Void, BasicApiResponse> {

		@Override
		protected void onPreExecute() {
			// Paired with removeDialog in onPostExecute, which runs whether or not a request was
			// made.
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(String... params) {

			// ConfirmationExpired resends the confirmation mail and Pending resends the invite;
			// any other state makes no request and returns null.
			return wizardType.equals(Account.ConfirmationExpired) ? APIController
					.ResendConfirmationEmail(params[0])
					: wizardType.equals(Account.Pending) ? APIController
							.ResendInviteMail(params[0]) : null;

		}

		@Override
		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(LOADING_DIALOG);
			// A null response means nothing was requested, so only the loading dialog is
			// dismissed.
			if (response != null) {
				if (response.getStatus() == 1) {

					// The toast text depends on which mail was resent; in both cases the screen
					// then closes with RESULT_OK and the email under "EMAIL".
					if (wizardType.equals(Account.ConfirmationExpired)) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.confirmed_mail), Toast.LENGTH_LONG)
								.show();
					} else if (wizardType.equals(Account.Pending)) {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.pending_mail),
								Toast.LENGTH_LONG).show();
					}
					Intent data = new Intent();
					data.putExtra("EMAIL", ETemail.getText().toString());
					setResult(RESULT_OK, data);
					finish();
				} else {
					showError(response.getStatus());
				}
			}
		}
	}

}
