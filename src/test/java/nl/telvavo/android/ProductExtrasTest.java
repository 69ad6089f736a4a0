/*
 * Robolectric tests that start on the product detail screen for product 101 through the
 * ProductDetailTest helpers, press one of its buttons and check the list, detail or pager screen
 * that opens next. Each test starts from the state that sites() resets and ends with
 * ProductDetailTest.close() in leave(). Two pieces of static state link tests and app:
 * Request.posted, which counts the posts made by the share action, and
 * ProductReviewActivity.reviews, which the rotation test fills directly instead of going through
 * the detail screen.
 */
package nl.telvavo.android;

import static nl.telvavo.android.ProductDetailTest.detail;
import static nl.telvavo.android.ProductDetailTest.next;
import static nl.telvavo.android.ProductDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;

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
import org.robolectric.shadows.ShadowDialog;

/** The lists the detail screen opens: specifications, accessories, compatible products and reviews. */
@RunWith(RobolectricTestRunner.class)
public class ProductExtrasTest {

	/**
	 * A JUnit rule that applies around every test in this class, as it does in the other screen
	 * tests.
	 */
	@Rule
	public Service service = new Service();

	@Before
	public void sites() throws Exception {
		ProductDetailTest.reset();
		ProductDetailTest.thumbnails("nvx40demo");
		// Request.posted is static and keeps its entries from earlier tests, so it is emptied
		// here; the review test's checks that exactly one post was made depend on it starting at
		// zero.
		Request.posted.clear();
	}

	@After
	public void leave() {
		ProductDetailTest.close();
	}

	/**
	 * Asks the adapter for a new view at the position, with no view to recycle, so the ListView
	 * need not be laid out first. It then reads the text of the given id, and throws
	 * ClassCastException if that id is not a TextView.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void theSpecificationsAreGroupedByCategory() throws Exception {
		ProductDetailActivity screen = detail(101, 1);
		screen.findViewById(R.id.product_detail_btn_specification).performClick();
		ListView list = next(screen, ProductSpecificationActivity.class).findViewById(R.id.product_specification_lv_item);
		assertEquals("Beeld", row(list, 0, R.id.product_specification_lv_item_tv_section));
		assertEquals("40 inch", row(list, 0, R.id.product_specification_lv_item_tv_right));
		assertEquals("1920 x 1080", row(list, 1, R.id.product_specification_lv_item_tv_right));
		// Row 2 is checked through its image's visibility rather than through text, because that
		// row shows a present marker instead of a value.
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.product_specification_lv_item_iv_present).getVisibility());
		// Row 3 begins the second category, so the rows of the first category are 0 to 2.
		assertEquals("Aansluitingen", row(list, 3, R.id.product_specification_lv_item_tv_section));
	}

	@Test
	public void anAccessoryOpensItsOwnDetail() throws Exception {
		ProductDetailActivity screen = detail(101, 1);
		screen.findViewById(R.id.product_detail_btn_accessories).performClick();
		ProductAccessoriesActivity accessories = next(screen, ProductAccessoriesActivity.class);
		ListView list = accessories.findViewById(R.id.product_accessories_lv_item);
		assertEquals("Lumeo soundbar", row(list, 0, R.id.search_products_lv_item_tv_title));
		SearchTest.click(list, 0);
		ProductAccessoryDetailActivity accessory = next(accessories, ProductAccessoryDetailActivity.class);
		// The loading panel turns INVISIBLE, not GONE, once the accessory's data is in, so this
		// exact value is the sign that the fields below are filled.
		Ui.waitFor(() -> accessory.findViewById(R.id.product_detail_ll_loading).getVisibility() == View.INVISIBLE);
		assertEquals("Lumeo soundbar", text(accessory, R.id.product_detail_tv_title));
		assertEquals("2 op voorraad bij Beeldwerk Utrecht Centrum", text(accessory, R.id.product_detail_tv_stockno));
		// The accessory detail uses the product detail layout but hides its accessories button, so
		// an accessory's detail cannot open another accessory list.
		assertEquals(View.GONE, accessory.findViewById(R.id.product_detail_btn_accessories).getVisibility());
	}

	@Test
	public void theCompatibleProductsAreListed() throws Exception {
		ProductDetailActivity screen = detail(101, 1);
		screen.findViewById(R.id.product_detail_btn_compatible).performClick();
		ListView list = next(screen, CompatibleProductsActivity.class).findViewById(R.id.compatible_products_lv_item);
		assertEquals("Lumeo soundbar", row(list, 0, R.id.compatible_products_lv_item_tv_name));
		assertEquals("Novix bluetooth speaker", row(list, 1, R.id.compatible_products_lv_item_tv_name));
	}

	@Test
	public void theReviewsAreAPagerAfterAPostToo() throws Exception {
		ProductDetailActivity screen = detail(101, 1);
		screen.findViewById(R.id.product_detail_btn_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_share_btn_facebook).performClick();
		// Waits for the Facebook post to finish before opening the reviews; the assertion further
		// down then shows that opening reviews makes no second post.
		Ui.waitFor(() -> Request.posted.size() == 1);
		screen.findViewById(R.id.product_detail_btn_review).performClick();
		ProductReviewActivity reviews = next(screen, ProductReviewActivity.class);
		assertEquals(1, Request.posted.size());
		ViewPager pager = reviews.findViewById(R.id.product_review_vp_image);
		// Two pages, one for each image of the review.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("door Sanne", text(reviews, R.id.product_review_tv_name));
		assertEquals("Een paar weken", text(reviews, R.id.product_review_tv_hoe_content));
		assertTrue(text(reviews, R.id.product_review_tv_raadt).startsWith("Sanne"));
	}

	@Test
	public void theReviewPagesComeBackWhenTheDeviceTurns() throws Exception {
		// The screen is built on its own here, so its static list is filled straight from the
		// service, as the detail screen would otherwise do.
		ProductReviewActivity.reviews = WebServices.getReview("101");
		ActivityController<ProductReviewActivity> controller = Robolectric.buildActivity(ProductReviewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductReviewActivity.class).putExtra("title", "Reviews")).setup();
		// recreate() runs the full lifecycle down to destroy and then builds a new instance, so
		// the name read next comes from the rebuilt screen.
		controller.recreate();
		assertEquals("door Sanne", text(controller.get(), R.id.product_review_tv_name));
		// Destroyed explicitly because leave() only closes what ProductDetailTest opened.
		controller.destroy();
	}
}
