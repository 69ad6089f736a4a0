/*
 * Exercises the card wallet of a signed-in user against cards stored on the service. It covers
 * list order and distances, the barcode drawn on each card page, the card's back, deleting cards,
 * the empty wallet, distances from a simulated location, and how the list takes a later, longer
 * result. Each test stores cards through WebServices, opens the wallet and goes on only once the
 * latest dialog has closed. Drawn barcodes are decoded back with ZXing, so the format and the
 * number are checked rather than the pixels.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.telvavo.android.database.DatabaseAdapter;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The card wallet (MemberShipCardActivity) of a signed-in user, with the cards the service holds. */
@RunWith(RobolectricTestRunner.class)
public class CardWalletTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();

	/** Signs the data's user in as the login screen does, with a name for the card backs. */
	@Before
	public void signIn() throws Exception {
		// The user id from loginUser and a first and last name are saved before any screen is
		// built; the names appear on the card's back.
		Utils.SaveUserInformation(app, "userid", WebServices.loginUser(app, "klant@mail.example", "welkom01", "", "t", ""));
		Utils.SaveUserInformation(app, "firstname", "Anna");
		Utils.SaveUserInformation(app, "lastname", "Jansen");
	}

	@After
	public void closeDatabase() {
		DatabaseAdapter.closeDatabase();
	}

	/** Opens the wallet and waits until the service's cards are shown. */
	private MemberShipCardActivity wallet(Intent intent) {
		MemberShipCardActivity wallet = Robolectric.buildActivity(MemberShipCardActivity.class, intent).setup().get();
		// The condition given to Ui.waitFor is that the latest dialog is no longer showing.
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return wallet;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The barcode drawn on a card page, read back: "FORMAT text". */
	private static String barcode(View page) throws Exception {
		// The barcode image is taken as a bitmap, and its ARGB pixels are copied row by row into
		// one array of width times height entries.
		Bitmap b = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.membershipcard_flipper_front_tv_barcode_pattern)).getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// HybridBinarizer turns the luminance into black and white and MultiFormatReader tries
		// each format it knows; a page with no readable code makes decode throw, which fails the
		// test.
		Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))));
		return read.getBarcodeFormat() + " " + read.getText();
	}

	@Test
	public void walletShowsTheCardsNearestFirstAndTurnsThemOver() throws Exception {
		WebServices.storeCustomerCards(1, "8712345678906", "");
		// The second card has retailer id 0 and a store name of the user's own, Bakker Bart.
		WebServices.storeCustomerCards(0, "12345", "Bakker Bart");
		MemberShipCardActivity wallet = wallet(null);
		ListView list = wallet.findViewById(R.id.membership_lv_item);
		// The row views are built straight from the adapter: the own-store card comes first and
		// the Beeldwerk card second.
		View other = list.getAdapter().getView(0, null, list), known = list.getAdapter().getView(1, null, list);
		assertEquals("Bakker Bart", text(other, R.id.membership_lv_item_tv_store_name));
		// The own-store card shows no distance.
		assertEquals(View.GONE, other.findViewById(R.id.membership_lv_item_tv_distance).getVisibility());
		assertEquals("Beeldwerk 0.5 km", text(known, R.id.membership_lv_item_tv_store_name) + " " + text(known, R.id.membership_lv_item_tv_distance));
		// Tapping row 1 moves the pager to the same index, so page 1 is the Beeldwerk card.
		shadowOf(list).performItemClick(1);
		ViewPager pager = wallet.findViewById(R.id.membership_vp_image);
		assertEquals(1, pager.getCurrentItem());
		View page = pager.getChildAt(1);
		assertEquals("EAN_13 8712345678906", barcode(page));
		page.findViewById(R.id.membershipcard_flipper_front_ib_card_info).performClick();
		// Idling the main looper for one second lets the flip finish before the back's visibility
		// is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, page.findViewById(R.id.membershipcard_flipper_back_rl).getVisibility());
		assertEquals("Anna Jansen", text(page, R.id.membershipcard_card_info_name));
	}

	@Test
	public void aBarcodeItsTypeCannotDrawIsDrawnAsCode128() throws Exception {
		// The card for retailer 2 must be drawn as CODE_128, the fallback when its own type cannot
		// draw the number.
		WebServices.storeCustomerCards(2, "8712345678901", "");
		MemberShipCardActivity wallet = wallet(null);
		assertEquals("CODE_128 8712345678901", barcode(((ViewPager) wallet.findViewById(R.id.membership_vp_image)).getChildAt(0)));
	}

	@Test
	public void deletingACardLeavesTheOthers() throws Exception {
		WebServices.storeCustomerCards(1, "8712345678906", "");
		WebServices.storeCustomerCards(0, "12345", "Bakker Bart");
		MemberShipCardActivity wallet = wallet(null);
		// 101 is the numeric view id of the delete control; the dialog's positive button confirms
		// the delete.
		wallet.findViewById(101).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> shadowOf(wallet).peekNextStartedActivity() != null);
		// A new wallet is built from the intent the old one started, and it must list only
		// Beeldwerk.
		ListView list = wallet(shadowOf(wallet).getNextStartedActivity()).findViewById(R.id.membership_lv_item);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Beeldwerk", text(list.getAdapter().getView(0, null, list), R.id.membership_lv_item_tv_store_name));
	}

	@Test
	public void deletingTheLastCardLeavesOnlyTheDescription() throws Exception {
		WebServices.storeCustomerCards(1, "8712345678906", "");
		MemberShipCardActivity wallet = wallet(null);
		wallet.findViewById(101).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> shadowOf(wallet).peekNextStartedActivity() != null);
		MemberShipCardActivity emptied = wallet(shadowOf(wallet).getNextStartedActivity());
		// With no cards left, only the description shows: the split view is gone and the pager and
		// list are not shown.
		assertTrue(emptied.findViewById(R.id.membership_sv_description).isShown());
		assertEquals(View.GONE, emptied.findViewById(R.id.membership_split_view).getVisibility());
		assertFalse(emptied.findViewById(R.id.membership_vp_image).isShown());
		assertFalse(emptied.findViewById(R.id.membership_lv_item).isShown());
	}

	/** Opens the wallet with the device in Groningen, a card of Beeldwerk, and waits for its distance from there. */
	private MemberShipCardActivity walletInGroningen() throws Exception {
		// The simulated fix is placed in Groningen and stamped with the current time; the
		// Beeldwerk card must then read 0.4 km, where the first test without a fix expects 0.5 km.
		Location groningen = new Location(LocationManager.GPS_PROVIDER);
		groningen.setLatitude(53.2171);
		groningen.setLongitude(6.5630);
		groningen.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(groningen);
		WebServices.storeCustomerCards(1, "12345", "");
		MemberShipCardActivity wallet = wallet(null);
		ListView list = wallet.findViewById(R.id.membership_lv_item);
		Ui.waitFor(() -> text(list.getAdapter().getView(0, null, list), R.id.membership_lv_item_tv_distance).equals("0.4 km"));
		return wallet;
	}

	@Test
	public void distancesAreFromTheDevicesLocation() throws Exception {
		walletInGroningen();
	}

	@Test
	public void aFailedConnectionCheckRightAfterALocationFixIsReported() throws Exception {
		MemberShipCardActivity wallet = walletInGroningen();
		// locationUpdated is a private field, read by reflection; it must be true once the fix has
		// been applied.
		assertTrue((Boolean) ReflectionHelpers.getField(wallet, "locationUpdated"));
		// With the network removed, the progress dialog must close within the 3000 given to
		// Ui.waitFor, and the no-internet message must follow.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		wallet.ValidateConnection(true);
		Dialog progress = ShadowDialog.getLatestDialog();
		Ui.waitFor(() -> !progress.isShowing(), 3000);
		assertEquals(app.getString(R.string.no_internet_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aLongerListFromTheServiceReachesTheListOnlyWithItsViews() throws Exception {
		WebServices.storeCustomerCards(1, "8712345678906", "");
		wallet(null);
		// After the first wallet, only the service gets the second card.
		WebServices.storeCustomerCards(2, "8712345678901", "");
		ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		// Async tasks are queued in tasks instead of being run, so the fetch runs only when the
		// test takes it out.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			ListView list = Robolectric.buildActivity(MemberShipCardActivity.class).setup().get().findViewById(R.id.membership_lv_item);
			// Before the fetch runs, the list shows the one card from the first wallet.
			assertEquals(1, list.getAdapter().getCount());
			// Until the fetch's result reaches the screen, the list's adapter holds what the list was told of.
			tasks.remove().run();
			assertEquals(list.getCount(), list.getAdapter().getCount());
			// Idling the main looper delivers the fetch's result, and only then are two cards
			// listed.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, list.getAdapter().getCount());
		} finally {
			// The override is removed in finally so later tests run their tasks normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void eachCardPageShowsItsOwnRetailersLogo() throws Exception {
		WebServices.storeCustomerCards(1, "8712345678906", "");
		WebServices.storeCustomerCards(2, "12345", "");
		// This first wallet is opened only so that both cards are stored before the second wallet
		// is read.
		wallet(null);
		// The stored cards show first, in the service's order; the service's list, nearest first, replaces them.
		ViewPager pager = wallet(null).findViewById(R.id.membership_vp_image);
		// The static image loader's imageViews map links each image view to the address it was
		// given, which shows the logo each page asked for.
		Map<ImageView, String> shown = ReflectionHelpers.getField(BaseActivity.imageLoader, "imageViews");
		assertEquals(2, pager.getChildCount());
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			String barcode = text(page, R.id.membershipcard_flipper_front_tv_barcode_name);
			String logo = shown.get((ImageView) page.findViewById(R.id.membershipcard_flipper_front_iv_store));
			// Card 12345 belongs to retailer 2 and must have card-2's logo, and the other card, of
			// retailer 1, card-1's; the barcode and the logo form the failure message.
			assertTrue(barcode + " " + logo, logo.endsWith(barcode.equals("12345") ? "/images/card-2.png" : "/images/card-1.png"));
		}
	}
}
