/*
 * Drives the login, guest, forgotten-password and change-password screens under Robolectric, with
 * the Service rule in place. Each test clicks the screens' views and checks which screen starts
 * next, which dialog message appears and what Utils stored. The helpers dialog, message and next
 * use Ui.waitFor to wait for an asynchronous result before reading it, so each assertion sees the
 * outcome of the click before it. login, forgotten and change build a set-up activity and fill its
 * fields. login leaves the click to the test, while forgotten and change click the send view
 * themselves.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Logging in, continuing without an account, the password forgotten and changed. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public Service service = new Service();

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits for the next message dialog. */
	private static AlertDialog dialog() {
		// A ProgressDialog is also an AlertDialog, so it is excluded here. Otherwise a progress
		// dialog shown during a request would be returned instead of the message dialog that
		// follows it.
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the latest dialog makes the next call wait for a new one. Without this, the
		// second message() in a loop would read the same dialog again.
		ShadowAlertDialog.reset();
		return dialog;
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Waits for the activity to start a screen and gives that screen's name. */
	private static String next(Activity activity) {
		Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The short class name may be relative, such as ".MainActivity", or fully qualified. The
		// greedy pattern drops everything up to the last dot, so both give "MainActivity".
		return intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	private static LoginActivity2 login(String email, String password) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// fields can be filled right away.
		LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		((EditText) login.findViewById(R.id.login_et_email)).setText(email);
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		return login;
	}

	@Test
	public void aMemberLogsInAndTheMainMenuOpens() {
		LoginActivity2 login = login("klant@mail.example", "welkom01");
		login.findViewById(R.id.login_ib).performClick();
		assertEquals("MainActivity", next(login));
		// A successful login stores the user id the service returned, which is 1 for this account.
		assertEquals("1", Utils.RetrieveUserInformation(app(), "userid"));
	}

	@Test
	public void thePopupChecksTheEmailAndTheThirdWrongPasswordOffersAReset() {
		// "klant@mail" has no dot after the @, and the popup refuses it with the wrong-format
		// message.
		LoginActivity2 login = login("klant@mail", "fout");
		login.findViewById(R.id.login_ib_gotacc).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.popup_login_btn_login).performClick();
		assertEquals(login.getString(R.string.wrong_email_format), message());
		((EditText) login.findViewById(R.id.login_et_email)).setText("klant@mail.example");
		// Two wrong passwords each give the plain wrong-password message. The third click, below,
		// offers a reset instead.
		for (int i = 0; i < 2; i++) {
			popup.findViewById(R.id.popup_login_btn_login).performClick();
			assertEquals(login.getString(R.string.wrong_password), message());
		}
		popup.findViewById(R.id.popup_login_btn_login).performClick();
		AlertDialog reset = dialog();
		assertEquals(login.getString(R.string.password_forgotten_message), shadowOf(reset).getMessage().toString());
		// The negative button accepts the reset: the password is mailed and the account is flagged
		// as needing a new password.
		reset.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(login.getString(R.string.email_is_sent), message());
		assertEquals("1", Utils.RetrieveUserInformation(app(), "needToChangePassword"));
	}

	@Test
	public void aUserWhoMustChangeThePasswordGoesOnToChangeIt() {
		// With this flag stored before the login, the screen goes to ChangePasswordActivity first
		// and only then to the main menu.
		Utils.SaveUserInformation(app(), "needToChangePassword", "1");
		LoginActivity2 login = login("klant@mail.example", "welkom01");
		login.findViewById(R.id.login_ib).performClick();
		assertEquals("ChangePasswordActivity", next(login));
		assertEquals("MainActivity", next(login));
	}

	@Test
	public void continuingWithoutAnAccountStartsAGuestSessionAndTheMainMenu() {
		LoginActivity2 login = login("", "");
		login.findViewById(R.id.login_tv_noacc).performClick();
		assertEquals("UpdateMessageActivity", next(login));
		assertEquals("MainActivity", next(login));
		// A guest session still gets an access token, but the user id stays at the no-user value.
		assertFalse(Utils.RetrieveUserInformation(app(), "accessToken").isEmpty());
		assertEquals(CommonStrings.USER_ID_NONE, Utils.getUserId(app()));
	}

	@Test
	public void aGuestSessionThatFailsIsReported() {
		LoginActivity2 login = login("", "");
		Ui.outOfReach(() -> {
			login.findViewById(R.id.login_tv_noacc).performClick();
			// Right after the click, the latest dialog is the progress dialog. message() then
			// waits past it for the error dialog, and that progress dialog must be dismissed by
			// then.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(login.getString(R.string.web_service_error), message());
			assertFalse(progress.isShowing());
		});
	}

	@Test
	public void theGeneralTermsLinkOpensTheTermsPage() {
		LoginActivity2 login = login("", "");
		login.findViewById(R.id.login_tv_general_term).performClick();
		// The started intent is read without waiting, so the click must start the terms page
		// synchronously.
		assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("generalterm", false));
	}

	/**
	 * Types the email and sends it. The outcome arrives later as a dialog, which the callers read.
	 */
	private static PasswordForgottenActivity forgotten(String email) {
		PasswordForgottenActivity screen = Robolectric.buildActivity(PasswordForgottenActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.forget_password_tv_email)).setText(email);
		screen.findViewById(R.id.forget_password_tv_send).performClick();
		return screen;
	}

	@Test
	public void aForgottenPasswordIsMailedAndMustThenBeChanged() {
		PasswordForgottenActivity screen = forgotten("klant@mail.example");
		AlertDialog sent = dialog();
		assertEquals(screen.getString(R.string.email_is_sent), shadowOf(sent).getMessage().toString());
		assertEquals("1", Utils.RetrieveUserInformation(app(), "needToChangePassword"));
		sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(screen::isFinishing);
	}

	@Test
	public void noPasswordIsMailedForAnUnknownEmailOrAFacebookAccount() throws Exception {
		forgotten("onbekend@mail.example");
		assertEquals(app().getString(R.string.email_not_exists_message), message());
		// Logs this email in with no password and the id passed last, so the service knows the
		// email when the second request is made for it.
		WebServices.loginUser(app(), "fb@mail.example", "", "", "device", "fb-1");
		forgotten("fb@mail.example");
		assertEquals(app().getString(R.string.email_address_is_facebook_account), message());
	}

	/**
	 * The stored email and a fresh login with the old password give the screen a signed-in account
	 * before the old, new and confirmation passwords are sent.
	 */
	private static ChangePasswordActivity change(String newPassword, String confirm) throws Exception {
		Utils.SaveUserInformation(app(), "email", "klant@mail.example");
		WebServices.loginUser(app(), "klant@mail.example", "welkom01", "", "device", "");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.change_password_et_old_password)).setText("welkom01");
		((EditText) screen.findViewById(R.id.change_password_et_new_password)).setText(newPassword);
		((EditText) screen.findViewById(R.id.change_password_et_new_password_confirm)).setText(confirm);
		screen.findViewById(R.id.change_password_tv_send).performClick();
		return screen;
	}

	@Test
	public void aChangedPasswordLogsIn() throws Exception {
		ChangePasswordActivity screen = change("geheim22", "geheim22");
		assertEquals(screen.getString(R.string.password_is_changed), message());
		// The new password now logs in and returns user id 1, so the change reached the service.
		assertEquals("1", WebServices.loginUser(app(), "klant@mail.example", "geheim22", "", "device", ""));
	}

	@Test
	public void newPasswordsThatDifferOrAreTooShortAreRefused() throws Exception {
		// A confirmation that differs is refused first. Then "kort", four letters, is refused with
		// the at-least-5 message.
		change("geheim22", "geheim23");
		assertEquals(app().getString(R.string.password_not_same), message());
		change("kort", "kort");
		assertEquals(app().getString(R.string.password_atleast_5), message());
		// The old password still logs in, so neither refused attempt changed it.
		assertEquals("1", WebServices.loginUser(app(), "klant@mail.example", "welkom01", "", "device", ""));
	}
}
