/*
 * Tests folder 501 shown in the web view screen, opened as the folder list would open it. setUp
 * fetches the first folder, sets the screen's static folder and clears its stores. It then builds
 * the screen with the folder's id, title and date, and waits for page1, the first URL loaded.
 * follow plays the part of a tapped link: the screen's WebViewClient either takes the URL, or the
 * page is loaded, added to history and finished by hand. The tests cover the favourite, the back
 * and forward buttons and which header views show, and product links that open a product or a
 * search.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;

import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Folders;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A folder (501) in WebviewActivity, as the folder list opens it. */
@RunWith(RobolectricTestRunner.class)
public class FolderPageTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();
	private WebviewActivity folder;
	private WebView web;
	private String page1;

	@Before
	public void setUp() throws Exception {
		Folders first = WebServices.getFolders(new JSONArray()).get(0);
		WebviewActivity.folders = first;
		// Cleared so no stores from another test reach this screen.
		WebviewActivity.stores = null;
		Intent intent = new Intent(app, WebviewActivity.class).putExtra("id", first.getId()).putExtra("folderTitle", first.getTitle())
				.putExtra("folderDate", first.getEnddate());
		folder = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		web = folder.findViewById(R.id.webview_wv);
		Ui.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		page1 = shadowOf(web).getLastLoadedUrl();
		// The first page is added to history and finished by hand, as follow does for later pages,
		// so the back and forward buttons have a history to move through.
		shadowOf(web).pushEntryToHistory(page1);
		shadowOf(web).getWebViewClient().onPageFinished(web, page1);
	}

	/** The first product link on the page at url, as the page holds it. */
	static String productLink(String url) throws Exception {
		// Reads the page over its URL and appends the first ?ItemNo= query, up to a quote, to that
		// URL. With no match, findWithinHorizon returns null and "null" is appended.
		try (Scanner in = new Scanner(new URL(url).openStream())) {
			return url + in.findWithinHorizon("\\?ItemNo=[^\"]+", 0);
		}
	}

	/** What the web view does when a link is tapped: asks the client, else loads the page. */
	private boolean follow(String url) {
		// Returns true when the client takes the URL itself and false when the page was loaded
		// instead.
		WebViewClient client = shadowOf(web).getWebViewClient();
		if (client.shouldOverrideUrlLoading(web, url))
			return true;
		web.loadUrl(url);
		shadowOf(web).pushEntryToHistory(url);
		client.onPageFinished(web, url);
		return false;
	}

	private int shown(int id) {
		return folder.findViewById(id).getVisibility();
	}

	@Test
	public void folderBrowsesItsPagesAndKeepsTheFavourite() {
		assertTrue(page1.endsWith("/folders/501/page1"));
		assertEquals("Beeldwerk weekfolder", ((TextView) folder.findViewById(R.id.header_tv_folder_title)).getText());
		assertTrue(((TextView) folder.findViewById(R.id.header_tv_folder_date)).getText().toString().startsWith("Geldig t/m "));
		folder.findViewById(R.id.header_ib_favorite).performClick();
		assertTrue(DatabaseHelper.IsFavouriteFolder("501"));
		folder.findViewById(R.id.header_ib_favorite).performClick();
		assertFalse(DatabaseHelper.IsFavouriteFolder("501"));
		// Page 2 is loaded rather than taken by the client, and the favourite button hides there.
		assertFalse(follow(page1.replace("page1", "page2")));
		assertEquals(View.INVISIBLE, shown(R.id.header_ib_favorite));
		assertEquals(View.VISIBLE, shown(R.id.header_ib_back));
		folder.findViewById(R.id.header_ib_back).performClick();
		// Back returns to page1, where the favourite button shows again.
		assertEquals(page1, web.getUrl());
		assertEquals(View.VISIBLE, shown(R.id.header_ib_favorite));
		folder.findViewById(R.id.header_ib_forward).performClick();
		assertTrue(web.getUrl().endsWith("page2"));
		// On page 2 after forward, the folder title is hidden.
		assertEquals(View.INVISIBLE, shown(R.id.header_tv_folder_title));
	}

	@Test
	public void productLinkOpensTheProductOrTheSearchForSeveral() throws Exception {
		// The page's first product link opens the detail screen for product 101.
		assertTrue(follow(productLink(page1)));
		Ui.waitFor(() -> shadowOf(folder).peekNextStartedActivity() != null);
		Intent product = shadowOf(folder).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("101", product.getStringExtra("productid"));
		// An ItemNo of a word, here Novix, opens the search screen with that word as the keyword.
		assertTrue(follow(page1 + "?ItemNo=Novix"));
		Ui.waitFor(() -> shadowOf(folder).peekNextStartedActivity() != null);
		Intent search = shadowOf(folder).getNextStartedActivity();
		assertEquals(SearchProductsActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Novix", search.getStringExtra("keyword"));
	}
}
