package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.EditAccount;

/**
 * Activity which displays personal information about the user account.
 * Combines functionality for updating this personal information.
 */
public class MyAccountInfoActivity extends IxnonixActivity {

  /**
   * Holds the account last loaded or returned from the editor and is passed to the edit screen. It
   * stays null until the first load succeeds.
   */
  private EditAccount account;
  /**
   * Nothing in this class sets this to true, so the Edit menu is always inflated.
   */
  private boolean isEditMode = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initiate loading of user account data
    refreshAccount();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Populates the Activity UI elements with data from the
   * user account data
   * @param edit EditAccount object holding the user account data
   */
  private void contentShowAccount(EditAccount edit) {
    account = edit;

    // The layout is set only once account data arrives, so this activity shows no content of its
    // own until the first load finishes.
    setContentView(R.layout.myaccount_edit);

    TextView fullname = (TextView) findViewById(R.id.txt_account_fullname);
    TextView email = (TextView) findViewById(R.id.txt_account_email);

    // Either name part may be null. With only a first name the text keeps a trailing space, e.g.
    // "Ann ".
    String sFullname = "";
    if (edit.getFirstName() != null) {
      sFullname += edit.getFirstName() + " ";
    }
    if (edit.getLastName() != null) {
      sFullname += edit.getLastName();
    }
    fullname.setText(sFullname);

    // Display email field only if the account has an email
    if (edit.getEmail() != null) {
      email.setText(edit.getEmail());
    }
    else {
      ((LinearLayout) findViewById(R.id.grp_account_email)).setVisibility(View.GONE);
    }
  }

  private void refreshAccount() {
    // The session token is read when the task starts; a retry in doInBackground reads it again.
    new GetAccountInfoTask().execute(SessionManager.getInstance().getSessionToken());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Display specific menu (Edit) when not in "edit mode"
    if (!isEditMode) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_editaccount, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean consumed;
    switch (item.getItemId()) {
      case R.id.account_menu_edit:
        // Request code 0 ties the edit result to the matching branch in onActivityResult.
        Intent intent = new Intent(getApplicationContext(), MyAccountEditActivity.class);
        intent.putExtra("account", account);
        startActivityForResult(intent, 0);
        consumed = true;
        break;
      case R.id.menu_logout:
        // Trigger logout from the dashboard activity
        ((DashboardActivity) this.getParent().getParent()).logout();
        consumed = true;
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch(requestCode) {
    case(0) : {
      // Only a RESULT_OK return updates the screen; a cancelled edit leaves the shown account as
      // it was. The editor must put an EditAccount under "result".
      if (resultCode == RESULT_OK){
        EditAccount edit = (EditAccount) data.getSerializableExtra("result");
        contentShowAccount(edit);
      }
      break;
    }
    }
  }

  private class GetAccountInfoTask extends AsyncTask<String, Void, GetAccountInfoResponse> {
    @Override
    protected void onPreExecute() {
      showDialog(LOADING_DIALOG);
    }

    @Override
    protected GetAccountInfoResponse doInBackground(String... arg) {
      // Request account info
      GetAccountInfoResponse response = APIController.GetAccountInfo(arg[0]);

      // Restart session if cause is expired token
      if (response.getStatus() == 4004) {
        // The request is retried only once and only if the restart returns 1, with the new token.
        int status = SessionManager.getInstance().restartSession();
        if (status == 1) {
          response = APIController.GetAccountInfo(SessionManager.getInstance().getSessionToken());
        }
      }

      return response;
    }

    @Override
    protected void onPostExecute(GetAccountInfoResponse resp) {
      removeDialog(LOADING_DIALOG);
      // A null response removes the dialog and shows neither data nor an error.
      if (resp != null) {
        if (resp.getStatus() == 1) {
          contentShowAccount(resp.getEdit());
        } else {
          showError(resp.getStatus());
        }
      }
    }
  }
}
