/*
 * Exercises MyPluxActivity against the service: its rows opening screens, linking and unlinking
 * Facebook and Twitter, leaving the shop version, picking the environment and logging out. signIn
 * logs the test account in before every test and stores the returned id as userid, so the screen
 * opens for a member. next waits for a started screen and gives its simple name. answer clicks a
 * button of the latest dialog and waits until that dialog closes. tap marks a view pressed before
 * clicking it, while some tests click or check unpressed to reach the other path.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.MyApplication;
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

/** MyPluxActivity: its rows, Facebook and Twitter, the shop version, the environment and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MyPluxTest {

	@Rule
	public Service service = new Service();

	@Before
	public void signIn() throws Exception {
		// The logout test later expects this stored id to be replaced by the no-user value.
		Utils.SaveUserInformation(app(), "userid", WebServices.loginUser(app(), "klant@mail.example", "welkom01", "", "device", ""));
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MyPluxActivity open() {
		return Robolectric.buildActivity(MyPluxActivity.class).setup().get();
	}

	private static String next(MyPluxActivity screen) {
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	/** Clicks the button of the dialog the screen shows now. */
	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Ui.waitFor(() -> !dialog.isShowing());
	}

	private static void tap(View view) {
		view.setPressed(true);
		view.performClick();
	}

	@Test
	public void eachRowOpensItsScreen() {
		MyPluxActivity screen = open();
		// The entries line up with view ids 1 to 7. The null entry means id 4 is never clicked.
		String[] screens = { "PrivacyActivity", "AboutActivity", "MyProfileActivity2", null, "FavouriteProductsActivity", "ViewHistoryActivity",
				"FeedbackActivity" };
		for (int row = 1; row <= 7; row++) {
			if (screens[row - 1] != null) {
				screen.findViewById(row).performClick();
				assertEquals(screens[row - 1], next(screen));
			}
		}
		screen.findViewById(R.id.myplux_ll_change_password).performClick();
		assertEquals("ChangePasswordActivity", next(screen));
	}

	@Test
	public void facebookIsLinkedAndUnlinked() {
		MyPluxActivity screen = open();
		CheckBox facebook = (CheckBox) screen.findViewById(13);
		tap(facebook);
		// Linking stores "true" under check and leaves an opened Facebook session.
		assertEquals("true", Utils.RetrieveUserInformation(app(), "check"));
		assertTrue(Session.getActiveSession().isOpened());
		// An unpressed click on the linked box asks first, and the negative button carries out the
		// unlinking.
		facebook.setPressed(false);
		facebook.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("false", Utils.RetrieveUserInformation(app(), "check"));
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void twitterIsLinkedThroughItsSignInPageAndTheAccountNameShows() throws Exception {
		MyPluxActivity screen = open();
		tap(screen.findViewById(14));
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("istwitter", false));
		// stores is a static field shared across activities and tests, so it is cleared before the
		// page is built.
		WebviewActivity.stores = null;
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview_wv);
		// The page loads its sign-in URL asynchronously, so the test waits until the WebView
		// reports one.
		Ui.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The user signs in on the page the WebView shows and follows its link back to the app.
		String html;
		// A Robolectric WebView renders nothing, so the test downloads the page itself and looks
		// for the link that carries oauth_verifier.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"([^\"]*oauth_verifier[^\"]*)\"").matcher(html);
		assertTrue(link.find());
		// A verifier the service refuses is reported, and links nothing.
		ShadowAlertDialog.reset();
		// HTML escapes & inside attributes, so the href is unescaped first. Then only the verifier
		// value is swapped for one the service refuses.
		String refused = link.group(1).replace("&amp;", "&").replaceFirst("oauth_verifier=[^&]*", "oauth_verifier=fout");
		// Calling the client's shouldOverrideUrlLoading directly acts as following the link. It
		// returns true because the app handles that URL itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, refused));
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app().getString(R.string.web_service_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Utils.RetrieveUserInformation(app(), "oauth_token").isEmpty());
		assertFalse(page.isFinishing());
		// With the real verifier the page finishes, and the MyPlux screen shows the account name
		// in view 16.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));
		Ui.waitFor(page::isFinishing);
		TextView name = (TextView) screen.findViewById(16);
		assertEquals("Klant van de winkel", name.getText().toString());
		assertEquals(View.VISIBLE, name.getVisibility());
		assertFalse(Utils.RetrieveUserInformation(app(), "oauth_token").isEmpty());
	}

	@Test
	public void unlinkingTwitterDropsItsTokensAndName() {
		// The saved tokens and name make the screen open with Twitter linked.
		Utils.SaveUserInformation(app(), "oauth_token", "token");
		Utils.SaveUserInformation(app(), "oauth_token_secret", "secret");
		Utils.SaveUserInformation(app(), "twittername", "Klant");
		MyPluxActivity screen = open();
		((CheckBox) screen.findViewById(14)).setChecked(false);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", ((TextView) screen.findViewById(16)).getText().toString());
		assertEquals("", Utils.RetrieveUserInformation(app(), "oauth_token") + Utils.RetrieveUserInformation(app(), "oauth_token_secret")
				+ Utils.RetrieveUserInformation(app(), "twittername"));
		// A freshly opened screen shows the box unchecked, so the cleared values persist.
		assertFalse(((CheckBox) open().findViewById(14)).isChecked());
	}

	@Test
	public void leavingTheShopVersionEndsItOnTheServiceAndReopensTheMainMenu() throws Exception {
		// Puts both the service and the stored ids into the shop version for site 1, store 11, and
		// loads the sites the screen looks them up in.
		WebServices.setRetailMode("1", "11");
		Utils.SaveUserInformation(app(), "siteid", "1");
		Utils.SaveUserInformation(app(), "storeid", "11");
		BaseActivity.sitesArrayList = WebServices.getSites();
		MyPluxActivity screen = open();
		((CheckBox) screen.findViewById(23)).setChecked(false);
		assertEquals("MainActivity", next(screen));
		// Leaving removes RetailMode from the service's settings and clears the local siteid.
		assertFalse(WebServices.getApplicationSettings().has("RetailMode"));
		assertEquals("", Utils.RetrieveUserInformation(app(), "siteid"));
	}

	@Test
	public void theEnvironmentPickerStoresTheChosenEnvironment() {
		MyPluxActivity screen = open();
		Spinner picker = (Spinner) screen.findViewById(R.id.ws_debug_picker);
		// Index 1 of the picker corresponds to "Test". The choice is stored after the selection is
		// dispatched, hence the wait.
		picker.setSelection(1);
		Ui.waitFor(() -> "Test".equals(Utils.RetrieveUserInformation(app(), "wsUrlType")));
		// The app starting again keeps the choice
		((MyApplication) app()).onCreate();
		assertEquals("Test", Utils.RetrieveUserInformation(app(), "wsUrlType"));
	}

	@Test
	public void loggingOutEndsTheSessionClearsTheUserAndOpensTheLogin() {
		// The token is kept so it can be put back after the logout clears it.
		String token = Utils.RetrieveUserInformation(app(), "accessToken");
		MyPluxActivity screen = open();
		screen.findViewById(R.id.myplux_rl_logout).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("LoginActivity2", next(screen));
		assertEquals(CommonStrings.USER_ID_NONE, Utils.getUserId(app()));
		assertEquals("", Utils.RetrieveUserInformation(app(), "accessToken"));
		// With the token restored, setRetailMode still throws. This shows the session ended on the
		// service, not just in the stored copy.
		Utils.SaveUserInformation(app(), "accessToken", token);
		assertThrows(Exception.class, () -> WebServices.setRetailMode("", "0"));
	}
}
