package com.ixnonix.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixnonix.app.IxnonixApplication;

/**
 * Version helpers.
 */
public class VersionUtil {

	/**
	 * Compares dotted versions part by part as numbers: negative, 0 or positive as v1 is lower,
	 * equal or higher. Missing parts count as 0, so "5.6" equals "5.6.0" and "5.6.10" is above
	 * "5.6.9".
	 */
	public static int versionCompare(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A part that is not a whole number throws NumberFormatException, for example "6b" or
			// the empty part in "5..6". A null version throws NullPointerException.
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				// Integer.compare avoids the overflow that x - y could give.
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	/**
	 * The versionName of the installed app.
	 */
	public static String getApplicationVersion() throws PackageManager.NameNotFoundException {
		Context context = IxnonixApplication.getContext();
		// versionName is null when the manifest gives none.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
}
