/*
 * Lets the user choose a folder on one of their fileservers and uploads a single shared file there
 * as a multipart HTTP POST. onCreate reads the content Uri from the launching intent and starts
 * the login flow if there is no session. RefreshTask then loads either the fileserver list or a
 * folder listing, depending on the shared fields activeFileserver and path; item clicks and the
 * back key change those two fields and start a new refresh. The "Upload here" button appears only
 * after a folder listing succeeds, and it starts an UploadTask that streams the file and finishes
 * the activity with the outcome.
 */
package com.ixnonix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.adapter.FileserverListAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.api.response.UploadResponse;
import com.ixnonix.app.https.TrustedDomainsSSLSocketFactory;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.UploadFile;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.xml.XmlParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

/**
 * Upload a file
 */
public class UploadActivity extends IxnonixActivity {

    /**
     * Dialog id whose only button finishes the activity, so it is used for problems that leave
     * nothing to upload. LOADING_DIALOG and ALERT_DIALOG are handled by the superclass.
     */
    protected static final int ERROR_DIALOG = 42;

    private Intent uploadIntent;
    /**
     * The shared content Uri, resolved once in onCreate and passed to every UploadTask started
     * from the button.
     */
    private Uri uploadUri;

    private View emptyView;
    private ListView listView;
    /**
     * The entries shown by the browser adapter. The item click handler indexes this list by list
     * position, so it must stay in the same order as the adapter.
     */
    private List<FileInfo> filelist;
    private FileserversResponse fileserverResponse;
    /**
     * Null means the fileserver list is showing. Otherwise path is listed on this server.
     */
    private Fileserver activeFileserver;
    private ListResponse listResponse;
    /**
     * Always starts and ends with "/", for example "/docs/2020/": it is reset to "/", extended by
     * name + "/", and trimmed back to just after a slash.
     */
    private String path = "/";

    private Button uploadButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        this.listView = (ListView) findViewById(R.id.upload_destinations);
        this.emptyView = (View) findViewById(R.id.uploadempty);
        uploadButton = (Button) findViewById(R.id.upload_here);

