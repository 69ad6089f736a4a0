package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import nl.telvavo.mobile.android.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Waiting for the app's AsyncTasks in tests: they run on background threads and post their
 * results to the main looper, which Robolectric holds paused.
 */
public final class Ui {
	private Ui() {
	}

	/** Runs what the main looper has been given until condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a message dialog, other than a progress dialog, and gives its text; the next call waits for a newer one. */
	public static String message() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.reset();
		return text;
	}

	/** Runs the step with the web service out of reach: its calls fail, the connection check still passes. */
	public static void outOfReach(Runnable step) {
		String url = System.getProperty("telvavo.ws.url");
		System.setProperty("telvavo.ws.url", "http://127.0.0.1:1/");
		try {
			step.run();
		} finally {
			System.setProperty("telvavo.ws.url", url);
		}
	}

	/**
	 * Runs the step with the web service out of reach, then the background tasks it starts one at
	 * a time: as many as given, and fails if more are left.
	 */
	public static void outOfReach(Runnable step, int tasks) {
		ArrayDeque<Runnable> queued = new ArrayDeque<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		try {
			outOfReach(() -> {
				ShadowAlertDialog.reset();
				step.run();
				for (int i = 0; i < tasks; i++) {
					queued.remove().run();
					shadowOf(Looper.getMainLooper()).idle();
				}
			});
			if (!queued.isEmpty())
				throw new AssertionError(queued.size() + " more tasks");
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	/**
	 * Taps the list's first row with the web service out of reach, and checks that the screen
	 * reports the failure, removes its progress dialog and opens nothing.
	 */
	public static void tapReportsTheFailure(Activity screen, int list) {
		outOfReach(() -> {
			SearchTest.click((ListView) screen.findViewById(list), 0);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(screen.getString(R.string.web_service_error), message());
			assertFalse(progress.isShowing());
		});
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
