/*
 * Tests the app's start sequence and main menu under Robolectric, with the Service rule applied
 * around each test. start() builds SplashActivity, idles the main looper until the splash
 * finishes, and reads up to two started intents. screen() turns each intent into a bare class name
 * for the asserts. menu(), art() and open() build MainActivity for a stored userid, then read a
 * grid tile's drawable resource or the screen that tapping the tile starts. Each case first stores
 * preferences with Utils.SaveUserInformation, before the screen under test is built or resumed.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start (SplashActivity, UpdateMessageActivity) and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public Service service = new Service();

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the splash and waits until it ends; the screens it opened, newest first. */
	private static Intent[] start() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash finishes only after its background work posts back to the paused main looper.
		// waitFor keeps idling that looper until then, and fails after 10 s.
		Ui.waitFor(splash::isFinishing);
		Intent newest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// With only one screen started, the second call returns null, which the stored-session
		// test asserts.
		return new Intent[] { newest, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() };
	}

	private static String screen(Intent intent) {
		// Strips everything up to the last dot, so both ".MainActivity" and
		// "nl.telvavo.android.MainActivity" become "MainActivity". A null intent gives null, so a
		// test can assert that no screen was started.
		return intent == null ? null : intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	@Test
	public void aNewUserGetsAGuestSessionThenTheMainMenuUnderTheUpdateMessage() {
		Intent[] opened = start();
		// opened[0] is the newest intent: the update message is expected to open after, and so
		// above, the main menu.
		assertEquals("UpdateMessageActivity", screen(opened[0]));
		assertEquals("MainActivity", screen(opened[1]));
		// A new user has no stored token, so a non-empty one here shows that the start fetched a
		// guest session.
		assertFalse(Utils.RetrieveUserInformation(app(), "accessToken").isEmpty());
	}

	@Test
	public void aStoredSessionIsKeptAndASeenMessageNotShownAgain() {
		Utils.SaveUserInformation(app(), "accessToken", "kept");
		// "3" is the id that closing the message stores in the update-message test, so the message
		// counts as seen and is not opened.
		Utils.SaveUserInformation(app(), "lastUpdateMessageId", "3");
		Intent[] opened = start();
		assertEquals("MainActivity", screen(opened[0]));
		assertNull(opened[1]);
		assertEquals("kept", Utils.RetrieveUserInformation(app(), "accessToken"));
	}

	@Test
	public void offlineTheLoginOpensOrWithAStoredSessionTheMainMenu() {
		// With no active network the start takes its offline path. Preferences persist within the
		// test, so the second start sees the token saved just before it.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("LoginActivity2", screen(start()[0]));
		Utils.SaveUserInformation(app(), "accessToken", "kept");
		assertEquals("MainActivity", screen(start()[0]));
	}

	@Test
	public void theUpdateMessageHidesItsBackButtonUntilItMayBeClosedAndIsRememberedWhenClosed() {
		// start()[0] is the update-message intent of a new user. The controller is kept so the
		// screen can be paused and resumed later.
		ActivityController<UpdateMessageActivity> controller = Robolectric.buildActivity(UpdateMessageActivity.class, start()[0]).setup();
		UpdateMessageActivity message = controller.get();
		View back = message.findViewById(R.id.activity_update_message_back);
		// Waits until the screen has cached the service's answer. The back press that follows must
		// then be refused and the back button stay hidden.
		Ui.waitFor(() -> !Utils.RetrieveUserInformation(app(), "UpdateMessage").isEmpty());
		message.onBackPressed();
		assertFalse(message.isFinishing());
		assertEquals(View.GONE, back.getVisibility());
		// With the service out of reach the cached answer counts; this one allows closing.
		Utils.SaveUserInformation(app(), "UpdateMessage", "{\"MayBeClosed\": true}");
		Ui.outOfReach(() -> {
			// Resuming fetches the message again. That fetch fails here, so the button can only
			// become visible from the cached answer saved just above.
			controller.pause().resume();
			Ui.waitFor(() -> back.getVisibility() == View.VISIBLE);
		});
		back.performClick();
		assertTrue(message.isFinishing());
		// Closing the message records its id, which keeps a later start from showing it again.
		assertEquals("3", Utils.RetrieveUserInformation(app(), "lastUpdateMessageId"));
	}

	@Test
	public void theUpdateMessagesBackButtonClosesNothingOnceTheServiceForbidsIt() {
		// The extra makes the button start out visible. The wait below then reads the private
		// mayBeClosed field until the service's answer has turned it off.
		Intent intent = start()[0].putExtra(UpdateMessageActivity.ARGUMENT_MAYBECLOSED, true);
		UpdateMessageActivity message = Robolectric.buildActivity(UpdateMessageActivity.class, intent).setup().get();
		View back = message.findViewById(R.id.activity_update_message_back);
		assertEquals(View.VISIBLE, back.getVisibility());
		Ui.waitFor(() -> !ReflectionHelpers.<Boolean>getField(message, "mayBeClosed"));
		back.performClick();
		assertFalse(message.isFinishing());
	}

	private static MainActivity menu(String userid) {
		// "-1" is the userid the guest tests use. It is saved before the activity is built so that
		// the menu's setup sees it.
		Utils.SaveUserInformation(app(), "userid", userid);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int art(MainActivity menu, int tile) {
		GridView grid = (GridView) menu.findViewById(R.id.main_gv_item);
		// Asks the adapter for a fresh view of the tile instead of the laid-out child.
		// getCreatedFromResId gives the drawable resource it was loaded from.
		ImageView image = (ImageView) grid.getAdapter().getView(tile, null, grid).findViewById(R.id.main_gv_item_iv);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static String open(MainActivity menu, int tile) {
		GridView grid = (GridView) menu.findViewById(R.id.main_gv_item);
		// Clicks with a null view and uses the tile index as both position and id. The result is
		// null when the tap starts nothing.
		grid.performItemClick(null, tile, tile);
		return screen(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void theTilesOpenTheirScreensForAMemberAndTheVersionShowsTheEnvironment() {
		MainActivity menu = menu("1");
		String[] screens = { "DiscountFoldersActivity", "MemberShipCardActivity", "ScanProductActivity", "SearchProductCategoriesActivity",
				"ShopActivity", "MyPluxActivity" };
		for (int tile = 0; tile < 6; tile++)
			assertEquals(screens[tile], open(menu, tile));
		assertEquals(R.drawable.main_5, art(menu, 5));
		// The version label is "a3.0.4 - " followed by the stored wsUrlType.
		assertEquals("a3.0.4 - " + Utils.RetrieveUserInformation(app(), "wsUrlType"),
				((TextView) menu.findViewById(R.id.main_tv_version)).getText().toString());
	}

	@Test
	public void afterLoggingOutTheMemberTilesAskToActivateTheAccountAgain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// The controller is built before userid "1" is stored and set up after, so the menu starts
		// as a member's menu.
		Utils.SaveUserInformation(app(), "userid", "1");
		controller.setup();
		Utils.SaveUserInformation(app(), "userid", "-1");
		// The guest userid is stored only now. The pause and resume must make the menu read it
		// again, or tile 5 would still open its screen.
		controller.pause().resume();
		assertNull(open(controller.get(), 5));
	}

	@Test
	public void aGuestSeesTheMemberTilesDisabledAndIsAskedToActivateTheAccount() {
		MainActivity menu = menu("-1");
		assertEquals(R.drawable.main_6_disabled, art(menu, 0));
		assertEquals(R.drawable.main_1_disabled, art(menu, 1));
		assertEquals(R.drawable.main_5_disabled, art(menu, 5));
		assertNull(open(menu, 5));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.activate_account_message), shadowOf(dialog).getMessage().toString());
		// The negative button leads to the login. waitFor(() -> true) idles the looper once, so a
		// start it posts has run before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.waitFor(() -> true);
		assertEquals("LoginActivity2", screen(shadowOf(menu).getNextStartedActivity()));
	}
}
