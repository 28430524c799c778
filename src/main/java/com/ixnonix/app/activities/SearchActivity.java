/*
 * Searches one fileserver below a given path and lets the user open, download, rename, delete or
 * share the hits. onCreate reads the server and the path from the intent. After that, each edit of
 * the search field starts a SearchTask, whose reply reaches onSearchComplete and replaces the list
 * adapter only when its pattern still matches the field. The list field holds the last accepted
 * results and is the index source for both item clicks and context menus. Opening a folder and
 * returning after an action both swap the content of the parent ActivityGroup, so this activity
 * must run embedded in one.
 */
package com.ixnonix.app.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;
import com.ixnonix.app.types.tasks.DownloadTask;
import com.ixnonix.app.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends IxnonixActivity {

    /**
     * Null until the first successful search; afterwards click and context-menu positions index
     * into it, so it must be the same data the current adapter shows.
     */
    private List<FileInfo> list = null;
    static ArrayList<String> placeholderItems = new ArrayList<String>();
    /**
     * The folder the search is confined to; it is sent as the first SearchTask argument and used
     * for the permission lookup.
     */
    private String path;
    private EditText searchedit;
    private ListView searchResult;
    private ProgressBar loading;
    private Fileserver fileserver;
    /**
     * Access rights for path, fetched once in initValues; they decide which context menu entries
     * appear for every hit.
     */
    private Permission permission;
    /**
     * Holds the trimmed text of the latest edit; replies carrying any other pattern are dropped.
     */
    private String searchPattern;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        // Order matters: initValues must find the views before setListeners attaches listeners to
        // them.
        initValues();
        setListeners();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps this screen from showing an options menu.
        return false;
    }


    private void setListeners(){

        searchedit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The spinner is shown on every edit and hidden only when an accepted reply
                // arrives or the field is emptied.
                loading.setVisibility(View.VISIBLE);
                // Trimmed as the search is sent: a reply is shown only if its pattern equals this
                // field.
                searchPattern = s.toString().trim();
                // The check is on the untrimmed text, so a field of only spaces still sends a
                // search, with an empty pattern.
                if(s.length() > 0) {
                    // Arguments are positional: SearchTask reads the path as params[0] and the
                    // pattern as params[1]. Each edit starts its own task, so several requests can
                    // be in flight at once.
                    new SearchTask().execute(path, searchedit.getText().toString().trim());
                } else {
                    loading.setVisibility(View.INVISIBLE);
                    // An empty field clears the display with an empty BrowserAdapter instead of
                    // searching.
                    BrowserAdapter bAdapter = new BrowserAdapter(SearchActivity.this, new ArrayList<FileInfo>(), SessionManager.getInstance().getSessionToken(), fileserver);
                    searchResult.setAdapter(bAdapter);
                    searchResult.setEmptyView(searchResult);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {}

        });            



        // A white background with a matching cache color hint keeps the list from showing another
        // color while it scrolls.
        searchResult.setBackgroundResource(R.color.white);
        searchResult.setCacheColorHint(getResources().getColor(R.color.white));

        searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ItemSelected(position);
            }
        });
        
        
    }

    private void ItemSelected(int position) {
        // The position refers to list, the data behind the adapter set in onSearchComplete; the
        // entry is copied into a new FileInfo before use.
        FileInfo activeFile = new FileInfo(list.get(position));

        if (activeFile.isFolder()) {
            // Open folder
            Intent browseIntent = new Intent(getApplicationContext(), BrowserActivity.class);
            // The folder path is getPath(), then the name, then a slash; for example "/docs/" and
            // "reports" give "/docs/reports/".
            browseIntent.putExtra("path", activeFile.getPath() + activeFile.getName() + "/");
            browseIntent.putExtra("parentServer", fileserver);
            // getParent() must be an ActivityGroup, or this cast throws ClassCastException.
            ActivityGroup group = (ActivityGroup) getParent();
            // The embedded activity's id is the server name, a colon and the folder path, such as
            // "srv:/docs/reports/". Its decor view becomes the group's whole content, replacing
            // this search screen.
            group.setContentView(
                    group.getLocalActivityManager()
                            .startActivity(fileserver.getName() + ":" + activeFile.getPath() + activeFile.getName() + "/", browseIntent)
                            .getDecorView());
        } else {
            // Open file
            try {
                // The parameters identify the session, the action, the server and the full file
                // path; DownloadTask receives them together with the server label and storage API
                // URL.
                List<Param> params = new ArrayList<Param>();
                params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
                params.add(new Param("Task", "FileDownload"));
                params.add(new Param("FileserverName", fileserver.getName()));
                params.add(new Param("Path", activeFile.getPath()+activeFile.getName()));     
                
                DownloadTask dt = new DownloadTask(this, activeFile, fileserver.getLabel(), fileserver.getStorageApiUrl(), params);
                dt.execute(activeFile);
            } catch (Exception e) {
                // Any exception while setting up the download is only logged; the user sees no
                // message.
                e.printStackTrace();   
            }
            
        }
    }

    

    
    private void initValues(){
        // Any exception here is only logged and stops initialization at that step, leaving the
        // later fields null. For example, an intent with no extras at all throws at the path
        // lookup, before any view is found.
        try {           
            
            // The server arrives under the key "parent", while BrowserActivity is started below
            // with "parentServer".
            fileserver = (Fileserver)getIntent().getSerializableExtra("parent");
            path = getIntent().getExtras().getString("path");

            searchResult = (ListView)findViewById(R.id.searchresultlist);
            // A placeholder adapter over the static placeholderItems list keeps the list view from
            // having no adapter before the first search.
            searchResult.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, placeholderItems));

            searchedit = (EditText) findViewById(R.id.action_searchfor);
            loading = (ProgressBar)findViewById(R.id.progress_search);
            
            // The permission is taken for the search root, so every hit, however deep, gets the
            // menu rights of that folder.
            permission = fileserver.getPermissionForPath(path);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread through SearchTask.onPostExecute. Status 1 counts as success; any
     * other status goes to showError.
     */
    public void onSearchComplete(ListResponse ls) {
        if(ls.getStatus() == 1){
            
            // Stale replies are dropped. Typing "re" and then "rep" sends two searches; if the
            // "re" reply arrives last, its pattern no longer equals searchPattern "rep", so it is
            // ignored and cannot overwrite newer results.
            if(ls.getPattern().equals(searchPattern)) {
                loading.setVisibility(View.INVISIBLE);
                // list is replaced before the adapter is built, so clicks and context menus index
                // the same data the adapter displays.
                list = ls.getFileInfoList();
    
                BrowserAdapter bAdapter = new BrowserAdapter(SearchActivity.this, list, SessionManager.getInstance().getSessionToken(), fileserver);
                searchResult.setAdapter(bAdapter);
                // Fast scrolling, the scroll listener and the context menu are set up only when
                // there are results.
                if (list.size() != 0){
                    searchResult.setScrollingCacheEnabled(true);
                    searchResult.setFastScrollEnabled(true);
                    searchResult.setOnScrollListener(new BrowserAdapterScrollListener(bAdapter));
                      registerForContextMenu(searchResult);
                } else {
                   searchResult.setEmptyView(searchResult);
                }
            }
        } else {
          showError(ls.getStatus());
        }


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

           // info.position is an index into list, the currently shown results.
           AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           FileInfo currFile = list.get(info.position);


           menu.setHeaderTitle(currFile.getName());
           if(currFile.isFolder()){
               if(permission.getAccess().equals(Permission.Access.ReadWrite)){
                   menu.add(getResources().getString(R.string.context_renameFolder));
                   menu.add(getResources().getString(R.string.context_deleteFolder));
               }
                if(permission.isAllowFolderLink()){
                    menu.add(getResources().getString(R.string.context_sendFolderLink));
                }
           } else {
               if(permission.getAccess().equals(Permission.Access.ReadWrite)){
                   menu.add(getResources().getString(R.string.context_renameFile));
                   menu.add(getResources().getString(R.string.context_deleteFile));
               }
               // The file link entry is added at every access level.
               menu.add(getResources().getString(R.string.context_sendFileLink));
           }

       }

       @Override
       public boolean onContextItemSelected(MenuItem item) {

           // Actions are matched by menu title against the same string resources used in
           // onCreateContextMenu, ignoring case, so the file and folder variants of each action
           // reach one shared handler.
           AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
           FileInfo currfile = list.get(info.position);
           String action = item.getTitle().toString();

           if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFile))){
               fileDeleting(currfile);    
           } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFolder))){
               fileDeleting(currfile);
           } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFile))){
               fileRenaming(currfile);
           } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFolder))){
               fileRenaming(currfile);
           } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFileLink))){
               sendLink(currfile);
           } else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFolderLink))){
               sendLink(currfile);
           }

           // Returning true marks the selection handled, even for a title that matches no branch.
           return true;
    }

    private void sendLink(FileInfo currfile) {
        Intent intent = new Intent(this,SendLinkActivity.class);
        // The extras "fileserver" and "item" are the keys SendLinkActivity reads in its onCreate.
        intent.putExtra("fileserver",fileserver);
        intent.putExtra("item",currfile);
        startActivity(intent);
    }

    /**
     * Shows a dialog prefilled with the current name; OK passes the trimmed text to RenameTask,
     * and Cancel just closes the dialog.
     */
    private void fileRenaming(final FileInfo currfile) {

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        final EditText input = new EditText(this);
        layout.setPadding(10, 0, 10, 0);
        input.setHint(currfile.getName());
        input.setText(currfile.getName());
        layout.addView(input);

        // The dialog is built on the parent activity, which owns the window when this screen runs
        // inside an ActivityGroup.
        AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
        alert.setTitle(String.format(getResources().getString(
                R.string.file_renamename), currfile.getName()));
        alert.setView(layout);
        alert.setPositiveButton(getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        hideKeyboard(input);
                        String value = input.getText().toString().trim();                       

                        // The string argument is ignored; RenameTask gets its file and new name
                        // from the constructor.
                        new RenameTask(currfile,value).execute("");

                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alert.show();

    }
    

    /**
     * Asks for a yes/no confirmation; only Yes starts DeleteTask.
     */
    private void fileDeleting(final FileInfo currfile) {
        String alertTitle = String.format(getResources().getString(R.string.file_deletename),currfile.getName());
        AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
        alert.setTitle(alertTitle);
        alert.setMessage(getResources().getString(R.string.file_delete_sure));
           alert.setPositiveButton(getResources().getString(R.string.dialog_yes),
           new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,int whichButton) {

                    new DeleteTask(currfile).execute();
                }
            });

           alert.setNegativeButton(getResources().getString(R.string.dialog_no),
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int whichButton) {
                   dialog.cancel();
              }
           });  

   alert.show();
  }

    private DashboardActivity getDashboard() {
        return (DashboardActivity)getParent().getParent();
    }
    
    /**
     * Called after a successful rename or delete. Instead of refreshing the results, it replaces
     * the group content with a BrowserActivity at the root "/" of the same server, under the id
     * server name plus ":/".
     */
    public void doActionDone() {
        setResult(Activity.RESULT_OK);
        
        Intent browseIntent = new Intent(this, BrowserActivity.class);
        browseIntent.putExtra("path", "/");
        browseIntent.putExtra("parentServer", fileserver);
        ActivityGroup group = (ActivityGroup) getParent();
        group.setContentView(
                group.getLocalActivityManager()
                        .startActivity(fileserver.getName() + ":/", browseIntent)
                        .getDecorView());
        
    }

    /**
     * Moves the file within its own folder through APIController.mv. The response is stored in
     * resp during doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
     * after the background work ends.
     */
    private class RenameTask extends AsyncTask<String, Integer, Long>{

        private FileInfo currfile;
        private String newName;

        BasicApiResponse resp;

        public RenameTask(FileInfo currfile, String newName){
            this.currfile = currfile;
            this.newName = newName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(LOADING_DIALOG);
        }

        @Override
        protected Long doInBackground(String... params) {

            // Old and new paths share the parent: getPath() "/docs", name "a.txt" and newName
            // "b.txt" give "/docs/a.txt" to "/docs/b.txt".
            resp = APIController.mv(SessionManager.getInstance().getSessionToken(), fileserver.getName(), currfile.getPath()+"/"+currfile.getName(), currfile.getPath()+"/"+newName, fileserver.getStorageApiUrl());


            // The Long result is unused; the outcome travels in resp.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            removeDialog(LOADING_DIALOG);
            // A null response removes the loading dialog and shows nothing else.
            if(resp != null){
                if(resp.getStatus() != 1){
                    String[] error = ErrorUtil.getError(resp.getStatus());
                    // Statuses -1 and 0 open ALERT_DIALOG with the title and message from ErrorUtil.
                    // Other errors show only the message, as a short toast.
                    switch (resp.getStatus()){
                        case -1:
                            errorTitle = error[0];
                            errorMessage = error[1];
                            showDialog(ALERT_DIALOG);
                            break;
                        case 0:
                            errorTitle = error[0];
                            errorMessage= error[1];
                            showDialog(ALERT_DIALOG);
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), error[1], Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    doActionDone();
                }
            }
        }
    }

    /**
     * Runs the search off the UI thread and hands the reply to onSearchComplete on the UI thread.
     */
    private class SearchTask extends AsyncTask<String, Void, ListResponse> {
        @Override
        protected ListResponse doInBackground(String... params) {
            return APIController.Search(SessionManager.getInstance().getSessionToken(), fileserver.getName(), fileserver.getStorageApiUrl(), params[0], params[1]);
        }
        
        @Override
        public void onPostExecute(ListResponse ls){
            onSearchComplete(ls);
        }

        
    }

    /**
     * Removes one file or folder through APIController.rm at getPath() plus "/" plus the name.
     * Unlike RenameTask, it sends every failing status to showError.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Void>{

        BasicApiResponse resp;
        private FileInfo currfile;

        public DeleteTask(FileInfo currfile){
            this.currfile = currfile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(LOADING_DIALOG);
        }

        @Override
        protected Void doInBackground(Void... params) {

            resp = APIController.rm(SessionManager.getInstance().getSessionToken(), fileserver.getName(), currfile.getPath()+"/"+currfile.getName(), fileserver.getStorageApiUrl());


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            removeDialog(LOADING_DIALOG);
            // As in RenameTask, a null response only removes the loading dialog.
            if(resp != null){
                if(resp.getStatus() != 1){
                    showError(resp.getStatus());
                } else {
                    doActionDone();
                }
            }
        }
    }
}
