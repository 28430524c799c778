package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.ixnonix.app.activities.BrowserActivityGroup;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FileserversActivity;
import com.ixnonix.app.activities.MainActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** Job 5, dashboard: tabs by policy, idle logout, logout from a tab, back key, going offline. */
public class DashboardTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static DashboardActivity dashboard() {
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	/** The tabs as label=activity, found by the labels that can be tabs. */
	private static List<String> tabs(DashboardActivity d) {
		List<String> shown = new ArrayList<String>();
		for (String label : Arrays.asList("Vaults", "Favorites", "My account", "Theft guard", "Settings")) {
			// Tabs are looked up by tag, so a label missing from the host is a tab the policy hid.
			TabHost.TabSpec spec = shadowOf((TabHost) d.findViewById(android.R.id.tabhost)).getSpecByTag(label);
			if (spec != null) {
				shown.add(label + "=" + shadowOf(spec).getContentAsIntent().getComponent().getShortClassName());
			}
		}
		return shown;
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void tabsFollowThePolicy() throws Exception {
		// The default policy shows all five tabs.
		assertEquals(Arrays.asList("Vaults=.activities.BrowserActivityGroup", "Favorites=.activities.FavoritesActivity",
				"My account=.activities.MyAccountActivity", "Theft guard=.activities.TheftguardActivity",
				"Settings=.activities.SettingsActivity"), tabs(dashboard()));

		String email = account("secret1");
		// A certificate, an open cache and one finalized file let the test check that turning off
		// local caching empties the cache.
		LocalAuthHelper.downloadCertificate(email, signIn(email, "secret1"), app);
		FileCache cache = FileCache.initialize(email, "secret1");
		cache.getCachedFile("Vault", "/", "a.txt").finalizeSecureFile();
		ApplicationManager policy = ApplicationManager.getInstance();
		policy.setAllowAccountInfo(false);
		policy.setAllowTheftguard(false);
		policy.setAllowLocalCaching(false);
		// The policy is a shared singleton, so the finally restores it for later tests.
		try {
			assertEquals(Arrays.asList("Vaults=.activities.BrowserActivityGroup", "Favorites=.activities.FavoritesActivity"),
					tabs(dashboard()));
			assertTrue(cache.getCachedFiles().isEmpty());
		} finally {
			policy.setAllowAccountInfo(true);
			policy.setAllowTheftguard(true);
			policy.setAllowLocalCaching(true);
		}
	}

	@Test
	public void idleLogoutAfterTheSessionTimeout() throws Exception {
		String email = account("secret1");
		String token = signIn(email, "secret1");
		int minutes = ApplicationManager.getInstance().getSessionTimoutMinutes();
		// The waits below are measured against this default timeout of 30 minutes.
		assertEquals(30, minutes);
		DashboardActivity d = dashboard();
		// A touch restarts the idle timer, so two waits of 29:59, 59:58 in all, do not end the
		// session.
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).minusSeconds(1));
		assertNull(shadowOf(app).peekNextStartedActivity());
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).minusSeconds(1));
		assertNull(shadowOf(app).peekNextStartedActivity());
		// The token still works because the second touch reset the timer.
		assertEquals(1, APIController.GetFileservers(token).getStatus());

		// Two more seconds pass 30 minutes since the last touch, so the app returns to
		// MainActivity and the token is refused with 4004.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		nextStarted(MainActivity.class);
		assertEquals(4004, APIController.GetFileservers(token).getStatus());
		assertTrue(d.isFinishing());
	}

	@Test
	public void logoutFromATabMenuClearsTheStoredLogon() throws Exception {
		String email = account("secret1");
		signIn(email, "secret1");
		remember(email, "secret1");
		DashboardActivity d = dashboard();
		BrowserActivityGroup group = Robolectric.buildActivity(BrowserActivityGroup.class).get();
		shadowOf(group).setParent(d);
		// The list sits two levels down, dashboard then group then list, as in the tab host.
		FileserversActivity list = child(FileserversActivity.class, new Intent(), group);

		// A session the service has ended already: the error is shown and the logon is kept.
		server.expireTokens(email);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		String expired = app.getString(R.string.err_4004);
		waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& expired.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// A failed logout keeps the remembered email and leaves the dashboard open.
		assertEquals(email, SessionManager.getInstance().getStoredEmail());
		assertFalse(d.isFinishing());
		// Then without network: the alert shows the new error, not the last one.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// There is no active network from here, and the saved info is put back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		String offline = app.getString(R.string.err_0_connection, app.getString(R.string.app_name));
		// The earlier error dialog stays the latest until the new one shows, so the test waits for
		// the message to change.
		waitFor("the new error", () -> offline.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		shadowOf(cm).setActiveNetworkInfo(network);

		String token = signIn(email, "secret1");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		nextStarted(MainActivity.class);
		assertTrue(d.isFinishing());
		assertNull(SessionManager.getInstance().getStoredEmail());
		// Status 2 is offline, the same value the offline tests set.
		assertEquals(2, SessionManager.getInstance().getConnectionStatus());
		// The logout ended the token on the server as well.
		assertEquals(4004, APIController.GetFileservers(token).getStatus());

		// After a logout the back key still cleans up but leaves the process alone.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After a logout, the back key leaves the process running.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backKeyDeletesTheAppFolderAndEndsTheProcess() throws Exception {
		// The app folder on external storage is named after the URI-encoded app name.
		File dir = new File(Environment.getExternalStorageDirectory(), Uri.encode(app.getString(R.string.app_name)));
		assertTrue(new File(dir, "sub").mkdirs());
		assertTrue(new File(dir, "sub/a.txt").createNewFile());
		DashboardActivity d = dashboard();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dir.exists());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void lostNetworkMovesToTheOfflineDashboard() throws Exception {
		String email = account("secret1");
		signIn(email, "secret1");
		DashboardActivity d = dashboard();
		// This is a wifi disconnect broadcast, while the shadow still reports an active network
		// until that is changed below.
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down);

		// A short drop: the network is back when the dashboard checks again.
		app.sendBroadcast(lost);
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep has to be longer than the dashboard's recheck delay. The network is still up,
		// so nothing starts.
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertEquals(1, SessionManager.getInstance().getConnectionStatus());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(lost);
		// Two drops come in a row, but only one offline dashboard may start.
		app.sendBroadcast(lost);
		nextStarted(OfflineDashboard.class);
		assertEquals(2, SessionManager.getInstance().getConnectionStatus());
		waitFor("the online dashboard to finish", d::isFinishing);
		// The second drop within the wait opens no second offline dashboard.
		Thread.sleep(500);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}
}
