/*
 * Robolectric tests for the account-creation screen, built fresh before each test. The register()
 * helper fills the four inputs, submits, and waits until either the screen finishes or an alert
 * other than a progress dialog is shown. One test checks the validation messages in the order the
 * form checks them, one checks a successful sign-up and login, and one queues the app's background
 * tasks so that the service can be made unreachable between creating the account and logging in.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayDeque;

import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Creating an account (RegisterActivity). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Rule
	public Service service = new Service();

	/**
	 * Rebuilt in open() before every test, so no form content or dialog carries over.
	 */
	private RegisterActivity screen;

	@Before
	public void open() {
		screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	/** Fills the form, submits it and gives the message shown, or null once the screen closes. */
	private String register(String email, String password, String confirm, boolean agreed) {
		((EditText) screen.findViewById(R.id.login_et_email)).setText(email);
		((EditText) screen.findViewById(R.id.login_et_password)).setText(password);
		((EditText) screen.findViewById(R.id.login_et_password_confirm)).setText(confirm);
		((CheckBox) screen.findViewById(R.id.login_cb_agree)).setChecked(agreed);
		// Clears the alert dialogs recorded earlier so that the wait below cannot accept the
		// previous call's message.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.activity_register_submit_ib).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the wait would end
		// on the spinner before the real message appears.
		Ui.waitFor(() -> screen.isFinishing()
				|| ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null means success, because the screen only finishes after the account is created and
		// logged in.
		return screen.isFinishing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private String text(int id) {
		return screen.getString(id);
	}

	@Test
	public void theFormIsCheckedInOrder() {
		// Each call fixes one more problem than the one before, so each message names the next
		// check in order; "kort" has four characters and fails the five-character minimum.
		assertEquals(text(R.string.activity_create_account_email_not_valid), register("", "kort", "", false));
		assertEquals(text(R.string.wrong_email_format), register("nieuw@mail", "kort", "", false));
		assertEquals(text(R.string.password_atleast_5), register("nieuw@mail.example", "kort", "", false));
		assertEquals(text(R.string.password_not_equal), register("nieuw@mail.example", "geheim1", "geheim2", false));
		assertEquals(text(R.string.check_box_ticked), register("nieuw@mail.example", "geheim1", "geheim1", false));
		assertEquals(text(R.string.email_invalid_message), register("klant@mail.example", "geheim1", "geheim1", true));
	}

	@Test
	public void aNewAccountIsCreatedLoggedInAndTheMainMenuOpens() throws Exception {
		assertEquals(null, register("nieuw@mail.example", "geheim1", "geheim1", true));
		// Strips everything up to the last dot so that only the simple class name is compared.
		assertEquals("MainActivity", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName().replaceFirst(".*\\.", ""));
		String id = Utils.RetrieveUserInformation(RuntimeEnvironment.getApplication(), "userid");
		assertNotEquals(CommonStrings.USER_ID_NONE, Utils.getUserId(RuntimeEnvironment.getApplication()));
		// Logging in again with the new credentials returns the same userid that registration
		// stored.
		assertEquals(id, WebServices.loginUser(RuntimeEnvironment.getApplication(), "nieuw@mail.example", "geheim1", "", "device", ""));
	}

	@Test
	public void aLoginThatFailsAfterRegisteringIsReportedAndSignsNobodyIn() throws Exception {
		// The app's background tasks wait here, so the service can go out of reach between them.
		ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Kept so the service address can be put back in finally.
		String url = System.getProperty("telvavo.ws.url");
		try {
			((EditText) screen.findViewById(R.id.login_et_email)).setText("nieuw@mail.example");
			((EditText) screen.findViewById(R.id.login_et_password)).setText("geheim1");
			((EditText) screen.findViewById(R.id.login_et_password_confirm)).setText("geheim1");
			((CheckBox) screen.findViewById(R.id.login_cb_agree)).setChecked(true);
			screen.findViewById(R.id.activity_register_submit_ib).performClick();
			// Runs queued tasks one at a time until the service knows the new address, so
			// everything still queued comes after registration.
			while (!WebServices.userExists(RuntimeEnvironment.getApplication(), "nieuw@mail.example", "device")) {
				tasks.remove().run();
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Port 1 on the loopback address has nothing listening, so the remaining calls fail to
			// connect.
			System.setProperty("telvavo.ws.url", "http://127.0.0.1:1/");
			while (!tasks.isEmpty()) {
				tasks.remove().run();
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			// Restored in finally, because the property is global and later tests need the real
			// service.
			System.setProperty("telvavo.ws.url", url);
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		assertEquals(text(R.string.web_service_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nobody is signed in: no userid is stored, and no next screen was started.
		assertEquals("", Utils.RetrieveUserInformation(RuntimeEnvironment.getApplication(), "userid"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
