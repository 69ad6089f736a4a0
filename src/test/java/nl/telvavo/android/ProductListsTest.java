/*
 * Tests for the accessories and compatible-products screens, built directly with Robolectric
 * controllers instead of being opened from a detail screen. Both screens read static lists, which
 * sites() fills before each test from the service's product 101. The tests cover rotation, a
 * missing list, a list closed while its background fetch is still running, a failed fetch and a
 * missing connection. Two tests take control of the AsyncTask executor or the network state, and
 * each puts back what it changed.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayDeque;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The accessories and compatible products of product 101, as its detail screen hands them over. */
@RunWith(RobolectricTestRunner.class)
public class ProductListsTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void sites() throws Exception {
		ProductDetailTest.reset();
		// These lists are static, so one test setting them to null would otherwise leak into the
		// next; they are set again from the service before every test.
		ProductAccessoriesActivity.accessoriesArrayList = WebServices.getProduct(101, 1).getAccessoriesArrayList();
		CompatibleProductsActivity.compatibleProductsArrayList = WebServices.getProduct(101, 1).getCompatibleProductsArrayList();
	}

	/**
	 * Builds the accessories screen through setup(), with the title extra that screen is given
	 * when it opens.
	 */
	private ActivityController<ProductAccessoriesActivity> accessories() {
		return Robolectric.buildActivity(ProductAccessoriesActivity.class,
				new Intent(app, ProductAccessoriesActivity.class).putExtra("title", "Accessoires")).setup();
	}

	private static ListView list(ActivityController<?> screen, int id) {
		return screen.get().findViewById(id);
	}

	@Test
	public void bothListsStayWhenTheDeviceTurns() {
		ActivityController<ProductAccessoriesActivity> accessories = accessories();
		accessories.recreate();
		// After a rotation the screen must keep its list and not start some other activity, such
		// as the fallback to the main screen.
		assertNull(shadowOf(accessories.get()).getNextStartedActivity());
		assertEquals(2, list(accessories, R.id.product_accessories_lv_item).getCount());
		ActivityController<CompatibleProductsActivity> compatible = Robolectric.buildActivity(CompatibleProductsActivity.class).setup();
		compatible.recreate();
		assertEquals(2, list(compatible, R.id.compatible_products_lv_item).getCount());
	}

	@Test
	public void theCompatibleListWithoutItsListGoesBackToMain() {
		// With no static list the compatible screen cannot show anything; the next assertion shows
		// that it starts MainActivity instead.
		CompatibleProductsActivity.compatibleProductsArrayList = null;
		CompatibleProductsActivity screen = Robolectric.buildActivity(CompatibleProductsActivity.class).setup(new Bundle()).get();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAccessoryStillOpensWhenTheListClosesDuringItsFetch() {
		ActivityController<ProductAccessoriesActivity> accessories = accessories();
		ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		// Background tasks are queued here instead of being run, so the test decides when each
		// task runs and when the main looper handles what it posted.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			SearchTest.click(list(accessories, R.id.product_accessories_lv_item), 0);
			// Runs the first queued task, idles the main looper so its follow-up is delivered,
			// then runs the second task.
			tasks.remove().run();
			shadowOf(Looper.getMainLooper()).idle();
			tasks.remove().run();
			// The list screen is torn down before the main looper delivers the last result, and
			// the detail must still be started from it.
			accessories.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// In finally so that a failed assertion cannot leave later tests with the queueing
			// executor.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		Intent next = shadowOf(accessories.get()).getNextStartedActivity();
		assertEquals(ProductAccessoryDetailActivity.class.getName(), next.getComponent().getClassName());
		// 109 is the id of the first accessory of product 101 in the service's data.
		assertEquals("109", next.getStringExtra("productid"));
	}

	@Test
	public void anAccessoryThatCannotBeFetchedIsReportedAndNoEarlierOneOpens() throws Exception {
		ProductAccessoriesActivity screen = accessories().get();
		// An earlier accessory is placed in the static field first, so the check below shows that
		// a failed fetch does not open it.
		ProductAccessoryDetailActivity.productDetail = WebServices.getProduct(110, 1);
		Ui.outOfReach(() -> {
			SearchTest.click(screen.findViewById(R.id.product_accessories_lv_item), 0);
			// This is checked inside the outOfReach block, while the failure is reported.
			assertEquals(screen.getString(R.string.web_service_error), Ui.message());
		});
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void anAccessoryTappedWithoutAConnectionIsReportedWithoutTheProgressDialog() {
		ProductAccessoriesActivity screen = accessories().get();
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SearchTest.click(screen.findViewById(R.id.product_accessories_lv_item), 0);
		assertEquals(screen.getString(R.string.no_internet_message), Ui.message());
		// Read by reflection from Utils' private static field; null shows that no progress dialog
		// was created or kept for this tap.
		assertNull(ReflectionHelpers.getStaticField(Utils.class, "progressDialog"));
		// The message is BaseActivity's shared dialog, which other screens look at.
		BaseActivity.alertDialog.dismiss();
	}
}
