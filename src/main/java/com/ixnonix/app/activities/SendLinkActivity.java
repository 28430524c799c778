/*
 * Builds and sends an email share link for one file or folder. onCreate reads the FileInfo
 * ("item") and Fileserver ("fileserver") from the intent, picks the folder or file layout,
 * prefills the subject and wires up the widgets. The options checkbox and both spinners write into
 * the shared FileFolderLink item as they change. The send click then copies the text fields and
 * the applicable options into it. SendLinkTask posts item and file through
 * APIController.SendFileFolderLink, closing the screen on status 1 and calling showError
 * otherwise.
 */
package com.ixnonix.app.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;
import com.ixnonix.app.utils.ValidatorUtil;

public class SendLinkActivity extends IxnonixActivity {

    /**
     * Collects all link settings; listeners fill part of it as the user acts and the send click
     * fills the rest, then it goes whole to the API call.
     */
    private FileFolderLink item;
    private FileInfo file;
    /**
     * The localized word for file or folder, inserted into the subject line.
     */
    private String fileOrFolder;
    private Fileserver fileserver;
    private Permission permission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();

        file = (FileInfo)getIntent().getSerializableExtra("item");
        fileserver = (Fileserver)getIntent().getSerializableExtra("fileserver");
        // Rights are looked up for the folder holding the item. They supply the sender's first and
        // last name for the subject and the access level that limits the read-write option.
        permission = fileserver.getPermissionForPath(file.getPath());
        item = new FileFolderLink();

        // Folders and files use different layouts, but the code after this branch is shared, so
        // both layouts are expected to hold the ids looked up below.
        if(file.isFolder()){
            setContentView(R.layout.folderlink);
            TextView title = (TextView)findViewById(R.id.action_title);
            title.setText(getResources().getString(R.string.invite_folderlink));
            fileOrFolder = getResources().getString(R.string.folder);
            ImageView image = (ImageView)findViewById(R.id.sendlink_img_filefolder);
            image.setImageResource(R.drawable.folder);
        } else {
            setContentView(R.layout.filelink);
            TextView title = (TextView)findViewById(R.id.action_title);
            title.setText(getResources().getString(R.string.invite_filelink));
            fileOrFolder = getResources().getString(R.string.file);
            ImageView image = (ImageView)findViewById(R.id.sendlink_img_filefolder);
            image.setImageResource(R.drawable.file);
        }


        TextView fileTitle = (TextView)findViewById(R.id.sendlink_fileFolderTitle);
        fileTitle.setText(file.getName());

        final EditText layout_email = (EditText)findViewById(R.id.sendlink_edit_emailto);
        final EditText layout_subject = (EditText)findViewById(R.id.sendlink_edit_subject);


        // The subject format string takes three arguments in order: the sender's full name (first
        // and last joined by a space), the file-or-folder word and the item name.
        String subjectText = String.format(res.getString(R.string.sendlink_subject_string),permission.getFirstname() + " " + permission.getLastname(),fileOrFolder,file.getName());
        layout_subject.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
        layout_subject.setText(subjectText);


        final EditText layout_message = (EditText)findViewById(R.id.sendlink_edit_message);


        final Spinner spinnerDays = (Spinner) findViewById(R.id.spinnerDays);
        final Spinner spinnerDownloads = (Spinner) findViewById(R.id.spinnerDownloads);

        final TextView optional = (TextView) findViewById(R.id.sendlink_lbl_option);
        final LinearLayout optional_layout = (LinearLayout)findViewById(R.id.sendlink_optional);
        CheckBox options =(CheckBox)findViewById(R.id.sendlink_chb_moreoptions);

