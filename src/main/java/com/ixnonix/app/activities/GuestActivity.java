/*
 * Edits one guest's permissions on a fileserver. onCreate reads the "fileserver" extra and its
 * permission for path "/". Only if that works does it fill in the guest header, a five-row
 * multiple-choice list checked from the permission flags, and the save handler. Tapping any row
 * reveals the hidden save bar. Saving maps the checked rows back to flags and sends them through
 * ChangeAccessTask to APIController.ChangeAccessSettings. Status 1 returns RESULT_OK and finishes,
 * and other statuses go to showError. The order of the actions array, the setItemChecked indexes
 * and the id mapping in the save handler must stay aligned.
 */
package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;

public class GuestActivity extends IxnonixActivity {

	private LinearLayout saveLayout;
	private Button saveBtn;
	private ImageView imageIcon;
	private TextView tvFullName,tvStatus;
	/**
	 * Row labels in fixed order: 0 read-only, 1 allow invite, 2 email-to-folder, 3 folder link, 4
	 * widget.
	 */
	private String[] actions;

	private Fileserver fileserver;
	private Permission permission;

	private ListView actionList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guestoptions);

		// Resources are only available once the activity is attached
		actions = new String[]{
				getString(R.string.guest_read_only),
				getString(R.string.guest_allow_invite),
				getString(R.string.guest_allow_e2f),
				getString(R.string.guest_allow_folderlink),
				getString(R.string.guest_allow_widget)
		};

		TextView title = (TextView)findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.fileserver_guest_change));

		// If the extra cannot be read, the header and list stay unfilled and no listeners are
		// attached.
		if(getSerializationData()){

			saveLayout = (LinearLayout)findViewById(R.id.guest_bottom);

			setGuestText();
			setActionList();
			setButtonListener();

		}
	}

	private void setButtonListener() {
		saveBtn = (Button)findViewById(R.id.guest_options_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				boolean readonly = false;
				boolean invite = false;
				boolean e2f = false;
				boolean share = false;
				boolean widget = false;



				// ArrayAdapter uses the row position as its item id, so each id is a row index.
				// For example, checking rows 0 and 3 sets readonly and share.
				long[] checkedIds = actionList.getCheckItemIds();
				for (long id : checkedIds) {
					if(id == 0) readonly = true;
					else if(id == 1) invite =  true;
					else if(id == 2) e2f = true;
					else if(id == 3) share = true;
					else if(id == 4) widget = true;
				}

				String access = "";
				
				// The access level is sent as "ReadOnly" when row 0 is checked, and as "ReadWrite"
				// otherwise.
				if(readonly) access = "ReadOnly";
				else access = "ReadWrite";

				// Parameters go as strings in a fixed order (access, invite, e2f, share, widget),
				// and doInBackground reads them by position.
				new ChangeAccessTask().execute(new String[]{access, Boolean.toString(invite),Boolean.toString(e2f),Boolean.toString(share),Boolean.toString(widget)});				

			}
		});

	}

	private void setGuestText() {
		imageIcon = (ImageView)findViewById(R.id.guest_info_icon);
		
		// The owner icon appears only for a "team fileserver" (case-insensitive) owned by the
		// session email. Every other case gets the plain vault icon.
		if(fileserver.getType().equalsIgnoreCase("team fileserver")){
			if(fileserver.isOwner(SessionManager.getInstance().getSessionEmail()))
				imageIcon.setImageResource(R.drawable.vault_owner);
			else imageIcon.setImageResource(R.drawable.vault);	
		}else{
			imageIcon.setImageResource(R.drawable.vault);	
		}		


		tvFullName = (TextView)findViewById(R.id.guest_info_name);
		tvStatus = (TextView)findViewById(R.id.guest_info_status);

		// The full name is shown only when both first and last name are non-empty; otherwise the
		// guest's email is shown.
		if(!permission.getFirstname().isEmpty() && !permission.getLastname().isEmpty())
			tvFullName.setText(permission.getFirstname() + " " + permission.getLastname());
		else tvFullName.setText(permission.getEmail());

		tvStatus.setText(permission.getStatus().toString());
	}

	private void setActionList() {
		actionList = (ListView)findViewById(R.id.guest_optionlist);

		actionList.setAdapter(new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_list_item_multiple_choice, 
				actions));
		actionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Each row is pre-checked from the current permission, at the same indexes the save
		// handler decodes.
		if(permission.getAccess().equals(Permission.Access.ReadOnly))actionList.setItemChecked(0, true);
		if(permission.isAllowInvite())actionList.setItemChecked(1, true);
		if(permission.isAllowEmail2Folder())actionList.setItemChecked(2, true);
		if(permission.isAllowFolderLink())actionList.setItemChecked(3, true);
		if(permission.isAllowWidget())actionList.setItemChecked(4, true);			

		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The save bar appears on the first tap and stays visible even if later taps undo
				// the change.
				if(saveLayout.getVisibility() == View.GONE){
					saveLayout.setVisibility(View.VISIBLE);				
				}

			}
		});
	}

	private boolean getSerializationData() {
		boolean result = false;
		try{
			// Any exception makes this return false. This includes a missing extra, which causes a
			// null dereference on the next line.
			fileserver = (Fileserver)getIntent().getSerializableExtra("fileserver");
			permission = fileserver.getPermissionForPath("/");			

			result = true;
		}catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Sets RESULT_OK so the calling screen can tell that the change was saved.
	 */
	public void finalizeGuestOptions(){
		setResult(RESULT_OK);

		finish();
	}

	private class ChangeAccessTask extends AsyncTask<String, Void, BasicApiResponse>{
		@Override
		public void onPreExecute(){
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(String... params) {

			// Sends the session token, the fileserver name, fileserver.getOpenEmail2Folder() and
			// the guest's email, followed by the five values from the save handler.
			return APIController.ChangeAccessSettings(SessionManager.getInstance().getSessionToken(),fileserver.getName(),
					fileserver.getOpenEmail2Folder(),permission.getEmail(),params[0],params[1],params[2],params[3],params[4]);
		}

		@Override
		public void onPostExecute(BasicApiResponse resp){
			removeDialog(LOADING_DIALOG);

			if(resp.getStatus() == 1)finalizeGuestOptions();
			else showError(resp.getStatus());
		}
	}
}
