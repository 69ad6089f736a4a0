/*
 * Lists the descriptions of compatible products held in a static list, which must be set before
 * this screen starts. The list is read in setup to build the adapter and is dropped in onDestroy
 * unless the screen is being re-created for a configuration change.
 */
package nl.telvavo.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.telvavo.android.entity.CompatibleProducts;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class CompatibleProductsActivity extends BaseActivity {

	/**
	 * Static and public, so it outlives any one instance; the adapter reads it on every call, so
	 * it must stay non-null while the list shows.
	 */
	public static ArrayList<CompatibleProducts> compatibleProductsArrayList;
	private ListView compatibleListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compatible_products);
		header(getString(R.string.compatible_title));
		// The "from" extra picks the footer entry, 3 when the extra is absent.
		footer(getIntent().getIntExtra("from",3));
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list is cleared on destroy, so each new launch needs it filled again. A screen
		// re-created after a configuration change, such as a rotation, keeps it.
		if (!isChangingConfigurations()) {
			compatibleProductsArrayList = null;
		}
	}

	private void findviewbyid() {
		compatibleListView = (ListView) findViewById(R.id.compatible_products_lv_item);
	}

	private void setup() {
		// Without its list, as after the process was ended, the user goes back to main.
		if (compatibleProductsArrayList == null) {
			GoBackToMain();
		} else {
			compatibleListView.setAdapter(new CompatibleAdapter());
		}
	}

	private class CompatibleAdapter extends BaseAdapter {

		public CompatibleAdapter() {
		}

		@Override
		public int getCount() {
			return compatibleProductsArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself, not the product.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v  = getLayoutInflater().inflate(R.layout.compatible_products_lv_item, parent, false);

			TextView cpruductsTextView = (TextView) v.findViewById(R.id.compatible_products_lv_item_tv_name);
			cpruductsTextView.setTypeface(Utils.createTypeface((CompatibleProductsActivity.this).getApplicationContext(), "bold"));
			
			cpruductsTextView.setText(	
					compatibleProductsArrayList.get(position).getDescription());

			return v;
		}
	}
}
