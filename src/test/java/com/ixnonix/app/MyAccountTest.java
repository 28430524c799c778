package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.MyAccountActivity;
import com.ixnonix.app.activities.MyAccountEditActivity;
import com.ixnonix.app.activities.MyAccountInfoActivity;
import com.ixnonix.app.activities.MyAccountPasswordActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.utils.LocalAuthHelper;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: My Account (info, edit, change password), as tabs of MyAccountActivity in the dashboard. */
public class MyAccountTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private MyAccountActivity myAccount() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		return child(MyAccountActivity.class, new Intent(), dashboard);
	}

	private MyAccountInfoActivity info() {
		MyAccountInfoActivity info = child(MyAccountInfoActivity.class, new Intent(), myAccount());
		waitFor("the account info", () -> info.findViewById(R.id.txt_account_fullname) != null || alert() != null);
		return info;
	}

	/** The message of the latest alert that is not the loading dialog, else null. */
	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void infoRestartsAnExpiredSessionFromTheStoredLogon() throws Exception {
		String email = account("secret1");
		signIn(email, "secret1");
		remember(email, "secret1");
		server.expireTokens(email);
		MyAccountInfoActivity info = info();
		assertEquals("Ann Smith", text(info, R.id.txt_account_fullname));
		assertEquals(email, text(info, R.id.txt_account_email));
	}

	@Test
	public void withoutStoredLogonAnExpiredSessionShowsTheTimeout() throws Exception {
		String email = account("secret1");
		signIn(email, "secret1");
		server.expireTokens(email);
		MyAccountInfoActivity info = info();
		assertEquals(app.getString(R.string.err_4004), alert());
		assertNull(info.findViewById(R.id.txt_account_fullname));
	}

	@Test
	public void editReturnsTheChangedAccountAndCancelLeavesIt() throws Exception {
		String email = account("secret1");
		String token = signIn(email, "secret1");
		MyAccountInfoActivity info = info();

		info.onOptionsItemSelected(new RoboMenuItem(R.id.account_menu_edit));
		Intent request = nextStarted(MyAccountEditActivity.class);
		MyAccountEditActivity edit = Robolectric.buildActivity(MyAccountEditActivity.class, request).setup().get();
		assertEquals("Smith", text(edit, R.id.edit_account_lname));
		edit.findViewById(R.id.edit_btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		shadowOf(info).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Ann Smith", text(info, R.id.txt_account_fullname));

		info.onOptionsItemSelected(new RoboMenuItem(R.id.account_menu_edit));
		request = nextStarted(MyAccountEditActivity.class);
		MyAccountEditActivity edit2 = Robolectric.buildActivity(MyAccountEditActivity.class, request).setup().get();
		Button update = (Button) edit2.findViewById(R.id.edit_btn_update);
		type(edit2, R.id.edit_account_lname, "");
		assertFalse(update.isEnabled());
		type(edit2, R.id.edit_account_lname, "Jones");
		type(edit2, R.id.edit_account_email, "not an email");
		assertFalse(update.isEnabled());
		type(edit2, R.id.edit_account_email, email);
		assertTrue(update.isEnabled());
		update.performClick();
		waitFor("the editor to finish", edit2::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit2).getResultCode());
		shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(edit2).getResultIntent());
		assertEquals("Ann Jones", text(info, R.id.txt_account_fullname));
		assertEquals("Jones", APIController.GetAccountInfo(token).getEdit().getLastName());
	}

	@Test
	public void changedPasswordLogsOnAndOpensTheNewCertificate() throws Exception {
		String email = account("secret1");
		signIn(email, "secret1");
		MyAccountPasswordActivity pw = child(MyAccountPasswordActivity.class, new Intent(), myAccount());
		type(pw, R.id.edit_cpw_old, "secret1");
		type(pw, R.id.edit_cpw_new, "newpass1");
		type(pw, R.id.edit_cpw_newC, "newpass1");
		pw.findViewById(R.id.btn_cpw_change).performClick();
		nextStarted(DashboardActivity.class);
		assertEquals(app.getString(R.string.account_passwordhaschanged),
				ShadowToast.getTextOfLatestToast());

		assertEquals(4002, APIController.Logon(email, "secret1").getStatus());
		String token = signIn(email, "newpass1");
		LocalAuthHelper.downloadCertificate(email, token, app);
		assertTrue(LocalAuthHelper.validateCertificate(email, "newpass1", app));
		assertFalse(LocalAuthHelper.validateCertificate(email, "secret1", app));
	}

	@Test
	public void passwordFormRulesAndWrongOldPassword() throws Exception {
		String email = account("secret1");
		signIn(email, "secret1");
		MyAccountPasswordActivity pw = child(MyAccountPasswordActivity.class, new Intent(), myAccount());
		View change = pw.findViewById(R.id.btn_cpw_change);
		type(pw, R.id.edit_cpw_old, "wrong12");
		type(pw, R.id.edit_cpw_new, "abc12");
		type(pw, R.id.edit_cpw_newC, "abc12");
		assertFalse("five characters", change.isEnabled());
		type(pw, R.id.edit_cpw_new, "newpass1");
		type(pw, R.id.edit_cpw_newC, "newpass2");
		assertFalse("different new passwords", change.isEnabled());
		type(pw, R.id.edit_cpw_newC, "newpass1");
		assertTrue(change.isEnabled());
		type(pw, R.id.edit_cpw_old, "wrong");
		assertFalse("short old password", change.isEnabled());
		type(pw, R.id.edit_cpw_old, "wrong12");
		change.performClick();
		waitFor("the error", () -> alert() != null);
		assertEquals(app.getString(R.string.err_4002), alert());
		assertEquals(1, APIController.Logon(email, "secret1").getStatus());
	}

	@Test
	public void anAccountWithoutEmailHidesTheEmailGroup() throws Exception {
		signIn(account("secret1"), "secret1");
		MyAccountInfoActivity info = info();
		info.onOptionsItemSelected(new RoboMenuItem(R.id.account_menu_edit));
		EditAccount named = new EditAccount();
		named.setFirstName("Ann");
		shadowOf(info).receiveResult(nextStarted(MyAccountEditActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("result", named));
		assertEquals("Ann ", text(info, R.id.txt_account_fullname));
		assertEquals(View.GONE, info.findViewById(R.id.grp_account_email).getVisibility());
	}

	@Test
	public void thePasswordTabOnlyWhereAllowed() {
		String password = app.getString(R.string.account_password);
		assertNotNull(shadowOf(myAccount().getTabHost()).getSpecByTag(password));
		ApplicationManager.getInstance().setAllowChangePassword(false);
		try {
			assertNull(shadowOf(myAccount().getTabHost()).getSpecByTag(password));
		} finally {
			ApplicationManager.getInstance().setAllowChangePassword(true);
		}
	}
}
