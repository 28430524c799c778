/*
 * Lets the user change their password: three text fields gate a change button, and a click sends
 * the old and new password to the API on a background task. A single watcher is shared by all
 * three fields and recomputes the button state on every edit, so the button starts disabled and
 * only becomes usable once the input passes its checks. The result status then either confirms the
 * change and leaves the screen or shows an error.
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
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;

/**
 * Activity which allows the user to change its password.
 */
public class MyAccountPasswordActivity extends IxnonixActivity {

  // UI Elements
  private EditText oldPass;
  private EditText newPass;
  private EditText newPassC;
  private Button resetPw;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.myaccount_password);

    initViews();
    setListeners();
  }

  private void initViews() {
    oldPass = (EditText) findViewById(R.id.edit_cpw_old);
    newPass = (EditText) findViewById(R.id.edit_cpw_new);
    newPassC = (EditText) findViewById(R.id.edit_cpw_newC);

    resetPw = (Button) findViewById(R.id.btn_cpw_change);
    // Disabled until the shared watcher first sees valid input, because the watcher only runs on
    // text changes.
    resetPw.setEnabled(false);
  }

  private void setListeners() {

    TextWatcher tw = new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
        // nothing to do here
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        // Enabled only if all three fields hold at least six characters and both new-password
        // fields match exactly. For example, old "abc123" with new and confirm "secret1" enables
        // it, while new "secret1" with confirm "secret2" does not.
        resetPw.setEnabled((isValidPwd(oldPass) && isValidPwd(newPass) && isValidPwd(newPassC))
            && identicalPass());
      }

      @Override
      public void afterTextChanged(Editable s) {
        // nothing to do here
      }

      private boolean isValidPwd(EditText e) {
        return !TextUtils.isEmpty(e.getText())
            && (e.getText().length() >= 6);
      }

      private boolean identicalPass() {
        // Compares the full strings without trimming, so a trailing space in only one field counts
        // as a mismatch.
        return newPass.getText().toString()
            .equals(newPassC.getText().toString());
      }

    };

    oldPass.addTextChangedListener(tw);
    newPass.addTextChangedListener(tw);
    newPassC.addTextChangedListener(tw);

    resetPw.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard(v);

        // Parameter order matters: doInBackground reads the old password as params[0] and the new
        // one as params[1].
        new ChangePassTask().execute(oldPass.getText().toString(), newPass
            .getText().toString());

      }
    });
  }

  private void changedPassword(int status) {
    // Status 1 is the only value treated as success; any other status goes to showError.
    if (status == 1) {
      Toast.makeText(getApplicationContext(),
          getResources().getString(R.string.account_passwordhaschanged),
          Toast.LENGTH_SHORT).show();
      onClickHome(null);
    } else {
      showError(status);
    }
  }

  private class ChangePassTask extends
      AsyncTask<String, Void, BasicApiResponse> {

    @Override
    public void onPreExecute() {
      showDialog(LOADING_DIALOG);
    }

    @Override
    protected BasicApiResponse doInBackground(String... params) {
      // The session token is read when the task runs in the background, not when the button is
      // clicked.
      return APIController.ChangePassword(SessionManager.getInstance().getSessionToken(),
          params[0], params[1]);

    }

    @Override
    public void onPostExecute(BasicApiResponse response) {
      removeDialog(LOADING_DIALOG);

      changedPassword(response.getStatus());
    }

  }

}
