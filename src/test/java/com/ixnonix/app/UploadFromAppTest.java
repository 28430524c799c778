package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.UploadActivity;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.Fileserver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: another app shares a file (ACTION_SEND); it goes up into a folder chosen here. */
public class UploadFromAppTest extends VaultTest {

	/** Makes a paid vault "Docs" with /sub/deeper/; returns an intent sharing note.txt. */
	private Intent share(String text) throws Exception {
		// Sets name, so files() resolves to this vault's folder.
		name = server.createFileserver(email, "Docs", null);
		server.setPaid(name, true);
		// sub/deeper gives a folder inside a folder, so going down and back can be tested.
		Files.createDirectories(files().resolve("sub/deeper"));
		File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "note.txt");
		Files.write(file.toPath(), text.getBytes());
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}

	/** The fileservers' labels or the folders' names, as listed. */
	private static String listed(Activity u) {
		ListView list = rows(u, R.id.upload_destinations);
		String out = "";
		// Only laid-out rows are children; child i matches item i while the list shows its top.
		for (int i = 0; i < list.getChildCount(); i++) {
			boolean vault = list.getAdapter().getItem(i) instanceof Fileserver;
			// Vault rows and folder rows show their names in different views.
			out += (i == 0 ? "" : ",") + ((TextView) list.getChildAt(i).findViewById(vault ? R.id.server_name : R.id.browse_title)).getText();
		}
		return out;
	}

	/** Taps a row; a vault's row once its permissions are loaded, as the user sees it ready. */
	private static void click(Activity u, int position) {
		ListView list = u.findViewById(R.id.upload_destinations);
		Object item = list.getAdapter().getItem(position);
		if (item instanceof Fileserver) {
			// A vault row tapped before its permissions load would not act as a user sees it.
			waitFor("the permissions", () -> ((Fileserver) item).getPermissionsWhereLoadedOnListView());
		}
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static void waitForButton(Activity u, String text) {
		View here = u.findViewById(R.id.upload_here);
		// A hidden button reads as "", so waiting for "" means the fileserver list is showing.
		waitFor(text, () -> (here.getVisibility() == View.VISIBLE ? ((TextView) here).getText().toString() : "").equals(text));
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void sharedFileGoesUpAfterLogonIntoTheChosenFolder() throws Exception {
		email = account("secret1");
		server.createFileserver(email, "Archive", null);
		// Nobody is signed in, so the screen starts the logon for a result.
		ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, share("shared text")).setup();
		UploadActivity u = controller.get();

		ShadowActivity.IntentForResult logon = shadowOf(u).getNextStartedActivityForResult();
		// Cleared so the later check sees only what the logon itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, logon.intent).setup().get();
		type(login, R.id.logon_input_email, email);
		login.findViewById(R.id.logon_btn_continue).performClick();
		waitFor("the password field", () -> login.findViewById(R.id.logon_input_password).getVisibility() == View.VISIBLE);
		type(login, R.id.logon_input_password, "secret1");
		login.findViewById(R.id.logon_btn_logon).performClick();
		waitFor("the logon", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(email, FileCache.getFileCache().getEmail());
		// A logon asked for a result starts nothing else, such as the dashboard.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The result arrives while the screen is stopped, as it would on a device.
		controller.pause().stop();
		shadowOf(u).receiveResult(logon.intent, Activity.RESULT_OK, null);
		controller.restart().start().resume();

		waitFor("the fileservers", () -> listed(u).equals("Archive,Docs"));
		// Archive was never set paid, so tapping it shows the not-paid dialog.
		click(u, 0);
		AlertDialog notPaid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This Team Fileserver has not been paid for, so it cannot be opened.", shadowOf(notPaid).getMessage().toString());
		notPaid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Object shown = rows(u, R.id.upload_destinations).getAdapter();
		controller.pause().resume();
		// A new adapter object shows that the list was reloaded on resume.
		waitFor("the refresh on resume", () -> rows(u, R.id.upload_destinations).getAdapter() != shown);
		assertEquals("Archive,Docs", listed(u));
		click(u, 1);
		waitForButton(u, "Upload to Docs/");
		// Only sub is listed; deeper is inside sub.
		assertEquals("sub", listed(u));
		click(u, 0);
		waitForButton(u, "Upload to Docs/sub/");
		u.findViewById(R.id.upload_here).performClick();
		waitFor("the upload", u::isFinishing);
		assertEquals("note.txt has been uploaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
		assertEquals("shared text", new String(Files.readAllBytes(files().resolve("sub/note.txt"))));
	}

	@Test
	public void backWalksUpTheFoldersThenCancels() throws Exception {
		email = account("secret1");
		signIn(email, "secret1");
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, share("n")).setup().get();
		waitFor("the fileservers", () -> listed(u).equals("Docs"));
		// Each tap opens the first row, one level further down.
		for (String folder : new String[] { "Docs/", "Docs/sub/", "Docs/sub/deeper/" }) {
			click(u, 0);
			waitForButton(u, "Upload to " + folder);
		}
		// Each Back goes up one level; "" means the fileserver list is showing.
		for (String button : new String[] { "Upload to Docs/sub/", "Upload to Docs/", "" }) {
			u.onBackPressed();
			waitForButton(u, button);
		}
		assertEquals("Docs", listed(u));
		// Back on the fileserver list cancels the share.
		u.onBackPressed();
		assertTrue(u.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(u).getResultCode());
	}

	/** Signed in, shares uri and uploads it into Docs/; returns the screen once it finishes. */
	private UploadActivity uploadToDocs(Uri uri) {
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
		waitFor("the fileservers", () -> listed(u).equals("Docs"));
		click(u, 0);
		waitForButton(u, "Upload to Docs/");
		u.findViewById(R.id.upload_here).performClick();
		waitFor("the upload", u::isFinishing);
		return u;
	}

	@Test
	public void aSharedNameBeyondLatin1GoesUpAsItIs() throws Exception {
		email = account("secret1");
		signIn(email, "secret1");
		// Called only to set up the paid Docs vault; its note.txt is not used here.
		share("greek");
		// The name starts with U+03A9, outside Latin-1, and must arrive unchanged.
		File omega = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "\u03a9mega.txt");
		Files.write(omega.toPath(), "greek".getBytes());
		uploadToDocs(Uri.fromFile(omega));
		assertEquals("greek", new String(Files.readAllBytes(files().resolve(omega.getName()))));
	}

	@Test
	public void aSharedStreamWithNothingAvailableYetGoesUpWhole() throws Exception {
		email = account("secret1");
		signIn(email, "secret1");
		share("n");
		File pipe = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "pipe.txt");
		// Needs a mkfifo command on the host; exit code 0 means the pipe was made.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Thread writer = new Thread(() -> {
			// Opening a FIFO for writing blocks until the upload opens it for reading.
			try (FileOutputStream out = new FileOutputStream(pipe)) {
				Thread.sleep(2000); // the upload reads before anything is written
				out.write("piped text".getBytes());
			} catch (Exception e) {
				// the upload is over
			}
		});
		// A daemon thread, so a writer still blocked cannot keep the test JVM running.
		writer.setDaemon(true);
		writer.start();
		uploadToDocs(Uri.fromFile(pipe));
		// The upload must keep reading past the empty start until the writer closes the pipe.
		assertEquals("piped text", new String(Files.readAllBytes(files().resolve("pipe.txt"))));
	}

	@Test
	public void intentWithoutContentShowsTheInvalidUriDialog() {
		// No EXTRA_STREAM, so there is nothing to read.
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
		AlertDialog invalid = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("The file to upload could not be read.", shadowOf(invalid).getMessage().toString());
		invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the activity to close", u::isFinishing);
	}
}
