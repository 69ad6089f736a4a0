/*
 * Tests BaseActivity's connection check through a minimal subclass that records each
 * onTaskComplete result and whether it ran on the main looper. One test expects the result to
 * arrive after ValidateConnection returns, on the UI thread, with a progress dialog showing. The
 * other test removes the active network and expects false.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * Public and static so Robolectric can build it as an activity.
	 */
	public static class Screen extends BaseActivity {
		List<Boolean> results = new ArrayList<Boolean>();
		boolean onUiThread;

		@Override
		public void onTaskComplete(Boolean result) {
			// Overwritten on each callback, so it holds the thread of the latest one.
			onUiThread = Looper.myLooper() == Looper.getMainLooper();
			results.add(result);
		}
	}

	@Test
	public void validateConnectionReportsLaterOnTheUiThreadWithTheProgressDialogUp() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.ValidateConnection(true);
		// Still empty right after the call, so the result arrives later and not from within
		// ValidateConnection.
		assertTrue(screen.results.isEmpty());
		Ui.waitFor(() -> !screen.results.isEmpty());
		assertEquals(Arrays.asList(true), screen.results);
		assertTrue(screen.onUiThread);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void validateConnectionReportsFalseWithoutANetwork() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// With the active network info set to null, the connectivity manager reports no network.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.ValidateConnection(false);
		Ui.waitFor(() -> !screen.results.isEmpty());
		assertEquals(Arrays.asList(false), screen.results);
	}
}
