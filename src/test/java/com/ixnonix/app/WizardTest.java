package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ixnonix.app.activities.AccountWizardActivity;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.ExistingAccountWizardActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.NewAccountWizardActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.InviteUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the new-account wizard and its branches by account status. */
public class WizardTest extends LogonTestBase {

	private LoginActivity login;
	private AccountWizardActivity wizard;
	private Intent wizardIntent;

	/** Opens the wizard from the login screen's link, enters the email and starts. */
	private void start(String email) {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.logon_btn_new);
		wizardIntent = nextStarted(AccountWizardActivity.class);
		wizard = Robolectric.buildActivity(AccountWizardActivity.class, wizardIntent).setup().get();
		Button start = wizard.findViewById(R.id.action_start_email);
		// An address without a dot after @ leaves Start disabled.
		type(wizard, R.id.edit_wiz_email, "ann@example");
		assertFalse(start.isEnabled());
		type(wizard, R.id.edit_wiz_email, email);
		start.performClick();
	}

	/** Hands the finished wizard's result to the login screen and checks the email it fills in. */
	private void returnsEmailToLogin(String email) {
		waitFor("the wizard to close", wizard::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		// Hands the wizard's result to the login screen, which fills in the email.
		shadowOf(login).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
		assertEquals(email, ((EditText) login.findViewById(R.id.logon_input_email)).getText().toString());
	}

	@Test
	@Config(shadows = LicensedRsa.class)
	public void newAccountWithTeamVault() throws Exception {
		String email = newEmail();
		start(email);
		Intent intent = nextStarted(NewAccountWizardActivity.class);
		NewAccountWizardActivity page = Robolectric.buildActivity(NewAccountWizardActivity.class, intent).setup().get();
		Button next = page.findViewById(R.id.action_next);
		type(page, R.id.edit_wiz_firstname, "Ann");
		type(page, R.id.edit_wiz_lastname, "Smith");
		// "abc12" keeps Next off even when confirmed; "secret1" needs a matching confirmation.
		type(page, R.id.edit_wiz_password, "abc12");
		type(page, R.id.edit_wiz_passwordconfirm, "abc12");
		assertFalse(next.isEnabled());
		type(page, R.id.edit_wiz_password, "secret1");
		assertFalse(next.isEnabled());
		type(page, R.id.edit_wiz_passwordconfirm, "secret1");
		assertTrue(next.isEnabled());
		next.performClick();
		// The first Next leaves the button on while no team is asked for.
		assertTrue(next.isEnabled());
		((ToggleButton) page.findViewById(R.id.chb_new_team)).setChecked(true);
		// Once a team is chosen, Next needs a team name.
		assertFalse(next.isEnabled());
		type(page, R.id.edit_new_team, "Team A");
		assertTrue(next.isEnabled());
		next.performClick();
		waitFor("the account", page::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// The page's result goes to the wizard, which then starts the dashboard.
		shadowOf(wizard).receiveResult(intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		nextStarted(DashboardActivity.class);
		String token = SessionManager.getInstance().getSessionToken();
		assertEquals(email, SessionManager.getInstance().getSessionEmail());
		// The new account's first fileserver carries the team name as its label.
		assertEquals("Team A", APIController.GetFileservers(token).getFileservers().get(0).getLabel());
		assertEquals(1, APIController.Logon(email, "secret1").getStatus());
	}

	@Test
	public void existingAccountLogsOnAndRemembers() throws Exception {
		String email = account("secret1");
		start(email);
		Intent intent = nextStarted(ExistingAccountWizardActivity.class);
		ExistingAccountWizardActivity exist = Robolectric.buildActivity(ExistingAccountWizardActivity.class, intent).setup().get();
		Button logon = exist.findViewById(R.id.action_exist_logon);
		// "secre" leaves Log on disabled; "secret1" enables it.
		type(exist, R.id.edit_wiz_passlogon, "secre");
		assertFalse(logon.isEnabled());
		type(exist, R.id.edit_wiz_passlogon, "secret1");
		((CheckBox) exist.findViewById(R.id.chb_wiz_rememberlogon)).setChecked(true);
		logon.performClick();
		nextStarted(DashboardActivity.class);
		assertEquals(email, SessionManager.getInstance().getStoredEmail());
		assertEquals("secret1", SessionManager.getInstance().getStoredPassword());
		assertEquals(1, APIController.GetAccountInfo(SessionManager.getInstance().getSessionToken()).getStatus());
		// The page's result code goes to the wizard, which then finishes.
		shadowOf(wizard).receiveResult(intent, shadowOf(exist).getResultCode(), null);
		returnsEmailToLogin(email);
	}

	@Test
	public void invitedAccountAsksForPasswordMail() throws Exception {
		String owner = account("secret1");
		String vault = server.createFileserver(owner, "Shared", null);
		InviteUser guest = new InviteUser();
		guest.setEmail(newEmail());
		// Status 1: the guest now exists as an invited account, so the wizard goes to the
		// existing-account page.
		assertEquals(1, APIController.InviteGuest("InviteUser", signIn(owner, "secret1"), vault, guest).getStatus());
		start(guest.getEmail());
		Intent intent = nextStarted(ExistingAccountWizardActivity.class);
		ExistingAccountWizardActivity exist = Robolectric.buildActivity(ExistingAccountWizardActivity.class, intent).setup().get();
		click(exist, R.id.action_exist_forgot);
		waitFor("the mail", exist::isFinishing);
		assertEquals(str(R.string.forgot_mail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pendingAndExpiredAccountsResendTheMail() throws Exception {
		String email = account("secret1");
		// The account starts in ConfirmationExpired, so the wizard must offer to resend the mail.
		server.setAccountState(email, "ConfirmationExpired");
		start(email);
		assertEquals(str(R.string.confirmedExp_message), alertMessage(null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnsEmailToLogin(email);
		assertEquals(str(R.string.confirmed_mail), ShadowToast.getTextOfLatestToast());
		// Resending moves the account to Pending, which the second start must show.
		assertEquals("Pending", APIController.CheckAccountStatus(email).getAccountstatus());
		// The first dialog, passed to alertMessage with the second start's check.
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		start(email);
		assertEquals(str(R.string.pending_message), alertMessage(expired));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnsEmailToLogin(email);
		assertEquals(str(R.string.pending_mail), ShadowToast.getTextOfLatestToast());
	}
}
