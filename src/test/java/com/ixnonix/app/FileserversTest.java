package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixnonix.app.activities.BrowserActivityGroup;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FileserversActivity;
import com.ixnonix.app.activities.GuestActivity;
import com.ixnonix.app.activities.InviteFileserverActivity;
import com.ixnonix.app.activities.MainActivity;
import com.ixnonix.app.activities.NewFileserverActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.InviteUser;
import com.ixnonix.app.types.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5, fileservers: list with permissions, open, create, invite, guest options, delete, refresh. */
public class FileserversTest extends AppTest {

	/**
	 * Set by open(). The list starts its screens through this group, so started-for-result intents
	 * are read from the group's shadow, not the list's.
	 */
	private BrowserActivityGroup group;

	/** The Files tab: the list as a child of the group, itself a child of the dashboard. */
	private FileserversActivity open() {
		// The dashboard is fully set up but the group is only created, so the group's own
		// lifecycle never runs. It just serves as the list's parent, and the dashboard as its
		// parent in turn.
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		group = Robolectric.buildActivity(BrowserActivityGroup.class).get();
		shadowOf(group).setParent(dashboard);
		FileserversActivity list = child(FileserversActivity.class, new Intent(), group);
		// Returns only after every row has its permissions. Otherwise tests could read a row
		// before its permission is known.
		waitFor("the list with permissions", () -> loaded(list));
		return list;
	}

	private static ListView listView(Activity a) {
		return (ListView) a.findViewById(R.id.server_list);
	}

	/**
	 * Not loaded while there is no adapter. An adapter with zero rows counts as loaded, because
	 * the loop has nothing to reject.
	 */
	private static boolean loaded(FileserversActivity list) {
		ListView lv = listView(list);
		if (lv.getAdapter() == null) {
			return false;
		}
		for (int i = 0; i < lv.getCount(); i++) {
			if (!((Fileserver) lv.getItemAtPosition(i)).getPermissionsWhereLoadedOnListView()) {
				return false;
			}
		}
		return true;
	}

