/*
 * Drives the discount folder list screen for a signed-in member against the service the rule
 * provides. Before each test, setUp loads the sites, resets the camera latitude, signs in and
 * builds the screen with "reload" set. The tests read the titles and end date on the first pager
 * page and favourite a folder to see it move first. They also tap a map marker through to a
 * folder's product links, and check that failed fetches show the web service error. The After
 * method removes favourite folder 503 so the reordering does not carry into other tests.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import nl.telvavo.android.database.DatabaseHelper;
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
import org.robolectric.util.ReflectionHelpers;

/** DiscountFoldersActivity for a member, as the main menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class DiscountFoldersTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<DiscountFoldersActivity> controller;

	@Before
	public void setUp() throws Exception {
		// These are static fields on BaseActivity, so they outlive a single test; they are set
		// again before every screen is built.
		BaseActivity.sitesArrayList = WebServices.getSites();
		BaseActivity.camlatitude = 0;
		// The login result is saved under "userid", which the screen reads to treat the user as a
		// member.
		Utils.SaveUserInformation(app, "userid", WebServices.loginUser(app, "klant@mail.example", "welkom01", "", "t", ""));
		// setup() takes the activity through create, start and resume, so the folder fetch starts
		// here.
		controller = Robolectric.buildActivity(DiscountFoldersActivity.class, new Intent(app, DiscountFoldersActivity.class).putExtra("reload", true)).setup();
	}

	@After
	public void forgetFavourites() {
		// Runs after every test, including those that never favourited 503; only the first test
		// adds it.
		DatabaseHelper.DeleteFolder("503");
	}

	/** The first page of folders, once shown. */
	private View page(DiscountFoldersActivity folders) {
		// page waits until the pager has laid out at least one child and returns child 0, the
		// first page of folders.
		ViewPager pager = folders.findViewById(R.id.folder_vp);
		Ui.waitFor(() -> pager.getChildCount() > 0);
		return pager.getChildAt(0);
	}

	private String text(View parent, int id) {
		// The id must name a TextView inside parent; another view type fails the cast.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void foldersShowFourToAPageWithFavouritesFirst() {
		View page = page(controller.get());
		// Before any favourite, this folder holds the first slot.
		assertEquals("Beeldwerk weekfolder", text(page, R.id.discount_folders_gv_item_tv_title));
		// Its last day is six days from today.
		assertEquals("Geldig t/m " + LocalDate.now().plusDays(6).format(DateTimeFormatter.ofPattern("dd-MM")),
				text(page, R.id.discount_folders_gv_item_tv_enddate));
		assertEquals("Belwinkel actiefolder", text(page, R.id.discount_folders_gv_item_tv_title2));
		assertEquals("Klikstad laptopweken", text(page, R.id.discount_folders_gv_item_tv_title3));
		// The tile view with id 1 on the page; the assertion below shows its click starts the
		// folder screen for 503.
		page.findViewById(1).performClick();
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("503", open.getStringExtra("id"));
		WebviewActivity folder = Robolectric.buildActivity(WebviewActivity.class, open).setup().get();
		// Favourites 503 from the folder screen, which writes it to the local database that the
		// list reads.
		folder.findViewById(R.id.header_ib_favorite).performClick();
		// Back on the list the screen starts anew from the folders it holds.
		controller.pause().resume();
		// Resuming after the favourite finishes this screen and starts a new one; the next started
		// intent is that new screen.
		assertTrue(controller.get().isFinishing());
		// On the rebuilt page 503, Belwinkel actiefolder, sits first with its heart shown, and the
		// second slot has none.
		page = page(Robolectric.buildActivity(DiscountFoldersActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get());
		assertEquals("Belwinkel actiefolder", text(page, R.id.discount_folders_gv_item_tv_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.discount_folders_gv_item_iv_favourite).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.discount_folders_gv_item_iv_favourite2).getVisibility());
	}

	@Test
	public void mapMarkerOpensTheStoresFolder() throws Exception {
		DiscountFoldersActivity folders = controller.get();
		// Called only to wait until the folders have loaded before switching to the map.
		page(folders);
		folders.findViewById(R.id.listandmap_btn_map).performClick();
		SupportMapFragment map = (SupportMapFragment) folders.getSupportFragmentManager().findFragmentById(R.id.map);
		// Each attempt recomputes the marker's screen point from the current projection and taps
		// it with a down and up pair. It stops once the info view names Klikstad laptopweken.
		Ui.waitFor(() -> {
			Point point = map.getMap().getProjection().toScreenLocation(new LatLng(52.0894, 5.1112));
			map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
			map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
			return text(folders.getWindow().getDecorView(), R.id.discount_folders_map_view_tv_name).equals("Klikstad laptopweken");
		});
		// Tapping the info view opens folder 502, the one that view named.
		folders.findViewById(R.id.discount_folder_map_view_ll_parent).performClick();
		Intent open = shadowOf(folders).getNextStartedActivity();
		assertEquals("502", open.getStringExtra("id"));
		// The folder's page: each product link in it opens its product.
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, open).setup().get();
		WebView web = page.findViewById(R.id.webview_wv);
		Ui.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/folders/502/page1"));
		// productLink reads the live page and appends its first ?ItemNo= query to the URL.
		String link = FolderPageTest.productLink(shadowOf(web).getLastLoadedUrl());
		// Two rounds show that tapping the same link a second time starts the product screen
		// again. Each getNextStartedActivity consumes the intent, so the peek in round two waits
		// for a new one.
		for (int i = 0; i < 2; i++) {
			WebViewClient client = shadowOf(web).getWebViewClient();
			assertTrue(client.shouldOverrideUrlLoading(web, link));
			Ui.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
			assertEquals("201", shadowOf(page).getNextStartedActivity().getStringExtra("productid"));
		}
	}

	/** Does step with the service out of reach, and waits for the error the screen shows. */
	private void failing(Runnable step) {
		// The step and the wait both run inside outOfReach, so the error must appear while the
		// service cannot be reached. String.valueOf turns a null message into text that never
		// matches.
		Ui.outOfReach(() -> {
			step.run();
			Ui.waitFor(() -> app.getString(R.string.web_service_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		});
	}

	@Test
	public void aFailedStoreFetchIsReportedAndLeavesTheStoresToFetchAgain() {
		DiscountFoldersActivity folders = controller.get();
		page(folders);
		failing(() -> folders.findViewById(R.id.listandmap_btn_map).performClick());
		// The store list stays null after the failure, so the next map tap fetches the stores
		// again.
		assertNull(ReflectionHelpers.getField(folders, "storesArrayList"));
	}

	@Test
	public void aFailedFolderFetchIsReported() {
		page(controller.get());
		// A second screen built with "reload" fetches the folders again, and that fetch is the one
		// that fails.
		failing(() -> Robolectric.buildActivity(DiscountFoldersActivity.class, new Intent(app, DiscountFoldersActivity.class).putExtra("reload", true)).setup());
	}
}
