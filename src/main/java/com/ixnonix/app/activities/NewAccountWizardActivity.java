/*
 * Walks the user through creating an account on two pages held in a ViewFlipper, using Prev and
 * Next buttons. After each page change, update() relabels Next and re-runs validation for the page
 * now shown. On the last page Next starts a background task that creates the account with the
 * names and password from step 1, the email passed in the starting intent, and an optional team
 * fileserver from step 2. On success the task downloads a certificate, initializes the file cache
 * and returns the email and new token to the caller; Prev on the first page cancels instead.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which guides the user through the process of creating a new
 * user account.
 */
public class NewAccountWizardActivity extends IxnonixActivity
{
  protected ViewFlipper flipper = null;

  private EditText new_firstname, new_lastname, new_password, new_passwordConfirm, new_team;
  private String email;

  private ToggleButton chb_team;

  // UI Buttons
  private Button next;
  private Button prev;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_wizard_new);

    flipper = (ViewFlipper)findViewById(R.id.wizard_flipper);
    LayoutInflater inflater = LayoutInflater.from(this);
    View page1;
    page1 = inflater.inflate(R.layout.wiz_new_1, flipper, false);
    // The tags are what updateCurrentView matches on to choose each page's validation, so they
    // must match the strings it compares.
    page1.setTag("step1");
    flipper.addView(page1);

    View page2 = inflater.inflate(R.layout.wiz_new_2, flipper, false);
    page2.setTag("step2");
    flipper.addView(page2);

    initialViews();
    // Requires the starting intent to carry extras with an "email" string; getExtras() returns
    // null when the intent has no extras at all.
    retrieveEmail();

    // Button2 : next
    next =(Button)findViewById(R.id.action_next);
    next.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        hideKeyboard(v);

        // With two pages, Next on index 1 submits the account instead of advancing.
        if (isLastDisplayed()) {

          createNewAccount();
        } else {
          flipper.showNext();

          // Update navigation button after displaying next view
          update();
        }
      }
    });

    // Button1 : Prev
    prev = (Button)findViewById(R.id.action_prev);
    prev.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        hideKeyboard(v);

        // Going back from the first page ends the wizard with RESULT_CANCELED and no data.
        if (isFirstDisplayed()) {
          setResult(RESULT_CANCELED);
          finish();
        } else {
          flipper.showPrevious();

          // Update navigation button after displaying previous view
          update();
        }
      }
    });

    // Runs once so the first page starts with the right label and Next state before any user
    // input.
    update();
  }

  private void initialViews() {
    TextView wiz1title = (TextView)findViewById(R.id.wiz1_title);
    wiz1title.setText(String.format(getResources().getString(R.string.edit_wiz_create_title_long), getResources().getString(R.string.app_name)));

    TextView wiz2title = (TextView)findViewById(R.id.wiz2_title);
    wiz2title.setText(String.format(getResources().getString(R.string.edit_wiz_create_title), getResources().getString(R.string.app_name)));

    new_firstname = (EditText)findViewById(R.id.edit_wiz_firstname);
    new_lastname = (EditText)findViewById(R.id.edit_wiz_lastname);
    new_password = (EditText)findViewById(R.id.edit_wiz_password);
    new_passwordConfirm = (EditText)findViewById(R.id.edit_wiz_passwordconfirm);
    chb_team = (ToggleButton)findViewById(R.id.chb_new_team);
    new_team = (EditText)findViewById(R.id.edit_new_team);
  }

  private void retrieveEmail() {
    email = getIntent().getExtras().getString("email");
    TextView emailtv = (TextView)findViewById(R.id.txt_wiz_email);
    emailtv.setText(email);
  }

  protected boolean isFirstDisplayed () {
    return flipper.getDisplayedChild() == 0;
  }

  protected boolean isLastDisplayed () {
    // With the two pages added in onCreate, the last index is 2 - 1 = 1.
    return flipper.getDisplayedChild() == flipper.getChildCount() - 1;
  }

  protected void update() {
    updateButtons();
    updateCurrentView();
  }

  private void updateButtons() {
    if (isLastDisplayed()) {
      next.setText(getResources().getString(R.string.dialog_finish));
    } else {
      next.setText(getResources().getString(R.string.dialog_next));
    }
  }

  private void updateCurrentView() {
    if (flipper.getCurrentView() != null) {
      if (flipper.getCurrentView().getTag().equals("step1")) {
        next.setEnabled(false);
        // This first check looks only at the two password fields being non-empty; the name fields
        // and the length and match rules are applied only once the watcher below fires on an edit.
        if (TextUtils.isEmpty(new_password.getText()) ||
            TextUtils.isEmpty(new_passwordConfirm.getText()) ||
            TextUtils.isEmpty(new_password.getText()) ||
            TextUtils.isEmpty(new_passwordConfirm.getText())) {
          next.setEnabled(false);
        } else {
          next.setEnabled(true);
        }

        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {
            // nothing to do here
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before,
              int count) {
            // Next requires both names to be non-empty, both passwords to be at least six
            // characters, and the two to be equal. For example, names filled in with "secret"
            // twice enables Next, while "12345" twice disables it.
            next.setEnabled(
                firstnameEditTextFieldIsValid()
                && lastnameEditTextFieldIsValid()
                && passwordEditTextFieldIsValid()
                && passwordConfirmEditTextFieldIsValid()
                && passwordMatches());
          }

          @Override
          public void afterTextChanged(Editable s) {
            // nothing to do here
          }

          private boolean firstnameEditTextFieldIsValid() {
            return !TextUtils.isEmpty(new_firstname.getText());
          }
          private boolean lastnameEditTextFieldIsValid() {
            return !TextUtils.isEmpty(new_lastname.getText());
          }
          private boolean passwordEditTextFieldIsValid() {
            return (new_password.getText().length() >= 6);
          }
          private boolean passwordConfirmEditTextFieldIsValid() {
            return (new_passwordConfirm.getText().length() >= 6);
          }

          private boolean passwordMatches() {
            return new_password.getText().toString().equals(new_passwordConfirm.getText().toString());
          }
        };

        // A new watcher is attached each time step 1 is shown; every copy computes the same
        // expression, so the button state comes out the same.
        new_password.addTextChangedListener(fieldValidatorTextWatcher);
        new_passwordConfirm.addTextChangedListener(fieldValidatorTextWatcher);
        new_firstname.addTextChangedListener(fieldValidatorTextWatcher);
        new_lastname.addTextChangedListener(fieldValidatorTextWatcher);
      }
      else if (flipper.getCurrentView().getTag().equals("step2")) {
        // Button "Next" is enabled only when either team checkbox is not checked or checked with entry
        next.setEnabled (chb_team.isChecked() ^ TextUtils.isEmpty(new_team.getText()));

        // Team EditText is enabled only when its checkbox is checked
        new_team.setEnabled(chb_team.isChecked());

        // The listener is replaced each time step 2 is shown, because setOnCheckedChangeListener
        // keeps only one.
        chb_team.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Button "Next" is enabled only when either team checkbox is not checked or checked with entry
            next.setEnabled(chb_team.isChecked() ^ TextUtils.isEmpty(new_team.getText()));

            // Team EditText is enabled only when its checkbox is checked
            new_team.setEnabled(isChecked);

            // Unchecking with text present first computes true XOR false, which disables Next;
            // clearing the text then fires the team watcher, which recomputes false XOR true and
            // enables Next again.
            if (!isChecked) {
              new_team.setText("");
            }
          }
        });

        new_team.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do here
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Button "Next" is enabled only when either team checkbox is not checked or checked with entry
            next.setEnabled(chb_team.isChecked() ^ TextUtils.isEmpty(new_team.getText()));
          }

          @Override
          public void afterTextChanged(Editable s) {
            // nothing to do here
          }
        });
      }
    }
  }

  private void createNewAccount() {
    // The password is sent untrimmed, while both names are trimmed.
    String password = new_password.getText().toString();
    String firstname = new_firstname.getText().toString().trim();
    String lastname = new_lastname.getText().toString().trim();

    // These lists are parallel, one type per label, and stay empty when no team is requested.
    List<String> labels = new ArrayList<String>();
    List<String> types = new ArrayList<String>();

    // Eventually add a Team Fileserver to the fileserver list
    if (chb_team.isChecked()) {
      labels.add(new_team.getText().toString().trim());
      types.add("Team Fileserver");
    }

    // Argument order must match doInBackground: arg[0] email, arg[1] password, arg[2] first name,
    // arg[3] last name.
    new CreateAccountTask(labels, types).execute(email, password, firstname, lastname);
  }

  /**
   * Finalize creation of new user account by returning result to the
   * calling activity.
   * @param token session token of the new account
   */
  private void returnResult(String token) {
    // The caller receives the email and session token of the new account as extras along with
    // RESULT_OK.
    Intent data = new Intent();
    data.putExtra("email", email);
    data.putExtra("token", token);
    setResult(RESULT_OK, data);
    finish();
  }

  private class CreateAccountTask extends AsyncTask<String, Void, CreateAccountResponse>
  {
    List<String> labels;
    List<String> types;

    public CreateAccountTask(List<String> labels, List<String> types) {
      this.labels = labels;
      this.types = types;
    }

    @Override
    protected void onPreExecute() {
      showDialog(LOADING_DIALOG);
    }
    @Override
    protected CreateAccountResponse doInBackground(String... arg) {
      CreateAccountResponse resp = APIController.CreateAccount(
          arg[0], arg[1], arg[2], arg[3], labels, types);

      // Download the certificate and initialize the file cache
      if(resp.getStatus() == 1) {
        // Both steps run on the background thread and only for status 1, so they are done before
        // onPostExecute returns the result; the cache is set up from the email and password.
        LocalAuthHelper.downloadCertificate(arg[0], resp.getToken(), getApplicationContext());
        FileCache.initialize(arg[0], arg[1]);
      }

      return resp;
    }

    @Override
    protected void onPostExecute(CreateAccountResponse response) {
      removeDialog(LOADING_DIALOG);
      // Any status other than 1 leaves the wizard open on the last page with an error shown.
      if (response.getStatus() == 1) {
        returnResult(response.getToken());
      } else {
        showError(response.getStatus());
      }
    }
  }
}
