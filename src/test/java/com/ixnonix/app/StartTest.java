package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.MainActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;


import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: the start routes by storage, settings and the stored logon. */
public class StartTest extends AppTest {

	@Test
	public void withoutStoredLogonOpensLogin() {
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(LoginActivity.class);
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void rememberedLogonOpensDashboard() throws Exception {
		String email = account("secret1");
		remember(email, "secret1");
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(DashboardActivity.class);
		assertEquals(1, SessionManager.getInstance().getConnectionStatus());
		assertEquals(email, SessionManager.getInstance().getSessionEmail());
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void emptyStoredAuthMethodLogsOnByPassword() throws Exception {
		String email = account("secret1");
		SessionManager.getInstance().savePreferences("LOGON", Arrays.asList(new Extra("email", email),
				new Extra("password", "secret1"), new Extra("authmethod", "")));
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(DashboardActivity.class);
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void unreachableServiceGoesOfflineWithStoredCertificate() throws Exception {
		String email = account("secret1");
		LocalAuthHelper.downloadCertificate(email, signIn(email, "secret1"), RuntimeEnvironment.getApplication());
		remember(email, "secret1");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(OfflineDashboard.class);
		assertEquals(2, SessionManager.getInstance().getConnectionStatus());
	}

	@Test
	public void withoutStorageTheDialogClosesTheApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("finish", main::isFinishing);
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void connectionDialogQuitsOrRetries() throws Exception {
		String email = account("secret1");
		remember(email, "secret1");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity quit = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog first = connectionDialog(null);
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("finish", quit::isFinishing);
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = connectionDialog(first);
		shadowOf(cm).setActiveNetworkInfo(network);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(DashboardActivity.class);
	}

	private static AlertDialog connectionDialog(AlertDialog before) {
		waitFor("the connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_0_connection,
				RuntimeEnvironment.getApplication().getString(R.string.app_name)), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void refusedRememberedLogonIsClearedAndOpensLogin() throws Exception {
		String email = account("secret1");
		remember(email, "wrong12");
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(LoginActivity.class);
		assertNull(SessionManager.getInstance().getStoredEmail());
	}
}
