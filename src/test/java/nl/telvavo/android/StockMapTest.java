/*
 * Tests the two stock maps opened from a product detail screen and an accessory detail screen,
 * using ProductDetailTest's helpers to set up data, open the detail and build the screen it
 * starts. map() reaches the GoogleMap through the fragment with id map. tap() turns a marker's
 * position into a screen point and sends a touch there, and hue() reads a marker's icon colour.
 * Markers are told apart by their snippet text, "lat/lng: (latitude,longitude)". The tests check
 * marker colours, list rows, the store handed back to the detail screen, failures reported while
 * the service is out of reach, and markers kept across a recreate.
 */
package nl.telvavo.android;

import static nl.telvavo.android.ProductDetailTest.next;
import static nl.telvavo.android.ProductDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.telvavo.android.entity.Stocks;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The stock maps of the detail screens (ProductMapActivity, MapActivity). */
@RunWith(RobolectricTestRunner.class)
public class StockMapTest {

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

	private static GoogleMap map(FragmentActivity screen) {
		// Looks the fragment up on every call, so after a recreate it returns the current map.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Taps the map where the marker of the store at latitude is. */
	private static void tap(FragmentActivity screen, String latitude) {
		for (Marker marker : map(screen).getMarkers()) {
			// Matching on a prefix lets a caller give only the latitude. Every marker whose
			// snippet starts with it is tapped.
			if (marker.getSnippet().startsWith("lat/lng: (" + latitude)) {
				Point point = map(screen).getProjection().toScreenLocation(marker.getPosition());
				View view = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
				// A down at time 0 and an up 10 ms later at the same pixel form a single tap on
				// the map view. The arguments are downTime, eventTime, action, x, y and metaState.
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
			}
		}
	}

	@Test
	public void theStockMapColoursListsAndReturnsTheChosenStore() throws Exception {
		// The controller is kept so the detail can be resumed once the map has returned a store.
		ActivityController<ProductDetailActivity> detail = ProductDetailTest.open(108, 1);
		detail.get().findViewById(R.id.product_detail_ll_stock).performClick();
		ProductMapActivity screen = next(detail.get(), ProductMapActivity.class);
		Map<String, Float> hues = new HashMap<String, Float>();
		for (Marker marker : map(screen).getMarkers())
			hues.put(marker.getSnippet(), marker.getIcon().hue);
		assertEquals(BitmapDescriptorFactory.HUE_RED, hues.get("lat/lng: (52.0907,5.1214)"), 0);
		// This store is green here and turns violet in the empty-stock test once its stock string
		// is cleared.
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, hues.get("lat/lng: (53.2145,6.5668)"), 0);
		assertEquals(BitmapDescriptorFactory.HUE_VIOLET, hues.get("lat/lng: (52.0291,5.0814)"), 0);
		assertEquals("Webshop: 10 op voorraad", text(screen, R.id.product_map_tv_stock));
		tap(screen, "52.1143");
		// Tapping the marker fills the callout with that store's name.
		assertEquals("Beeldwerk Utrecht Overvecht", text(screen, R.id.map_callout_shop_title_tv));
		screen.findViewById(R.id.listandmap_btn_list).performClick();
		ListView list = screen.findViewById(R.id.product_map_lv_item);
		// Asks the adapter for row 1 directly, so the list needs no layout pass.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Beeldwerk Groningen", ((TextView) row.findViewById(R.id.product_map_lv_item_tv_store_name)).getText().toString());
		assertEquals("4 op voorraad", ((TextView) row.findViewById(R.id.product_map_lv_item_tv_stock)).getText().toString());
		row.findViewById(R.id.product_map_lv_item_go).performClick();
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(ShopDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The chosen store reaches ShopDetailActivity through its static stores field, not through
		// the intent.
		assertEquals("Beeldwerk Groningen", ShopDetailActivity.stores.getName());
		screen.findViewById(R.id.listandmap_btn_map).performClick();
		// The callout still belongs to the store tapped earlier, so selecting it finishes the map
		// with that store.
		screen.findViewById(R.id.map_callout_shop_select_tv).performClick();
		assertTrue(screen.isFinishing());
		detail.pause().resume();
		// On resume the detail shows the stock of the store picked on the map.
		assertEquals("2 op voorraad bij Beeldwerk Utrecht Overvecht", text(detail.get(), R.id.product_detail_tv_stockno));
	}

	@Test
	public void theAccessoryDetailGetsTheStoreChosenOnItsMap() throws Exception {
		ActivityController<ProductAccessoryDetailActivity> accessory = ProductDetailTest.openAccessory(109, 1);
		accessory.get().findViewById(R.id.product_detail_btn_location).performClick();
		MapActivity screen = next(accessory.get(), MapActivity.class);
		tap(screen, "52.1143");
		screen.findViewById(R.id.listandmap_btn_list).performClick();
		// The screen switches to the list and back before selecting, so the callout is expected to
		// survive the switch.
		screen.findViewById(R.id.listandmap_btn_map).performClick();
		screen.findViewById(R.id.map_callout_shop_select_tv).performClick();
		assertFalse(ProductDetailActivity.isback);
		accessory.pause().resume();
		// For an accessory the stock is not known, so the detail names the store and says the
		// stock is unknown.
		assertEquals("Voorraad bij Beeldwerk Utrecht Overvecht onbekend", text(accessory.get(), R.id.product_detail_tv_stockno));
	}

	private static float hue(FragmentActivity screen, String snippet) {
		for (Marker marker : map(screen).getMarkers())
			if (marker.getSnippet().equals(snippet))
				return marker.getIcon().hue;
		// Fails the test at once when no marker has exactly this snippet.
		throw new AssertionError("no marker at " + snippet);
	}

	@Test
	public void aStoreWithAnEmptyStockIsMarkedAsOneWithoutStockOnBothMaps() throws Exception {
		ActivityController<ProductDetailActivity> detail = ProductDetailTest.open(108, 1);
		// Reads the detail's private stock list and blanks the stock of store "14" before either
		// map is opened, so both maps build their markers from the edited list.
		ArrayList<Stocks> stocks = ReflectionHelpers.getField(detail.get(), "stocksArrayList");
		for (Stocks stock : stocks)
			if (stock.getStoreid().equals("14"))
				stock.setStock("");
		detail.get().findViewById(R.id.product_detail_ll_stock).performClick();
		// An empty stock string must give the same violet as a store shown without stock, on both
		// maps.
		assertEquals(BitmapDescriptorFactory.HUE_VIOLET, hue(next(detail.get(), ProductMapActivity.class), "lat/lng: (53.2145,6.5668)"), 0);
		detail.get().findViewById(R.id.product_detail_btn_location).performClick();
		assertEquals(BitmapDescriptorFactory.HUE_VIOLET, hue(next(detail.get(), MapActivity.class), "lat/lng: (53.2145,6.5668)"), 0);
	}

	@Test
	public void aStoreThatCannotBeFetchedIsReportedAndOpensNoDetailOnBothMaps() throws Exception {
		ActivityController<ProductDetailActivity> detail = ProductDetailTest.open(108, 1);
		detail.get().findViewById(R.id.product_detail_ll_stock).performClick();
		ProductMapActivity stock = next(detail.get(), ProductMapActivity.class);
		detail.get().findViewById(R.id.product_detail_btn_location).performClick();
		// Both maps are opened before anything goes out of reach. Only the location map gets a
		// marker tap.
		MapActivity location = next(detail.get(), MapActivity.class);
		tap(location, "52.1143");
		Ui.outOfReach(() -> {
			for (FragmentActivity screen : new FragmentActivity[] { stock, location }) {
				// Clears earlier dialogs, so that message() reads the error raised by this screen
				// and not by the one before it.
				ShadowAlertDialog.reset();
				screen.findViewById(R.id.map_callout_shop_next_iv).performClick();
				assertEquals(screen.getString(R.string.web_service_error), Ui.message());
				assertEquals(null, shadowOf(screen).getNextStartedActivity());
			}
		});
	}

	@Test
	public void aFailedConnectionCheckAfterALocationFixIsReported() throws Exception {
		ActivityController<ProductDetailActivity> detail = ProductDetailTest.open(108, 1);
		detail.get().findViewById(R.id.product_detail_btn_location).performClick();
		MapActivity screen = next(detail.get(), MapActivity.class);
		// The fix is given before the tap and the network is removed after it, so only the
		// connection check on the next tap fails.
		ProductDetailTest.locate(52.1, 5.1);
		tap(screen, "52.1143");
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.map_callout_shop_next_iv).performClick();
		assertEquals(screen.getString(R.string.no_internet_message), Ui.message());
		// Reads the static field of Utils to check that no progress dialog is left after the
		// failure.
		assertEquals(null, ReflectionHelpers.getStaticField(Utils.class, "progressDialog"));
	}

	/** Opens the map the detail screen started last, turns the device and checks it stays, all markers shown. */
	private static <T extends FragmentActivity> void turn(Activity from, Class<T> screen) {
		// Builds the screen from the intent the detail started last. recreate() then replays a
		// rotation on it.
		ActivityController<T> map = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
		map.recreate();
		assertEquals(null, shadowOf(map.get()).getNextStartedActivity());
		// The map must show its five markers again after the recreate, and must start no other
		// screen.
		assertEquals(5, map(map.get()).getMarkers().size());
		// Destroys the map, so it does not stay around when the test turns the next one.
		map.destroy();
	}

	@Test
	public void bothMapsKeepTheirStoresWhenTheDeviceTurns() throws Exception {
		ActivityController<ProductDetailActivity> detail = ProductDetailTest.open(108, 1);
		detail.get().findViewById(R.id.product_detail_ll_stock).performClick();
		turn(detail.get(), ProductMapActivity.class);
		detail.get().findViewById(R.id.product_detail_btn_location).performClick();
		turn(detail.get(), MapActivity.class);
	}
}