        ImageView homeButton = (ImageView) findViewById(R.id.upload_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button drops back to the fileserver list from any depth.
                path = "/";
                activeFileserver = null;
                new RefreshTask().execute();
            }
        });
        uploadButton.setOnClickListener(new UploadButtonClickListener());

        uploadIntent = getIntent();
        // ClipData on intents only exists from API 16 on, and a share intent may carry its stream
        // there instead of in EXTRA_STREAM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clipData = this.uploadIntent.getClipData();
            if (clipData != null) {
                // Only the first clip item is uploaded; any further shared items are ignored.
                ClipData.Item clipItem = this.uploadIntent.getClipData().getItemAt(0);
                this.uploadUri = clipItem.getUri();
            }
            else {
                this.uploadUri = (Uri) this.uploadIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
        else {
            this.uploadUri = (Uri) this.uploadIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        // fallback
        if (this.uploadUri == null) {
            // Intents that pass the content as data rather than as a stream extra are covered
            // here.
            this.uploadUri = this.uploadIntent.getData();
        }

        // still no valid uri
        if (this.uploadUri == null) {
            // set title and message for error dialog
            this.errorTitle = getResources().getString(R.string.upload_error);
            // onCreate does not return after this. The login check below and the refresh in
            // onResume still run while the dialog is showing.
            this.errorMessage = getResources().getString(R.string.upload_invalid_uri);
            // show error dialog
            showDialog(ERROR_DIALOG);
        }

        // login if there is no session
        if (SessionManager.getInstance().getSessionToken() == null) {
            // The login result comes back through onActivityResult; onResume then refreshes with
            // the new token.
            startLogin();
        }
    }

    /**
     * Open login activity.
     */
    protected void startLogin() {
        Intent intent;
        // The login screen is chosen by the configured authentication method.
        if (ApplicationManager.getInstance().getAuthenticationMethod().equals(AuthenticationMethod.BasicAuthentication)) {
            intent = new Intent(getApplicationContext(), LoginBasicAuthActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
        }
        // Tells the login screen not to open the dashboard, so control returns here after login.
        intent.putExtra(LoginActivity.LAUNCH_DASHBOARD, LoginActivity.LAUNCH_DASHBOARD_NO);
        // Request code 0 is ignored on return; onActivityResult looks only at the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as the user leaving the login screen, is passed on to the
        // caller and closes this activity. An OK result needs nothing here because onResume
        // refreshes right after.
        if (resultCode != RESULT_OK) {
            // passthru the login result
            setResult(resultCode);
            finish();
        }
    }

    // "Created" Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // When this activity is embedded in a parent activity, the dialog is built on the
        // top-level parent's context instead.
        Activity ctx = this;
        // gets the top-most parent
        while (ctx.getParent() != null) {
            ctx = ctx.getParent();
        }

        Dialog dialog = null;
        switch (id) {
            case ERROR_DIALOG:
                // The title and message are read from the fields only when the dialog is first
                // created, so they must be set before showDialog is called.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(this.errorTitle);
                builder.setMessage(this.errorMessage);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            default:
                // Ids other than ERROR_DIALOG, such as LOADING_DIALOG and ALERT_DIALOG, fall through
                // to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first start, after login and after every return to the activity. Without a
        // session token the task fetches nothing.
        new RefreshTask().execute();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Trace for "/a/b/": lastIndexOf("/", 4) is 2, so the path becomes "/a/". From "/a/",
        // index 0 gives "/". At "/", back leaves the server, and a further back press cancels the
        // activity.
        if (this.activeFileserver != null) {
            if (this.path.length() > 1) {
                String newPath = this.path;
                newPath = newPath.substring(0, newPath.lastIndexOf(
                        "/",
                        newPath.length() - 2) + 1);
                this.path = newPath;
            } else {
                this.activeFileserver = null;
            }
            new RefreshTask().execute();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // A session that exists only for this upload ends with the activity. It is kept while the
        // dashboard is still using it.
        if (!SessionManager.getInstance().isDashboardActive()) {
            SessionManager.getInstance().invalidateSession();
        }

        super.onDestroy();
    }

    /**
     * Fetches on a background thread and hands results back through the activity's response
     * fields. activeFileserver decides which call is made and which branch of onPostExecute binds
     * the result.
     */
    private class RefreshTask extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
            // The loading dialog stays up until onPostExecute removes it, including on early
            // returns there.
            showDialog(LOADING_DIALOG);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Without a token neither call is made, so both response fields keep whatever an
            // earlier run left in them.
            if (SessionManager.getInstance().getSessionToken() != null)
            {
                if (activeFileserver == null) {
                    fileserverResponse = APIController
                            .GetFileservers(SessionManager.getInstance().getSessionToken());
                    // 4004: session token expired, try to restart the session
                    if (fileserverResponse.getStatus() == 4004 && SessionManager.getInstance().getStoredAuthMethod() != null) {
                        // The request is repeated with the new token only when restartSession
                        // returns 1. Otherwise the 4004 response stays, and onPostExecute sends
                        // the user to login.
                        int status = SessionManager.getInstance().restartSession();
                        if (status == 1) {
                            fileserverResponse = APIController
                                    .GetFileservers(SessionManager.getInstance().getSessionToken());
                        }
                    }
                }
                else {
                    // Lists the current path on the chosen server, using its name and storage API
                    // URL.
                    listResponse = APIController
                            .ls(SessionManager.getInstance().getSessionToken(),
                                    activeFileserver.getName(),
                                    activeFileserver.getStorageApiUrl(), path);
                    if (listResponse.getStatus() == 4004 && SessionManager.getInstance().getStoredAuthMethod() != null) {
                        int status = SessionManager.getInstance().restartSession();
                        if (status == 1) {
                            listResponse = APIController
                                    .ls(SessionManager.getInstance().getSessionToken(),
                                            activeFileserver.getName(),
                                            activeFileserver.getStorageApiUrl(), path);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void status) {
            // Hidden first so the button shows only for a listing that just succeeded. This also
            // ensures activeFileserver is set whenever the button can be clicked.
            uploadButton.setVisibility(View.GONE);
            removeDialog(LOADING_DIALOG);

            // Both are null only when no fetch has ever run, for example when the first refresh
            // had no token.
            if (fileserverResponse == null && listResponse == null) {
                return;
            }

            if (activeFileserver == null && fileserverResponse != null) {

                // Still 4004 after the retry in doInBackground, so a fresh login is needed.
                if (fileserverResponse.getStatus() == 4004) {
                    startLogin();
                    return;
                }

                // if status != SUCCESS break out, else go forward on code
                if (fileserverResponse.getStatus() != 1) {
                    showError(fileserverResponse.getStatus());
                }
                else {
                    bindFileserverList();
                    removeDialog(LOADING_DIALOG);
                }
            }
            else {
                // Can be null when a server was chosen but no listing has been fetched, such as a
                // refresh that ran without a token.
                if (listResponse == null) {
                    return;
                }

                if (listResponse.getStatus() == 4004) {
                    startLogin();
                    return;
                }

                // if status != SUCCESS break out, else go forward on code
                if (listResponse.getStatus() != 1) {
                    // ErrorUtil returns the title at index 0 and the message at index 1.
                    String[] error = ErrorUtil.getError(listResponse.getStatus());

                    // Statuses -1 and 0 use the ErrorUtil title and message in ALERT_DIALOG. Every
                    // other failure goes to showError.
                    switch (listResponse.getStatus()) {
                        case -1:
                            errorTitle = error[0];
                            errorMessage = error[1];
                            showDialog(ALERT_DIALOG);
                            break;
                        case 0:
                            errorTitle = error[0];
                            errorMessage = error[1];
                            showDialog(ALERT_DIALOG);
                            break;
                        default:
                            showError(listResponse.getStatus());
                    }
                }
                else {
                    // Shows the destination, e.g. label "Home" and path "/docs/" put "Home/docs/"
                    // into the button text.
                    uploadButton.setVisibility(View.VISIBLE);
                    uploadButton.setText(getResources().getString(R.string.upload_here, activeFileserver.getLabel() + path));

                    // set list
                    filelist = listResponse.getFileInfoList();
                    List<FileInfo> folderlist = new ArrayList<FileInfo>();
                    for (FileInfo file : filelist) {
                        folderlist.add(file);
                    }
                    filelist = folderlist;
                    bindFilelist();
                }
            }
        }
    }

    /**
     * bind file server list
     */
    private void bindFileserverList() {
        // Server rows are built from the last fileserver response together with the session's
        // email.
        FileserverListAdapter fileserverListAdapter = new FileserverListAdapter(this,
                this.fileserverResponse.getFileservers(), SessionManager.getInstance().getSessionEmail());

        this.listView.setAdapter(fileserverListAdapter);
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);

        // prepare onClickListener
        this.listView
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // The listener is set only here but stays on the ListView after
                        // bindFilelist swaps in the browser adapter. For that reason it tells
                        // server rows from file rows by the item's type.
                        Object obj = listView.getAdapter().getItem(position);
                        if (obj instanceof Fileserver) {
                            Fileserver fileserver = (Fileserver) obj;
                            // The path is reset even when the server then turns out not to be
                            // viewable or paid.
                            path = "/";
                            // check if allowed to view
                            if (fileserver.getPermissionsWhereLoadedOnListView())
                            {
                                // check if paid; only then is it the fileserver that a refresh lists
                                if (fileserver.getIsPaid()) {
                                    // Only a paid server becomes active; the refresh then lists
                                    // its root.
                                    activeFileserver = fileserver;
                                    // refresh!
                                    new RefreshTask().execute();
                                }
                                else {
                                    errorTitle = fileserver.getLabel();
                                    // The not-paid message is formatted with the server's type.
                                    errorMessage = String.format(getResources().getString(R.string.server_notpaid), fileserver.getType());
                                    showDialog(ALERT_DIALOG);
                                }
                            }
                        }
                        else {
                            // The position indexes filelist, which matches the browser adapter
                            // because that adapter was built from this same list.
                            FileInfo selectedFileInfo = new FileInfo(filelist.get(position));
                            if (selectedFileInfo.isFolder()) {
                                // For example, "/" plus folder "docs" gives "/docs/". Clicks on
                                // files do nothing.
                                path += selectedFileInfo.getName() + "/";
                                new RefreshTask().execute();
                            }
                        }
                    }
                });
    }

    /**
     * bind file list
     */
    private void bindFilelist() {
        BrowserAdapter bAdapter = new BrowserAdapter(this, filelist,
                SessionManager.getInstance().getSessionToken(),
                this.activeFileserver);
        // Files are not clickable in this picker.
        bAdapter.setClickableFiles(false);
        this.listView.setAdapter(bAdapter);

        // An empty folder shows the empty view, but the upload button set in onPostExecute stays
        // visible, so an upload into an empty folder is still possible.
        if (filelist.size() != 0)
        {
            this.listView.setScrollingCacheEnabled(true);
            this.listView.setFastScrollEnabled(true);
            // Scroll events go to a listener that wraps the browser adapter.
            this.listView.setOnScrollListener(new BrowserAdapterScrollListener(
                    bAdapter));
            this.listView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }
        else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the file as multipart form data: first each Param as a text part, then the file bytes,
     * then the closing boundary. It then parses the server's XML reply. A horizontal progress
     * dialog tracks the bytes sent, and onPostExecute turns the reply into a toast and an activity
     * result.
     */
    public class UploadTask extends AsyncTask<Void, Integer, Void> {

        // server url for uploading
        private String serverUrl;
        /**
         * These are written as form fields in list order, before the file part.
         */
        private List<Param> params;
        private Uri contentUri;
        /**
         * Set only after a complete upload whose reply was read and parsed.
         */
        private UploadResponse uplResp;

        // the progress dialog
        private ProgressDialog progDialog;

        // storage for the data stream
        private DataOutputStream dos;

        // separator definitions
        private static final String BOUNDARY = "*****";
        private static final String TWO_HYPHENS = "--";
        /**
         * CRLF, as multipart bodies require between headers and delimiters.
         */
        private static final String LINE_END = "\r\n";

        // size definitions
        private static final int CHUNK_SIZE = 131072; // 128KB
        /**
         * The size of each read from the file and of each write to the connection.
         */
        private static final int MAX_BUFFER_SIZE = 524288; // 512KB
        private static final int MAX_PROGRESS = 100; // 100%

        // upload statistics
        private long currUploadSize = 0;
        /**
         * Holds the size reported by the file descriptor; it is the divisor for the progress
         * percentage.
         */
        private long uploadFilesize = 0;

        /**
         * Volatile because the Cancel button clears it on the UI thread while the upload loop
         * reads it on the worker thread.
         */
        private volatile boolean uploadstatus = true;

        private String uploadFileName;

        // file stream for uploading
        private FileInputStream fis;

        /**
         * Constructs an UploadTask.
         * @param serverUrl the server url for uploading
         */
        public UploadTask(String serverUrl, List<Param> params, Uri contentUri) {
            this.serverUrl = serverUrl;
            this.params = params;
            // The task is built from the button's onClick on the UI thread, so the content
            // resolver query and dialog setup below run there.
            this.contentUri = contentUri;

            // default to the last path segment, then try to read from cursor
            this.uploadFileName = contentUri.getLastPathSegment();
            // A failed query, including a null cursor, is caught, and the last path segment is
            // kept as the name.
            try {
                // we need to know the real file name
                String[] proj = {OpenableColumns.DISPLAY_NAME};
                Cursor cursor = getContentResolver().query(
                        this.contentUri, proj, null, null, null);
                // Only the first row of the result is read.
                if (cursor.moveToNext()) {
                    this.uploadFileName = cursor
                            .getString(cursor
                                    .getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dialog is built here but shown in onPreExecute.
            prepairDialog();
        }

        private void prepairDialog() {
            // create progress dialog
            progDialog = new ProgressDialog(UploadActivity.this);
            // Touching outside the dialog does not close it.
            progDialog.setCanceledOnTouchOutside(false);
            progDialog.setMessage(String.format(getResources().getString(R.string.file_uploading), this.uploadFileName));
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setCancelable(true);
            progDialog.setMax(MAX_PROGRESS);
            // cancel(true) interrupts the worker and marks the task cancelled; clearing
            // uploadstatus as well stops the loop at its next check.
            progDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                            uploadstatus = false;
                            dialog.cancel();
                        }
                    }
            );
            // Back events with repeat count 0 are consumed, so a single Back press does not close
            // the progress dialog while bytes are still being sent.
            progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && (event.getRepeatCount() == 0)) {
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(
                    UploadActivity.this,
                    getResources().getString(R.string.file_upload_cancel),
                    Toast.LENGTH_SHORT).show();
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Declared outside the try so that the finally block can disconnect it.
            HttpURLConnection conn = null;
            try {
                ParcelFileDescriptor parcelFileDescriptor =
                        getContentResolver().openFileDescriptor(this.contentUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                // The file's size in bytes, read from the descriptor before any data is sent.
                this.uploadFilesize = parcelFileDescriptor.getStatSize();

                fis = new FileInputStream(fileDescriptor);

                // setup connection
                URL url = new URL(this.serverUrl);

                TrustedDomainsSSLSocketFactory.init();
                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // Chunked streaming sends the body in 128 KB chunks without buffering it all or
                // knowing its length up front.
                conn.setChunkedStreamingMode(CHUNK_SIZE);
                conn.setRequestProperty("Connection", "Keep-Alive");
                // This boundary must match the delimiters written into the body below.
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data;BOUNDARY=" + BOUNDARY);


                // set basic auth header if basic with password authentication
                if (ApplicationManager.getInstance().getAuthenticationMethod().equals(AuthenticationMethod.BasicAuthentication)) {
                    String username = SessionManager.getInstance().getSessionUsername();
                    String password = SessionManager.getInstance().getSessionPassword();
                    // HTTP Basic credentials are "username:password" in Base64, built from the
                    // session's stored values with the platform's default charset.
                    byte[] encodedBytes = Base64.encodeBase64((username+ ":" + password).getBytes());
                    conn.setRequestProperty("Authorization", "Basic "+new String(encodedBytes));
                }

                // write the HTTP POST header
                dos = new DataOutputStream(conn.getOutputStream());

                // inject all params
                String objectTemplate = LINE_END + TWO_HYPHENS + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"%1$s\";" + LINE_END + LINE_END
                        + "%2$s";

                // Each field is written as CRLF, "--*****", CRLF, the disposition line, a blank
                // line, then the value. For example Task becomes
                // "\r\n--*****\r\nContent-Disposition: form-data;
                // name=\"Task\";\r\n\r\nFileUpload". The leading CRLF ends the previous value.
                for (Param obj: this.params)
                {
                    // The field text is encoded with the platform's default charset.
                    byte[] buffer = String.format(objectTemplate, obj.getKey(), obj.getValue()).getBytes();
                    dos.write(buffer);
                }

                // write the file info
                dos.writeBytes(LINE_END);
                // The delimiter that opens the file part follows the last field value.
                dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                // The file name is inserted between quotes exactly as it stands, in UTF-8. The field
                // name is "file[]".
                dos.write(("Content-Disposition: post-data; name=file[];filename=\""
                        + this.uploadFileName + "\"" + LINE_END).getBytes("UTF-8"));
                // A blank line ends the part headers; the raw file bytes follow it.
                dos.writeBytes(LINE_END);
                dos.flush();

                // Every read takes up to 512 KB, whatever the stream reports as available. The
                // buffer is allocated once before the loop.
                byte[] buffer = new byte[MAX_BUFFER_SIZE];

                // The first read happens before the loop. The loop ends at end of stream (-1), on
                // a zero-byte read, or on cancel.
                int bytesRead = fis.read(buffer);
                currUploadSize = 0;
                // Cancellation is checked once per 512 KB block, so up to one more block is
                // written after Cancel is pressed.
                while (bytesRead > 0 && !isCancelled() && uploadstatus) {
                    dos.write(buffer, 0, bytesRead);
                    currUploadSize += bytesRead;
                    bytesRead = fis.read(buffer);

                    // For example, with a 1,048,576-byte file, 524,288 bytes sent gives a fraction
                    // of 0.5 and 50 percent. The update is published after the next read has
                    // already been made.
                    double fraction = (double) currUploadSize / uploadFilesize;
                    int percent = (int) (100.0 * fraction);
                    publishProgress(percent);
                    dos.flush();
                }

                // The closing boundary and the response are only handled for a finished upload. On
                // cancel the streams are closed without a terminator, uplResp stays null, and
                // onCancelled runs instead of onPostExecute.
                if (uploadstatus && !isCancelled()) {
                    // write final boundary
                    dos.writeBytes(LINE_END);
                    // The closing delimiter "--*****--" ends the multipart body.
                    dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
                    dos.flush();

                    // flush and finally get result from server
                    fis.close();
                    // Closing the output stream ends the chunked request body before the response
                    // is read.
                    dos.close();
                    // The reply is decoded with the platform's default charset and read one
                    // character at a time.
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                    BufferedReader rd = new BufferedReader(isr);
                    StringBuilder respBuilder = new StringBuilder();
                    int data;
                    while ((data = rd.read()) != -1) {
                        respBuilder.append((char) data);
                    }

                    rd.close();

                    Document doc = XmlParser.StringToDocument(respBuilder.toString());

                    // The parsed XML becomes the UploadResponse that onPostExecute reads.
                    this.uplResp = new UploadResponse(doc);
                } else {
                    // On cancel the body is left without its closing delimiter.
                    fis.close();
                    dos.close();
                }

                conn.disconnect();
            } catch (Exception e) {
                // Any failure is only logged. uplResp stays null, so onPostExecute reports a
                // failed upload.
                e.printStackTrace();
            } finally {
                // The finally block runs on every path, so streams and the connection get closed
                // even after an exception.
                try {
                    // closing the stream closes the file descriptor too
                    if (fis != null)
                        fis.close();
                    if (dos != null)
                        dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Values run from 0 to MAX_PROGRESS.
            progDialog.setProgress(progress[0]);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(final Void result) {
            // cancel dialog
            progDialog.dismiss();

            // uplResp is null when the upload threw. In that case the activity stays open on the
            // browser and says that the upload failed.
            if (this.uplResp != null) {
                // Status 1 means success: the caller gets RESULT_OK and the activity closes.
                if (this.uplResp.getStatus() == 1) {
                    Toast.makeText(
                            UploadActivity.this,
                            String.format(getResources().getString(R.string.file_upload_success), this.uploadFileName),
                            Toast.LENGTH_LONG)
                            .show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (this.uplResp.getStatus() == 999) {
                    // status per file: check the uploaded file
                    UploadFile fi = this.uplResp.getFiles().get(0);
                    // When the first file's status is 1, this branch shows nothing and leaves the
                    // activity open.
                    if (fi.getStatus() != 1) {
                        // The message at index 1 of the ErrorUtil entry is shown for the file's
                        // status.
                        String[] error = ErrorUtil.getError(fi.getStatus());
                        Toast.makeText(
                                UploadActivity.this,
                                error[1],
                                Toast.LENGTH_LONG)
                                .show();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                } else {
                    // Any other overall status is shown through its ErrorUtil message, and the
                    // caller gets RESULT_CANCELED.
                    String[] error = ErrorUtil.getError(this.uplResp.getStatus());
                    Toast.makeText(
                            UploadActivity.this,
                            error[1],
                            Toast.LENGTH_LONG)
                            .show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            } else {
                // The activity stays open, so the user can try again from the same folder.
                Toast.makeText(UploadActivity.this, getResources().getString(R.string.upload_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Click-listener for the "Upload here" button
     */
    private class UploadButtonClickListener implements View.OnClickListener {
        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view) {
            // The form fields are the session token, the fixed task name "FileUpload", the
            // server's name and the current folder path.
            List<Param> params = new ArrayList<Param>();

            // session information
            params.add(new Param("Token", SessionManager.getInstance()
                    .getSessionToken()));
            params.add(new Param("Task", "FileUpload"));

            // fileserver information
            params.add(new Param("FileserverName", activeFileserver.getName()));
            params.add(new Param("Path", path));

            // activeFileserver is set here because the button is visible only after a successful
            // folder listing. Each click starts a separate UploadTask for the same Uri.
            UploadTask ut = new UploadTask(activeFileserver.getStorageApiUrl(), params,
                    uploadUri);
            ut.execute();
        }
    }
}
