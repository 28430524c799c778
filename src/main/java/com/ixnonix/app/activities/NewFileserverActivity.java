/*
 * Creates a team fileserver from a single name field. The create button is enabled only while the
 * field has text, and a click starts a background task that sends the session token, the trimmed
 * name and a fixed type to the API. The running task is handed over across configuration changes
 * through onRetainNonConfigurationInstance and getLastNonConfigurationInstance. setActivity then
 * rebinds it to the new instance and delivers a result that finished in between. On success the
 * result is set to RESULT_OK and a dialog is shown whose OK button closes the screen.
 */
package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;

public class NewFileserverActivity extends IxnonixActivity {
  private String servername, fileserverType;
  private EditText edit_name;
  private Button btn_create;

  private CreateFileserverTask createTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.newfileserver);

    TextView title = (TextView)findViewById(R.id.action_title);
    title.setText(getResources().getString(R.string.newserver_title));

    // el task que pot sobreviure a gir de pantalla (pels dialegs)
    Object retained = getLastNonConfigurationInstance();
    if (retained != null) {
      createTask = (CreateFileserverTask) retained;
      // Rebinding also replays onTaskCompleted if the task finished while no activity was
      // attached.
      createTask.setActivity(this);
    }

    btn_create = (Button) findViewById(R.id.btn_createnewserver);
    edit_name = (EditText) findViewById(R.id.newserver_EditNewservername);

    btn_create.setEnabled(false);
    edit_name.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Checks the raw, untrimmed text, so any character, including a space, enables the button.
        btn_create.setEnabled(!TextUtils.isEmpty(s));
      }
    });

    btn_create.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        createNewFileserver();
      }
    });

  }

  private void createNewFileserver() {
    servername = edit_name.getText().toString().trim();
    fileserverType = "Team Fileserver";

    createTask = new CreateFileserverTask(this);
    createTask.execute();
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Null until the first create click, in which case nothing is carried over.
    return createTask;
  }

  private void onTaskCompleted(BasicApiResponse resp) {
    removeDialog(LOADING_DIALOG);
    // Both dialogs are removed because the completion may arrive on a recreated instance whose
    // dialogs were restored.
    removeDialog(ALERT_DIALOG);


    // A null response, as left by an exception in doInBackground, closes the dialogs and shows
    // nothing else.
    if (resp != null) {
      if (resp.getStatus() != 1) {
        showError(resp.getStatus());
      } else {

        // To prompt refresh of fileserver list
        this.setResult(RESULT_OK);

        createCreatedDialog("", getResources().getString(R.string.fileserver_action_create)).show();
      }
    }
  }

  private AlertDialog createCreatedDialog(String title, String text) {
    AlertDialog.Builder builderConfirm = new AlertDialog.Builder(this);

    // Not cancelable, so the only way out of the dialog is OK, which finishes the activity.
    builderConfirm.setTitle(title).setMessage(text).setCancelable(false)
    .setPositiveButton(getResources().getString(R.string.dialog_ok),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          finish();
        }
      });

    return builderConfirm.create();
  }

  private class CreateFileserverTask extends AsyncTask<Void, Object, Void> {
    private NewFileserverActivity activity;
    private BasicApiResponse resp;
    private boolean completed;


    public CreateFileserverTask(NewFileserverActivity activity) {
      this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
      activity.showDialog(LOADING_DIALOG);
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Any exception is caught and printed, which leaves resp null rather than failing the
        // task.
        resp = APIController.createFileserver(SessionManager.getInstance().getSessionToken(),
            activity.servername, activity.fileserverType);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void response) {
      // Set before delivery so that a later setActivity call can redeliver the stored resp.
      completed = true;
      if (activity != null) {
        activity.onTaskCompleted(resp);
      }
    }

    public void setActivity(NewFileserverActivity activity)
    {
      this.activity = activity;
      // Only a finished task delivers here; a task still running delivers through onPostExecute to
      // the activity set last.
      if (completed)
      {
        activity.onTaskCompleted(resp);
      }
    }
  }
}
