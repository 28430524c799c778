package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.MyAccountActivity;
import com.ixnonix.app.activities.MyAccountInfoActivity;
import com.ixnonix.app.activities.TheftguardActivity;
import com.ixnonix.app.activities.TheftguardHistoryActivity;
import com.ixnonix.app.activities.TheftguardMapActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetDashboardResponse;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.types.TheftDashboard;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Job 9: theft guard (devices, report lost, history, map, location tracking, wipe on 4081). */
public class TheftguardTest extends AppTest {

	/**
	 * The application context that the location shadow, the install id and the string lookups all
	 * read from.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/** Other devices of the account; device ids are global on the one server. */
	private final String phone2 = "phone-" + UUID.randomUUID(), phone3 = "phone-" + UUID.randomUUID();

	/** Runs a call as another device of the account (another LocationID). */
	private static <T> T asDevice(String id, Supplier<T> call) {
		// Swaps the static install id that requests carry, so the call runs as the other device.
		try {
			Field sID = InstallationManager.class.getDeclaredField("sID");
			sID.setAccessible(true);
			// Keeps this device's id, to put it back after the call.
			Object mine = sID.get(null);
			sID.set(null, id);
			try {
				return call.get();
			} finally {
				// Restores the id in finally, so later requests carry this device's id again even
				// if the call threw.
				sID.set(null, mine);
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures stop the test; there is no fallback way to switch devices.
			throw new IllegalStateException(e);
		}
	}

	private String myId() {
		return InstallationManager.id(app);
	}

	/** The device is somewhere else two minutes later (updates are asked for once a minute). */
	private void moveTo(double lat, double lon) {
		// The two minutes put the fix past the one-minute update interval, so it is not dropped as
		// too soon.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Both clocks come from after the advance, so the fix reads as new rather than stale.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Exact double equality holds because the same latitude value is passed through unchanged.
		waitFor("the position", () -> TheftguardLocationManager.getInstance().getLocation() != null
				&& TheftguardLocationManager.getInstance().getLocation().getLatitude() == lat);
	}

	/** The device as GetDashboards gives it to this device, null while this device gets an error. */
	private static TheftDashboard device(String token, String id) {
		GetDashboardResponse resp = APIController.GetDashboards(token);
		// A status other than 1 ends the loop at once, so an error yields null rather than a
		// missing row.
		for (int i = 0; resp.getStatus() == 1 && i < resp.getDashboardList().size(); i++) {
			if (resp.getDashboardList().get(i).getLocationID().equals(id)) {
				return resp.getDashboardList().get(i);
			}
		}
		return null;
	}

	private TheftguardActivity theftguard() {
		// The theft guard screen runs as a child of a set-up dashboard, as the app hosts it.
		return child(TheftguardActivity.class, new Intent(), Robolectric.buildActivity(DashboardActivity.class).setup().get());
	}

	private static int count(ListView list) {
		// -1 while no adapter is set, so a wait for 0 rows cannot pass before the list is built.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static String id(Adapter adapter, int position) {
		return ((TheftDashboard) adapter.getItem(position)).getLocationID();
	}

	private static int position(Adapter adapter, String id) {
		int at = 0;
		// The id must be listed; the loop only stops on a match.
		while (!id(adapter, at).equals(id)) {
			at++;
		}
		return at;
	}

	private static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog; a progress spinner counts as no confirmation
		// shown.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	@Test
	public void reportingADeviceLostRefreshesTheHistory() throws Exception {
		// phone2 and phone3 sign in first; this device signs in last, so the token is this
		// device's.
		String email = account("secret1");
		asDevice(phone2, () -> signIn(email, "secret1"));
		asDevice(phone3, () -> signIn(email, "secret1"));
		String token = signIn(email, "secret1");
		// phone2 is already lost, so the history holds the "to be shredded" header plus phone2 (2
		// rows).
		APIController.ReportLost(token, phone2);
		TheftguardActivity tg = theftguard();
		ActivityController<TheftguardHistoryActivity> tab = Robolectric.buildActivity(TheftguardHistoryActivity.class);
		// The history tab's parent is the theft guard screen, whose refresh flag it reads on
		// resume.
		shadowOf(tab.get()).setParent(tg);
		ListView history = (ListView) tab.setup().get().findViewById(R.id.theft_historylist);
		ListView devices = (ListView) tg.findViewById(R.id.theft_devicelist);
		waitFor("the lists", () -> count(devices) == 3 && count(history) == 2);

		int at = position(devices.getAdapter(), phone3);
		View row = devices.getAdapter().getView(at, null, devices);
		// phone3 signed in from this runtime, so its row shows this runtime's device name.
		assertEquals(InstallationManager.getDeviceName(), ((TextView) row.findViewById(R.id.theft_name)).getText().toString());
		assertEquals(email, ((TextView) row.findViewById(R.id.theft_by)).getText().toString());
		devices.performItemClick(row, at, at);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen flags a refresh for the history tab once the report has gone through.
		waitFor("the report", tg::isRefresh);
		assertTrue(device(token, phone3).isStolen());
		assertEquals(app.getString(R.string.theftguard_reported), ShadowToast.getTextOfLatestToast());

		// Resuming the tab reloads the history and clears the flag.
		tab.pause().resume();
		assertFalse(tg.isRefresh());
		waitFor("the history again", () -> count(history) >= 3);
		// Drains queued work before the exact count, so a late second load would show as extra
		// rows.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, count(history));
		assertEquals(app.getString(R.string.theftguard_tobeshredded), history.getAdapter().getItem(0));
	}

	@Test
	public void aStolenDeviceOrANoReportsNothing() throws Exception {
		String email = account("secret1");
		asDevice(phone2, () -> signIn(email, "secret1"));
		String token = signIn(email, "secret1");
		APIController.ReportLost(token, phone2);
		TheftguardActivity tg = theftguard();
		ListView devices = (ListView) tg.findViewById(R.id.theft_devicelist);
		waitFor("the devices", () -> count(devices) == 2);
		int stolen = position(devices.getAdapter(), phone2);
		// A stolen row must open no confirmation.
		devices.performItemClick(null, stolen, stolen);
		assertNull("no confirmation for a stolen device", alert());
		// With two rows, the other one is at 1 - stolen.
		devices.performItemClick(null, 1 - stolen, 1 - stolen);
		// Cancelling must not report: no refresh flag, and this device stays not stolen.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(tg.isRefresh());
		assertFalse(device(token, myId()).isStolen());
	}

	@Test
	public void historyShowsStolenDevicesInSectionsAndOpensTheirMap() throws Exception {
		String email = account("secret1");
		asDevice(phone2, () -> signIn(email, "secret1"));
		asDevice(phone3, () -> signIn(email, "secret1"));
		String token = signIn(email, "secret1");
		APIController.ReportLost(token, phone2);
		APIController.ReportLost(token, phone3);
		// phone3 confirms its wipe, which moves it from "to be shredded" to "shredded".
		asDevice(phone3, APIController::TheftGuardSuccess);
		ListView list = (ListView) child(TheftguardHistoryActivity.class, new Intent(), theftguard())
				.findViewById(R.id.theft_historylist);
		// Four rows: header, phone2, header, phone3.
		waitFor("the history", () -> count(list) == 4);
		Adapter history = list.getAdapter();
		assertEquals(app.getString(R.string.theftguard_tobeshredded),
				((TextView) history.getView(0, null, list)).getText().toString());
		assertEquals(phone2, id(history, 1));
		assertEquals(app.getString(R.string.theftguard_shredded),
				((TextView) history.getView(2, null, list)).getText().toString());
		assertEquals(phone3, id(history, 3));

		list.performItemClick(null, 3, 3);
		assertEquals(phone3, ((TheftDashboard) nextStarted(TheftguardMapActivity.class)
				.getSerializableExtra("dashboard")).getLocationID());
		list.performItemClick(null, 1, 1);
		assertEquals(phone2, ((TheftDashboard) nextStarted(TheftguardMapActivity.class)
				.getSerializableExtra("dashboard")).getLocationID());

		// With Google Maps marked unavailable, a tap shows the last IP as a toast and starts no
		// map.
		Field maps = ApplicationManager.class.getDeclaredField("aGoogleMaps");
		maps.setAccessible(true);
		maps.set(ApplicationManager.getInstance(), false);
		try {
			list.performItemClick(null, 3, 3);
		} finally {
			// Restored in finally because the ApplicationManager instance outlives this test.
			maps.set(ApplicationManager.getInstance(), true);
		}
		assertEquals(device(token, phone3).getLastAccessedIp(), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private GoogleMap map(TheftDashboard d) {
		TheftguardMapActivity map = Robolectric.buildActivity(TheftguardMapActivity.class,
				new Intent(app, TheftguardMapActivity.class).putExtra("dashboard", d)).setup().get();
		// The map fragment sits straight in android.R.id.content.
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(android.R.id.content)).getMap();
	}

	@Test
	public void mapMarksAKnownPositionAndSaysWhenThereIsNone() throws Exception {
		String email = account("secret1");
		// phone2 never sends a position, so its map must show the no-location dialog.
		asDevice(phone2, () -> signIn(email, "secret1"));
		// The position is in place before this device signs in, so its dashboard has a location.
		moveTo(52.37, 4.89);
		String token = signIn(email, "secret1");

		GoogleMap none = map(device(token, phone2));
		waitFor("the no-location dialog", () -> alert() != null);
		assertEquals(app.getString(R.string.theftguard_nolocation), shadowOf(alert()).getMessage().toString());
		assertTrue(none.getMarkers().isEmpty());

		GoogleMap known = map(device(token, myId()));
		waitFor("the marker", () -> known.getMarkers().size() == 1);
		Marker marker = known.getMarkers().get(0);
		assertEquals(52.37, marker.getPosition().latitude, 1e-4);
		assertEquals(4.89, marker.getPosition().longitude, 1e-4);
		assertEquals(marker.getPosition(), known.getCameraPosition().target);
		// The camera centres on the marker at zoom 17 exactly.
		assertEquals(17f, known.getCameraPosition().zoom, 0f);
	}

	@Test
	public void mapIsBuiltOnceAgainWhenTheScreenIsRecreated() throws Exception {
		String email = account("secret1");
		moveTo(52.37, 4.89);
		String token = signIn(email, "secret1");
		ActivityController<TheftguardMapActivity> controller = Robolectric.buildActivity(TheftguardMapActivity.class,
				new Intent(app, TheftguardMapActivity.class).putExtra("dashboard", device(token, myId()))).setup();
		controller.recreate();
		TheftguardMapActivity map = controller.get();
		// A recreated screen must not add a second map view beside the restored one.
		assertEquals(1, ((ViewGroup) map.findViewById(android.R.id.content)).getChildCount());
		GoogleMap known = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(android.R.id.content)).getMap();
		waitFor("the marker", () -> known.getMarkers().size() == 1);
	}

	@Test
	public void aDeviceReportedLostIsWipedOnItsNextRequest() throws Exception {
		String email = account("secret1");
		moveTo(52.37, 4.89);
		String token = signIn(email, "secret1");
		// Stored credentials and the certificate exist so the wipe can be seen clearing them.
		remember(email, "secret1");
		LocalAuthHelper.downloadCertificate(email, token, app);
		String me = myId();
		// Another device of the account reports this one lost.
		asDevice(phone2, () -> APIController.ReportLost(token, me));
		// This position comes after the report; the last assert checks it still reaches the
		// server.
		moveTo(48.85, 2.35);

		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Opening account info sends a request, which the server answers with 4081.
		child(MyAccountInfoActivity.class, new Intent(), child(MyAccountActivity.class, new Intent(), dashboard));
		// The server marks the device shredded once the app confirms the wipe.
		waitFor("the wipe", () -> device(token, me) != null && device(token, me).isShredded());
		assertEquals(app.getString(R.string.err_4081), ShadowToast.getTextOfLatestToast());
		assertNull(SessionManager.getInstance().getSessionToken());
		assertNull(SessionManager.getInstance().getStoredEmail());
		assertNull(LocalAuthHelper.getCertificatePKCS(email, app));
		assertEquals(48.85, APIController.GetDashboardLocations(token, me).getGeodashboard().getLatitude(), 1e-4);
	}
}
