package com.ixnonix.app.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Files tab: shows FileserversActivity, and later the folders and searches that it opens in
 * its place. Results of the activities that the children start through this group go to
 * FileserversActivity.
 */
public class BrowserActivityGroup extends ActivityGroup {

	private static final String FILESERVERS = "fileservers";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent fileservers = new Intent(this, FileserversActivity.class);
		setContentView(getLocalActivityManager().startActivity(FILESERVERS, fileservers).getDecorView());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof BrowserActivity) {
			((BrowserActivity) current).handleActivityResult(requestCode, resultCode, data);
		} else {
			((FileserversActivity) getLocalActivityManager().getActivity(FILESERVERS)).handleActivityResult(requestCode, resultCode, data);
		}
	}
}
