/*
 * Tests the full-screen pager over product 301's videos and images. Before each test the detail
 * helpers are reset, thumbnails are set up for two video names and the product is fetched. open
 * copies the product's video and image lists into the screen's static fields and builds it at the
 * given index; played reads the last URL the player web view loaded. The tests check the first
 * video plays, a video link without a query plays nothing, and a recreated screen keeps its pages
 * and position. Each test destroys its screen.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import nl.telvavo.android.entity.ProductDetail;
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

/** FullScreenActivity over the two videos and three images of product 301. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {

	@Rule
	public Service service = new Service();
	private ProductDetail product;

	@Before
	public void product() throws Exception {
		ProductDetailTest.reset();
		ProductDetailTest.thumbnails("nvxsmart5", "nvxsmart5cam");
		product = WebServices.getProduct(301, 3);
	}

	/** Opens the pager at the page, as the detail screen does. */
	private ActivityController<FullScreenActivity> open(int index) {
		// The screen reads these static lists, so they must be set before it is built.
		FullScreenActivity.videosArrayList = product.getVideosArrayList();
		FullScreenActivity.imagesArrayList = product.getImages();
		return Robolectric.buildActivity(FullScreenActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class).putExtra("index", index)).setup();
	}

	private static String played(FullScreenActivity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.full_screen_wv_player)).getLastLoadedUrl();
	}

	@Test
	public void openedOnTheFirstVideoItPlaysThatOne() {
		ActivityController<FullScreenActivity> screen = open(0);
		// Index 0 is the first video, and its URL ends with its id.
		assertTrue(played(screen.get()).endsWith("/nvxsmart5"));
		screen.destroy();
	}

	@Test
	public void aVideoLinkWithoutAQueryShowsItsPageAndPlaysNothing() {
		// Removes the query from the first video's URL before the screen is built.
		product.getVideosArrayList().get(0).setUrl("https://youtu.be/nvxsmart5");
		ActivityController<FullScreenActivity> screen = open(0);
		assertNull(played(screen.get()));
		// The pager still holds all five pages: two videos and three images.
		assertEquals(5, ((ViewPager) screen.get().findViewById(R.id.full_screen_vp_videoimage)).getChildCount());
		screen.destroy();
	}

	@Test
	public void aTurnedScreenKeepsItsPages() {
		ActivityController<FullScreenActivity> screen = open(3);
		// Recreating the screen, as turning it does, must start no other activity and must keep
		// the pager at page 3 of 5.
		screen.recreate();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		ViewPager pager = screen.get().findViewById(R.id.full_screen_vp_videoimage);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(3, pager.getCurrentItem());
		screen.destroy();
	}
}
