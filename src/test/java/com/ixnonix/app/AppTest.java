package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.types.Extra;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.StandInServer;

/**
 * Base of the tests: a device with storage mounted, a new installation id and no known position
 * per test (so that each test is its own theft guard device), and the stand-in server.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	protected StandInServer server;

	@Before
	public void setUpDevice() throws Exception {
		// The runner starts this once for all tests, so tests keep their data apart by using new
		// emails, not by clearing the server.
		server = AppTestRunner.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The field is static, hence the null target. Clearing it makes the next lookup produce a
		// new id, so each test is a different device.
		Field id = InstallationManager.class.getDeclaredField("sID");
		id.setAccessible(true);
		id.set(null, null);
		// The location manager is a singleton that outlives a test, so its last position is
		// cleared on that instance.
		Field location = TheftguardLocationManager.class.getDeclaredField("location");
		location.setAccessible(true);
		location.set(TheftguardLocationManager.getInstance(), null);
		APIController.setController("");
	}

	@After
	public void shutDownCache() {
		// The cache is static, so it is shut after every test to keep one test's open cache out of
		// the next.
		FileCache.shutdown();
	}

	/** A new email address, so that tests do not share accounts on the one server. */
	protected static String newEmail() {
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/** Makes an account on the server and returns its email. */
	protected String account(String password) throws Exception {
		String email = newEmail();
		server.createAccount(email, password, "Ann", "Smith", false, null);
		return email;
	}

	/** Logs on as LoginActivity does and keeps the session; returns the token. */
	protected String signIn(String email, String password) {
		LogonResponse resp = APIController.Logon(email, password);
		// The server's message is the assertion text, so a refused logon shows the server's
		// reason, and status 1 is the only one accepted.
		assertEquals(resp.getMessage(), 1, resp.getStatus());
		List<Extra> session = new ArrayList<Extra>();
		session.add(new Extra("email", email));
		session.add(new Extra("token", resp.getToken()));
		SessionManager.getInstance().savePreferences("SESSION", session);
		// Status 1 marks the session online, and the tests compare it with 2 after going offline.
		SessionManager.getInstance().setConnectionStatus(1);
		return resp.getToken();
	}

	/** Keeps the logon as remember-me does. */
	protected static void remember(String email, String password) {
		SessionManager.getInstance().savePreferences("LOGON",
				Arrays.asList(new Extra("email", email), new Extra("password", password)));
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Each wait is limited to 30 s, and the 10 ms sleep lets background threads go on between
		// looper runs.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// This runs work posted to the main thread, such as task results, before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is kept set, and the loop still runs until the condition
				// holds or the time runs out.
				Thread.currentThread().interrupt();
			}
		}
		fail("Timed out waiting for " + what);
	}

	/** Waits for the next activity that the app starts and checks its class. */
	protected static Intent nextStarted(Class<? extends Activity> expected) {
		// A one-element array is used because the lambda can only capture effectively final
		// locals.
		final Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName() + " to start", () -> {
			// Each poll takes the next started activity off the queue, so the first one started is
			// the one checked.
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null;
		});
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Builds an activity as a child of another (tab or group), as NOTES.md says the host cannot. */
	protected static <T extends Activity> T child(Class<T> type, Intent intent, Activity parent) {
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// The parent has to be set before setup, so that onCreate already sees it.
		shadowOf(controller.get()).setParent(parent);
		return controller.setup().get();
	}
}
