/*
 * Exercises ScanProductActivity by feeding codes straight to the scanner of its ZBar fragment and
 * checking which screen it starts or which alert it shows. It also checks the strip of recent
 * scans, which is stored through DatabaseHelper. Setup signs a customer in, loads the sites into
 * BaseActivity's static list and empties the scanned table, so each strip holds only what its own
 * test inserts. Some tests swap AsyncTask's executor for a queue and change the telvavo.ws.url
 * system property between tasks to make one request fail at a chosen step.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrario.android.zbar.scanner.ZBarFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;

import nl.telvavo.android.database.DBProductEntity;
import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.ProductDetail;
import nl.telvavo.android.entity.ViewHistory;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Scanning codes in ScanProductActivity (through the scanner stand-in) and its strip of recent scans. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<ScanProductActivity> controller;

	@Before
	public void signIn() throws Exception {
		BaseActivity.sitesArrayList = WebServices.getSites();
		// The result of loginUser is saved as the user id, so later service calls run as this
		// customer.
		Utils.SaveUserInformation(app, "userid", WebServices.loginUser(app, "klant@mail.example", "welkom01", "", "t", ""));
		// The helper is created with the application before the static select and remove calls
		// below use it.
		DatabaseHelper.getInstance(app);
		// Removes the rows that SelectScanned(10) returns, which covers the at most three that any
		// test here inserts.
		for (DBProductEntity product : DatabaseHelper.SelectScanned(10))
			DatabaseHelper.RemoveScanned(product.getProductid());
	}

	private ScanProductActivity scanner() {
		// setup() takes the activity through create, start and resume. The controller is kept so a
		// test can pause and resume the screen later.
		controller = Robolectric.buildActivity(ScanProductActivity.class).setup();
		return controller.get();
	}

	/** The camera reads code, of ZBar symbol type; then the screen started next. */
	private static Intent scan(ScanProductActivity screen, int type, String code) {
		((ZBarFragment) screen.getSupportFragmentManager().findFragmentById(R.id.scan_fragment)).getScanner().scan(type, code);
		// Precedence makes this "a started activity, or a showing alert that is not a progress
		// dialog", waited on for up to 30 s. When only an alert appeared, the return value below
		// is null.
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void oneHitOpensTheProductAndRecordsAScan() throws Exception {
		BaseActivity.imageLoader = null;
		Intent next = scan(scanner(), 13, "8712345001087");
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("108", next.getStringExtra("productid"));
		assertTrue(ProductDetailActivity.isscanned);
		ArrayList<ViewHistory> history = new ArrayList<ViewHistory>();
		WebServices.getHistory(history, 1, "");
		assertEquals("108 2", history.get(0).getProducts().getId() + " " + history.get(0).getType());
		// The detail records the scan with the product's picture once that has loaded.
		ActivityController<ProductDetailActivity> detail = Robolectric.buildActivity(ProductDetailActivity.class, next).setup();
		// The scan is stored by the detail screen, not the scanner, so the test waits until that
		// row appears.
		Ui.waitFor(() -> DatabaseHelper.SelectScanned(10).size() == 1, 30000);
		assertNotNull(DatabaseHelper.SelectScanned(10).get(0).getImage());
		detail.destroy();
	}

	@Test
	public void severalHitsOpenTheResults() {
		// A code that matches several products opens the result list. The raw code is passed on as
		// "scan".
		Intent next = scan(scanner(), 128, "87123450010");
		assertEquals(SearchProductsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("87123450010", next.getStringExtra("scan"));
	}

	@Test
	public void otherCodesOpenTheirPage() {
		ScanProductActivity screen = scanner();
		// A code that is the service URL plus "shop/101" opens the web view, flagged as a product
		// page.
		Intent next = scan(screen, 64, System.getProperty("telvavo.ws.url") + "shop/101");
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isproduct", false));
		// The screen is paused and resumed between codes, as leaving and coming back would do,
		// before the next code is read.
		controller.pause().resume();
		next = scan(screen, 64, "mailto:winkel@mail.example?subject=Vraag");
		// The mailto code starts an intent that wraps another in EXTRA_INTENT. The recipient is
		// read from that inner intent.
		assertEquals("winkel@mail.example", ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		controller.pause().resume();
		// The part after "winkelversie-" becomes the retailer short name handed to
		// RetailerShopsActivity.
		next = scan(screen, 64, "winkelversie-KS");
		assertEquals(RetailerShopsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("KS", next.getStringExtra(RetailerShopsActivity.ARGUMENT_RETAILER_SHORT));
	}

	@Test
	public void noHitSaysSoAndTheStripStillOpensItsProduct() {
		DatabaseHelper.InsertScanned("106", "1", "129.00", "0.00", null);
		ScanProductActivity screen = scanner();
		// Null means the unknown code started nothing and only the alert checked next was shown.
		assertEquals(null, scan(screen, 13, "8712345009999"));
		assertEquals(app.getString(R.string.no_product), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ProductDetailTest.press(DialogInterface.BUTTON_NEGATIVE);
		((LinearLayout) screen.findViewById(R.id.scan_ll_product)).getChildAt(0).performClick();
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("106", next.getStringExtra("productid"));
	}

	@Test
	public void aSwipeRemovesTheSwipedRecentScanOnly() {
		DatabaseHelper.InsertScanned("106", "1", "129.00", "0.00", null);
		DatabaseHelper.InsertScanned("107", "1", "39.95", "0.00", null);
		DatabaseHelper.InsertScanned("108", "1", "79.00", "0.00", null);
		ScanProductActivity screen = scanner();
		LinearLayout strip = (LinearLayout) screen.findViewById(R.id.scan_ll_product);
		// Inserted as 106, 107, 108, the strip lists the newest first, so child 0 is 108. Swiping
		// it up 300 px removes it and leaves [107, 106].
		swipe(screen, strip.getChildAt(0), -300);
		assertEquals("[107, 106]", scanned());
		// The next item, after the one swiped away.
		swipe(screen, strip.getChildAt(1), 300);
		assertEquals("[106]", scanned());
		// A touch on the last item, then a swipe over the scanner, removes nothing.
		swipe(screen, strip.getChildAt(2), 0);
		swipe(screen, screen.findViewById(R.id.scan_ll_scanner), -300);
		assertEquals("[106]", scanned());
	}

	/** A finger down on the middle of view and up dy pixels lower. */
	private static void swipe(ScanProductActivity screen, View view, int dy) {
		// Idling runs the pending layout, so the location and size read next are set.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// Down, a move halfway and up, at event times 0, 50 and 100 ms, all at the view's centre
		// column.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	private static String scanned() {
		ArrayList<String> ids = new ArrayList<String>();
		for (DBProductEntity product : DatabaseHelper.SelectScanned(10))
			ids.add(product.getProductid());
		// Ids in the order SelectScanned returns them, for example "[107, 106]".
		return ids.toString();
	}

	@Test
	public void theStripShowsTheLowerPriceSplitAtItsPoint() {
		// For 106 the second price, 99.00, is lower and is the one shown. For 107 it is 0.00, and
		// the strip shows 150.50 as "150," with "50" in the smaller field.
		DatabaseHelper.InsertScanned("106", "1", "129.00", "99.00", null);
		DatabaseHelper.InsertScanned("107", "1", "150.50", "0.00", null);
		ScanProductActivity screen = scanner();
		LinearLayout strip = (LinearLayout) screen.findViewById(R.id.scan_ll_product);
		// Child 0 is the newer row, 107.
		assertEquals("150,", text(strip.getChildAt(0), R.id.scanned_product_tv_product_price));
		assertEquals("50", text(strip.getChildAt(0), R.id.scanned_product_tv_product_price_small));
		// A whole price is shown as "99,-" with nothing split off.
		assertEquals("99,-", text(strip.getChildAt(1), R.id.scanned_product_tv_product_price));
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	@Test
	public void aTextWithTheSiteAddressThatIsNoUrlLeavesTheScreenOpen() {
		ScanProductActivity screen = scanner();
		((ZBarFragment) screen.getSupportFragmentManager().findFragmentById(R.id.scan_fragment)).getScanner()
				.scan(64, "Bekijk http://telvavo.nl/p/108");
		// Nothing here waits for a background task, so after the main looper is idle the screen
		// must still be open with no started activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aFailedDetailOpensNoOldProductAndTheStripStillOpensItsProduct() throws Exception {
		DatabaseHelper.InsertScanned("106", "1", "129.00", "0.00", null);
		ScanProductActivity screen = scanner();
		// Product 101 is placed in the static detail so that a failed lookup showing a stale
		// product would be caught by the checks below.
		ProductDetail old = WebServices.getProduct(101, 1);
		ProductDetailActivity.productDetail = old;
		ArrayDeque<Runnable> tasks = new ArrayDeque<>();
		// Background tasks now wait in this queue until run() executes them.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		String url = System.getProperty("telvavo.ws.url");
		try {
			// One hit (product 108), whose detail then fails.
			((ZBarFragment) screen.getSupportFragmentManager().findFragmentById(R.id.scan_fragment)).getScanner().scan(13, "8712345001087");
			// The first two tasks run against the real service. The URL then points at port 1 on
			// the loopback address, so the task after the switch fails.
			run(tasks, 2);
			System.setProperty("telvavo.ws.url", "http://127.0.0.1:1/");
			run(tasks, 1);
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertEquals(app.getString(R.string.no_product), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// The same from the strip.
			ProductDetailActivity.productDetail = old;
			((LinearLayout) screen.findViewById(R.id.scan_ll_product)).getChildAt(0).performClick();
			// The strip click with the unreachable URL starts nothing either.
			run(tasks, 2);
			assertNull(shadowOf(screen).getNextStartedActivity());
			// With the URL restored, a second click on the same row runs its tasks against the
			// real service.
			System.setProperty("telvavo.ws.url", url);
			((LinearLayout) screen.findViewById(R.id.scan_ll_product)).getChildAt(0).performClick();
			run(tasks, 2);
		} finally {
			// Restoring both the property and the executor in finally keeps later tests on the
			// real URL and the normal executor, even when an assertion fails.
			System.setProperty("telvavo.ws.url", url);
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("106", next.getStringExtra("productid"));
		// The static detail now holds 106, not the 101 set before.
		assertEquals("106", ProductDetailActivity.productDetail.getId());
	}

	/** Runs the next n of the app's AsyncTasks, each with what it posts to the main thread. */
	private static void run(ArrayDeque<Runnable> tasks, int n) {
		for (int i = 0; i < n; i++) {
			// Idling first lets main-thread work queue its task. remove() throws when fewer than n
			// tasks are queued. The second idle delivers what the task posted.
			shadowOf(Looper.getMainLooper()).idle();
			tasks.remove().run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
