/*
 * Drives the account screens under Robolectric and checks where each one leads. The login, privacy
 * and about screens each open a WebviewActivity, and the test compares that page's last loaded URL
 * and its header title. The feedback screen starts a chooser that wraps a mail intent. A store
 * page is built with WebviewActivity.stores set and is then recreated to see whether its title
 * survives. The city screen is tested by tapping a list row, by typing a city when the intent asks
 * for geolocation, and with the service out of reach, and Utils reads back what the screens saved.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The terms, privacy, about and feedback pages and choosing the user's city. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

	/**
	 * JUnit creates a new Service for each test and applies it as a rule around each test method.
	 */
	@Rule
	public Service service = new Service();

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the page that the screen opens when its view is clicked. */
	private static WebviewActivity page(Activity screen, int view) {
		// The static store hand-over is cleared so a value left by an earlier test, such as the
		// store page test, does not reach these pages, which are opened without the isstore extra.
		WebviewActivity.stores = null;
		screen.findViewById(view).performClick();
		// The click only records the intent the screen started; building WebviewActivity from that
		// intent with setup takes it through create, start and resume.
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The condition handed to Ui.waitFor is that the shadow web view has a last loaded URL,
		// which loaded() then reads.
		Ui.waitFor(() -> shadowOf((WebView) page.findViewById(R.id.webview_wv)).getLastLoadedUrl() != null);
		return page;
	}

	private static String loaded(WebviewActivity page) {
		return shadowOf((WebView) page.findViewById(R.id.webview_wv)).getLastLoadedUrl();
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.header_tv_title)).getText().toString();
	}

	@Test
	public void theTermsOpenFromTheLoginScreen() {
		WebviewActivity page = page(Robolectric.buildActivity(LoginActivity2.class).setup().get(), R.id.login_tv_general_term);
		// Only the end of the path is checked, so the assertion holds whatever host the app puts
		// before it.
		assertTrue(loaded(page).endsWith("/voorwaarden.aspx"));
	}

	@Test
	public void thePrivacyPageOpensWithItsTitle() {
		WebviewActivity page = page(Robolectric.buildActivity(PrivacyActivity.class).setup().get(), R.id.activity_privacy_here_ll);
		assertTrue(loaded(page).endsWith("/privacy.aspx"));
		// The header text must equal the privacy title resource read from the app's strings.
		assertEquals(app().getString(R.string.activity_privacy_title), title(page));
	}

	@Test
	public void theAboutTextNamesTheShopVersionAndOpensTheAboutPage() throws Exception {
		// The about text names a site, so the site list is put in BaseActivity's static list and
		// the user's siteid is set to 2; both must be in place before setup, because the text is
		// compared right after it.
		BaseActivity.sitesArrayList = WebServices.getSites();
		Utils.SaveUserInformation(app(), "siteid", "2");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The expected text is the version line, a newline, and the shop-mode line for site 2.
		assertEquals("Versie: a3.0.4\nWinkelmode is actief voor KS", ((TextView) about.findViewById(R.id.activity_about_version_tv)).getText().toString());
		WebviewActivity page = page(about, R.id.activity_about_button_tv);
		assertTrue(loaded(page).endsWith("/about.aspx"));
		assertEquals(app().getString(R.string.activity_about_title), title(page));
	}

	@Test
	public void aStorePageKeepsItsStoreWhenRecreated() throws Exception {
		// getStore(15) fills the static the page reads when its intent carries isstore true; the
		// page must then load that store's web address.
		WebviewActivity.stores = WebServices.getStore(15);
		ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class,
				new Intent(app(), WebviewActivity.class).putExtra("isstore", true)).setup();
		Ui.waitFor(() -> loaded(controller.get()) != null);
		assertEquals("http://www.beeldwerk.example", loaded(controller.get()));
		// recreate destroys and rebuilds the activity with the same intent; the header must still
		// name the store afterwards.
		controller.recreate();
		assertEquals("Beeldwerk webwinkel", title(controller.get()));
	}

	@Test
	public void feedbackIsMailedWithTheNameAndTheVersion() {
		Utils.SaveUserInformation(app(), "firstname", "Anna");
		Utils.SaveUserInformation(app(), "lastname", "Jansen");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// The mail button starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent; its body
		// must hold the saved first and last name on one line and the version on the next.
		feedback.findViewById(R.id.activity_feedback_mail_ib).performClick();
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// contains is used rather than equals because the Android version follows the fixed part
		// of the text.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nAnna Jansen\nVersie a3.0.4 - Android "));
	}

	private static ProfileCityActivity cities(Intent intent) {
		// The screen is returned once Ui.waitFor has been given the condition that its list has an
		// adapter, so its rows can be clicked.
		ProfileCityActivity screen = Robolectric.buildActivity(ProfileCityActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.profile_city_lv_item);
		Ui.waitFor(() -> list.getAdapter() != null);
		return screen;
	}

	@Test
	public void aCityIsChosenFromTheList() {
		// The flag is cleared first so the later assertion shows that the city screen set it.
		MyProfileActivity.storeSettings = false;
		ProfileCityActivity screen = cities(new Intent());
		ListView list = (ListView) screen.findViewById(R.id.profile_city_lv_item);
		// The row at position 1 with id 1 is tapped; the city stored for that row must be
		// Groningen, and the screen must finish.
		list.performItemClick(null, 1, 1);
		assertEquals("Groningen", Utils.RetrieveUserInformation(app(), "city"));
		assertTrue(MyProfileActivity.storeSettings);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aTypedCityIsStoredWithItsCoordinatesForGetgeolocation() {
		// With getgeolocation set to true, the typed city is stored together with its coordinates;
		// for Zeist they read back as 52.0893 and 5.2318.
		ProfileCityActivity screen = cities(new Intent(app(), ProfileCityActivity.class).putExtra("getgeolocation", "true"));
		EditText typed = (EditText) screen.findViewById(R.id.profile_city_lv_item_header_et_value);
		typed.setText("Zeist");
		typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Ui.waitFor(screen::isFinishing);
		assertEquals("Zeist", Utils.RetrieveUserInformation(app(), "city"));
		assertEquals("52.0893", Utils.RetrieveUserInformation(app(), "latitude"));
		assertEquals("5.2318", Utils.RetrieveUserInformation(app(), "longitude"));
	}

	@Test
	public void citiesAndCoordinatesOutOfReachAreTriedAgainThenReported() {
		ProfileCityActivity screen = cities(new Intent(app(), ProfileCityActivity.class).putExtra("getgeolocation", "true"));
		// The steps run as the lambda given to Ui.outOfReach; each check expects the service error
		// message.
		Ui.outOfReach(() -> {
			EditText typed = (EditText) screen.findViewById(R.id.profile_city_lv_item_header_et_value);
			typed.setText("Zeist");
			// Reset so the message checked next comes from this editor action and not from an
			// earlier dialog.
			ShadowAlertDialog.reset();
			typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals(app().getString(R.string.web_service_error), Ui.message());
			// After the failed lookup, no latitude is saved.
			assertEquals("", Utils.RetrieveUserInformation(app(), "latitude"));
			// A new city screen without the geolocation extra must also report the service error,
			// which covers loading the city list itself.
			Robolectric.buildActivity(ProfileCityActivity.class).setup();
			assertEquals(app().getString(R.string.web_service_error), Ui.message());
		});
	}
}