	/** The labels that the list shows. */
	private static List<String> labels(FileserversActivity list) {
		ListView lv = listView(list);
		// Without a measure and layout the ListView creates no child views and getChildCount is 0.
		// Only rows that fit in 2000 pixels get a child, so a longer list would be cut short.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			labels.add(((TextView) lv.getChildAt(i).findViewById(R.id.server_name)).getText().toString());
		}
		return labels;
	}

	private static Fileserver fileserver(FileserversActivity list, String label) {
		// A label's index in labels() is used as the adapter position. This holds only while the
		// list is unscrolled, so child i shows position i. An absent label gives index -1.
		return (Fileserver) listView(list).getItemAtPosition(labels(list).indexOf(label));
	}

	/** The context menu of a fileserver, as a long press builds it. */
	private static Menu contextMenu(FileserversActivity list, String label) {
		int position = labels(list).indexOf(label);
		ListView lv = listView(list);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		// The position also serves as the row id, since no real id is needed here.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getChildAt(position), position, position);
		// Must come before onCreateContextMenu. The builder gives this info to each item added
		// afterwards, and onContextItemSelected reads it from the item.
		menu.setCurrentMenuInfo(info);
		list.onCreateContextMenu(menu, lv, info);
		return menu;
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	private static void choose(FileserversActivity list, String label, String action) {
		Menu menu = contextMenu(list, label);
		// The menu is rebuilt on every call. If the action is not offered, indexOf gives -1 and
		// getItem fails.
		list.onContextItemSelected(menu.getItem(titles(menu).indexOf(action)));
	}

	private static AlertDialog dialogWith(String message) {
		// Compares the exact text of the latest dialog. String.valueOf turns a null message into
		// "null" rather than throwing.
		waitFor("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The owner (password secret2) invites a guest. */
	private void share(String owner, String name, String guest, boolean readOnly, boolean allowInvite) {
		InviteUser invite = new InviteUser();
		invite.setEmail(guest);
		invite.setReadOnly(readOnly);
		invite.setAllowInvite(allowInvite);
		// Status 1 is the only accepted result. Signing in here replaces the current session, so
		// callers sign in again afterwards as the user they want.
		assertEquals(1, APIController.InviteGuest("InviteUser", signIn(owner, "secret2"), name, invite).getStatus());
	}

	private String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void listShowsEachFileserverWithTheUsersPermissions() throws Exception {
		String owner = account("secret1");
		String other = account("secret2");
		server.createFileserver(owner, "Mine", null);
		// createFileserver returns the name the API uses, which differs from the label. share()
		// takes that name.
		share(other, server.createFileserver(other, "Theirs", null), owner, true, true);
		signIn(owner, "secret1");

		FileserversActivity list = open();
		assertEquals(Arrays.asList("Mine", "Theirs"), labels(list));
		Permission mine = fileserver(list, "Mine").getPermissionForPath("/");
		assertEquals(Permission.Status.Admin, mine.getStatus());
		assertTrue(mine.isAllowChangeSettings());
		Permission guest = fileserver(list, "Theirs").getPermissionForPath("/");
		assertEquals(Permission.Status.Guest, guest.getStatus());
		assertEquals(Permission.Access.ReadOnly, guest.getAccess());
		assertFalse(guest.isAllowChangeSettings());
	}

	@Test
	public void aVaultWithABlankLabelIsListedToo() throws Exception {
		String owner = account("secret1");
		// Checked through the API count, not labels(), because a blank label cannot be told apart
		// by text.
		server.createFileserver(owner, "", null);
		server.createFileserver(owner, "Mine", null);
		assertEquals(2, APIController.GetFileservers(signIn(owner, "secret1")).getFileservers().size());
	}

	@Test
	public void openingAnUnpaidVaultShowsNotPaid() throws Exception {
		String owner = account("secret1");
		server.createFileserver(owner, "Unpaid", null);
		server.createFileserver(owner, "Personal", "Personal Fileserver");
		signIn(owner, "secret1");
		FileserversActivity list = open();
		ListView lv = listView(list);
		// Neither vault is marked paid, so both rows answer with the not-paid dialog. A null type
		// is shown as "Team Fileserver".
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		AlertDialog dialog = dialogWith(string(R.string.server_notpaid, "Team Fileserver"));
		assertEquals("Unpaid", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Close the first dialog before clicking the second row, so the next dialog found is the
		// new one.
		waitFor("the dialog to close", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		dialog = dialogWith(string(R.string.server_notpaid, "Personal Fileserver"));
		assertEquals("Personal", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void contextMenuFollowsPaymentOwnershipAndRights() throws Exception {
		String owner = account("secret1");
		String other = account("secret2");
		String mine = server.createFileserver(owner, "Mine", null);
		String theirs = server.createFileserver(other, "Theirs", null);
		server.createFileserver(owner, "Unpaid", null);
		server.setPaid(mine, true);
		server.setPaid(theirs, true);
		// Read/write with the right to invite, so "Theirs" offers guest options but no delete.
		share(other, theirs, owner, false, true);
		signIn(owner, "secret1");
		FileserversActivity list = open();

		String inviteGuest = string(R.string.context_inviteguest);
		String guestOptions = string(R.string.fileserver_guest_change);
		String delete = string(R.string.delete);
		assertEquals(Arrays.asList(inviteGuest, delete), titles(contextMenu(list, "Mine")));
		assertEquals(Arrays.asList(inviteGuest, guestOptions), titles(contextMenu(list, "Theirs")));
		// An unpaid vault offers no actions at all, even to its owner.
		assertEquals(Arrays.asList(), titles(contextMenu(list, "Unpaid")));
		// ApplicationManager is a shared singleton. The flag is restored in finally so later tests
		// see the default.
		ApplicationManager.getInstance().setAllowDeleteWorkspace(false);
		try {
			assertEquals(Arrays.asList(inviteGuest), titles(contextMenu(list, "Mine")));
		} finally {
			ApplicationManager.getInstance().setAllowDeleteWorkspace(true);
		}
	}

	@Test
	public void newFileserverFromTheMenuRefreshesTheList() throws Exception {
		String owner = account("secret1");
		server.createFileserver(owner, "First", null);
		signIn(owner, "secret1");
		FileserversActivity list = open();
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.server_menu_add));
		IntentForResult started = shadowOf(group).getNextStartedActivityForResult();
		assertEquals(NewFileserverActivity.class.getName(), started.intent.getComponent().getClassName());

		NewFileserverActivity create = Robolectric.buildActivity(NewFileserverActivity.class, started.intent).setup().get();
		type(create, R.id.newserver_EditNewservername, "Second");
		create.findViewById(R.id.btn_createnewserver).performClick();
		// Creating asks for confirmation first. The screen only finishes after the positive
		// button.
		dialogWith(string(R.string.fileserver_action_create)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new fileserver screen to close", create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// BrowserActivityGroup.onActivityResult hands the result to the list like this.
		list.handleActivityResult(started.requestCode, Activity.RESULT_OK, null);
		waitFor("the new fileserver in the list", () -> labels(list).contains("Second"));

		ApplicationManager.getInstance().setAllowCreateWorkspace(false);
		try {
			menu = new RoboMenu(list);
			list.onCreateOptionsMenu(menu);
			// When creating is not allowed, the menu item is left out entirely rather than
			// disabled.
			assertEquals(null, menu.findItem(R.id.server_menu_add));
		} finally {
			ApplicationManager.getInstance().setAllowCreateWorkspace(true);
		}
	}

	@Test
	public void inviteAGuest() throws Exception {
		String owner = account("secret1");
		String guest = account("secret2");
		String name = server.createFileserver(owner, "Shared", null);
		server.setPaid(name, true);
		signIn(owner, "secret1");
		FileserversActivity list = open();
		choose(list, "Shared", string(R.string.context_inviteguest));
		Intent intent = nextStarted(InviteFileserverActivity.class);

		InviteFileserverActivity invite = Robolectric.buildActivity(InviteFileserverActivity.class, intent).setup().get();
		// The owner themself cannot be a guest: the error is shown and the screen stays.
		type(invite, R.id.invite_edit_emailto, owner);
		invite.findViewById(R.id.invite_btn_send).performClick();
		// The error dialog is dismissed and the screen stays, so the same screen can be retried.
		dialogWith(string(R.string.err_5001)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the dialog to close", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A second, other error shows its own text.
		type(invite, R.id.invite_edit_emailto, "nobody");
		invite.findViewById(R.id.invite_btn_send).performClick();
		dialogWith(string(R.string.err_4003));
		assertFalse(invite.isFinishing());

		type(invite, R.id.invite_edit_emailto, guest);
		((CheckBox) invite.findViewById(R.id.invite_chb_readonly)).setChecked(true);
		invite.findViewById(R.id.invite_btn_send).performClick();
		waitFor("the invite", invite::isFinishing);
		assertEquals(string(R.string.invite_success, guest, "Shared"), ShadowToast.getTextOfLatestToast());

		signIn(guest, "secret2");
		// Signed in as the guest, so this is the guest's own permission on the root path.
		Permission p = APIController.GetPermissions(name, "/").getPermissions().get(0);
		assertEquals(Permission.Access.ReadOnly, p.getAccess());
		assertEquals(Permission.Status.Guest, p.getStatus());
	}

	/**
	 * The request code of the last saveReadOnly call. The test hands it back to the list as the
	 * group would.
	 */
	private int guestRequest;

	/** GuestActivity on a shared vault, with Read only ticked and saved. */
	private GuestActivity saveReadOnly(FileserversActivity list, String label) {
		choose(list, label, string(R.string.fileserver_guest_change));
		IntentForResult started = shadowOf(group).getNextStartedActivityForResult();
		guestRequest = started.requestCode;
		GuestActivity guest = Robolectric.buildActivity(GuestActivity.class, started.intent).setup().get();
		ListView options = (ListView) guest.findViewById(R.id.guest_optionlist);
		// Row 0 is Read only. It starts unticked because every share in these tests is read/write,
		// and ticking it shows the save bar.
		assertFalse(options.isItemChecked(0));
		options.performItemClick(options.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, guest.findViewById(R.id.guest_bottom).getVisibility());
		guest.findViewById(R.id.guest_options_save).performClick();
		return guest;
	}

	@Test
	public void aGuestWhoMayInviteChangesTheirAccessAndTheListReloads() throws Exception {
		// The roles are swapped because share() signs the owner in with secret2.
		String owner = account("secret2");
		String guest = account("secret1");
		String shared = server.createFileserver(owner, "Shared", null);
		String closed = server.createFileserver(owner, "Closed", null);
		server.setPaid(shared, true);
		server.setPaid(closed, true);
		share(owner, shared, guest, false, true);
		share(owner, closed, guest, false, false);
		signIn(guest, "secret1");
		FileserversActivity list = open();

		// Without the invite right the service refuses, the screen stays and nothing changes.
		GuestActivity refused = saveReadOnly(list, "Closed");
		dialogWith(string(R.string.err_5001));
		assertFalse(refused.isFinishing());

		GuestActivity saved = saveReadOnly(list, "Shared");
		waitFor("the options to be saved", saved::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
		list.handleActivityResult(guestRequest, Activity.RESULT_OK, null);
		waitFor("the reloaded list", () -> loaded(list)
				&& fileserver(list, "Shared").getPermissionForPath("/").getAccess() == Permission.Access.ReadOnly);
		// The refused save on "Closed" left its access unchanged.
		assertEquals(Permission.Access.ReadWrite, fileserver(list, "Closed").getPermissionForPath("/").getAccess());
	}

	@Test
	public void deleteAnOwnedFileserverAfterTheConfirmation() throws Exception {
		String owner = account("secret1");
		// Only "Doomed" is paid, so only it offers Delete. "Kept" is never touched.
		server.setPaid(server.createFileserver(owner, "Doomed", null), true);
		server.createFileserver(owner, "Kept", null);
		signIn(owner, "secret1");
		FileserversActivity list = open();
		String question = string(R.string.vault_delete, "Doomed");

		choose(list, "Doomed", string(R.string.delete));
		// Cancelling deletes nothing: both vaults remain.
		dialogWith(question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, APIController.GetFileservers(SessionManager.getInstance().getSessionToken()).getFileservers().size());

		choose(list, "Doomed", string(R.string.delete));
		dialogWith(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the list without it", () -> labels(list).equals(Arrays.asList("Kept")));
		assertEquals(1, APIController.GetFileservers(SessionManager.getInstance().getSessionToken()).getFileservers().size());
	}

	@Test
	public void refreshRestartsAnExpiredSessionFromTheStoredLogon() throws Exception {
		String owner = account("secret1");
		server.createFileserver(owner, "First", null);
		String token = signIn(owner, "secret1");
		// Stores the logon so an expired session can be started again without the user.
		remember(owner, "secret1");
		FileserversActivity list = open();

		server.createFileserver(owner, "Second", null);
		server.expireTokens(owner);
		// A menu item carrying only the id is enough to trigger the refresh.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.server_menu_refresh));
		waitFor("the refreshed list", () -> labels(list).contains("Second"));
		// A new token shows the session was started again rather than reused.
		assertNotEquals(token, SessionManager.getInstance().getSessionToken());
		assertEquals(1, APIController.GetFileservers(SessionManager.getInstance().getSessionToken()).getStatus());

		// Without a stored logon the session ends: the timeout dialog leads back to the start.
		SessionManager.getInstance().clearLogonPreferences("LOGON");
		// With no stored logon, the next refresh has no way to renew the expired token.
		server.expireTokens(owner);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.server_menu_refresh));
		dialogWith(string(R.string.err_4004)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(MainActivity.class);
	}
}
