/*
 * Lists locally cached files for offline use, one level at a time: the vaults first, then the
 * folders and files inside the chosen vault. The current level is held in the vault and path
 * fields. Each click, back press or resume changes or reuses them and asks the adapter to
 * repopulate, and the list it returns is what row positions are looked up in. Tapping a file
 * starts a DownloadTask without a session token, and a long press on a file offers a menu item to
 * switch its save-offline state.
 */
package com.ixnonix.app.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.adapter.BrowserAdapterScrollListener;
import com.ixnonix.app.adapter.OfflineBrowserAdapter;
import com.ixnonix.app.adapter.OfflineBrowserAdapter.Folder;
import com.ixnonix.app.adapter.OfflineBrowserAdapter.Vault;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.caching.FileCache.CachedFile;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class OfflineBrowserActivity extends IxnonixActivity {
	private OfflineBrowserAdapter adapter;
	/**
	 * Message text for the ACTION_DIALOG progress dialog.
	 */
	private String action = "";

	/* List Data */
	private List<Object> list;
	/**
	 * Null or empty means the top level, where vaults rather than folders are listed;
	 * onBackPressed uses this test to decide whether to leave the activity.
	 */
	private String vault; // Selected vault // current filter
	/**
	 * Folder path inside the vault, relative and usually without a trailing slash once it has
	 * passed through normalizePath.
	 */
	private String path = ""; // Optional sub path in vault

	/* Visible data */
	private ListView lv;
	private TextView empty;

	private static final int ACTION_DIALOG = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offlinebrowse);
		lv = (ListView) this.findViewById(R.id.offlinebrowselist);
		empty = (TextView) this.findViewById(R.id.offlinebrowseempty);
		// Needed so a long press on a row calls onCreateContextMenu.
		registerForContextMenu(lv);

		lv.setBackgroundResource(R.color.white);
		// Matches the cache color hint to the white background so rows drawn while scrolling keep
		// the same color.
		lv.setCacheColorHint(getResources().getColor(R.color.white));
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				ItemSelected(position);
			}
		});
		
		/* Set Action Bar Title */
		TextView title = (TextView) this.findViewById(R.id.action_title);
		title.setText(this.getResources().getString( R.string.title_btn_offline_files_browse));
		
		/* set the offline logo */
		ImageView offlineLogo = (ImageView)this.findViewById(R.id.action_offline);
		offlineLogo.setVisibility(View.VISIBLE);
		
		// Must run after lv and empty are assigned, because bindList uses both.
		bindList();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repopulates on return so that cache changes made in another screen show up, and keeps
		// list in step with the rows for position lookups.
		list = adapter.populate(vault, path);
	}

	/**
	 * When a item is selected
	 * 
	 * @param position
	 */
	private void ItemSelected(int position) {
		Object item = list.get(position);
		if (item instanceof CachedFile) {
			CachedFile file = (CachedFile) item;
			// Open File
			try {
				List<Param> params = new ArrayList<Param>();
				// The download request carries an empty token because no session exists offline.
				params.add(new Param("Token", "")); // no session token in
													// offline
				params.add(new Param("Task", "FileDownload"));
				params.add(new Param("FileserverName", file
						.getFileserverLabel()));
				// The folder path and the name are joined as they are, with no separator added
				// here.
				params.add(new Param("Path", file.getPath() + file.getName()));
				DownloadTask dt = new DownloadTask(this, new FileInfo(file),
						file.getFileserverLabel(), "offline", params);
				dt.execute(new FileInfo(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (item instanceof Folder) {
			Folder folder = (Folder) item;
			// The ".." entry moves up one folder, or back to the vault list when already at the
			// vault root.
			if (folder.path == "..") {
				if (path == null || path.length() == 0 || path == "/") {
					path = "";
					vault = null;
				} else {
					// Cuts the path at its last slash, for example "a/b" becomes "a".
					path = normalizePath(path.substring(0,
							path.lastIndexOf('/', path.length() - 1)));
				}
			} else {
				// Descends into the folder, for example folder.path "docs/" and name "x" give
				// "docs/x", and an empty folder.path gives "/x".
				path = normalizePath(folder.path) + '/' + folder.name;
			}
			adapter.populate(vault, path);
		} else if (item instanceof Vault) {
			Vault v = (Vault) item;
			// Opening a vault always starts at its root.
			vault = v.label;
			path = "";
			adapter.populate(vault, path);
		}
	}

	/**
	 * Normalize the path
	 * 
	 * @param path
	 * @return The new path
	 */
	private static String normalizePath(String path) {
		// Returns "" for null; otherwise trims the text and removes one trailing slash, so " docs/
		// " becomes "docs".
		String out;
		if (path == null) {
			out = "";
		} else {
			out = path.trim();
			if (out.length() > 0 && out.substring(0, 0) == "/") {
				out = out.substring(1);
			}
			if (out.length() > 0 && out.endsWith("/")) {
				out = out.substring(0, out.length() - 1);
			}
		}
		return out;
	}

	/**
	 * Bind the list to the adapter
	 */
	private void bindList() {
		// Get the adapter
		adapter = new OfflineBrowserAdapter(this, vault, path);
		// Get the page of items to display
		list = adapter.populate(vault, path);
		// Set the list adapter
		lv.setAdapter(adapter);
		// Bind events
		if (list.size() != 0) {
			lv.setScrollingCacheEnabled(true);
			lv.setFastScrollEnabled(true);
			lv.setOnScrollListener(new BrowserAdapterScrollListener(adapter));
		}
		// What to do when the dataset is modified
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {

				if (adapter.getCount() > 0) {
					empty.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
				} else {
					empty.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ACTION_DIALOG:
			// Indeterminate and not cancelable, so it stays up until the code dismisses it.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(action);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			dialog = progress;
			break;

		/* Default */
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		if (vault == null || vault.length() == 0) {
			super.onBackPressed();
		} else {
			// Same one-level-up rule as the ".." entry in ItemSelected.
			if (path == null || path.length() == 0 || path == "/") {
				path = "";
				vault = null;
			} else {
				path = normalizePath(path.substring(0,
						path.lastIndexOf('/', path.length() - 1)));
			}
			list = adapter.populate(vault, path);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_browse_offline, menu);
		return true;
	}
	
	
	 @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenuInfo menuInfo) {
		 
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Only CachedFile rows get a header and a menu item; the item is either save-offline or
		// do-not-save-offline, depending on the file's current state.
		Object item = list.get(info.position);
		if(item instanceof CachedFile){
			CachedFile currFile = (CachedFile) item;
			menu.setHeaderTitle(currFile.getName() );
			if(currFile.isAvailableOffline()){
				menu.add(getResources().getString(R.string.context_doNotSaveOffline));
			}else{
				menu.add(getResources().getString(R.string.context_saveOffline));
			}
			
		}

	    }
	 
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	      AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	     // Menu items exist only for CachedFile rows, so the cast assumes the long-pressed row is
	     // a file.
	     CachedFile currfile = (CachedFile) list.get(info.position);
	     String action = item.getTitle().toString(); 
	     // The chosen action is recognized by comparing its title text, ignoring case, with the
	     // string resources used in onCreateContextMenu.
	     if(action.equalsIgnoreCase(getResources().getString(R.string.context_doNotSaveOffline))){
	    	 //remove from offline
	    	 currfile.doNotSaveForOffline();
	     } 
	     if(action.equalsIgnoreCase(getResources().getString(R.string.context_saveOffline))){
	    	//save to offline
	    	 currfile.saveForOffline();
	     }
	     
	     // Repopulates so the row and its menu reflect the new offline state.
	     list = adapter.populate(vault, path);
	     
	  return true;
	 }
	
}
