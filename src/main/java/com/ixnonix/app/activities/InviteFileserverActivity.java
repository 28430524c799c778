/*
 * Invites a new user to a fileserver. onCreate loads the "fileserver" extra and its "/"
 * permission. When that succeeds, it fills in the label, a prefilled message, and five option
 * checkboxes limited by the inviter's own rights and app-wide switches. The send button builds an
 * InviteUser from the fields and checkboxes and runs InviteTask. The task disables the button and
 * shows the loading dialog while APIController.InviteGuest runs. Status 1 shows a toast and
 * finishes, and other statuses go to showError. The checkbox fields are assigned only in
 * initvalues, and doInviteUser reads them.
 */
package com.ixnonix.app.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.InviteUser;
import com.ixnonix.app.types.Permission;

public class InviteFileserverActivity extends IxnonixActivity {

	private Fileserver fileserver;
	private Permission permission;

	private CheckBox chb_readonly;
	private CheckBox chb_e2f;
	private CheckBox chb_allowinvite;
	private CheckBox chb_folderlink;
	private CheckBox chb_widget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharefileserver);

		TextView title = (TextView)findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.context_inviteguest));

		if(getSerializables()){			
			initvalues();
		}

		Button invite = (Button)findViewById(R.id.invite_btn_send);
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doInviteUser(v);				
			}
		});
	}
	
	private void initvalues() {
		//Fileserver Name
		TextView tv_title = (TextView)findViewById(R.id.intive_txt_fileserverlabel);
		tv_title.setText(fileserver.getLabel());

		//Standard Message
		Resources res = getResources();
		EditText et_message = (EditText)findViewById(R.id.invite_edit_message);
		// The message format receives the fileserver label and the inviter's first and last name
		// from the session.
		String message = String.format(res.getString(R.string.invite_message), fileserver.getLabel(),SessionManager.getInstance().getSessionFirstName()+" "+SessionManager.getInstance().getSessionLastName());
		et_message.setText(message);

		//Permissions
		chb_readonly = (CheckBox)findViewById(R.id.invite_chb_readonly);
		// A read-only inviter can only grant read-only access, so the box is forced checked and
		// locked.
		if(permission.getAccess().equals(Permission.Access.ReadOnly)){
			chb_readonly.setChecked(true);
			chb_readonly.setEnabled(false);
		}
		
		chb_e2f = (CheckBox)findViewById(R.id.invite_chb_e2f);
		// If the inviter lacks email-to-folder, the box is hidden when the app-wide switch is off,
		// and shown unchecked but enabled when it is on. If the inviter has the right, the box
		// keeps its layout state.
		if(!permission.isAllowEmail2Folder()){
			if(!ApplicationManager.getInstance().getAllowEmail2Folder()){
				chb_e2f.setVisibility(View.GONE);
				chb_e2f.setChecked(false);
				chb_e2f.setEnabled(false);
			}else{
				chb_e2f.setChecked(false);
				chb_e2f.setEnabled(true);
			}
		}
		
		chb_allowinvite = (CheckBox)findViewById(R.id.invite_chb_allowinvite);
		// An inviter without the invite right cannot pass it on, so the box is cleared and locked.
		if(!permission.isAllowInvite()){
			chb_allowinvite.setChecked(false);
			chb_allowinvite.setEnabled(false);
		}
		
		chb_folderlink = (CheckBox)findViewById(R.id.invite_chb_folderlink);
		// Likewise, folder-link rights cannot be granted beyond the inviter's own.
		if(!permission.isAllowFolderLink()){
			chb_folderlink.setChecked(false);
			chb_folderlink.setEnabled(false);
		}
		
		chb_widget = (CheckBox)findViewById(R.id.invite_chb_widget);
		// Uses the same hide-or-enable rule as email-to-folder, driven by the app-wide widget
		// switch.
		if(!permission.isAllowWidget()){
			if(!ApplicationManager.getInstance().getAllowWidget()){
				chb_widget.setVisibility(View.GONE);
				chb_widget.setChecked(false);
				chb_widget.setEnabled(false);
			}else{
				chb_widget.setChecked(false);
				chb_widget.setEnabled(true);
			}			
		}		

	}
	
	private boolean getSerializables() {
		boolean result = false;
		try{
			// Any exception, including a missing extra that makes the next line dereference null,
			// results in false.
			fileserver = (Fileserver)getIntent().getSerializableExtra("fileserver");
			permission = fileserver.getPermissionForPath("/");
			
			result = true;
		}catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private void doInviteUser(View v) {
		InviteUser invite = new InviteUser();

		EditText et_email = (EditText)findViewById(R.id.invite_edit_emailto);
		invite.setEmail(et_email.getText().toString().trim());

		EditText et_message = (EditText)findViewById(R.id.invite_edit_message);
		invite.setMessage(et_message.getText().toString().trim());

		// Hidden or locked boxes are still read; initvalues left them unchecked unless the box was
		// forced read-only.
		invite.setReadOnly(chb_readonly.isChecked());
		invite.setE2f(chb_e2f.isChecked());
		invite.setAllowInvite(chb_allowinvite.isChecked());
		invite.setFolderlink(chb_folderlink.isChecked());
		invite.setWidget(chb_widget.isChecked());

		(new InviteTask(v,invite)).execute();


	}
	
	private class InviteTask extends AsyncTask<Void, Integer, BasicApiResponse>{

		View v;
		InviteUser invite;

		public InviteTask(View view, InviteUser invite) {
			this.v = view;
			this.invite = invite;
		}

		@Override
		protected void onPreExecute() {
			v.setEnabled(false);
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected BasicApiResponse doInBackground(Void... params) {
			// The first argument is the literal action name "InviteUser", followed by the session
			// token, the fileserver name and the invite data.
			return APIController.InviteGuest("InviteUser", SessionManager.getInstance().getSessionToken(), fileserver.getName(), invite);			
		}

		@Override
		protected void onPostExecute(BasicApiResponse resp) {
			// The button is re-enabled and the dialog removed before the result is checked, so
			// both happen for every outcome, including a null response.
			v.setEnabled(true);	
			removeDialog(LOADING_DIALOG);
			if(resp!=null){
				if(resp.getStatus() == 1){
					// The success toast fills its format with the invitee's email and the
					// fileserver label.
					Toast t = Toast.makeText(InviteFileserverActivity.this, 
							String.format(getResources().getString(R.string.invite_success),invite.getEmail() , fileserver.getLabel()), Toast.LENGTH_LONG);
					t.show();
					finish();
				}			
				else{
					showError(resp.getStatus());
				}
			}
		}
	}
}
