/*
 * Walks a card through the add and edit flows under Robolectric. A scanned or typed number leads
 * from the scanner to the retailer list, where a retailer is filtered and tapped or a store of
 * one's own is defined, and a confirmation dialog then leads to the wallet. Each screen is built
 * from the intent the previous one started, so the tests follow the same chain the app does.
 * Before each test a user is signed in through WebServices and the user id saved; after each test
 * the database is closed and the scanner's static hand-over fields are reset. The wallet's list is
 * compared with the cards CustomerCardManager returns, written as retailer name and barcode.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrario.android.zbar.scanner.ZBarFragment;

import java.util.ArrayList;
import java.util.List;

import nl.telvavo.android.bl.CustomerCardManager;
import nl.telvavo.android.database.DatabaseAdapter;
import nl.telvavo.android.entity.CustomerCards;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding and editing a card: the scanner (MemberShipCardScannerActivity), the retailer list
 * (RetailerListActivity) or a store of one's own (SelfDefineStoreActivity), and the wallet it ends in.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// The value loginUser returns is saved as userid; this runs before any screen is built,
		// since the card screens read it.
		Utils.SaveUserInformation(app, "userid", WebServices.loginUser(app, "klant@mail.example", "welkom01", "", "t", ""));
	}

	/** The scanner and the retailer list clear these hand-over statics when they close; here they stay open. */
	@After
	public void reset() {
		// Closed so the next test opens the database anew.
		DatabaseAdapter.closeDatabase();
		// These statics carry the number, the edit flag and the card between screens; left set,
		// one test's values would carry into the next.
		MemberShipCardScannerActivity.barcode = "";
		MemberShipCardScannerActivity.others = "";
		MemberShipCardScannerActivity.isedit = false;
		MemberShipCardScannerActivity.customerCards = null;
		MemberShipCardScannerActivity.customerCardRetailer = null;
	}

	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		// getNextStartedActivity consumes the intent, so each started screen can be taken only
		// once; the class name is checked before building it with setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static RetailerListActivity scan(MemberShipCardScannerActivity scanner, int type, String code) {
		((ZBarFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.scan_fragment)).getScanner().scan(type, code);
		// The started intent is only peeked here, leaving it for next() to consume.
		Ui.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		return retailers(next(scanner, RetailerListActivity.class));
	}

	private static RetailerListActivity retailers(ActivityController<RetailerListActivity> controller) {
		// The list screen is returned once Ui.waitFor has been given the condition that its list
		// has an adapter.
		ListView list = controller.get().findViewById(R.id.retailerlist_lv_item);
		Ui.waitFor(() -> list.getAdapter() != null);
		return controller.get();
	}

	/** Filters the list, taps the first retailer left and confirms: the dialog's message. */
	private static String choose(RetailerListActivity retailers, String filter) {
		((EditText) retailers.findViewById(R.id.retailerlist_et_filter)).setText(filter);
		// Position 1 is taken as the first retailer left after filtering; the first test filters
		// with "kLiK" and expects Klikstad, so the match ignores case.
		shadowOf((ListView) retailers.findViewById(R.id.retailerlist_lv_item)).performItemClick(1);
		return confirm();
	}

	private static String confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The message is read after the positive button is clicked; the dialog object still holds
		// it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return shadowOf(dialog).getMessage().toString();
	}

	/** The wallet the retailer list opens next, once it shows the service's cards: "retailer barcode" each. */
	private String wallet(RetailerListActivity retailers) {
		// The wallet's start may come after choose() returns, so it is peeked for until present.
		Ui.waitFor(() -> shadowOf(retailers).peekNextStartedActivity() != null);
		ListView list = next(retailers, MemberShipCardActivity.class).get().findViewById(R.id.membership_lv_item);
		// The list is read only after the latest dialog has closed.
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		List<String> shown = new ArrayList<String>();
		// The expected text is built from CustomerCardManager's cards, so its order follows what
		// that returns; the adapter must hold the same number of rows.
		for (CustomerCards card : CustomerCardManager.getCustomerCards(app))
			shown.add(card.getCustomerCardRetailer().getName() + " " + card.getBarcode());
		assertEquals(shown.size(), list.getAdapter().getCount());
		return String.join(", ", shown);
	}

	/** Opens the wallet with the service's card of Beeldwerk and taps Edit on its back: the scanner. */
	private MemberShipCardScannerActivity edit() throws Exception {
		// Stores a card on the service for retailer 1 with barcode 8712345678906 and no store name
		// of one's own.
		WebServices.storeCustomerCards(1, "8712345678906", "");
		MemberShipCardActivity wallet = Robolectric.buildActivity(MemberShipCardActivity.class).setup().get();
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// 201 is a numeric view id rather than an R.id resource; it is the Edit control on the
		// card's back.
		wallet.findViewById(201).performClick();
		return next(wallet, MemberShipCardScannerActivity.class).get();
	}

	@Test
	public void scannedCardIsStoredWithTheChosenRetailer() throws Exception {
		MemberShipCardScannerActivity scanner = Robolectric.buildActivity(MemberShipCardScannerActivity.class).setup().get();
		// Scanning with type 13 must lead to a confirmation that names the number and the retailer
		// left by the filter "kLiK".
		RetailerListActivity retailers = scan(scanner, 13, "8712345678906");
		assertEquals("Klantenkaart 8712345678906 toevoegen voor Klikstad?", choose(retailers, "kLiK"));
		assertEquals("Klikstad 8712345678906", wallet(retailers));
	}

	@Test
	public void typedCardIsStoredWithAStoreOfOnesOwn() throws Exception {
		MemberShipCardScannerActivity scanner = Robolectric.buildActivity(MemberShipCardScannerActivity.class).setup().get();
		EditText number = scanner.findViewById(R.id.membership_scanner_et_search_2);
		number.setText("4455");
		number.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Typing the number and pressing done opens the retailer list directly, without a scan.
		ActivityController<RetailerListActivity> list = next(scanner, RetailerListActivity.class);
		RetailerListActivity retailers = retailers(list);
		((View) retailers.findViewById(R.id.retailerlist_header_tv_title).getParent()).performClick();
		// The list is paused while the own-store screen is open and resumed after that screen
		// finishes; after the resume, the confirmation for Bakker Bart must be showing.
		list.pause();
		SelfDefineStoreActivity store = next(retailers, SelfDefineStoreActivity.class).get();
		((EditText) store.findViewById(R.id.self_define_store_et_value)).setText("Bakker Bart");
		// Done must finish the own-store screen.
		store.findViewById(R.id.header_ib_done).performClick();
		assertTrue(store.isFinishing());
		list.resume();
		assertEquals("Klantenkaart 4455 toevoegen voor Bakker Bart?", confirm());
		assertEquals("Bakker Bart 4455", wallet(retailers));
	}

	@Test
	public void editedCardReplacesTheOldOne() throws Exception {
		// Editing the Beeldwerk card by scanning 12345670 with type 8 and choosing Beeldwerk again
		// must leave the wallet with only the new barcode.
		RetailerListActivity retailers = scan(edit(), 8, "12345670");
		choose(retailers, "beeld");
		assertEquals("Beeldwerk 12345670", wallet(retailers));
	}

	@Test
	public void aCardTheServiceRefusesShowsTheFailureAndKeepsTheOldOne() throws Exception {
		// Done is pressed on the number field without typing anything, and the test expects the
		// service to refuse the resulting card.
		MemberShipCardScannerActivity scanner = edit();
		((EditText) scanner.findViewById(R.id.membership_scanner_et_search_2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		RetailerListActivity retailers = retailers(next(scanner, RetailerListActivity.class));
		choose(retailers, "beeld");
		String failed = app.getString(R.string.customer_card_failed_message);
		// String.valueOf turns a missing message into text, so the condition can be checked before
		// any dialog has a message.
		Ui.waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// No wallet is started after the refusal.
		assertNull(shadowOf(retailers).getNextStartedActivity());
		// The service's first card still has the old barcode.
		assertEquals("8712345678906", WebServices.getCustomerCard(app, "0", "0", 100000).get(0).getBarcode());
	}
}
