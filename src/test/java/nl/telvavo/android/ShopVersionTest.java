/*
 * Tests the shop version, where the app is narrowed to one retailer's stores, under Robolectric.
 * setUp logs a user in on the local server, saves the userid and simulates a fix in Utrecht.
 * inShopVersion writes the store preferences and sets RetailMode on the server, and retailMode
 * reads it back from the application settings as JSON text. Tests enter the mode from a scanned
 * code, change store from MyPlux, leave through its checkbox, and check the narrowed folders,
 * stores and categories; others check the reports when the city or store fetch cannot reach the
 * server. next and filled wait for asynchronous work before reading intents and lists.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrario.android.zbar.scanner.ZBarFragment;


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
import org.robolectric.shadows.ShadowDialog;

/** The shop version: entering it, choosing another store, leaving it, and what it narrows. */
@RunWith(RobolectricTestRunner.class)
public class ShopVersionTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BaseActivity.sitesArrayList = WebServices.getSites();
		// Saving the result of loginUser as userid makes the screens treat the user as logged in
		// for every test.
		Utils.SaveUserInformation(app, "userid", WebServices.loginUser(app, "klant@mail.example", "welkom01", "", "t", ""));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.1143);
		here.setLongitude(5.1097);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** The shop version of store 31 (Belwinkel Utrecht), as RetailerShopsActivity stores it. */
	private void inShopVersion() throws Exception {
		// These preferences are written together with setRetailMode, so the app's saved store and
		// the server's RetailMode agree on site 3 and store 31.
		String[][] prefs = { { "siteid", "3" }, { "storeid", "31" }, { "storename", "Belwinkel Utrecht" }, { "storelatitude", "52.0915" },
				{ "storelongitude", "5.1170" } };
		for (String[] pref : prefs)
			Utils.SaveUserInformation(app, pref[0], pref[1]);
		WebServices.setRetailMode("3", "31");
	}

	private String retailMode() throws Exception {
		// optJSONObject gives null when RetailMode is missing or not an object, and String.valueOf
		// turns that into "null", the value expected after leaving the shop version.
		return String.valueOf(WebServices.getApplicationSettings().optJSONObject("RetailMode"));
	}

	private Intent next(Activity screen) {
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	private ListView filled(Activity screen, int id) {
		ListView list = screen.findViewById(id);
		// A list counts as filled once an adapter is set and the latest dialog, taken as the
		// loading dialog, is no longer showing.
		Ui.waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	private String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void scannedCodeListsTheRetailersStoresFromHereAndEntersOne() throws Exception {
		ScanProductActivity scan = Robolectric.buildActivity(ScanProductActivity.class).setup().get();
		((ZBarFragment) scan.getSupportFragmentManager().findFragmentById(R.id.scan_fragment)).getScanner().scan(64, "winkelversie-BW");
		RetailerShopsActivity shops = Robolectric.buildActivity(RetailerShopsActivity.class, next(scan)).setup().get();
		ListView list = filled(shops, R.id.activity_retailer_shops_lv);
		// By city; within a city the nearest first, measured from the device.
		String[] cities = { "Groningen", "Nieuwegein", "Utrecht", "Utrecht", "Utrecht" };
		for (int i = 0; i < cities.length; i++)
			assertEquals(cities[i], row(list, i, R.id.row_retailer_shop_city_tv));
		// Row 2, the first Utrecht row, is Zamenhofdreef 30 at 0.0 km from the fix, which is why
		// it comes first among Utrecht's stores.
		assertEquals("Zamenhofdreef  30", row(list, 2, R.id.row_retailer_shop_street_tv));
		assertEquals("0.0 km", row(list, 2, R.id.row_retailer_shop_distance_tv));
		shadowOf(list).performItemClick(2);
		assertEquals(MainActivity.class.getName(), next(shops).getComponent().getClassName());
		// Choosing that row sets RetailMode on the server to site 1, store 12, and saves the
		// store's name.
		assertEquals("{\"SiteId\":\"1\",\"StoreId\":\"12\"}", retailMode());
		assertEquals("Beeldwerk Utrecht Overvecht", Utils.RetrieveUserInformation(app, "storename"));
	}

	@Test
	public void myPluxRowChoosesAnotherCityAndStore() throws Exception {
		inShopVersion();
		MyPluxActivity plux = Robolectric.buildActivity(MyPluxActivity.class).setup().get();
		// The MyPlux rows are found by the ids 22 and 23; row 22 shows the store name saved by
		// inShopVersion.
		assertEquals("Belwinkel Utrecht", ((TextView) plux.findViewById(22).findViewById(R.id.shop_version_lv_item_tv_title)).getText());
		plux.findViewById(22).performClick();
		CityStoresVersionActivity choose = Robolectric.buildActivity(CityStoresVersionActivity.class, next(plux)).setup().get();
		ListView cities = filled(choose, R.id.city_stores_version_city_lv_item);
		assertEquals("Zeist", row(cities, 3, R.id.city_stores_version_lv_item_tv_title));
		shadowOf(cities).performItemClick(3);
		ListView stores = filled(choose, R.id.city_stores_version_shop_lv_item);
		// A store of Zeist is ticked here; the rest of the test checks that this tick does not
		// carry over to the next city.
		shadowOf(stores).performItemClick(0);
		// The user goes back and takes another city: its list starts with no store ticked.
		Object zeist = stores.getAdapter();
		choose.onBackPressed();
		shadowOf(cities).performItemClick(0);
		Ui.waitFor(() -> stores.getAdapter() != zeist);
		assertEquals("Beeldwerk Groningen", row(stores, 0, R.id.city_stores_version_lv_item_tv_title));
		View tick = stores.getAdapter().getView(0, null, stores).findViewById(R.id.city_stores_version_lv_item_iv_tick);
		assertEquals(View.GONE, tick.getVisibility());
		// With no store ticked, the submit button stays disabled.
		assertFalse(choose.findViewById(R.id.header_ib_submit).isEnabled());
		shadowOf(stores).performItemClick(1);
		choose.findViewById(R.id.header_ib_submit).performClick();
		assertEquals(MainActivity.class.getName(), next(choose).getComponent().getClassName());
		// Ticking Groningen's second store and submitting sets RetailMode to site 3, store 34.
		assertEquals("{\"SiteId\":\"3\",\"StoreId\":\"34\"}", retailMode());
	}

	@Test
	public void myPluxCheckboxLeavesTheShopVersion() throws Exception {
		inShopVersion();
		MyPluxActivity plux = Robolectric.buildActivity(MyPluxActivity.class).setup().get();
		((CheckBox) plux.findViewById(23)).setChecked(false);
		assertEquals(MainActivity.class.getName(), next(plux).getComponent().getClassName());
		assertEquals("null", retailMode());
		assertEquals("", Utils.RetrieveUserInformation(app, "siteid"));
	}

	@Test
	public void shopVersionNarrowsFoldersStoresAndCategoriesToTheRetailer() throws Exception {
		inShopVersion();
		DiscountFoldersActivity folders = Robolectric.buildActivity(DiscountFoldersActivity.class,
				new Intent(app, DiscountFoldersActivity.class).putExtra("reload", true)).setup().get();
		// Its one folder opens directly.
		assertEquals("503", next(folders).getStringExtra("id"));
		// The folders screen finishes itself once it has handed the folder on.
		assertTrue(folders.isFinishing());
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		shop.findViewById(R.id.listandmap_btn_list).performClick();
		shadowOf(filled(shop, R.id.city_lv_item)).performItemClick(3);
		ListView stores = filled(shop, R.id.shop_lv_item);
		// In the shop version Utrecht's list has only two rows, with the retailer's store in row
		// 1.
		assertEquals(2, stores.getAdapter().getCount());
		assertEquals("Belwinkel Utrecht", row(stores, 1, R.id.shop_lv_item_tv_title));
		SearchProductCategoriesActivity tree = Robolectric.buildActivity(SearchProductCategoriesActivity.class).setup().get();
		// The category tree is expected to open at the retailer's category Telefonie; the title is
		// polled since it is set after setup returns.
		Ui.waitFor(() -> ((TextView) tree.findViewById(R.id.header_tv_title)).getText().equals("Telefonie"));
	}

	@Test
	public void citiesOutOfReachAreTriedThreeTimesThenReported() {
		// The activity is held in an array because a lambda cannot assign a local variable;
		// outOfReach builds it while the requests fail.
		CityStoresVersionActivity[] choose = new CityStoresVersionActivity[1];
		// The connection check, then three requests.
		Ui.outOfReach(() -> choose[0] = Robolectric.buildActivity(CityStoresVersionActivity.class).setup().get(), 4);
		assertEquals(app.getString(R.string.web_service_error), Ui.message());
		// No adapter on the city list means nothing was shown after the failures.
		assertNull(((ListView) choose[0].findViewById(R.id.city_stores_version_city_lv_item)).getAdapter());
	}

	@Test
	public void aCitysStoresOutOfReachAreReportedAndNoEarlierCitysShown() {
		CityStoresVersionActivity choose = Robolectric.buildActivity(CityStoresVersionActivity.class).setup().get();
		ListView cities = filled(choose, R.id.city_stores_version_city_lv_item);
		shadowOf(cities).performItemClick(3);
		ListView stores = filled(choose, R.id.city_stores_version_shop_lv_item);
		choose.onBackPressed();
		// Only the Groningen tap runs out of reach; the alert dialogs are reset first so
		// Ui.message reads the error of this tap.
		Ui.outOfReach(() -> {
			ShadowAlertDialog.reset();
			shadowOf(cities).performItemClick(0);
			assertEquals(app.getString(R.string.web_service_error), Ui.message());
		});
		// Zeist's stores are not offered as Groningen's.
		assertTrue(cities.isShown());
		assertFalse(stores.isShown());
	}
}
