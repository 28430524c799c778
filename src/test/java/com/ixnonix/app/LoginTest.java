package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FavoritesActivity;
import com.ixnonix.app.activities.ForgotPasswordActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.OfflineBrowserActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.utils.LocalAuthHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 2: email logon, offline logon with the stored certificate, forgot password. */
public class LoginTest extends LogonTestBase {

	/** Opens the login screen, enters the email and continues until the password field shows. */
	static LoginActivity continueWith(String email) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.logon_input_email, email);
		click(login, R.id.logon_btn_continue);
		View password = login.findViewById(R.id.logon_input_password);
		waitFor("the password field", () -> password.getVisibility() == View.VISIBLE);
		return login;
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void emailLogonWithRememberMeOpensDashboard() throws Exception {
		String email = account("secret1");
		LoginActivity login = continueWith(email);
		assertEquals(View.GONE, login.findViewById(R.id.logon_input_username).getVisibility());
		type(login, R.id.logon_input_password, "secret1");
		((CheckBox) login.findViewById(R.id.logon_chb_remember)).setChecked(true);
		click(login, R.id.logon_btn_logon);
		nextStarted(DashboardActivity.class);
		assertTrue(login.isFinishing());
		SessionManager sm = SessionManager.getInstance();
		assertEquals(email, sm.getSessionEmail());
		assertEquals(1, APIController.GetAccountInfo(sm.getSessionToken()).getStatus());
		assertEquals(1, sm.getConnectionStatus());
		assertEquals(email, sm.getStoredEmail());
		assertEquals("secret1", sm.getStoredPassword());
		assertNotEquals("secret1", prefs("LOGON").getString("password", null));
	}

	@Test
	public void wrongPasswordShowsTheServiceError() throws Exception {
		String email = account("secret1");
		LoginActivity login = continueWith(email);
		type(login, R.id.logon_input_password, "wrong12");
		click(login, R.id.logon_btn_logon);
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(str(R.string.err_4002)));
		assertFalse(login.isFinishing());
		assertNull(SessionManager.getInstance().getSessionToken());
		// Turning the screen afterwards does not show the error again.
		ShadowToast.reset();
		login.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invalidEmailIsRefused() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button next = login.findViewById(R.id.logon_btn_continue);
		type(login, R.id.logon_input_email, "ann@example");
		assertFalse(next.isEnabled());
		// The task checks the address itself too, behind the disabled button.
		next.performClick();
		EditText email = login.findViewById(R.id.logon_input_email);
		waitFor("the error", () -> email.getError() != null);
		assertEquals(str(R.string.err_4003), email.getError().toString());
		assertEquals(View.GONE, login.findViewById(R.id.logon_input_password).getVisibility());
	}

	/** Logs on online as the app does, keeping the certificate and one offline file in vault "Docs". */
	private void usedOnline(String email, String file) throws Exception {
		LocalAuthHelper.downloadCertificate(email, signIn(email, "secret1"), RuntimeEnvironment.getApplication());
		FileCache.initialize(email, "secret1").new CachedFile("Docs " + file, "/", file).saveForOffline();
	}

	/** The title of a list's first row. */
	private static String firstTitle(ListView list, int titleId) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(titleId)).getText().toString();
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void offlineLogonOpensTheUsersCacheAndLogsOnWhenTheNetworkReturns() throws Exception {
		String email = account("secret1");
		usedOnline(email, "mine.txt");
		usedOnline(account("secret1"), "other.txt");
		offline();
		LoginActivity login = continueWith(email);
		assertEquals(str(R.string.err_0_connection, str(R.string.app_name)), ((EditText) login.findViewById(R.id.logon_input_email)).getError().toString());
		type(login, R.id.logon_input_password, "wrong12");
		click(login, R.id.logon_btn_logon);
		assertEquals(str(R.string.err_0_connection, str(R.string.app_name)), alertMessage(null));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		type(login, R.id.logon_input_password, "secret1");
		click(login, R.id.logon_btn_logon);
		nextStarted(OfflineDashboard.class);
		assertEquals(2, SessionManager.getInstance().getConnectionStatus());
		assertEquals(email, SessionManager.getInstance().getSessionEmail());

		OfflineDashboard dashboard = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		ListView favorites = child(FavoritesActivity.class, new Intent(), dashboard).findViewById(R.id.favoriteslist);
		assertEquals(1, favorites.getCount());
		assertEquals("mine.txt", ((FileCache.CachedFile) favorites.getItemAtPosition(0)).getName());
		ListView vaults = child(OfflineBrowserActivity.class, new Intent(), dashboard).findViewById(R.id.offlinebrowselist);
		assertEquals(1, vaults.getCount());
		assertEquals("Docs mine.txt", firstTitle(vaults, R.id.browse_title));

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		nextStarted(DashboardActivity.class);
		assertEquals(1, SessionManager.getInstance().getConnectionStatus());
		assertEquals(email, APIController.GetAccountInfo(SessionManager.getInstance().getSessionToken()).getEdit().getEmail());
	}

	@Test
	public void forgotPasswordSendsTheMail() throws Exception {
		String email = account("secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.logon_input_email, "nobody" + email);
		click(login, R.id.logon_btn_forgot);
		Intent intent = nextStarted(ForgotPasswordActivity.class);
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
		Button send = forgot.findViewById(R.id.action_forgot_send);
		assertTrue(send.isEnabled());
		send.performClick();
		assertEquals(str(R.string.err_2001), alertMessage(null));
		assertFalse(forgot.isFinishing());
		type(forgot, R.id.edit_forgot_email, "ann@");
		assertFalse(send.isEnabled());
		type(forgot, R.id.edit_forgot_email, email);
		send.performClick();
		waitFor("the screen to close", forgot::isFinishing);
		assertEquals(str(R.string.forgot_mail), ShadowToast.getTextOfLatestToast());
	}
}
