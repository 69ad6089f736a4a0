/*
 * Tests two Utils helpers. getCorrectFormatString splits a price string into a euro part with a
 * comma and a two-digit cent part. The progress dialog is a single shared one: creating a new
 * dialog dismisses the one before, and removing it is expected to work twice.
 */
package nl.telvavo.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nl.telvavo.mobile.android.R;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void priceSplitsIntoEurosAndCents() {
		// "12.5" gives cents "50", padded to two digits. Whole euros, as in "12.00", give "12,-"
		// with empty cents, and an empty input gives null.
		assertArrayEquals(new String[] { "12,", "50" }, Utils.getCorrectFormatString("12.5"));
		assertArrayEquals(new String[] { "9,", "99" }, Utils.getCorrectFormatString("9.99"));
		assertArrayEquals(new String[] { "12,-", "" }, Utils.getCorrectFormatString("12.00"));
		assertNull(Utils.getCorrectFormatString(""));
	}

	@Test
	public void oneProgressDialogIsSharedAndRemovingItTwiceIsSafe() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.createProgressDialog(activity);
		Dialog first = ShadowDialog.getLatestDialog();
		Utils.createProgressDialog(activity, R.string.dialog_save_message);
		Dialog second = ShadowDialog.getLatestDialog();
		// The second create dismissed the first dialog, so only one progress dialog shows at a
		// time.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		Utils.removeProgressDialog();
		assertFalse(second.isShowing());
		// The second removal finds no dialog and must pass without an exception.
		Utils.removeProgressDialog();
	}
}
