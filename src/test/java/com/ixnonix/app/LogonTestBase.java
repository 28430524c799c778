package com.ixnonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the logon tests (LoginTest, SamlBasicAuthTest, WizardTest). */
abstract class LogonTestBase extends AppTest {

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** Stores name/value pairs in a preference file as the app does. */
	static void store(String file, String... pairs) {
		List<Extra> list = new ArrayList<Extra>();
		for (int i = 0; i < pairs.length; i += 2) {
			list.add(new Extra(pairs[i], pairs[i + 1]));
		}
		SessionManager.getInstance().savePreferences(file, list);
	}

	static SharedPreferences prefs(String file) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** Takes the device off the network, so requests answer status 0. */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Waits for a shown alert dialog other than the given one and returns its message. */
	static String alertMessage(AlertDialog before) {
		AlertDialog[] d = new AlertDialog[1];
		waitFor("an alert", () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != before && d[0] != null
				&& d[0].isShowing() && !(d[0] instanceof ProgressDialog));
		return shadowOf(d[0]).getMessage().toString();
	}
}
