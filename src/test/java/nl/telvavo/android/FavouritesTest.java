/*
 * Exercises product favourites kept in the local database: the heart on the detail screen and the
 * favourites list screen. Before each test the detail helpers are reset, the database helper is
 * created with the application and every stored product is deleted; after each test the detail
 * screen helper is closed. The tests store and remove a product with its image, open a favourite
 * from the list, delete the last one in edit mode and show the empty text. They also check the
 * list reloads on resume and that a favourite that cannot be fetched is reported.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nl.telvavo.android.database.DBProductEntity;
import nl.telvavo.android.database.DatabaseHelper;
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

/** The favourite heart of the detail screen and FavouriteProductsActivity, over FavouriteProducts.db. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Rule
	public Service service = new Service();

	@Before
	public void noFavourites() throws Exception {
		ProductDetailTest.reset();
		// The static helpers below are used only after this call with the application context.
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// Empties the table so every test starts with no favourites.
		for (DBProductEntity product : DatabaseHelper.SelectProducts())
			DatabaseHelper.DeleteProduct(product.getProductid());
	}

	@After
	public void leave() {
		ProductDetailTest.close();
	}

	@Test
	public void theHeartStoresTheProductWithItsImageAndRemovesIt() throws Exception {
		// Opens the detail screen for product 106.
		ProductDetailActivity screen = ProductDetailTest.detail(106, 1);
		// Waits for the product image so the favourite is stored with it, as asserted further
		// down.
		Ui.waitFor(() -> ((ImageView) screen.findViewById(R.id.product_detail_iv_product)).getDrawable() != null);
		View heart = screen.findViewById(R.id.header_ib_favorite);
		heart.performClick();
		assertEquals("Het product is bewaard bij je favoriete producten.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(DatabaseHelper.IsFavouriteProduct("106"));
		assertEquals("Novix draadloze koptelefoon", DatabaseHelper.SelectProducts().get(0).getName());
		assertNotNull(DatabaseHelper.SelectProducts().get(0).getImage());
		// A second tap on the same heart removes the stored product.
		heart.performClick();
		assertFalse(DatabaseHelper.IsFavouriteProduct("106"));
	}

	private static FavouriteProductsActivity favourites() {
		return Robolectric.buildActivity(FavouriteProductsActivity.class).setup().get();
	}

	@Test
	public void theListOpensAFavourite() {
		// Stores 106 straight into the database with a null image, bypassing the detail screen.
		DatabaseHelper.InsertProduct("106", "1", "Novix draadloze koptelefoon", "Bluetooth, ruisonderdrukking", "129.00", "0.00", null);
		FavouriteProductsActivity screen = favourites();
		ListView list = screen.findViewById(R.id.favourite_products_lv_item);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Novix draadloze koptelefoon", ((TextView) row.findViewById(R.id.favourite_products_lv_item_tv_title)).getText().toString());
		// A stored price of "129.00" is shown as "129,-".
		assertEquals("129,-", ((TextView) row.findViewById(R.id.favourite_products_lv_item_tv_newprice)).getText().toString());
		SearchTest.click(list, 0);
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("106", next.getStringExtra("productid"));
		// The list screen starts the detail screen with "from" set to 5.
		assertEquals(5, next.getIntExtra("from", 0));
	}

	@Test
	public void deletingTheLastInEditModeLeavesTheEmptyText() {
		DatabaseHelper.InsertProduct("106", "1", "Novix draadloze koptelefoon", "Bluetooth, ruisonderdrukking", "129.00", "0.00", null);
		FavouriteProductsActivity screen = favourites();
		ListView list = screen.findViewById(R.id.favourite_products_lv_item);
		// Edit mode makes the delete button visible in each row.
		screen.findViewById(R.id.header_ib_edit).performClick();
		View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.favourite_products_lv_item_ib_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertTrue(DatabaseHelper.SelectProducts().isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.favourite_products_tv_empty).getVisibility());
		// With the list empty, the edit button is hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.header_ib_edit).getVisibility());
	}

	@Test
	public void noFavouritesShowTheEmptyText() {
		FavouriteProductsActivity screen = favourites();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.favourite_products_tv_empty).getVisibility());
	}

	@Test
	public void favouritesRemovedElsewhereLeaveTheListOnResume() {
		DatabaseHelper.InsertProduct("106", "1", "Novix draadloze koptelefoon", "Bluetooth, ruisonderdrukking", "129.00", "0.00", null);
		ActivityController<FavouriteProductsActivity> screen = Robolectric.buildActivity(FavouriteProductsActivity.class).setup();
		// The product is deleted after the screen is built. Only the resume can make the list
		// empty, so the list is reread then.
		DatabaseHelper.DeleteProduct("106");
		screen.pause().resume();
		assertEquals(0, ((ListView) screen.get().findViewById(R.id.favourite_products_lv_item)).getCount());
	}

	@Test
	public void aFavouriteThatCannotBeFetchedIsReportedAndNoEarlierOneOpens() throws Exception {
		DatabaseHelper.InsertProduct("106", "1", "Novix draadloze koptelefoon", "Bluetooth, ruisonderdrukking", "129.00", "0.00", null);
		FavouriteProductsActivity screen = favourites();
		// An earlier product is left in the static so the check can tell whether the screen opens
		// it instead of reporting the failure.
		ProductDetailActivity.productDetail = WebServices.getProduct(108, 1);
		Ui.tapReportsTheFailure(screen, R.id.favourite_products_lv_item);
	}
}
