package com.ixnonix.app.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.caching.FileCache;

/**
 * The Settings tab: how much the file cache and the device use, and the cache's size limit,
 * which FileCache.cleanUp applies.
 */
public class SettingsActivity extends IxnonixActivity {

	private static final long MB = 1024 * 1024;

	private TextView cacheUsed;
	private EditText cacheLimit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		TextView title = (TextView) findViewById(R.id.action_title);
		title.setText(getResources().getString(R.string.title_btn_settings));

		cacheUsed = (TextView) findViewById(R.id.settings_cache_used);
		TextView deviceSpace = (TextView) findViewById(R.id.settings_device_space);
		deviceSpace.setText(String.format(getResources().getString(R.string.settings_device_space),
				Formatter.formatFileSize(this, FileCache.getDeviceUsedSpace()),
				Formatter.formatFileSize(this, FileCache.getDeviceTotal())));

		cacheLimit = (EditText) findViewById(R.id.settings_cache_limit);
		cacheLimit.setText(Long.toString(getPreferences().getLong(FileCache.STORAGE_LIMIT, FileCache.DEFAULT_STORAGE_LIMIT) / MB));

		Button save = (Button) findViewById(R.id.settings_btn_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				long limit;
				try {
					limit = Long.parseLong(cacheLimit.getText().toString().trim()) * MB;
				} catch (NumberFormatException e) {
					Toast.makeText(SettingsActivity.this, getResources().getString(R.string.settings_limit_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				getPreferences().edit().putLong(FileCache.STORAGE_LIMIT, limit).commit();
				try {
					FileCache.getFileCache().cleanUp();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				showCacheUse();
				Toast.makeText(SettingsActivity.this, getResources().getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCacheUse();
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences(FileCache.STORAGE_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** A cache that has not started (no logon yet) uses nothing. */
	private void showCacheUse() {
		long used = 0;
		try {
			used = FileCache.getFileCache().getCacheUsedSpace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		cacheUsed.setText(String.format(getResources().getString(R.string.settings_cache_used), Formatter.formatFileSize(this, used)));
	}
}
