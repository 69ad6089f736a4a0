/*
 * Tests the guest's viewed and scanned product history on the service. Before each test the sites
 * are loaded and a session is started without an account. history builds the screen and waits
 * until its list has an adapter or the empty text shows. row renders one row and returns a view's
 * text, or "" if that view is hidden, and entries returns the count from getHistory. The tests
 * cover paging ten entries at a time, date headers, opening a product, deleting in edit mode and
 * the empty state. They also check a next page joins the list only on the UI thread, paging
 * retries after a failed connection check, failed fetches are reported and a discount end date
 * carrying an offset shows.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;

import nl.telvavo.android.entity.Products;
import nl.telvavo.android.entity.ViewHistory;
import nl.telvavo.android.utilities.CommonStrings;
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
import org.robolectric.util.ReflectionHelpers;

/** The user's history of viewed and scanned products (ViewHistoryActivity). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Rule
	public Service service = new Service();

	@Before
	public void guest() throws Exception {
		BaseActivity.sitesArrayList = WebServices.getSites();
		WebServices.loginWithoutAccount();
	}

	private static ViewHistoryActivity history() {
		ViewHistoryActivity screen = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
		// Either condition ends the wait, so the same helper serves an empty and a filled history.
		Ui.waitFor(() -> ((ListView) screen.findViewById(R.id.view_history_lv_item)).getAdapter() != null
				|| screen.findViewById(R.id.history_tv_empty).getVisibility() == View.VISIBLE, 30000);
		return screen;
	}

	/** The history of twelve views of one product: a first page of ten, and two more. */
	private static ViewHistoryActivity twelveEntries() throws Exception {
		// Twelve entries are more than the first page of ten, so a second page of two stays to
		// load.
		for (int i = 0; i < 12; i++)
			WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_OPEN, 106, "");
		return history();
	}

	private static String row(ListView list, int position, int id) {
		TextView view = list.getAdapter().getView(position, null, list).findViewById(id);
		// A header that is hidden for a row reads as "", so a row without a date header gives an
		// empty string.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** The number of entries the service holds. */
	private static int entries() {
		try {
			// The int this call returns is used as the number of entries on the service.
			return WebServices.getHistory(new ArrayList<ViewHistory>(), 1, "");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theHistoryPagesByDateAndOpensAProduct() throws Exception {
		// Alternates 106 and 107; the last added (i = 11) is 107, which row 0 shows.
		for (int i = 0; i < 12; i++)
			WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_OPEN, i % 2 == 0 ? 106 : 107, "");
		ViewHistoryActivity screen = history();
		ListView list = screen.findViewById(R.id.view_history_lv_item);
		// Only the first page of ten is loaded at first.
		assertEquals(10, list.getAdapter().getCount());
		ArrayList<ViewHistory> entries = new ArrayList<ViewHistory>();
		WebServices.getHistory(entries, 1, "");
		// Row 0 carries the date header in "dd MMMM yyyy"; row 1 is from the same day, so it has
		// none.
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(entries.get(0).getViewdate()), row(list, 0, R.id.view_history_lv_item_tv_section));
		assertEquals("", row(list, 1, R.id.view_history_lv_item_tv_section));
		assertEquals("Ardent in-ear oordopjes", row(list, 0, R.id.view_history_lv_item_tv_title));
		// Selecting the last loaded row, 9, brings in the next page, giving 12.
		list.setSelection(9);
		Ui.waitFor(() -> list.getAdapter().getCount() == 12);
		SearchTest.click(list, 0);
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("107", next.getStringExtra("productid"));
		// The history screen also starts the detail screen with "from" set to 5.
		assertEquals(5, next.getIntExtra("from", 0));
	}

	@Test
	public void editModeDeletesAnEntryFromTheService() throws Exception {
		// Row 0 shows 107, the last added, and deleting it leaves 106, which was added as a scan.
		WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_SCAN, 106, "");
		WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_OPEN, 107, "");
		ViewHistoryActivity screen = history();
		ListView list = screen.findViewById(R.id.view_history_lv_item);
		screen.findViewById(R.id.header_ib_edit).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.view_history_lv_item_ib_delete).performClick();
		Ui.waitFor(() -> entries() == 1);
		assertEquals("Novix draadloze koptelefoon", row(list, 0, R.id.view_history_lv_item_tv_title));
		// The remaining entry is a scan, so its scanned marker shows.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.scanned_product).getVisibility());
	}

	@Test
	public void anEmptyHistorySaysSo() {
		ViewHistoryActivity screen = history();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.history_tv_empty).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.header_ib_edit).getVisibility());
	}

	@Test
	public void aNextPageJoinsTheListOnlyOnTheUiThread() throws Exception {
		ViewHistoryActivity screen = twelveEntries();
		ListView list = screen.findViewById(R.id.view_history_lv_item);
		ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		// AsyncTasks are queued here rather than run, so the test sets the order of background
		// work and main-thread work. The finally block restores the default executor for other
		// tests.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			screen.newLastItem(10);
			tasks.remove().run();
			shadowOf(Looper.getMainLooper()).idle();
			tasks.remove().run();
			// After both queued tasks have run, the list still has ten rows. The two new rows join
			// only when the main looper is idled.
			assertEquals(10, list.getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(12, list.getAdapter().getCount());
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void aFailedConnectionCheckLetsScrollingAskForTheNextPageAgain() throws Exception {
		ViewHistoryActivity screen = twelveEntries();
		ListView list = screen.findViewById(R.id.view_history_lv_item);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the connection check fails and an alert shows, and no rows are
		// added.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowAlertDialog.reset();
		screen.newLastItem(10);
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(10, list.getAdapter().getCount());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Once the network is back, the same request must load the next page, so the failed check
		// did not block later requests.
		screen.newLastItem(10);
		Ui.waitFor(() -> list.getAdapter().getCount() == 12);
	}

	@Test
	public void aProductThatCannotBeFetchedIsReportedAndNoEarlierOneOpens() throws Exception {
		WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_OPEN, 107, "");
		ViewHistoryActivity screen = history();
		// Product 106 is left in the static while the row for 107 is tapped, so opening 106 would
		// show the failure was not reported.
		ProductDetailActivity.productDetail = WebServices.getProduct(106, 1);
		Ui.tapReportsTheFailure(screen, R.id.view_history_lv_item);
	}

	@Test
	public void aDiscountWhoseEndDateCarriesAnOffsetShows() throws Exception {
		WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_OPEN, 108, "");
		ViewHistoryActivity screen = history();
		ListView list = screen.findViewById(R.id.view_history_lv_item);
		// Reads the screen's private entry list and changes its first product in place. row
		// renders a fresh view, so it sees the change.
		ArrayList<ViewHistory> entries = ReflectionHelpers.getField(screen, "viewhistoryArrayList");
		Products product = entries.get(0).getProducts();
		// Each ")/" in the end date gains "+0100" in front of it, so the date carries an offset.
		product.setDiscountenddate(product.getDiscountenddate().replace(")/", "+0100)/"));
		assertEquals("69,-", row(list, 0, R.id.view_history_lv_item_tv_newprice));
	}
}
