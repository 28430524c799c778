package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the name of the server to log on to with basic authentication, and stores it with that
 * auth method; MainActivity and LoginBasicAuthActivity then use it.
 */
public class ServerUrlActivity extends IxnonixActivity {

	private EditText et_server;
	private Button btn_continue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverurl);

		et_server = (EditText) findViewById(R.id.serverurl_input);
		btn_continue = (Button) findViewById(R.id.serverurl_btn_continue);

		String server = SessionManager.getInstance().getStoredServer();
		if (!TextUtils.isEmpty(server)) {
			et_server.setText(server);
		}
		btn_continue.setEnabled(!TextUtils.isEmpty(et_server.getText()));

		et_server.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_continue.setEnabled(s.toString().trim().length() > 0);
			}
		});

		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				String server = et_server.getText().toString().trim();

				List<Extra> list = new ArrayList<Extra>();
				list.add(new Extra(SessionManager.PREF_SERVER, server));
				list.add(new Extra(SessionManager.PREF_AUTHMETHOD, AuthenticationMethod.BasicAuthentication.toString()));
				SessionManager.getInstance().savePreferences(SessionManager.PREFS_LOGON, list);
				APIController.setController(server);

				startActivity(new Intent(getApplicationContext(), LoginBasicAuthActivity.class));
				finish();
			}
		});
	}
}
