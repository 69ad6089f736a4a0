/*
 * Checks that CustomListView, given a header through initHeaderView and then an adapter, holds the
 * header as child 0 and one child per item after it, in adapter order.
 */
package nl.telvavo.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list of the shop and product screens' opening hours and folders, laid out as one column. */
@RunWith(RobolectricTestRunner.class)
public class CustomListViewTest {

	@Test
	public void itemsFollowTheHeaderInTheirOrder() {
		Context context = RuntimeEnvironment.getApplication();
		CustomListView list = new CustomListView(context);
		View header = new View(context);
		// The header is set before the adapter, and the adapter's items are read back as direct
		// children without a layout pass.
		list.initHeaderView(header);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] { "maandag", "dinsdag" }));
		assertSame(header, list.getChildAt(0));
		assertEquals("maandag", text(list.getChildAt(1)));
		assertEquals("dinsdag", text(list.getChildAt(2)));
	}

	private static String text(View item) {
		// simple_list_item_1 inflates a bare TextView, so the cast shows the list wraps each item
		// view in a container whose first child it is.
		return ((TextView) ((ViewGroup) item).getChildAt(0)).getText().toString();
	}
}
