package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.SearchActivity;
import com.ixnonix.app.activities.SendLinkActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.InviteUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: browsing a vault, changes as the permission allows, thumbnails, upload, search, links. */
public class BrowseTest extends VaultTest {

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.action_title)).getText().toString();
	}

	private void put(String path, String text) throws Exception {
		// Parent folders are made first, so nested paths such as sub/b.txt can be written.
		Files.createDirectories(files().resolve(path).getParent());
		Files.write(files().resolve(path), text.getBytes());
	}

	@Test
	public void listsOpensAndChangesFolders() throws Exception {
		Fileserver fs = vault();
		// 1536 bytes is 1.5 × 1024, hence "1.5 KB" below. Folders come first and have an empty
		// size.
		put("a.txt", "a".repeat(1536));
		put("sub/b.txt", "0123456789");
		BrowserActivity root = browse(fs, "/");
		assertEquals("sub|,a.txt|1.5 KB", texts(root));

		ListView list = rows(root, R.id.browse_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		BrowserActivity sub = (BrowserActivity) shown();
		assertEquals("Docs/sub/", title(sub));
		assertEquals("b.txt|10 B", texts(sub));

		sub.onOptionsItemSelected(new RoboMenuItem(R.id.browse_menu_newfolder));
		// The spaces around the name are trimmed, which gives the folder "new".
		answer(" new ");
		waitFor("the new folder", () -> texts(sub).equals("new|,b.txt|10 B"));
		choose(sub, "Rename file", 1);
		answer("c.txt");
		waitFor("the renamed file", () -> texts(sub).equals("new|,c.txt|10 B"));
		// Row 0 is the folder, because folders are listed before files.
		assertEquals(List.of("Rename folder", "Delete folder", "Send folder link"), contextMenu(sub, 0));
		choose(sub, "Delete folder", 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> texts(sub).equals("c.txt|10 B"));
	}

	@Test
	public void readOnlyGuestCannotChangeTheFolder() throws Exception {
		vault();
		put("sub/b.txt", "b");
		put("a.txt", "a");
		InviteUser invite = new InviteUser();
		invite.setEmail(newEmail());
		invite.setReadOnly(true);
		// The guest is invited read-only with folder links off, before the guest's account exists.
		invite.setFolderlink(false);
		assertEquals(1, APIController.InviteGuest("InviteUser", SessionManager.getInstance().getSessionToken(), name, invite).getStatus());
		server.createAccount(invite.getEmail(), "secret2", "Gus", "Guest", false, null);
		BrowserActivity b = browse(fileserver(signIn(invite.getEmail(), "secret2")), "/");
		ContextMenuBuilder menu = new ContextMenuBuilder(b);
		b.onCreateOptionsMenu(menu);
		// A read-only guest gets neither new folder nor upload, but search stays.
		assertFalse(menu.findItem(R.id.browse_menu_newfolder).isVisible() || menu.findItem(R.id.browse_menu_upload).isVisible());
		assertTrue(menu.findItem(R.id.browse_menu_search).isVisible());
		// With folder links off, the folder row offers nothing, while the file row still offers a
		// file link.
		assertEquals(List.of(), contextMenu(b, 0));
		assertEquals(List.of("Send file link"), contextMenu(b, 1));
	}

	@Test
	public void pictureRowsGetThumbnails() throws Exception {
		Fileserver fs = vault();
		// The picture is 96x64, so the thumbnail keeps 3:2: a width of 48 dp at the display
		// density and two thirds of that as height, e.g. 48x32 at density 1.
		ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", files().resolve("p.png").toFile());
		// A .png that does not decode keeps the generic image icon.
		put("q.png", "not a picture");
		BrowserActivity b = browse(fs, "/");
		int width = Math.round(48 * b.getResources().getDisplayMetrics().density);
		waitFor("the thumbnail", () -> icon(b, 0).equals(width + "x" + width * 2 / 3));
		Bitmap generic = ((BitmapDrawable) b.getDrawable(R.drawable.image)).getBitmap();
		assertEquals(generic.getWidth() + "x" + generic.getHeight(), icon(b, 1));
	}

	private static String icon(Activity a, int row) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) rows(a, R.id.browse_list).getChildAt(row).findViewById(R.id.browse_icon)).getDrawable()).getBitmap();
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void uploadsPickedFileIntoFolder() throws Exception {
		Fileserver fs = vault();
		Files.createDirectories(files().resolve("sub"));
		BrowserActivity b = browse(fs, "/sub/");
		// The non-ASCII name checks that a name survives upload, listing and the written path.
		File picked = new File(b.getCacheDir(), "up€.txt");
		Files.write(picked.toPath(), "hello".getBytes());
		String unreachable = b.getString(R.string.err_0_connection, b.getString(R.string.app_name));
		// The same file is picked three times: the first upload works, the second gets the
		// invalid-information toast, and the third cannot reach storage. The list must show the
		// one file each time.
		for (String toast : new String[] { "up€.txt has been uploaded.", "Some of the information given is not valid.", unreachable }) {
			if (toast.equals(unreachable)) { // the storage service cannot be reached
				// The URL is changed on the vault object the activity holds, so only this screen's
				// later uploads go to port 1 of localhost.
				Field server = BrowserActivity.class.getDeclaredField("fileserver");
				server.setAccessible(true);
				((Fileserver) server.get(b)).setStorageApiUrl("https://localhost:1/storage");
			}
			b.onOptionsItemSelected(new RoboMenuItem(R.id.browse_menu_upload));
			// The picker is started from the parent activity group, so the result is delivered
			// through it.
			Intent pick = shadowOf(b.getParent()).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(b.getParent()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
			waitFor("the new list", () -> texts(b).equals("up€.txt|5 B"));
		}
		assertEquals("hello", new String(Files.readAllBytes(files().resolve("sub/up€.txt"))));
	}

	@Test
	public void expiredSessionIsRestartedOnceAndListed() throws Exception {
		BrowserActivity b = browse(vault(), "/");
		// The remembered logon lets the app sign in again once the token has expired.
		remember(email, "secret1");
		server.expireTokens(email);
		put("new.txt", "n");
		b.onOptionsItemSelected(new RoboMenuItem(R.id.browse_menu_refresh));
		// Listing the file added after the expiry shows that the refresh was retried with a new
		// session.
		waitFor("the list", () -> texts(b).equals("new.txt|1 B"));
	}

	@Test
	public void searchListsMatchesBelowThePathAndActsOnThem() throws Exception {
		Fileserver fs = vault();
		put("sub/report.txt", "r");
		put("sub/Reports/x.txt", "x");
		put("report-top.txt", "t");
		BrowserActivity b = browse(fs, "/sub/");
		b.onOptionsItemSelected(new RoboMenuItem(R.id.browse_menu_search));
		// Search opens inside the same activity group and becomes its current child.
		SearchActivity s = (SearchActivity) group.current;
		type(s, R.id.action_searchfor, "rep ");
		// Matching ignores case and the trailing space and covers only what is below /sub/, so
		// report-top.txt at the root is left out.
		waitFor("the results", () -> texts(s, R.id.searchresultlist).equals("report.txt|1 B,Reports|"));

		ListView results = rows(s, R.id.searchresultlist);
		results.performItemClick(results.getChildAt(1), 1, 1);
		assertEquals("x.txt|1 B", texts(shown()));
		assertEquals("Docs/sub/Reports/", title(group.current));
		results.performItemClick(results.getChildAt(0), 0, 0);
		Intent[] view = new Intent[1];
		// The assignment inside the lambda keeps the intent for the check below.
		waitFor("the file's viewer", () -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("r", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath())));

		choose(s, "Rename file", 0);
		answer("summary.txt");
		// After a rename from search, the group goes back to the vault's root folder.
		waitFor("the root folder", () -> title(group.current).equals("Docs/"));
		assertTrue(Files.exists(files().resolve("sub/summary.txt")));
		choose(s, "Delete folder", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> !Files.exists(files().resolve("sub/Reports")));
	}

	@Test
	public void sendsFolderAndFileLinksWithTheFormsOptions() throws Exception {
		Fileserver fs = vault();
		put("sub/b.txt", "b");
		put("a.txt", "a");
		BrowserActivity b = browse(fs, "/");
		choose(b, "Send folder link", 0);
		// The form is built from the intent the browser started, as a real launch would get it.
		SendLinkActivity form = Robolectric.buildActivity(SendLinkActivity.class, nextStarted(SendLinkActivity.class)).setup().get();
		View send = form.findViewById(R.id.sendlink_btn_send);
		type(form, R.id.sendlink_edit_emailto, "bob@");
		// Send stays disabled until the address is complete.
		assertFalse(send.isEnabled());
		type(form, R.id.sendlink_edit_emailto, "bob@example.com");
		assertTrue(send.isEnabled());
		assertEquals("Ann Smith has shared a folder with you: sub", ((TextView) form.findViewById(R.id.sendlink_edit_subject)).getText().toString());
		type(form, R.id.sendlink_edit_message, " see this ");
		type(form, R.id.sendlink_edit_password, "pw");
		for (int box : new int[] { R.id.folderlink_chb_readwrite, R.id.folderlink_chb_submap, R.id.sendlink_chb_moreoptions, R.id.sendlink_chb_notify }) {
			((CheckBox) form.findViewById(box)).setChecked(true);
		}
		((Spinner) form.findViewById(R.id.spinnerDays)).setSelection(8);
		((Spinner) form.findViewById(R.id.spinnerDownloads)).setSelection(3);
		// The server prints each mail it sends, and the lines below check that every option and
		// the trimmed message reached it.
		String mail = mailOf(form, "The folder link has been sent to bob@example.com.");
		for (String line : new String[] { "Subject: Ann Smith has shared a folder with you: sub\n", "] see this\n", " shares /sub (", "ExpiryDays: 30",
				"Access: ReadWrite", "ShowSubDirs: true", "Notify: true", "ExpiryDownloads: 5", "protected by a password" }) {
			assertTrue(line + " in " + mail, mail.contains(line));
		}

		choose(b, "Send file link", 1);
		form = Robolectric.buildActivity(SendLinkActivity.class, nextStarted(SendLinkActivity.class)).setup().get();
		type(form, R.id.sendlink_edit_emailto, "bob@example.com");
		mail = mailOf(form, "The file link has been sent to bob@example.com.");
		// A file link gets 14 days, and it has no access, notify or password lines.
		assertTrue(mail, mail.contains(" shares /a.txt (") && mail.contains("ExpiryDays: 14"));
		assertFalse(mail, mail.contains("Access:") || mail.contains("Notify:") || mail.contains("password"));
	}

	/** Presses send; returns the mail that the server sends once the form closed with its toast. */
	private static String mailOf(SendLinkActivity form, String toast) {
		// The server runs in this process, so its printed mail goes into this buffer. Stdout is
		// swapped only while sending and is always restored.
		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		System.setOut(new PrintStream(mail, true));
		try {
			form.findViewById(R.id.sendlink_btn_send).performClick();
			waitFor("the toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setOut(out);
		}
		// The form closes itself after a successful send.
		assertTrue(form.isFinishing());
		return mail.toString();
	}
}
