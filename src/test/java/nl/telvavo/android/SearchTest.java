/*
 * Covers the category tree and product search screens. The tests build activities with intents
 * that carry "keyword", "isjump" or "parent", wait for each ListView to load, and read rows
 * through the adapter's getView. SearchProductsActivity.productCategories is a static that both
 * screens share; the tests set it, assert on it, and clear it before each test, right after
 * loading the sites. Paging tests scroll to the last row with setSelection, cutting the network
 * through the ConnectivityManager shadow or wrapping the load in Ui.outOfReach. Some swap
 * AsyncTask's executor for a queue so that background work and the main looper run in a chosen
 * order.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Browsing the category tree and searching products (SearchProductCategoriesActivity, SearchProductsActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public Service service = new Service();

	@Before
	public void sites() throws Exception {
		BaseActivity.sitesArrayList = WebServices.getSites();
		SearchProductsActivity.productCategories = null;
	}

	static void click(ListView list, int position) {
		// The view passed is null and the position counts the header row, so in the category lists
		// position 1 is the first category.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	static String title(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading one on screen, so rows that
		// are not laid out can be read too.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.search_product_categories_lv_item_tv_title)).getText().toString();
	}

	private static ListView shown(Activity screen, int id) {
		ListView list = screen.findViewById(id);
		// Waits up to 30 s for the list to be shown and given an adapter.
		Ui.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null, 30000);
		return list;
	}

	private static Intent keyword(String keyword) {
		// "isjump" true with a keyword opens the result list directly for that keyword.
		return new Intent(RuntimeEnvironment.getApplication(), SearchProductsActivity.class).putExtra("isjump", true).putExtra("keyword", keyword);
	}

	private static SearchProductsActivity search(String keyword) {
		SearchProductsActivity screen = Robolectric.buildActivity(SearchProductsActivity.class, keyword(keyword)).setup().get();
		// Returns only after the first page has loaded.
		rows(screen, R.id.search_products_popularity_lv_item);
		return screen;
	}

	/** The names of the rows of the list once it has loaded. */
	private static List<String> rows(Activity screen, int id) {
		ListView list = shown(screen, id);
		// Waits for the latest dialog, the loading spinner, to close, so the count read next is
		// final.
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		List<String> names = new ArrayList<String>();
		// Header and footer rows are skipped. An adapter of 12 with one header and one footer
		// gives the 10 names at positions 1 to 10.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.search_products_lv_item_tv_title)).getText().toString());
		return names;
	}

	/** The search field in the list's header. */
	private static EditText field(ListView list) {
		// Position 0 of the adapter is the header row, which holds the search field.
		return list.getAdapter().getView(0, null, list).findViewById(R.id.listview_header_et_search);
	}

	/** The message of the last alert shown, or null while the last has none (a progress dialog). */
	private static String message() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = latest == null ? null : shadowOf(latest).getMessage();
		// An empty message counts as none, as a null one does.
		return message == null || message.length() == 0 ? null : message.toString();
	}

	private static int loaded(ListView list) {
		// Rows holding products, without the header and footer.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Opens the search that the screen started last, lets it load, then closes it as back does. */
	private static void openAndClose(Activity screen) {
		// Takes the started intent off the queue, so a later getNextStartedActivity sees only
		// newer starts.
		ActivityController<SearchProductsActivity> opened = Robolectric.buildActivity(SearchProductsActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
		rows(opened.get(), R.id.search_products_popularity_lv_item);
		// Pause, stop and destroy take the opened search down as leaving it would. This checks
		// that the screen below keeps its state.
		opened.pause().stop().destroy();
	}

	/** Runs the app's background tasks one at a time, in order, until none is left. */
	private static void runTasks(ArrayDeque<Runnable> tasks) {
		while (!tasks.isEmpty()) {
			tasks.remove().run();
			// Idling after each task delivers what it posted before the next task starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void eachTabHasItsOwnOrder() {
		SearchProductsActivity screen = search("novix");
		assertEquals(Arrays.asList("Novix Smart 5", "Novix draadloze koptelefoon", "Novix laptop 13 inch"),
				rows(screen, R.id.search_products_popularity_lv_item).subList(0, 3));
		screen.findViewById(R.id.popularityandprice_btn_priceasec).performClick();
		// Each tab has its own ListView, so rows are read from the list of the tab just pressed.
		assertEquals(Arrays.asList("Novix Smart 5 hoesje", "Novix draadloze muis"), rows(screen, R.id.search_products_priceasec_lv_item).subList(0, 2));
		screen.findViewById(R.id.popularityandprice_btn_pricedesc).performClick();
		assertEquals(Arrays.asList("Novix OLED-tv 55 inch", "Novix laptop 13 inch"), rows(screen, R.id.search_products_pricedesc_lv_item).subList(0, 2));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOfTheSameKeyword() {
		ActivityController<SearchProductsActivity> controller = Robolectric.buildActivity(SearchProductsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchProductsActivity.class).putExtra("isjump", true).putExtra("keyword", "novix"));
		SearchProductsActivity screen = controller.setup().get();
		ListView list = shown(screen, R.id.search_products_popularity_lv_item);
		rows(screen, R.id.search_products_popularity_lv_item);
		// Scrolling is tested after a pause and resume of the screen.
		controller.pause().resume();
		// Selecting the last row is what asks for the next page.
		list.setSelection(list.getCount() - 1);
		// The first page holds 10 products. Waiting for more than 10 gives the second page time to
		// arrive, for 15 in all.
		Ui.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 10);
		List<String> names = rows(screen, R.id.search_products_popularity_lv_item);
		assertEquals(15, names.size());
		for (String name : names)
			assertTrue(name, name.startsWith("Novix"));
	}

	@Test
	public void aPageMissedOfflineLoadsOnTheNextScroll() {
		SearchProductsActivity screen = search("novix");
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline attempt.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		list.setSelection(list.getCount() - 1);
		// With no active network the scroll shows an alert, which is dismissed here.
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Scrolling to the top and back to the end, with the looper idle in between, asks for the
		// missed page once more.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(list.getCount() - 1);
		Ui.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 15);
	}

	@Test
	public void aNextPageReachesTheListOnlyOnTheMainThread() {
		SearchProductsActivity screen = search("novix");
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		// Queued tasks run only when the test removes them, so the page load can be split around
		// the main looper.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			tasks.remove().run();
			shadowOf(Looper.getMainLooper()).idle();
			// The page is fetched; the list the adapter reads is as the list view last saw it.
			tasks.remove().run();
			// The page has been fetched off the main thread, yet the adapter still counts 10.
			assertEquals(10, loaded(list));
			shadowOf(Looper.getMainLooper()).idle();
			// Only once the main looper runs does the list reach 15.
			assertEquals(15, loaded(list));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void aPageThatFailsIsReportedAndAskedAgainOnTheNextScroll() {
		SearchProductsActivity screen = search("novix");
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		Ui.outOfReach(() -> {
			list.setSelection(list.getCount() - 1);
			Ui.waitFor(() -> message() != null);
		});
		// The failed page is reported with the web service error text.
		assertEquals(screen.getString(R.string.web_service_error), message());
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The same scroll, now within reach, loads that page and brings the list to 15.
		list.setSelection(list.getCount() - 1);
		Ui.waitFor(() -> loaded(list) == 15);
	}

	@Test
	public void aSearchThatClosesLeavesTheScreenBelowItsCount() {
		SearchProductsActivity screen = search("novix");
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		EditText field = field(list);
		// Typing "tv" and pressing done opens a refined search, which openAndClose loads and then
		// closes.
		field.setText("tv");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		openAndClose(screen);
		// Back on the first screen, the next page is still the one for "novix", giving 15.
		list.setSelection(list.getCount() - 1);
		Ui.waitFor(() -> loaded(list) == 15);
	}

	@Test
	public void aSearchThatClosesLeavesTheScreenBelowItsCategory() throws Exception {
		// Entry 2 of the site-1 category list becomes the current category, which the later checks
		// show is "Televisies".
		SearchProductsActivity.productCategories = WebServices.getCategories(1, "", true, "Name").get(2);
		SearchProductsActivity screen = Robolectric.buildActivity(SearchProductsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchProductsActivity.class).putExtra("parent", "Beeld en geluid")).setup().get();
		List<String> listed = rows(screen, R.id.search_products_popularity_lv_item);
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		View header = list.getAdapter().getView(0, null, list);
		EditText field = header.findViewById(R.id.listview_header_et_search);
		field.setText("novix");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		openAndClose(screen);
		// The search button of the same header opens the search again, and the category stays the
		// same.
		header.findViewById(R.id.listview_header_btn_search).performClick();
		assertEquals("Televisies", SearchProductsActivity.productCategories.getTitle());
		openAndClose(screen);
		// The done action on the field keeps the category as well.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Televisies", SearchProductsActivity.productCategories.getTitle());
		openAndClose(screen);
		screen.findViewById(R.id.popularityandprice_btn_priceasec).performClick();
		// Compared as sets, because the price tab orders the same products differently.
		assertEquals(new HashSet<String>(listed), new HashSet<String>(rows(screen, R.id.search_products_priceasec_lv_item)));
	}

	@Test
	public void aPriceTabLoadedFirstGivesEachListAHeaderOfItsOwn() {
		// Run once for each price tab.
		for (int tab : new int[] { R.id.popularityandprice_btn_priceasec, R.id.popularityandprice_btn_pricedesc }) {
			ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
			ShadowPausedAsyncTask.overrideExecutor(tasks::add);
			SearchProductsActivity screen;
			try {
				screen = Robolectric.buildActivity(SearchProductsActivity.class, keyword("novix")).setup().get();
				// The spinner is cancelled and the tab tapped before the first page has come.
				screen.findViewById(tab).performClick();
				// The queued tasks, including the first page load, run only now, after the tab was
				// already pressed.
				runTasks(tasks);
			} finally {
				ShadowPausedAsyncTask.overrideExecutor(null);
			}
			screen.findViewById(R.id.popularityandprice_btn_popularity).performClick();
			// Back on the popularity tab, its list must load with its own header.
			rows(screen, R.id.search_products_popularity_lv_item);
			EditText field = field((ListView) screen.findViewById(R.id.search_products_popularity_lv_item));
			// A search action that comes without a key event starts nothing. The started activity
			// read below is therefore the one from "tv".
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			field.setText("tv");
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			// The refined keyword is the old one plus a space and the new text: "novix" and "tv"
			// give "novix tv".
			assertEquals("novix tv", shadowOf(screen).getNextStartedActivity().getStringExtra("keyword"));
		}
	}

	@Test
	public void theHeaderFieldOfTheVisibleListRefinesTheSearch() {
		SearchProductsActivity screen = search("novix");
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		View header = list.getAdapter().getView(0, null, list);
		EditText field = header.findViewById(R.id.listview_header_et_search);
		field.setText("tv");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("novix tv", shadowOf(screen).getNextStartedActivity().getStringExtra("keyword"));
		header.findViewById(R.id.listview_header_btn_search).performClick();
		// The search button of the same header gives the same refined keyword.
		assertEquals("novix tv", shadowOf(screen).getNextStartedActivity().getStringExtra("keyword"));
	}

	@Test
	public void aSingleHitOpensTheProduct() {
		SearchProductsActivity screen = search("soundbar");
		// A keyword with one hit opens that product by itself, with no tap on a row.
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("109", next.getStringExtra("productid"));
		// The static detail holds the product that was opened.
		assertEquals("Lumeo soundbar", ProductDetailActivity.productDetail.getName());
	}

	@Test
	public void aProductThatCannotBeFetchedIsReportedAndNotTheOneBefore() {
		SearchProductsActivity screen = search("novix");
		ListView list = screen.findViewById(R.id.search_products_popularity_lv_item);
		click(list, 1);
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// Taking this intent off the queue means that any later start would show in the null check
		// below.
		shadowOf(screen).getNextStartedActivity();
		Ui.outOfReach(() -> {
			click(list, 2);
			Ui.waitFor(() -> message() != null || shadowOf(screen).peekNextStartedActivity() != null);
		});
		// After the failed fetch no product screen opens, neither the new one nor the product from
		// row 1.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.web_service_error), message());
	}

	@Test
	public void anEmptyPriceTabOffersTheSearchOutsideTheCategory() throws Exception {
		SearchProductsActivity.productCategories = WebServices.getCategories(1, "", true, "Name").get(2);
		// Within the current category, "laptop" finds nothing, so the empty text shows.
		SearchProductsActivity screen = search("laptop");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.search_products_tv_empty).getVisibility());
		screen.findViewById(R.id.popularityandprice_btn_priceasec).performClick();
		rows(screen, R.id.search_products_priceasec_lv_item);
		TextView popup = screen.findViewById(R.id.search_products_tv_popup_description);
		// The price tab offers a popup with the 3 results found outside the category.
		assertTrue(popup.isShown() && popup.getText().toString().contains("3 resultaten"));
		popup.performClick();
		assertEquals("laptop", shadowOf(screen).getNextStartedActivity().getStringExtra("keyword"));
		// Tapping the popup searches the keyword without a category, and the static is cleared to
		// null.
		assertNull(SearchProductsActivity.productCategories);
	}

	private SearchProductCategoriesActivity tree() {
		return Robolectric.buildActivity(SearchProductCategoriesActivity.class).setup().get();
	}

	@Test
	public void aKeywordSearchesInTheCategoryOnScreen() {
		SearchProductCategoriesActivity screen = tree();
		// Row 1 of the top level is "Beeld en geluid", whose subcategories open next.
		click(shown(screen, R.id.search_product_categories_parent_lv_item), 1);
		ListView children = shown(screen, R.id.search_product_categories_child_lv_item);
		View header = children.getAdapter().getView(0, null, children);
		EditText field = header.findViewById(R.id.listview_header_et_search);
		field.setText("novix");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Searching from the child list keeps the keyword as typed and sets that parent as the
		// category.
		assertEquals("novix", shadowOf(screen).getNextStartedActivity().getStringExtra("keyword"));
		header.findViewById(R.id.listview_header_btn_search).performClick();
		assertEquals("novix", shadowOf(screen).getNextStartedActivity().getStringExtra("keyword"));
		assertEquals("Beeld en geluid", SearchProductsActivity.productCategories.getTitle());
	}

	@Test
	public void theTopLevelSearchesAllCategories() {
		SearchProductCategoriesActivity screen = tree();
		ListView parents = shown(screen, R.id.search_product_categories_parent_lv_item);
		click(parents, 1);
		EditText inParent = field(shown(screen, R.id.search_product_categories_child_lv_item));
		inParent.setText("novix");
		inParent.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Back returns to the top level, whose own field then searches all categories, so the
		// category set by the search above is cleared.
		screen.onBackPressed();
		EditText top = field(parents);
		top.setText("novix");
		top.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull(SearchProductsActivity.productCategories);
	}

	@Test
	public void aKeyboardActionThatComesWithoutAKeyEventIsIgnored() {
		SearchProductCategoriesActivity screen = tree();
		ListView parents = shown(screen, R.id.search_product_categories_parent_lv_item);
		// IME_ACTION_SEARCH, GO and NEXT arrive without a key event on fields at the three levels
		// and on a result screen. The tree must stay open after all of them.
		field(parents).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		click(parents, 1);
		ListView children = shown(screen, R.id.search_product_categories_child_lv_item);
		field(children).onEditorAction(EditorInfo.IME_ACTION_GO);
		click(children, 3);
		field(shown(screen, R.id.search_product_categories_grandchild_lv_item)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		field(search("novix").findViewById(R.id.search_products_popularity_lv_item)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void backClosesTheTreeWhoseFirstLoadFoundNoConnection() {
		// The network is gone before the tree's first load, and that load runs from the queue.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		SearchProductCategoriesActivity screen;
		try {
			screen = tree();
			runTasks(tasks);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// With nothing loaded, back closes the tree instead of moving up a level.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aCategoryWithoutSubcategoriesOpensItsProductsUnderItsParent() {
		SearchProductCategoriesActivity screen = tree();
		click(shown(screen, R.id.search_product_categories_parent_lv_item), 2);
		// Row 2 at the child level has no subcategories. It opens its products, with its parent's
		// title passed as "parent".
		click(shown(screen, R.id.search_product_categories_child_lv_item), 2);
		Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals("Computers", shadowOf(screen).getNextStartedActivity().getStringExtra("parent"));
		assertEquals("Printers", SearchProductsActivity.productCategories.getTitle());
	}

	@Test
	public void theShopVersionStartsAtTheRetailersCategory() {
		// Site id 2 opens the tree at the child list of the retailer's category, and back from
		// there closes the tree.
		Utils.SaveUserInformation(RuntimeEnvironment.getApplication(), "siteid", "2");
		SearchProductCategoriesActivity screen = tree();
		assertEquals("Laptops", title(shown(screen, R.id.search_product_categories_child_lv_item), 1));
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theTreeGoesDownThreeLevelsAndBackUp() {
		SearchProductCategoriesActivity screen = tree();
		ListView parents = shown(screen, R.id.search_product_categories_parent_lv_item);
		assertEquals("Beeld en geluid", title(parents, 1));
		click(parents, 1);
		ListView children = shown(screen, R.id.search_product_categories_child_lv_item);
		assertEquals("Televisies", title(children, 3));
		click(children, 3);
		ListView grandchildren = shown(screen, R.id.search_product_categories_grandchild_lv_item);
		click(grandchildren, 1);
		// A tap at the third level opens the products of that category, passing the level above as
		// "parent".
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchProductsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("LED-televisies", SearchProductsActivity.productCategories.getTitle());
		assertEquals("Televisies", next.getStringExtra("parent"));
		// Each back shows the level above and hides the one that was open.
		screen.onBackPressed();
		assertTrue(children.getVisibility() == View.VISIBLE && grandchildren.getVisibility() == View.GONE);
		screen.onBackPressed();
		assertTrue(parents.getVisibility() == View.VISIBLE && children.getVisibility() == View.GONE);
	}
}
