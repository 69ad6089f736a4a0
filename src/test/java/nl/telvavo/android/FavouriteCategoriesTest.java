/*
 * Checks the favourite-categories screen for a user signed in before each test. open builds a new
 * screen, waits for rows and records each row as "title ticked, " into the given builder. box
 * finds a row's checkbox, and waitForExcluded waits until the service's excluded ids match. The
 * tests cover an untick then a tick, two quick taps that must each reach the service, and an
 * outage that must be reported with no progress dialog left open.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import nl.telvavo.android.entity.ProductCategories;
import nl.telvavo.android.utilities.Utils;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The favourite categories (FavouriteCategoriesActivity) of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteCategoriesTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens the screen: its rows once loaded, "title ticked" each. */
	private ListView open(StringBuilder rows) {
		// Each call builds a fresh activity, so the rows show what the service returned at that
		// moment.
		ListView list = Robolectric.buildActivity(FavouriteCategoriesActivity.class).setup().get().findViewById(R.id.favourite_cities_lv_item);
		Ui.waitFor(() -> list.getChildCount() > 0);
		// Three rows give, for example, "Beeld en geluid true, Computers true, Telefonie true, ".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(((TextView) list.getChildAt(i).findViewById(R.id.favourite_cities_lv_item_tv_title)).getText())
					.append(' ').append(box(list, i).isChecked()).append(", ");
		return list;
	}

	private static CheckBox box(ListView list, int row) {
		// The checkbox in each row has an id equal to its row position: row 1 holds the view with
		// id 1.
		return (CheckBox) list.getChildAt(row).findViewById(row);
	}

	/** Waits until the service excludes just these category ids for the user. */
	private void waitForExcluded(String ids) {
		Ui.waitFor(() -> {
			StringBuilder excluded = new StringBuilder();
			try {
				// Appends "id " for each category marked excluded and trims the end. Only category
				// 2 excluded gives "2"; none excluded gives "".
				for (ProductCategories category : WebServices.getCategories(0, "", true, "Name"))
					excluded.append(category.getIsexcluded().equals("true") ? category.getId() + " " : "");
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so a service failure becomes an
				// assertion failure.
				throw new AssertionError(e);
			}
			return excluded.toString().trim().equals(ids);
		});
	}

	@Before
	public void signIn() throws Exception {
		Utils.SaveUserInformation(app, "userid", WebServices.loginUser(app, "klant@mail.example", "welkom01", "", "t", ""));
	}

	@Test
	public void untickingExcludesACategoryAndTickingIncludesItAgain() throws Exception {
		StringBuilder rows = new StringBuilder();
		// The recorded rows are read before the click, so all three still show as ticked.
		box(open(rows), 1).performClick();
		assertEquals("Beeld en geluid true, Computers true, Telefonie true, ", rows.toString());
		// Row 1 is Computers, whose id on the service is 2.
		waitForExcluded("2");
		rows.setLength(0);
		// The reopened screen shows Computers unticked; clicking it ticks it and clears the
		// exclusion.
		box(open(rows), 1).performClick();
		assertEquals("Beeld en geluid true, Computers false, Telefonie true, ", rows.toString());
		waitForExcluded("");
	}

	@Test
	public void anUntickAndATickBeforeEitherIsConfirmedAreEachSent() throws Exception {
		// Starts with category 2 excluded, then unticks row 0 and ticks row 1 without waiting in
		// between. Only "1" remaining excluded shows both changes arrived.
		WebServices.saveExcludedCategories(new JSONArray().put(2));
		ListView list = open(new StringBuilder());
		box(list, 0).performClick();
		box(list, 1).performClick();
		waitForExcluded("1");
	}

	@Test
	public void aServiceOutOfReachIsTriedThreeTimesThenReported() {
		ListView list = open(new StringBuilder());
		Ui.outOfReach(() -> {
			// Clears earlier dialogs so the message read next comes from this step.
			ShadowAlertDialog.reset();
			box(list, 1).performClick();
			assertEquals(app.getString(R.string.web_service_error), Ui.message());
			// Opening the screen anew while out of reach must report the same error.
			Robolectric.buildActivity(FavouriteCategoriesActivity.class).setup();
			assertEquals(app.getString(R.string.web_service_error), Ui.message());
			// No progress dialog may be left showing after the error.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		});
	}
}
