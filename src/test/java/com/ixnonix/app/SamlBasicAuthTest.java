package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.activities.MainActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.activities.ServerUrlActivity;
import com.ixnonix.app.activities.UploadActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 3: SAML logon, basic-auth logon and the server-URL screen. */
public class SamlBasicAuthTest extends LogonTestBase {

	private String samlAccount() throws Exception {
		String email = newEmail();
		server.createAccount(email, "secret1", "Ann", "Smith", true, "ann.saml");
		return email;
	}

	private static void assertSession(String email) {
		assertEquals(email, SessionManager.getInstance().getSessionEmail());
		assertEquals(1, APIController.GetAccountInfo(SessionManager.getInstance().getSessionToken()).getStatus());
		assertEquals(1, SessionManager.getInstance().getConnectionStatus());
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void samlLogonFromTheLoginScreen() throws Exception {
		String email = samlAccount();
		LoginActivity login = LoginTest.continueWith(email);
		Button logon = login.findViewById(R.id.logon_btn_logon);
		assertEquals(View.VISIBLE, login.findViewById(R.id.logon_input_username).getVisibility());
		type(login, R.id.logon_input_password, "secret1");
		assertFalse(logon.isEnabled());
		type(login, R.id.logon_input_username, "ann.saml");
		((CheckBox) login.findViewById(R.id.logon_chb_remember)).setChecked(true);
		logon.performClick();
		nextStarted(DashboardActivity.class);
		assertSession(email);
		assertEquals("SAML", SessionManager.getInstance().getStoredAuthMethod());
		assertEquals("ann.saml", SessionManager.getInstance().getStoredUsername());
	}

	@Test
	public void refusedSamlLogonFromTheLoginScreenIsShown() throws Exception {
		LoginActivity login = LoginTest.continueWith(samlAccount());
		type(login, R.id.logon_input_password, "wrong12");
		type(login, R.id.logon_input_username, "ann.saml");
		click(login, R.id.logon_btn_logon);
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(str(R.string.err_1_exception) + ": " + str(R.string.err_0_exception), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void refusedRememberedSamlLogonOpensLogin() throws Exception {
		store("LOGON", "email", samlAccount(), "password", "wrong12", "authmethod", "SAML", "username", "ann.saml");
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(LoginActivity.class);
	}

	@Test
	public void rememberedSamlLogonAndSessionRestart() throws Exception {
		String email = samlAccount();
		store("LOGON", "email", email, "password", "secret1", "authmethod", "SAML", "username", "ann.saml");
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(DashboardActivity.class);
		assertSession(email);
		String token = SessionManager.getInstance().getSessionToken();
		server.expireTokens(email);
		assertEquals(1, SessionManager.getInstance().restartSession());
		assertNotEquals(token, SessionManager.getInstance().getSessionToken());
		assertSession(email);
		store("LOGON", "password", "wrong12");
		assertEquals(0, SessionManager.getInstance().restartSession());
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void serverUrlThenBasicLogon() throws Exception {
		String email = account("secret1");
		ServerUrlActivity url = Robolectric.buildActivity(ServerUrlActivity.class).setup().get();
		assertFalse(url.findViewById(R.id.serverurl_btn_continue).isEnabled());
		type(url, R.id.serverurl_input, "localhost");
		click(url, R.id.serverurl_btn_continue);
		Intent next = nextStarted(LoginBasicAuthActivity.class);
		assertEquals("localhost", SessionManager.getInstance().getStoredServer());
		assertEquals("BasicAuthentication", SessionManager.getInstance().getStoredAuthMethod());
		LoginBasicAuthActivity basic = Robolectric.buildActivity(LoginBasicAuthActivity.class, next).setup().get();
		type(basic, R.id.logon_input_username, email);
		type(basic, R.id.logon_input_password, "wrong12");
		click(basic, R.id.logon_btn_logon);
		assertEquals(str(R.string.err_4002), alertMessage(null));
		type(basic, R.id.logon_input_password, "secret1");
		click(basic, R.id.logon_btn_logon);
		nextStarted(DashboardActivity.class);
		assertSession(email);
		assertEquals(email.replace("example.com", "EXAMPLE.COM"), SessionManager.getInstance().getSessionUsername());
		// A logon that sends only the task is identified by the Authorization: Basic header alone.
		assertEquals(1, APIController.Logon().getStatus());
	}

	/** The build that asks for its server first (res/values-mcc998), started twice. */
	@Test
	public void serverFirstBuildAsksForTheServerOnce() throws Exception {
		RuntimeEnvironment.setQualifiers("+mcc998");
		Robolectric.buildActivity(MainActivity.class).setup();
		ServerUrlActivity url = Robolectric.buildActivity(ServerUrlActivity.class, nextStarted(ServerUrlActivity.class)).setup().get();
		assertFalse(url.findViewById(R.id.serverurl_btn_continue).isEnabled());
		type(url, R.id.serverurl_input, "localhost");
		click(url, R.id.serverurl_btn_continue);
		nextStarted(LoginBasicAuthActivity.class);
		Robolectric.buildActivity(MainActivity.class).setup();
		nextStarted(LoginBasicAuthActivity.class);
		assertEquals("localhost", SessionManager.getInstance().getStoredServer());
	}

	/**
	 * Starts as a build whose auth_method is BasicAuthentication (res/values-mcc999). The
	 * qualifier is set after the application started, so ApplicationManager keeps the shipped one.
	 */
	private static void startBasicAuthBuild(String username, String password) {
		store("LOGON", "username", username, "password", password, "server", "localhost");
		RuntimeEnvironment.setQualifiers("+mcc999");
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void rememberedBasicAuthLogon() throws Exception {
		startBasicAuthBuild(account("secret1"), "secret1");
		nextStarted(DashboardActivity.class);
		assertEquals("BasicAuthentication", SessionManager.getInstance().getStoredAuthMethod());
		assertEquals(1, SessionManager.getInstance().getConnectionStatus());
		assertEquals(1, APIController.GetAccountInfo(SessionManager.getInstance().getSessionToken()).getStatus());
	}

	@Test
	public void refusedBasicAuthLogonClearsItAndOpensLogon() throws Exception {
		startBasicAuthBuild(account("secret1"), "wrong12");
		nextStarted(LoginBasicAuthActivity.class);
		assertNull(SessionManager.getInstance().getStoredUsername());
	}

	@Test
	public void uploadAndOfflineDashboardOpenTheLogonScreens() {
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.txt"));
		Robolectric.buildActivity(UploadActivity.class, send).setup();
		Intent login = nextStarted(LoginActivity.class);
		assertEquals(LoginActivity.LAUNCH_DASHBOARD_NO, login.getStringExtra(LoginActivity.LAUNCH_DASHBOARD));
		store("LOGON", "authmethod", "BasicAuthentication");
		OfflineDashboard offline = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		offline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		nextStarted(ServerUrlActivity.class);
	}
}
