/*
 * Tests the map and city list of ShopActivity under Robolectric against the local server. setUp
 * runs AsyncTasks inline, loads the sites, resets the static camera latitude and chosen store,
 * simulates a GPS fix in Utrecht, and waits until the activity has saved a latitude. Map tests
 * move the camera of the GoogleMap held by the map fragment, let it settle, then tap a projected
 * point and read the callout. List tests switch to the list, open a city and then a store, and
 * read ShopDetailActivity.stores to see which store was chosen. Failure tests point telvavo.ws.url
 * at an unreachable port or remove the network, then check the reported message.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** ShopActivity: the stores on the map around the camera, and the stores by city. */
@RunWith(RobolectricTestRunner.class)
public class ShopMapTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();
	private ShopActivity shop;

	@Before
	public void setUp() throws Exception {
		// The tasks run one by one as they are started, so no store fetch of the start-up ends
		// after a camera move of the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BaseActivity.sitesArrayList = WebServices.getSites();
		// camlatitude and stores are static; zeroing them keeps a camera position or a chosen
		// store from an earlier test out of this one.
		BaseActivity.camlatitude = 0;
		ShopDetailActivity.stores = null;
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.1143);
		here.setLongitude(5.1097);
		// The fix is set before the activity is built, and the wait after the build holds until
		// the activity has stored a latitude, so every test starts with the location known.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		Ui.waitFor(() -> !Utils.RetrieveUserInformation(app, "latitude").isEmpty());
	}

	private GoogleMap map() {
		return ((SupportMapFragment) shop.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The user moves the map there; it settles and rests half a second. */
	private void moveTo(double latitude, double longitude, float zoom) {
		// Tilt and bearing are 0, so tap projects coordinates onto a straight top-down view at the
		// given zoom.
		map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0)));
		Ui.waitFor(() -> true);
		// Callers expect the stores to be loaded, or the zoom hint shown, once moveTo returns;
		// idling the main looper for 500 ms runs the work posted within that time.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** Taps the map at the point; true when the callout then shows that store. */
	private boolean tap(double latitude, double longitude, String name) {
		View view = shop.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// The map's current projection turns the coordinates into a screen point, and a down then
		// an up event at that point make a tap, both with time 0 and no meta state.
		Point point = map().getProjection().toScreenLocation(new LatLng(latitude, longitude));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// Returns false instead of failing, so a waitFor can repeat the tap until the marker has
		// loaded.
		return text(R.id.map_callout_shop_title_tv).equals(name);
	}

	private String text(int id) {
		return ((TextView) shop.findViewById(id)).getText().toString();
	}

	private String row(ListView list, int position, int id) {
		// A fresh row view is built from the adapter for the position, so rows that are off screen
		// can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void mapLoadsTheStoresAroundTheCameraAndOpensOneFromItsCallout() {
		// Zoom 12 is above eleven, so the stores around the camera in Groningen are loaded.
		moveTo(53.2145, 6.5668, 12);
		Ui.waitFor(() -> tap(53.2145, 6.5668, "Beeldwerk Groningen"));
		assertEquals("Herestraat  45", text(R.id.map_callout_shop_address_tv));
		assertFalse(text(R.id.map_callout_shop_status_tv).isEmpty());
		shop.findViewById(R.id.map_callout_shop_next_iv).performClick();
		Ui.waitFor(() -> shadowOf(shop).peekNextStartedActivity() != null);
		assertEquals(ShopDetailActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		// The next arrow of the callout sets the static ShopDetailActivity.stores to the tapped
		// store, id 14, as the detail screen starts.
		assertEquals("14", ShopDetailActivity.stores.getId());
		// The my-location button must bring the camera back exactly to the simulated fix, which is
		// why the delta is 0.
		shop.findViewById(R.id.shop_ib_mylocation).performClick();
		assertEquals(52.1143, map().getCameraPosition().target.latitude, 0);
		assertEquals(5.1097, map().getCameraPosition().target.longitude, 0);
	}

	@Test
	public void belowZoomElevenItAsksToZoomInAndLoadsNothing() {
		// At zoom 10 the hint shows, the load indicator stays hidden, and tapping where the store
		// is shows no Groningen callout, since nothing was loaded.
		moveTo(53.2145, 6.5668, 10);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.zoom_in_to_load_tv).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.map_load_ll).getVisibility());
		assertFalse(tap(53.2145, 6.5668, "Beeldwerk Groningen"));
	}

	@Test
	public void listShowsTheCitiesWithTheirSectionsAndACitysStores() {
		shop.findViewById(R.id.listandmap_btn_list).performClick();
		ListView cities = shop.findViewById(R.id.city_lv_item);
		// The city list is filled only after its fetch, so the adapter is polled until it is set.
		Ui.waitFor(() -> cities.getAdapter() != null);
		// Row 0 is the search header; four cities, each starting a section.
		assertEquals(5, cities.getAdapter().getCount());
		assertEquals("Nieuwegein", row(cities, 2, R.id.city_lv_item_tv_title));
		assertEquals("N", row(cities, 2, R.id.city_lv_item_tv_section));
		// Row 3 is Utrecht; clicking it loads that city's stores and sets the header title to the
		// city name.
		shadowOf(cities).performItemClick(3);
		ListView stores = shop.findViewById(R.id.shop_lv_item);
		Ui.waitFor(() -> stores.getAdapter() != null);
		assertEquals("Utrecht", text(R.id.header_tv_title));
		// Utrecht gives seven rows, and row 1 holds Beeldwerk Utrecht Centrum with its street
		// address.
		assertEquals(7, stores.getAdapter().getCount());
		assertEquals("Beeldwerk Utrecht Centrum", row(stores, 1, R.id.shop_lv_item_tv_title));
		assertEquals("Oudegracht  120", row(stores, 1, R.id.shop_lv_item_tv_address));
		shadowOf(stores).performItemClick(1);
		Ui.waitFor(() -> shadowOf(shop).peekNextStartedActivity() != null);
		assertEquals("11", ShopDetailActivity.stores.getId());
		// Back from the store list must return to the city list rather than leave the screen.
		shop.onBackPressed();
		assertTrue(cities.isShown());
	}

	@Test
	public void aCityOrStoreThatCannotBeFetchedIsReportedAndShowsNoEarlierOne() throws Exception {
		// The map rests first, so its store reload does not come between a tap and its fetch.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		shop.findViewById(R.id.listandmap_btn_list).performClick();
		ListView cities = shop.findViewById(R.id.city_lv_item);
		Ui.waitFor(() -> cities.getAdapter() != null);
		shadowOf(cities).performItemClick(3);
		ListView stores = shop.findViewById(R.id.shop_lv_item);
		Ui.waitFor(() -> stores.isShown());
		shop.onBackPressed();
		// A store is placed in the static field first, so the failing store tap later proves that
		// this earlier store's detail is not opened.
		ShopDetailActivity.stores = WebServices.getStore(14);
		String url = System.getProperty("telvavo.ws.url");
		System.setProperty("telvavo.ws.url", "http://127.0.0.1:1/");
		try {
			// Groningen's stores fail: that is reported and the city list stays, with no store list.
			ShadowAlertDialog.reset();
			shadowOf(cities).performItemClick(1);
			assertEquals(app.getString(R.string.web_service_error), Ui.message());
			assertTrue(cities.isShown());
			// The header keeps the shop title instead of Groningen, which shows that no store list
			// was opened.
			assertEquals(app.getString(R.string.shop), text(R.id.header_tv_title));
			// A store of the list fails: no detail opens, neither an earlier store's nor an empty one.
			System.setProperty("telvavo.ws.url", url);
			// The working URL is back for this click so Utrecht's store list opens; the property
			// is swapped again so that only the store fetch fails.
			shadowOf(cities).performItemClick(3);
			Ui.waitFor(() -> stores.isShown());
			System.setProperty("telvavo.ws.url", "http://127.0.0.1:1/");
			shadowOf(stores).performItemClick(1);
			assertEquals(app.getString(R.string.web_service_error), Ui.message());
			// No intent at all: neither the store placed in the static field earlier nor an empty
			// store is opened.
			assertNull(shadowOf(shop).getNextStartedActivity());
		} finally {
			// Restoring matters beyond this test too, since Service.before takes the port of this
			// property for the next server start.
			System.setProperty("telvavo.ws.url", url);
		}
	}

	@Test
	public void citiesOutOfReachAreTriedThreeTimesThenReported() {
		// The connection check, then three requests.
		Ui.outOfReach(() -> shop.findViewById(R.id.listandmap_btn_list).performClick(), 4);
		assertEquals(app.getString(R.string.web_service_error), Ui.message());
		// After the failed tries no adapter is set, so no empty list or earlier list shows.
		assertNull(((ListView) shop.findViewById(R.id.city_lv_item)).getAdapter());
	}

	@Test
	public void anOfflineTapAfterALocationUpdateIsReported() {
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(52.0907);
		moved.setLongitude(5.1214);
		// The new fix differs from the one in setUp; the wait holds until the activity has saved
		// its latitude, so the offline tap comes after a location update.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
		Ui.waitFor(() -> Utils.RetrieveUserInformation(app, "latitude").equals("52.0907"));
		// With no active network, the connection check finds the device offline before any request
		// is made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowAlertDialog.reset();
		shop.findViewById(R.id.listandmap_btn_list).performClick();
		// The latest dialog after the click is taken as the progress dialog; it must be closed by
		// the time the no-internet message is shown.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.no_internet_message), Ui.message());
		assertFalse(progress.isShowing());
	}
}
