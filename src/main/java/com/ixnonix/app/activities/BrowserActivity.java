package com.ixnonix.app.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.ixnonix.app.types.tasks.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One folder of a fileserver (extras "path", ending in "/", and "parentServer"), shown inside the
 * Files tab's group. What may be changed here follows the permission for the path.
 */
public class BrowserActivity extends IxnonixActivity {

	protected static final int SUBACTIVITY_PICKFILE = 27;

	private Fileserver fileserver;
	private String path;
	private Permission permission;
	private List<FileInfo> list = new ArrayList<FileInfo>();
	private ListView listView;
	private TextView empty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);

		fileserver = (Fileserver) getIntent().getSerializableExtra("parentServer");
		path = getIntent().getStringExtra("path");
		permission = fileserver.getPermissionForPath(path);

		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(fileserver.getLabel() + path);

		listView = (ListView) findViewById(R.id.browse_list);
		empty = (TextView) findViewById(R.id.browse_empty);
		listView.setBackgroundResource(R.color.white);
		listView.setCacheColorHint(getResources().getColor(R.color.white));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ItemSelected(position);
			}
		});
		registerForContextMenu(listView);

		refresh();
	}

	/**
	 * Lists the folder again, as the server now has it.
	 */
	public void refresh() {
		new ListTask().execute();
	}

	private void bindList() {
		BrowserAdapter adapter = new BrowserAdapter(this, list, SessionManager.getInstance().getSessionToken(), fileserver);
		listView.setAdapter(adapter);
		if (list.size() != 0) {
			listView.setScrollingCacheEnabled(true);
			listView.setFastScrollEnabled(true);
			listView.setOnScrollListener(new BrowserAdapterScrollListener(adapter));
			listView.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows an activity in this one's place in the group, as FileserversActivity does.
	 */
	private void showInGroup(String id, Intent intent) {
		ActivityGroup group = (ActivityGroup) getParent();
		group.setContentView(group.getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	private void ItemSelected(int position) {
		FileInfo activeFile = list.get(position);
		if (activeFile.isFolder()) {
			Intent browseIntent = new Intent(this, BrowserActivity.class);
			browseIntent.putExtra("path", activeFile.getPath() + activeFile.getName() + "/");
			browseIntent.putExtra("parentServer", fileserver);
			showInGroup(fileserver.getName() + ":" + activeFile.getPath() + activeFile.getName() + "/", browseIntent);
		} else {
			List<Param> params = new ArrayList<Param>();
			params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
			params.add(new Param("Task", "FileDownload"));
			params.add(new Param("FileserverName", fileserver.getName()));
			params.add(new Param("Path", activeFile.getPath() + activeFile.getName()));
			try {
				DownloadTask dt = new DownloadTask(this, activeFile, fileserver.getLabel(), fileserver.getStorageApiUrl(), params);
				dt.execute(activeFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean canWrite() {
		return permission.getAccess().equals(Permission.Access.ReadWrite);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browse, menu);
		menu.findItem(R.id.browse_menu_newfolder).setVisible(canWrite());
		menu.findItem(R.id.browse_menu_upload).setVisible(canWrite());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.browse_menu_newfolder) {
			newFolder();
		} else if (id == R.id.browse_menu_upload) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("*/*");
			pick.addCategory(Intent.CATEGORY_OPENABLE);
			getParent().startActivityForResult(pick, SUBACTIVITY_PICKFILE);
		} else if (id == R.id.browse_menu_search) {
			Intent search = new Intent(this, SearchActivity.class);
			search.putExtra("parent", fileserver);
			search.putExtra("path", path);
			showInGroup(fileserver.getName() + ":search:" + path, search);
		} else if (id == R.id.browse_menu_refresh) {
			refresh();
		} else if (id == R.id.menu_logout) {
			((DashboardActivity) getParent().getParent()).logout();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Takes the result of the file picker, which BrowserActivityGroup hands on: the picked file
	 * goes up into this folder.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SUBACTIVITY_PICKFILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			File file = toFile(data.getData());
			if (file != null) {
				List<Param> params = new ArrayList<Param>();
				params.add(new Param("Token", SessionManager.getInstance().getSessionToken()));
				params.add(new Param("Task", "FileUpload"));
				params.add(new Param("FileserverName", fileserver.getName()));
				params.add(new Param("Path", path));
				new UploadTask(this, fileserver.getStorageApiUrl(), params, file).execute();
			}
		}
	}

	/**
	 * The picked file itself, or for content that is not a file a copy of it in the cache folder
	 * under its display name.
	 */
	private File toFile(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		String name = uri.getLastPathSegment();
		try {
			Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
			File copy = new File(getCacheDir(), new File(name).getName());
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
			return copy;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FileInfo currFile = list.get(info.position);
		menu.setHeaderTitle(currFile.getName());
		if (currFile.isFolder()) {
			if (canWrite()) {
				menu.add(getResources().getString(R.string.context_renameFolder));
				menu.add(getResources().getString(R.string.context_deleteFolder));
			}
			if (permission.isAllowFolderLink()) {
				menu.add(getResources().getString(R.string.context_sendFolderLink));
			}
		} else {
			if (canWrite()) {
				menu.add(getResources().getString(R.string.context_renameFile));
				menu.add(getResources().getString(R.string.context_deleteFile));
			}
			menu.add(getResources().getString(R.string.context_sendFileLink));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FileInfo currfile = list.get(info.position);
		String action = item.getTitle().toString();

		if (action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFile))
				|| action.equalsIgnoreCase(getResources().getString(R.string.context_deleteFolder))) {
			fileDeleting(currfile);
		} else if (action.equalsIgnoreCase(getResources().getString(R.string.context_renameFile))
				|| action.equalsIgnoreCase(getResources().getString(R.string.context_renameFolder))) {
			fileRenaming(currfile);
		} else if (action.equalsIgnoreCase(getResources().getString(R.string.context_sendFileLink))
				|| action.equalsIgnoreCase(getResources().getString(R.string.context_sendFolderLink))) {
			Intent intent = new Intent(this, SendLinkActivity.class);
			intent.putExtra("fileserver", fileserver);
			intent.putExtra("item", currfile);
			startActivity(intent);
		}
		return true;
	}

	/**
	 * A dialog with one text field; OK runs the action with the trimmed text.
	 */
	private void askName(String title, String value, final NameAction action) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(10, 0, 10, 0);
		final EditText input = new EditText(this);
		input.setText(value);
		layout.addView(input);

		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setTitle(title);
		alert.setView(layout);
		alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hideKeyboard(input);
				action.run(input.getText().toString().trim());
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
		alert.show();
	}

	private interface NameAction {
		void run(String name);
	}

	private void newFolder() {
		askName(getResources().getString(R.string.folder_new), "", new NameAction() {
			public void run(final String name) {
				new ChangeTask() {
					protected BasicApiResponse change(String token) {
						return APIController.mkdir(token, fileserver.getName(), path + name, fileserver.getStorageApiUrl());
					}
				}.execute();
			}
		});
	}

	private void fileRenaming(final FileInfo currfile) {
		askName(String.format(getResources().getString(R.string.file_renamename), currfile.getName()), currfile.getName(), new NameAction() {
			public void run(final String name) {
				new ChangeTask() {
					protected BasicApiResponse change(String token) {
						return APIController.mv(token, fileserver.getName(), currfile.getPath() + "/" + currfile.getName(),
								currfile.getPath() + "/" + name, fileserver.getStorageApiUrl());
					}
				}.execute();
			}
		});
	}

	private void fileDeleting(final FileInfo currfile) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setTitle(String.format(getResources().getString(R.string.file_deletename), currfile.getName()));
		alert.setMessage(getResources().getString(R.string.file_delete_sure));
		alert.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new ChangeTask() {
					protected BasicApiResponse change(String token) {
						return APIController.rm(token, fileserver.getName(), currfile.getPath() + "/" + currfile.getName(),
								fileserver.getStorageApiUrl());
					}
				}.execute();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.dialog_no), null);
		alert.show();
	}

	/**
	 * Lists the folder; an expired token (4004) restarts the session once and lists again.
	 */
	private class ListTask extends AsyncTask<Void, Void, ListResponse> {
		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected ListResponse doInBackground(Void... params) {
			ListResponse ls = APIController.ls(SessionManager.getInstance().getSessionToken(), fileserver.getName(), fileserver.getStorageApiUrl(), path);
			if (ls.getStatus() == 4004 && SessionManager.getInstance().restartSession() == 1) {
				ls = APIController.ls(SessionManager.getInstance().getSessionToken(), fileserver.getName(), fileserver.getStorageApiUrl(), path);
			}
			return ls;
		}

		@Override
		protected void onPostExecute(ListResponse ls) {
			removeDialog(LOADING_DIALOG);
			if (ls.getStatus() != 1) {
				showError(ls.getStatus());
			} else {
				list = ls.getFileInfoList() != null ? ls.getFileInfoList() : new ArrayList<FileInfo>();
				bindList();
			}
		}
	}

	/**
	 * A change of the folder's content; on success the folder is listed again.
	 */
	private abstract class ChangeTask extends AsyncTask<Void, Void, BasicApiResponse> {
		protected abstract BasicApiResponse change(String token);

		@Override
		protected void onPreExecute() {
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(Void... params) {
			return change(SessionManager.getInstance().getSessionToken());
		}

		@Override
		protected void onPostExecute(BasicApiResponse resp) {
			removeDialog(LOADING_DIALOG);
			if (resp.getStatus() != 1) {
				showError(resp.getStatus());
			} else {
				refresh();
			}
		}
	}
}