        // Checking the box shows the optional section and marks item for extra options. Unchecking
        // hides the section with GONE, so it takes no space, and the send click then skips its
        // fields.
        options.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked){
                    item.setMoreOptions(true);
                    optional.setVisibility(View.VISIBLE);
                    optional_layout.setVisibility(View.VISIBLE);
                }
                if (!isChecked){
                    item.setMoreOptions(false);
                    optional.setVisibility(View.GONE);
                    optional_layout.setVisibility(View.GONE);
                }
            }
        });

        ArrayAdapter<CharSequence> adapterDays = ArrayAdapter.createFromResource(this,R.array.days_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapterDownloads = ArrayAdapter.createFromResource(this,R.array.downloads_array, android.R.layout.simple_spinner_item);
        adapterDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterDownloads.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDays.setAdapter(adapterDays);
        // Preselects index 7 of the days array and index 0 of the downloads array. Once the
        // spinners are laid out, their listeners report these selections too, so item starts with
        // those values without any user choice.
        spinnerDays.setSelection(7);
        spinnerDownloads.setAdapter(adapterDownloads);
        spinnerDownloads.setSelection(0);
        spinnerDays.setOnItemSelectedListener(new SpinnerDaysListener());
        spinnerDownloads.setOnItemSelectedListener(new SpinnerDownloadsListener());

        final Button sendBtn = (Button)findViewById(R.id.sendlink_btn_send);
        // The button starts disabled and only the text watcher below enables it.
        sendBtn.setEnabled(false);

        TextWatcher tw = new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same watcher is attached to the email and subject fields, so a change to
                // either rechecks both. Because the subject is prefilled, at first only the email
                // decides.
                sendBtn.setEnabled(isValidEmail(layout_email.getText().toString()) && isValidSubject());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            private boolean isValidEmail(String s){
                return ValidatorUtil.isValidEmail(s);
            }

            private boolean isValidSubject()
            {
                return !TextUtils.isEmpty(layout_subject.getText());
            }


        };

        layout_email.addTextChangedListener(tw);
        layout_subject.addTextChangedListener(tw);


        final CheckBox readWrite;
        readWrite = (CheckBox)findViewById(R.id.folderlink_chb_readwrite);

        // With ReadOnly access the read-write box is forced off and disabled, so a folder link
        // always goes out with read-write false.
        if(permission.getAccess().equals(Permission.Access.ReadOnly)){
            readWrite.setChecked(false);
            readWrite.setEnabled(false);
        }



        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text values are trimmed before they go into item.
                item.setEmail(layout_email.getText().toString().trim());
                item.setSubject(layout_subject.getText().toString().trim());
                item.setMessage(layout_message.getText().toString().trim());

                // folder options
                if(file.isFolder()){
                    // Read-write and subfolder choices apply only to folders; for files, item
                    // keeps whatever it already holds for them.
                    item.setReadWrite(readWrite.isChecked());
                    CheckBox showSubfolders = (CheckBox)findViewById(R.id.folderlink_chb_submap);
                    item.setShowSubfolders(showSubfolders.isChecked());        
                }

                // extra options
                if(item.isMoreOptions()) {
                    // password option
                    EditText layout_password = (EditText) findViewById(R.id.sendlink_edit_password);
                    // Password and notify are read only while the extra options are open; values
                    // typed in the hidden section are otherwise ignored.
                    item.setPassword(layout_password.getText().toString().trim());

                    // notify option link
                    CheckBox notifyChb = (CheckBox) findViewById(R.id.sendlink_chb_notify);
                    item.setNotify(notifyChb.isChecked());
                }

                sendLink(v);
            }
        });
    }

    private void sendLink(View v) {
        // Exceptions thrown while starting the task are only logged.
        try {
            new SendLinkTask(v).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * v is the send button; it stays disabled for the whole request, so repeated taps cannot start
     * a second send.
     */
    private class SendLinkTask extends AsyncTask<Void, Integer, BasicApiResponse>{

        View v;

        public SendLinkTask(View v) {
            this.v = v;
        }

        @Override
        protected void onPreExecute() {
            v.setEnabled(false);
            showDialog(LOADING_DIALOG);
        }

        @Override
        protected BasicApiResponse doInBackground(Void... params) {
            return APIController.SendFileFolderLink(SessionManager.getInstance().getSessionToken(), fileserver.getName(), item, file);
        }

        @Override
        protected void onPostExecute(BasicApiResponse result) {
            v.setEnabled(true);
            removeDialog(LOADING_DIALOG);
            // A null result re-enables the button and removes the dialog without any message.
            if(result!=null){
                if(result.getStatus() == 1){

                    if (file.isFolder()){
                        Toast t=Toast.makeText(SendLinkActivity.this, String.format(getResources().getString(R.string.sendlink_success_folder),item.getEmail()), Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        Toast t=Toast.makeText(SendLinkActivity.this, String.format(getResources().getString(R.string.sendlink_success_file),item.getEmail()), Toast.LENGTH_LONG);
                        t.show();
                    }
                    // The screen closes only after a successful send; on failure the form stays
                    // filled for another try.
                    finish();
                } else {
                    showError(result.getStatus());
                }
            }
        }
    }

    /**
     * Maps the chosen entry to item's download limit. An entry equal, ignoring case, to the
     * download_infinite string gives -1, and any other entry is parsed as an integer, so "5" gives
     * 5. A non-numeric entry would throw NumberFormatException.
     */
    public class SpinnerDownloadsListener implements android.widget.AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            if(!parent.getItemAtPosition(pos).toString().equalsIgnoreCase(getResources().getString(R.string.download_infinite))){
                item.setDownloads(Integer.parseInt(parent.getItemAtPosition(pos).toString()));
            } else {
                item.setDownloads(-1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Applies the same mapping to the validity in days and compares against the same
     * download_infinite string as its unlimited marker, so that entry yields -1.
     */
    public class SpinnerDaysListener implements android.widget.AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            if(!parent.getItemAtPosition(pos).toString().equalsIgnoreCase(getResources().getString(R.string.download_infinite))){
                item.setDays(Integer.parseInt(parent.getItemAtPosition(pos).toString()));
            } else {
                item.setDays(-1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
