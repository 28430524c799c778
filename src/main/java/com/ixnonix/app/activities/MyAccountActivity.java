package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixTabActivity;
import com.ixnonix.app.manager.ApplicationManager;

/**
 * The My Account tab: the account's information, and changing the password where that is
 * allowed.
 */
public class MyAccountActivity extends IxnonixTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		TabHost tabHost = getTabHost();
		String info = getResources().getString(R.string.account_info);
		tabHost.addTab(tabHost.newTabSpec(info).setIndicator(info)
				.setContent(new Intent(this, MyAccountInfoActivity.class)));

		if (ApplicationManager.getInstance().getAllowChangePassword()) {
			String password = getResources().getString(R.string.account_password);
			tabHost.addTab(tabHost.newTabSpec(password).setIndicator(password)
					.setContent(new Intent(this, MyAccountPasswordActivity.class)));
		}
	}
}
