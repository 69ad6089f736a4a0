/*
 * Drives the reservation form reached from a product detail screen. Each test opens the detail
 * through the ProductDetailTest helpers, presses its reservation button, fills and submits the
 * form, then checks the alert the app shows and what happens after its button. The shared detail
 * state is reset before each test and closed after it through those same helpers.
 */
package nl.telvavo.android;

import static nl.telvavo.android.ProductDetailTest.detail;
import static nl.telvavo.android.ProductDetailTest.next;
import static nl.telvavo.android.ProductDetailTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reserving a product at the store of the detail screen (ProductReservationActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {

	@Rule
	public Service service = new Service();

	@Before
	public void sites() throws Exception {
		ProductDetailTest.reset();
	}

	@After
	public void leave() {
		ProductDetailTest.close();
	}

	/**
	 * Opens the detail for this product and site and presses its reservation button. It then
	 * returns the ProductReservationActivity that the click started, as next() hands it back.
	 */
	private static ProductReservationActivity form(int product, int site) throws Exception {
		ProductDetailActivity screen = detail(product, site);
		screen.findViewById(R.id.product_detail_btn_reservation).performClick();
		return next(screen, ProductReservationActivity.class);
	}

	/** Fills the form's fields (quantity, first, middle and last name, e-mail, phone) and submits it. */
	private static String submit(ProductReservationActivity form, String... values) {
		// Child view ids inside the user-detail layout, in the order the values are given, with id
		// 1 skipped. Fewer values fill only the first fields, so submit(form, "0") sets just the
		// quantity. Fields keep their text between calls on the same form: "0612" stays in the
		// phone field until a later call passes "" for it.
		int[] rows = { 0, 2, 3, 4, 5, 6 };
		for (int i = 0; i < values.length; i++)
			((EditText) form.findViewById(R.id.product_reservation_ll_user_detail).findViewById(rows[i])).setText(values[i]);
		form.findViewById(R.id.header_ib_submit).performClick();
		// The progress dialog shown while the form is sent is excluded, so the wait ends only on
		// the alert that carries the result.
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theServiceKeepsTheReservationAndItIsConfirmed() throws Exception {
		ProductReservationActivity form = form(106, 1);
		assertEquals("Novix draadloze koptelefoon", ProductDetailTest.text(form, R.id.product_reservation_tv_product_name));
		assertEquals("Beeldwerk Utrecht Centrum", ProductDetailTest.text(form, R.id.product_reservation_tv_store_name));
		// The middle name and phone are left empty and the form is still accepted.
		assertEquals("Je reservering is verstuurd.", submit(form, "3", "Anna", "", "Jansen", "anna@mail.example", ""));
		// The negative button of the confirmation closes the form.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());
		// Stock for the product near these coordinates is asked of the service again after the
		// reservation of 3.
		assertEquals("9", WebServices.getStock(106, "52.0907", "5.1214").get(0).getStock());
	}

	@Test
	public void theFormChecksQuantityPhoneAndEmail() throws Exception {
		ProductReservationActivity form = form(106, 1);
		// Only the quantity is filled, so its check is the one that answers first.
		assertEquals("Vul een aantal van minstens 1 in.", submit(form, "0"));
		// The e-mail "anna@" is invalid here too, but the four-digit phone is what gets reported.
		assertEquals("Vul een geldig telefoonnummer in van minstens 10 cijfers.", submit(form, "1", "Anna", "", "Jansen", "anna@", "0612"));
		// Clearing the phone leaves only the e-mail check failing.
		assertEquals("Vul een geldig e-mailadres in.", submit(form, "1", "Anna", "", "Jansen", "anna@", ""));
		// Every field passes the form's checks, so this message is the alert for the service
		// turning the request down.
		assertEquals("Reserveren is mislukt. Probeer het later opnieuw.", submit(form, "20", "Anna", "", "Jansen", "anna@mail.example", ""));
	}

	@Test
	public void aStoreWithoutClickAndCollectOffersACall() throws Exception {
		// Product 302 at site 3, whose store the test name says has no click-and-collect.
		ProductDetailActivity screen = detail(302, 3);
		screen.findViewById(R.id.product_detail_btn_reservation).performClick();
		assertEquals(screen.getString(R.string.reservation_unavailable_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The negative button of this alert starts the call intent checked below.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
	}
}
