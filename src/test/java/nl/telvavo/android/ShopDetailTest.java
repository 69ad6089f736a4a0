/*
 * Opens ShopDetailActivity for store 11 under Robolectric and checks what it shows and what it
 * starts: store text, the image viewer, route and call intents behind a confirmation dialog,
 * parking info, today's weekday in bold, the flyer for a guest and for a member, and recreation.
 * The activity reads its store from the static ShopDetailActivity.stores and the sites from
 * BaseActivity.sitesArrayList. For that reason setUp fetches both from the local server before
 * open builds the screen, with a fixed device position in its intent. Helpers read texts and day
 * names from the views, and confirm accepts a dialog and returns the intent that follows.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import nl.telvavo.android.entity.Stores;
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

/** ShopDetailActivity, as ShopActivity opens it for store 11. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<ShopDetailActivity> controller;
	private ShopDetailActivity detail;

	@Before
	public void setUp() throws Exception {
		// Static fields outlive a test in the same JVM, so each one is set here before the
		// activity is built; videosArrayList is nulled so that no list from an earlier test
		// reaches the image viewer, whose page count is checked as 1.
		BaseActivity.sitesArrayList = WebServices.getSites();
		ShopDetailActivity.stores = WebServices.getStore(11);
		FullScreenActivity.videosArrayList = null;
		controller = open();
		detail = controller.get();
	}

	private ActivityController<ShopDetailActivity> open() {
		// The latitude and longitude extras are strings; they become the saddr of the route URL
		// checked in the first test.
		Intent intent = new Intent(app, ShopDetailActivity.class).putExtra("latitude", "52.1143").putExtra("longitude", "5.1097");
		// setup() takes the activity through create, start, resume and visible, so its views are
		// filled by the time the test reads them.
		return Robolectric.buildActivity(ShopDetailActivity.class, intent).setup();
	}

	/** The day names the opening hours show. */
	private Set<String> days(ShopDetailActivity screen) {
		Set<String> days = new HashSet<String>();
		ViewGroup hours = screen.findViewById(R.id.shop_detail_lv_operationtime);
		for (int row = 0; row < hours.getChildCount(); row++)
			for (int id : new int[] { R.id.shop_detail_lv_item_tv_left_day, R.id.shop_detail_lv_item_tv_right_day })
				days.add(((TextView) hours.getChildAt(row).findViewById(id)).getText().toString());
		// A column with no day gives an empty text; removing it leaves only real day names, so a
		// full week compares equal to the set of date_array entries.
		days.remove("");
		return days;
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the view, then "Yes" (the negative button) of the dialog it shows; gives what starts. */
	private Intent confirm(int id) {
		detail.findViewById(id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The intent may be started after the click returns, so the wait polls until one is
		// queued; peek leaves it in place for getNextStartedActivity to return.
		Ui.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		return shadowOf(detail).getNextStartedActivity();
	}

	private View flyer() {
		// The logo of the first flyer row is the view that gets clicked; getChildAt(0) needs the
		// flyer list to have at least one row.
		return ((ViewGroup) detail.findViewById(R.id.shop_detail_lv_flyer)).getChildAt(0).findViewById(R.id.shop_detail_lv_flyer_item_iv_logo);
	}

	@Test
	public void detailShowsTheStoreWithItsImagesRouteCallAndParking() {
		assertEquals("Beeldwerk Utrecht Centrum", text(detail, R.id.shop_detail_tv_title));
		assertEquals("Oudegracht  120\n3511 AW Utrecht", text(detail, R.id.shop_detail_tv_address));
		assertTrue(text(detail, R.id.shop_detail_tv_specialoperationtime).endsWith("Inventarisatie "));
		((ViewPager) detail.findViewById(R.id.shop_detail_vp_image)).getChildAt(0).findViewById(R.id.viewpager_item_iv_image).performClick();
		// The started intent is fed to a new FullScreenActivity, so its pager count shows how many
		// images the store handed over: one here.
		FullScreenActivity images = Robolectric.buildActivity(FullScreenActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ViewPager) images.findViewById(R.id.full_screen_vp_videoimage)).getAdapter().getCount());
		// The route URL puts the position from the intent extras as saddr and 52.0907,5.1214 as
		// daddr, the destination.
		assertEquals("http://maps.google.com/maps?f=d&hl=en&saddr=52.1143,5.1097&daddr=52.0907,5.1214", confirm(R.id.shop_detail_tv_route).getDataString());
		// The dial URI drops the dash of the number shown in the dialog: 030-2301120 becomes
		// tel:0302301120. The message check after it reads the dialog that confirm has just
		// accepted.
		assertEquals("tel:0302301120", confirm(R.id.shop_detail_tv_contact).getDataString());
		assertEquals("030-2301120", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		detail.findViewById(R.id.shop_detail_btn_parking).performClick();
		// The parking screen is built from the intent the button started, so its description shows
		// what was passed on from the store data.
		ShopParkingInfoActivity parking = Robolectric.buildActivity(ShopParkingInfoActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals("Parkeergarage Springweg, 200 m lopen.", text(parking, R.id.shop_parking_tv_description));
	}

	@Test
	public void weekMarksTodayAlone() {
		String[] days = app.getResources().getStringArray(R.array.date_array);
		// Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. Adding 5 and taking mod 7
		// maps Monday (2) to 0, Saturday (7) to 5 and Sunday (1) to 6, so date_array is read as
		// starting on Monday.
		String today = days[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7];
		ViewGroup hours = detail.findViewById(R.id.shop_detail_lv_operationtime);
		int[] dayIds = { R.id.shop_detail_lv_item_tv_left_day, R.id.shop_detail_lv_item_tv_right_day };
		for (int row = 0; row < hours.getChildCount(); row++)
			for (int id : dayIds) {
				TextView day = hours.getChildAt(row).findViewById(id);
				// The bold state of each day label must match whether that label is today. The
				// typeface is compared by identity with Utils.createTypeface(app, "bold"), so the
				// test needs that call to return the same instance each time, and the day text
				// serves as the failure message.
				assertEquals(day.getText().toString(), day.getText().equals(today), day.getTypeface() == Utils.createTypeface(app, "bold"));
			}
	}

	@Test
	public void flyerOpensTheFolderForAMemberAndAsksAGuestToLogIn() {
		flyer().performClick();
		// As a guest, the flyer tap shows a dialog first; accepting it must lead to LoginActivity2
		// rather than to the folder.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(LoginActivity2.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// With a userid saved, the next tap opens the folder with no dialog, so the intent is read
		// directly without a wait.
		Utils.SaveUserInformation(app, "userid", "1");
		flyer().performClick();
		Intent folder = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), folder.getComponent().getClassName());
		assertEquals("501", folder.getStringExtra("id"));
		assertEquals("Beeldwerk weekfolder", folder.getStringExtra("folderTitle"));
		// WebviewActivity.folders is static and is already set by the tap, so it can be checked
		// without building the WebviewActivity.
		assertEquals("501", WebviewActivity.folders.getId());
	}

	@Test
	public void storeScreenKeepsItsStoreWhenRecreated() {
		// recreate destroys and rebuilds the activity from its saved state; the title must still
		// show the store, and the rebuild must not have started any activity.
		controller.recreate();
		assertEquals("Beeldwerk Utrecht Centrum", text(controller.get(), R.id.shop_detail_tv_title));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void storeWithTwoOpeningDaysStillShowsTheWholeWeek() throws Exception {
		Stores store = WebServices.getStore(11);
		// subList(...).clear() removes the entries through the view, so the store keeps only its
		// first two opening-hour entries.
		store.getOperationhourArrayList().subList(2, store.getOperationhourArrayList().size()).clear();
		ShopDetailActivity.stores = store;
		ShopDetailActivity screen = open().get();
		// Even with two entries the hours list must name every day of date_array, so the days
		// missing from the store are filled in.
		assertEquals(new HashSet<String>(Arrays.asList(app.getResources().getStringArray(R.array.date_array))), days(screen));
	}
}
