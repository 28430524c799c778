/*
 * Lists files kept in the local file cache. FavoritesAdapter supplies FileCache.CachedFile items,
 * and a DataSetObserver switches between the list, an empty-list text and a no-caching notice.
 * Each onResume refreshes the adapter and starts FetchFileservers, which fills the shared
 * fileservers list in the background. The context menu reads that list to decide whether to offer
 * a cache update. Tapping an item starts a DownloadTask for that file, and the context menu either
 * toggles the file's offline flag or force-downloads it again from the fileserver whose label
 * matches.
 */
package com.ixnonix.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.adapter.FavoritesAdapter;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends IxnonixActivity {
	
	private ListView lv;
	private TextView empty;
	private TextView nocache;
	/**
	 * Dialog id handled in onCreateDialog; its message is taken from the action field.
	 */
	private static final int ACTION_DIALOG=11;
	/**
	 * Message for ACTION_DIALOG; onContextItemSelected declares a local variable with the same
	 * name, which does not touch this field.
	 */
	private String action = "";
	private FavoritesAdapter adapter;
	private FileCache.CachedFile activeFile;
	/**
	 * Written by FetchFileservers on a worker thread and read on the UI thread, so the whole list
	 * reference is replaced rather than edited in place. Until a fetch succeeds it stays empty,
	 * and the update-cache menu entry is not offered.
	 */
	volatile List<Fileserver> fileservers = new ArrayList<Fileserver>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 	
		setContentView(R.layout.favorites);
		
		lv = (ListView) findViewById(R.id.favoriteslist);
		empty = (TextView) findViewById(R.id.favoritesempty);
		nocache = (TextView) findViewById(R.id.nocachepolicy);
		lv.setBackgroundResource(R.color.white);
		lv.setCacheColorHint(getResources().getColor(R.color.white));
		
		registerForContextMenu(lv);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	              ItemSelected(position);
	         }
	    }); 
		
		TextView title = (TextView) findViewById(R.id.action_title);
    	title.setText(getResources().getString(R.string.title_btn_offline_files_list));
    	
    	// The offline marker is shown only when this activity is hosted inside an
    	// OfflineDashboard.
    	if (this.getParent() instanceof OfflineDashboard){
    		ImageView offline = (ImageView) findViewById(R.id.action_offline);
    		offline.setVisibility(View.VISIBLE);
    	}
		
		adapter  = new FavoritesAdapter(this);
		lv.setAdapter(adapter);
		lv.setScrollingCacheEnabled(true);
		lv.setFastScrollEnabled(true);
		lv.setOnScrollListener(new BrowserAdapterScrollListener(adapter));
		
		// Runs on every adapter change. For example, with caching allowed and 0 items, the empty
		// text shows and the list hides; with caching disallowed, only the no-cache notice shows,
		// whatever the count.
		adapter.registerDataSetObserver(new DataSetObserver() {
		    @Override
		    public void onChanged() {
		    	if (ApplicationManager.getInstance().getAllowLocalCaching()){
			    	nocache.setVisibility(android.view.View.GONE);
			    	if (adapter.getCount()>0){
			    		empty.setVisibility(android.view.View.GONE);
			    		lv.setVisibility(android.view.View.VISIBLE);
			    	}else{
			    		empty.setVisibility(android.view.View.VISIBLE);
			    		lv.setVisibility(android.view.View.GONE);
			    	}
		    	}else{
		    		nocache.setVisibility(android.view.View.VISIBLE);
		    		empty.setVisibility(android.view.View.GONE);
		    		lv.setVisibility(android.view.View.GONE);
		    	}
		    }
		});
	}
	
	@Override
	protected void onResume(){
		
		// The fetch runs asynchronously, so until it finishes the context menu still sees the
		// previous fileservers list.
		adapter.refresh();
		new FetchFileservers().execute();
		super.onResume();
	}
	
	private void ItemSelected(int position){		
		// Adapter items are cast to CachedFile here and in both context-menu methods.
		activeFile = (FileCache.CachedFile) adapter.getItem(position);
		try{
			List<Param> params = new ArrayList<Param>();
			params.add(new Param("Token", ""));
			params.add(new Param("Task", "FileDownload"));
			params.add(new Param("FileserverName", activeFile.getFileserverLabel()));
			// Path is the cached path followed by the name: a path of "/docs/" and a name of
			// "a.txt" give "/docs/a.txt".
			params.add(new Param("Path", activeFile.getPath()+activeFile.getName()));
			
	  	  	DownloadTask dt = new DownloadTask(FavoritesActivity.this, new FileInfo(activeFile), activeFile.getFileserverLabel(), "offline", params);
			dt.execute(new FileInfo(activeFile));
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	@Override
    protected Dialog onCreateDialog(int id){
    	Dialog dialog;
    	ProgressDialog progress;
   	
    	switch(id){
     		case ACTION_DIALOG:
    			progress = new ProgressDialog(FavoritesActivity.this);
    			progress.setMessage(action);
    			progress.setIndeterminate(true);
    			progress.setCancelable(false);
    			dialog = progress;
    			break;
     		default:
     			// Ids other than ACTION_DIALOG are left to the base activity.
     			dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
	
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_browse_offline, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
	
		switch (item.getItemId()) {
			case R.id.menu_logout:
				// Logout is handed to whichever dashboard hosts this activity; with any other
				// parent the base class handles the item.
				Activity parent = getParent();
				if (parent instanceof DashboardActivity)
					((DashboardActivity)parent).logout();
				else if (parent instanceof OfflineDashboard)
					((OfflineDashboard)parent).logout();
				else
					ret = super.onOptionsItemSelected(item);
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FileCache.CachedFile currFile = (FileCache.CachedFile) adapter.getItem(info.position);
	    menu.setHeaderTitle(currFile.getName());
	    // Entries are later matched by their title text, so the three strings must differ even
	    // ignoring case. The update entry needs a file saved offline, an online session and at
	    // least one fetched fileserver.
	    if (currFile.isAvailableOffline()){
	    	menu.add(getResources().getString(R.string.context_doNotSaveOffline));
	    	if (SessionManager.getInstance().getConnectionStatus() == SessionManager.CONNECTION_ONLINE){
	    		if (fileservers.size()>0){
	    			menu.add(getResources().getString(R.string.context_updateFileCache));
	    		}
	    	}
	    }else
	    	menu.add(getResources().getString(R.string.context_saveOffline));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FileCache.CachedFile currfile = (FileCache.CachedFile) adapter.getItem(info.position);
		// The chosen entry is identified by comparing its title with each resource string,
		// case-insensitively.
		String action = item.getTitle().toString();
		
		if (action.equalsIgnoreCase(getResources().getString(R.string.context_doNotSaveOffline))){
			currfile.doNotSaveForOffline();
			adapter.refresh();
		}
		
		if (action.equalsIgnoreCase(getResources().getString(R.string.context_saveOffline))){
			currfile.saveForOffline();
			adapter.refresh();
		}
		
		if (action.equalsIgnoreCase(getResources().getString(R.string.context_updateFileCache))){
			// Online status is checked again here because it can change between building and
			// selecting the menu.
			if (SessionManager.getInstance().getConnectionStatus() == SessionManager.CONNECTION_ONLINE){
				try{
					// Captured now because the listener runs later, after the forced download, and
					// needs the flag as it was before.
					final Boolean isFavorit = currfile.isAvailableOffline();
				  	final FileInfo fileinfo = new FileInfo(currfile);
				  	Fileserver parentServer = null;
				  	// Every server is compared, so if two share a label the last one in the list
				  	// wins.
				  	for (int i=0;i<fileservers.size();i++){
				  		if (fileservers.get(i).getLabel().equals(currfile.getFileserverLabel()))
				  			parentServer = fileservers.get(i);
				  	}
				  	// With no server matching the file's label, nothing happens and no message is
				  	// shown.
				  	if (parentServer!=null){
						List<Param> params = new ArrayList<Param>();
						params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
						params.add(new Param("Task", "FileDownload"));
						params.add(new Param("FileserverName", parentServer.getName()));
						params.add(new Param("Path", currfile.getPath()+currfile.getName()));
						
				  	  	// Unlike ItemSelected, this uses the parent activity, the current session
				  	  	// token, the server's real name and its storage API URL.
				  	  	DownloadTask dt = new DownloadTask(getParent(), fileinfo, parentServer.getLabel(), parentServer.getStorageApiUrl(), params);
				  	  	// The file is only refreshed in the cache, not opened, and the download is
				  	  	// forced to run.
				  	  	dt.setLaunchAfterDownload(false);
				  	  	dt.setForceDownload(true);
				  	  	dt.addDownloadListener(dt.new DownloadListener(){
				  			@Override
				  			public void onDownloadComplete(){
				  				// Only files that were saved offline before the update are marked
				  				// offline again, and the list is refreshed either way.
				  				if (isFavorit) //save for offline again only if it was saved for offline
				  					currfile.saveForOffline();
				  				adapter.refresh();
				  			}
				  		});
						dt.execute(fileinfo);
				  	}
				}catch(Exception ex){ex.printStackTrace();}
		  	}
		}
					
		return true;
	}
	
	private class FetchFileservers extends AsyncTask<Void, String, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			FileserversResponse response = APIController.GetFileservers(SessionManager.getInstance().getSessionToken());
			// Only status 1 replaces the list; any other status keeps the previous one.
			if (response.getStatus()==1){
				fileservers = response.getFileservers();
			}
			return null;
		} 
	}
}
