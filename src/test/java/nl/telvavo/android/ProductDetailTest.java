/*
 * Tests the product and accessory detail screens and the full-screen viewer against the service.
 * It covers texts, prices and discount, the stock of the nearest store, route, call, webshop,
 * barcode, pager and videos, and how failed requests are reported. Before each test, reset puts
 * the screens' static state back. Every controller the helpers build goes into opened and is
 * destroyed after the test. open and openAccessory hand the product over through the screens'
 * static productDetail, then wait up to 30 seconds for the loading block to turn invisible. fetch
 * queues the AsyncTasks instead and runs them one by one, choosing for each request whether the
 * service URL is reachable.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import nl.telvavo.android.entity.ProductDetail;
import nl.telvavo.android.imageloader.FileCache;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The product detail screen: the product, its discount and pager, its stock and nearest stores. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	@Rule
	public Service service = new Service();

	@Before
	public void sites() throws Exception {
		reset();
	}

	@After
	public void leave() {
		// Being an @After method, it runs even when a test fails, so no screen and no timer
		// outlives its test.
		close();
	}

	/** The screens the helpers opened, which close after each test (their timers stop with them). */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static void close() {
		for (ActivityController<?> controller : opened)
			controller.destroy();
		// The list is emptied so a later close does not destroy the same controllers a second
		// time.
		opened.clear();
	}

	/**
	 * What the detail screens find when the app starts on them: the retailers loaded, no store
	 * handed over, the device in Utrecht, and a fresh image loader (whose cache thumbnails fills).
	 */
	static void reset() throws Exception {
		// The screens look up retailers in this static list, which is loaded from the service
		// here.
		BaseActivity.sitesArrayList = WebServices.getSites();
		BaseActivity.imageLoader = null;
		BaseActivity.camlatitude = 0;
		// These statics outlive a test within one JVM, so scan, back-navigation and
		// store-selection state from an earlier test is cleared.
		ProductDetailActivity.isscanned = ProductDetailActivity.isback = ProductAccessoryDetailActivity.isback = false;
		ProductDetailActivity.storeselected = ProductAccessoryDetailActivity.storeselected = 0;
		locate(52.0907, 5.1214);
	}

	/** Puts the device at the place, as its GPS would. */
	static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the listeners registered with the shadow
		// LocationManager and makes it the last known GPS location.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Enters the shop version of the store, as RetailerShopsActivity stores it. */
	static void shopVersion(String siteid, String storeid, String latitude, String longitude) {
		// The arrays are parallel: keys[i] is saved with values[i].
		String[] keys = { "siteid", "storeid", "storelatitude", "storelongitude" }, values = { siteid, storeid, latitude, longitude };
		for (int i = 0; i < keys.length; i++)
			Utils.SaveUserInformation(RuntimeEnvironment.getApplication(), keys[i], values[i]);
	}

	/** Puts a picture in the image cache for each video's thumbnail, which would come from YouTube. */
	static void thumbnails(String... videos) throws Exception {
		for (String video : videos) {
			// The cache file is found by the 700×700 image URL the screen will request, so the
			// loader finds the picture without fetching it.
			String url = Utils.imageURLForSize(RuntimeEnvironment.getApplication().getString(R.string.youtube_image_url, video), 700, 700);
			try (InputStream in = Service.class.getResourceAsStream("/nl/telvavo/stubserver/placeholder.png")) {
				// Files.copy without a replace option throws if the file exists, so each video may
				// be given only once per cache.
				Files.copy(in, new FileCache(RuntimeEnvironment.getApplication()).getFile(url).toPath());
			}
		}
	}

	/** The detail screen of the product as the search list opens it, once its stores are shown. */
	static ActivityController<ProductDetailActivity> open(int id, int site) throws Exception {
		return open(WebServices.getProduct(id, site));
	}

	static ActivityController<ProductDetailActivity> open(ProductDetail product) {
		ProductDetailActivity.productDetail = product;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productid", product.getId())
				.putExtra("from", 3);
		ActivityController<ProductDetailActivity> controller = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
		opened.add(controller);
		// The loading block turns invisible once the stores are shown. 30 seconds leaves room for
		// the screen's own requests to the service.
		Ui.waitFor(() -> controller.get().findViewById(R.id.product_detail_ll_loading).getVisibility() == View.INVISIBLE, 30000);
		return controller;
	}

	/** The accessory's detail screen as the accessories list opens it, once its stores are shown. */
	static ActivityController<ProductAccessoryDetailActivity> openAccessory(int id, int site) throws Exception {
		return openAccessory(WebServices.getProduct(id, site));
	}

	static ActivityController<ProductAccessoryDetailActivity> openAccessory(ProductDetail product) {
		ProductAccessoryDetailActivity.productDetail = product;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductAccessoryDetailActivity.class).putExtra("productid", product.getId());
		ActivityController<ProductAccessoryDetailActivity> controller = Robolectric.buildActivity(ProductAccessoryDetailActivity.class, intent).setup();
		opened.add(controller);
		Ui.waitFor(() -> controller.get().findViewById(R.id.product_detail_ll_loading).getVisibility() == View.INVISIBLE, 30000);
		return controller;
	}

	static ProductDetailActivity detail(int id, int site) throws Exception {
		return open(id, site).get();
	}

	/** Opens the screen that from started last, as Android would, checking it is of type screen. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Ui.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 30000);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Full class names are compared, so a wrong screen fails here rather than later as a cast
		// error.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Robolectric records started intents but does not launch them, so the intent is replayed
		// into a new controller.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Clicks the dialog's button and runs its listener. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs whatever the listener posted before the test reads the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theDetailShowsTheProductItsDiscountAndTheNearestStock() throws Exception {
		thumbnails("nvx40demo");
		ProductDetailActivity screen = detail(101, 1);
		assertEquals("Novix LED-tv 40 inch", text(screen, R.id.product_detail_tv_title));
		assertEquals("Full-HD, drie HDMI-aansluitingen", text(screen, R.id.product_detail_tv_description));
		assertEquals("Scherp beeld voor een scherpe prijs.", text(screen, R.id.product_detail_tv_introdescription));
		assertEquals(5, ((LinearLayout) screen.findViewById(R.id.product_detail_ll_rating)).getChildCount());
		assertEquals("399,-", text(screen, R.id.product_detail_tv_newprice));
		assertEquals("449,-", text(screen, R.id.product_detail_tv_oldprice));
		assertTrue(screen.findViewById(R.id.product_detail_ll_discount).isShown());
		// The countdown is filled in after the screen shows, so the test waits until the days
		// value is a number.
		Ui.waitFor(() -> text(screen, R.id.product_detail_tv_discountdate_days_value).matches("\\d+"));
		assertEquals("4 op voorraad bij Beeldwerk Utrecht Centrum", text(screen, R.id.product_detail_tv_stockno));
		assertTrue(text(screen, R.id.product_detail_tv_address).startsWith("Oudegracht  120\n3511 AW Utrecht"));
	}

	@Test
	public void theStockIsOfTheStoreNearestToTheDevice() throws Exception {
		// Moving the device before the screen opens makes another store the nearest one for this
		// product.
		locate(53.2194, 6.5665);
		assertEquals("4 op voorraad bij Beeldwerk Groningen", text(detail(108, 1), R.id.product_detail_tv_stockno));
	}

	@Test
	public void theStockTellsUnknownFromUnavailable() throws Exception {
		ActivityController<ProductDetailActivity> first = open(108, 1);
		// The nearest store has none of product 108, while for product 105 the stock is unknown,
		// and the two texts differ.
		assertEquals("Niet op voorraad bij Beeldwerk Utrecht Centrum", text(first.get(), R.id.product_detail_tv_stockno));
		first.pause();
		assertEquals("Voorraad bij Beeldwerk Utrecht Centrum onbekend", text(detail(105, 1), R.id.product_detail_tv_stockno));
	}

	@Test
	public void theCouponShowsTheCodeAsABarcode() throws Exception {
		ProductDetailActivity screen = detail(108, 1);
		screen.findViewById(R.id.product_detail_tv_barcode).performClick();
		assertEquals("8712345001087", text(screen, R.id.product_detail_tv_barcode_number));
		assertNotNull(((ImageView) screen.findViewById(R.id.product_detail_iv_barcode)).getDrawable());
	}

	@Test
	public void routeAndCallAskFirst() throws Exception {
		ProductDetailActivity screen = detail(108, 1);
		screen.findViewById(R.id.product_detail_tv_route).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		// The route's destination is the store's position, which matches the device position set
		// in reset.
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("&daddr=52.0907,5.1214"));
		screen.findViewById(R.id.product_detail_tv_contact).performClick();
		assertEquals("030-2301120", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent call = shadowOf(screen).getNextStartedActivity();
		// The dialled number loses its dash, so 030-2301120 becomes tel:0302301120, and it is
		// called without a dialer step.
		assertEquals(Intent.ACTION_CALL + " tel:0302301120", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void theWebshopButtonOpensTheProductPage() throws Exception {
		ProductDetailActivity screen = detail(108, 1);
		screen.findViewById(R.id.product_detail_btn_webshop).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("url").endsWith("/shop/108"));
	}

	@Test
	public void thePagerOpensFullScreenAtItsPage() throws Exception {
		thumbnails("nvx40demo");
		ProductDetailActivity screen = detail(101, 1);
		ViewPager pager = screen.findViewById(R.id.product_detail_vp_image);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		pager.findViewById(R.id.viewpager_item_iv_image).performClick();
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("index", 0));
		// The clicked page passes its index, 2. The pager holds 3 pages while the full-screen list
		// gets only the 2 images.
		assertEquals(2, FullScreenActivity.imagesArrayList.size());
	}

	private static View page(FragmentActivity screen, int position) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so a
		// page's view is found by its position.
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.full_screen_vp_videoimage + ":" + position).getView();
	}

	@Test
	public void eachVideoPagePlaysItsOwnVideo() throws Exception {
		thumbnails("nvxsmart5", "nvxsmart5cam");
		ProductDetail product = WebServices.getProduct(301, 3);
		FullScreenActivity.videosArrayList = product.getVideosArrayList();
		FullScreenActivity.imagesArrayList = product.getImages();
		// Starting at index 1 loads the second video in the player as soon as the screen opens.
		FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class).putExtra("index", 1)).setup().get();
		WebView player = screen.findViewById(R.id.full_screen_wv_player);
		assertTrue(shadowOf(player).getLastLoadedUrl().endsWith("/nvxsmart5cam"));
		screen.onBackPressed();
		// Each page's play button must load its own video, not the one already in the player.
		page(screen, 0).findViewById(R.id.full_screen_vp_item_iv_videoplay).performClick();
		assertTrue(shadowOf(player).getLastLoadedUrl().endsWith("/nvxsmart5"));
		page(screen, 1).findViewById(R.id.full_screen_vp_item_iv_videoplay).performClick();
		assertTrue(shadowOf(player).getLastLoadedUrl().endsWith("/nvxsmart5cam"));
	}

	@Test
	public void aZoomedImageKeepsThePagerStill() throws Exception {
		ProductDetail product = WebServices.getProduct(102, 1);
		FullScreenActivity.imagesArrayList = product.getImages();
		FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
		View image = page(screen, 0).findViewById(R.id.full_screen_vp_item_iv_image);
		ViewPager pager = screen.findViewById(R.id.full_screen_vp_videoimage);
		// Two short taps 100 ms apart, each lasting 50 ms, zoom the image.
		for (long time : new long[] { 0, 100 }) {
			image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		// While the image is zoomed, the pager returns false for a new touch, so it does not turn
		// pages.
		assertFalse(pager.onTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	/** Checks that the screen reported a failed fetch and shows its stock block with no store. */
	private static void noStore(Activity screen) {
		assertEquals(screen.getString(R.string.web_service_error), Ui.message());
		assertEquals(screen.getString(R.string.getstock_nocall), text(screen, R.id.product_detail_tv_stockno));
		assertFalse(screen.findViewById(R.id.product_detail_btn_location).isShown());
		assertFalse(screen.findViewById(R.id.product_detail_btn_reservation).isShown());
	}

	/**
	 * Opens the screen of the product, running its requests one at a time, with the service out of
	 * reach for each request that starts while failing holds.
	 */
	private static <T extends Activity> T fetch(Class<T> screen, String product, Predicate<Activity> failing) {
		ArrayDeque<Runnable> tasks = new ArrayDeque<>();
		// Queued AsyncTasks run only when the waiting loop below takes them out, one per poll.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// The service URL comes from this system property, so it is saved here to be restored
		// afterwards.
		String url = System.getProperty("telvavo.ws.url");
		try {
			ActivityController<T> controller = Robolectric.buildActivity(screen,
					new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("productid", product)).setup();
			opened.add(controller);
			// Each poll runs one queued task. Only when the queue is empty does it check whether
			// loading ended, so tasks queued by earlier tasks run too.
			Ui.waitFor(() -> {
				if (tasks.isEmpty())
					return controller.get().findViewById(R.id.product_detail_ll_loading).getVisibility() == View.INVISIBLE;
				// failing is tested against the screen's state just before each task starts, which
				// decides that one request's URL.
				System.setProperty("telvavo.ws.url", failing.test(controller.get()) ? "http://127.0.0.1:1/" : url);
				tasks.remove().run();
				return false;
			});
			return controller.get();
		} finally {
			// Restored even when the wait fails, so later tests reach the service and use the
			// normal executor.
			System.setProperty("telvavo.ws.url", url);
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	/** Fails each request that starts before the screen asks for its stores. */
	private static final Predicate<Activity> STOCK = screen -> ReflectionHelpers.getField(screen, "getStores") == null;

	@Test
	public void aStockRequestThatFailsIsReportedAndOffersNoStore() throws Exception {
		ProductDetailActivity.productDetail = WebServices.getProduct(108, 1);
		noStore(fetch(ProductDetailActivity.class, "108", STOCK));
		// No saved position again, so that only the first fix starts a stock request.
		Utils.SaveUserInformation(RuntimeEnvironment.getApplication(), "latitude", "");
		ProductAccessoryDetailActivity.productDetail = WebServices.getProduct(109, 1);
		noStore(fetch(ProductAccessoryDetailActivity.class, "109", STOCK));
	}

	@Test
	public void aStoreRequestThatFailsIsReported() throws Exception {
		ProductDetailActivity.productDetail = WebServices.getProduct(108, 1);
		// Negated, the stock requests succeed, while the store request and every request after it
		// fail.
		noStore(fetch(ProductDetailActivity.class, "108", STOCK.negate()));
		Utils.SaveUserInformation(RuntimeEnvironment.getApplication(), "latitude", "");
		ProductAccessoryDetailActivity.productDetail = WebServices.getProduct(109, 1);
		noStore(fetch(ProductAccessoryDetailActivity.class, "109", STOCK.negate()));
	}

	/** Checks that the screen shows the stock of its store, with the map and reservation buttons. */
	private static void store(Activity screen) {
		assertTrue(text(screen, R.id.product_detail_tv_stockno).endsWith("Beeldwerk Utrecht Centrum"));
		assertTrue(screen.findViewById(R.id.product_detail_btn_location).isShown());
		assertTrue(screen.findViewById(R.id.product_detail_btn_reservation).isShown());
	}

	/**
	 * With a saved position the screen starts a stock request and the first fix another. When only
	 * the first fails, the stores of the second show with their buttons.
	 */
	@Test
	public void theStoreButtonsShowWhenTheStoresComeAfterAFailedStockRequest() throws Exception {
		Utils.SaveUserInformation(RuntimeEnvironment.getApplication(), "latitude", "52.0907");
		Utils.SaveUserInformation(RuntimeEnvironment.getApplication(), "longitude", "5.1214");
		// Requests fail until the first error dialog appears, so only the first stock request
		// fails.
		Predicate<Activity> first = screen -> ShadowAlertDialog.getLatestAlertDialog() == null;
		ProductDetailActivity.productDetail = WebServices.getProduct(108, 1);
		store(fetch(ProductDetailActivity.class, "108", first));
		// The dialog is cleared so the accessory screen's first request fails as well.
		ShadowAlertDialog.reset();
		ProductAccessoryDetailActivity.productDetail = WebServices.getProduct(109, 1);
		store(fetch(ProductAccessoryDetailActivity.class, "109", first));
		// The accessory screen reported its own failed first request.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.web_service_error), Ui.message());
	}

	@Test
	public void anAccessoryWithoutDiscountShowsItsOwnPriceWithAnotherOneDiscountedBehindIt() throws Exception {
		// Product 108 is opened first, so a discounted product was shown just before. Product 109
		// must still show only its own price, with no discount block.
		openAccessory(108, 1);
		ProductAccessoryDetailActivity screen = openAccessory(109, 1).get();
		assertEquals("249,-", text(screen, R.id.product_detail_tv_newprice));
		assertFalse(screen.findViewById(R.id.product_detail_ll_discount).isShown());
	}

	@Test
	public void aVideoLinkWithoutAQueryShowsItsPageWithoutAThumbnail() throws Exception {
		ProductDetail product = WebServices.getProduct(101, 1);
		// The video link has no query part. Both screens must still give it a page, keeping three
		// pages.
		product.getVideosArrayList().get(0).setUrl("https://youtu.be/nvx40demo");
		ViewPager pager = open(product).get().findViewById(R.id.product_detail_vp_image);
		assertEquals(3, pager.getAdapter().getCount());
		pager = openAccessory(product).get().findViewById(R.id.product_detail_vp_image);
		assertEquals(3, pager.getAdapter().getCount());
	}

	/** Turns the device and checks that each pager page has its view again. */
	private static void turn(ActivityController<? extends FragmentActivity> controller, int pages) {
		// recreate destroys and rebuilds the activity as a turn of the device would. The pager's
		// fragments come back by tag and must get their views again.
		controller.recreate();
		for (int i = 0; i < pages; i++)
			assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.product_detail_vp_image + ":" + i).getView());
	}

	@Test
	public void thePagerPagesComeBackWhenTheDeviceTurns() throws Exception {
		thumbnails("nvx40demo");
		// Product 101 has three pager pages on both screens, and its video thumbnail was cached
		// just above.
		turn(open(101, 1), 3);
		turn(openAccessory(101, 1), 3);
	}
}
