package nl.telvavo.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.telvavo.android.entity.Accessories;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * Lists the static accessoriesArrayList, which must be filled before this screen starts. When it
 * is null, the user is sent back to main.
 */
public class ProductAccessoriesActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView accessoriesListView;
	private int productselected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_accessories);
		header(getIntent().getStringExtra("title"));
		// "from" defaults to 3. The same value is forwarded to the detail screen.
		footer(getIntent().getIntExtra("from", 3));
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the shared list means a later start that does not fill it finds null in setup
		// and goes back to main. A screen re-created after a configuration change, such as a
		// rotation, keeps it.
		if (!isChangingConfigurations()) {
			accessoriesArrayList = null;
		}
	}

	private void findviewbyid() {
		accessoriesListView = (ListView) findViewById(R.id.product_accessories_lv_item);
	}

	private void setup() {
		if (accessoriesArrayList == null) {
			GoBackToMain();
		} else {
			accessoriesListView.setAdapter(new AccessoriesAdapter());
			accessoriesListView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is stored before the connection check. onTaskComplete relies on it to pick
		// the product.
		productselected = position;
		ValidateConnection(true);
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			new GetProductDetail()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	private class GetProductDetail extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The id and site id are strings parsed as ints. A parse failure or network error
				// is caught and leaves productDetail null, and the detail screen then opens only
				// if productDetail is non-null.
				ProductAccessoryDetailActivity.productDetail = null;
				ProductAccessoryDetailActivity.productDetail = WebServices
						.getProduct(Integer
								.parseInt(accessoriesArrayList
										.get(productselected).getId()), Integer
								.parseInt(accessoriesArrayList.get(
										productselected).getSiteid()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			// The id comes from the fetched product, as the shared list is cleared when the
			// screen is closed before the fetch returns.
			if (ProductAccessoryDetailActivity.productDetail != null) {
				Intent intent = new Intent(getApplicationContext(),
						ProductAccessoryDetailActivity.class);
				intent.putExtra("productid",
						ProductAccessoryDetailActivity.productDetail.getId());
				intent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(intent);
			} else {
				Utils.createDialog(ProductAccessoriesActivity.this,
						getString(R.string.web_service_error), alertDialog);
			}

		}
	}

	/**
	 * Static list shared with the screen that opens this one. That screen owns filling it, and
	 * onDestroy clears it unless the screen is re-created.
	 */
	public static ArrayList<Accessories> accessoriesArrayList;

	private class AccessoriesAdapter extends BaseAdapter {
		public AccessoriesAdapter() {

		}

		@Override
		public int getCount() {
			return accessoriesArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not an Accessories item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call. convertView is not reused.
			View vi = getLayoutInflater().inflate(R.layout.search_products_lv_item,
					parent, false);
			// product image
			ImageView productImageView = (ImageView) vi
					.findViewById(R.id.search_products_lv_item_iv_product);
			imageLoader.DisplayImage(accessoriesArrayList.get(position)
					.getImage(), productImageView);
			// title
			TextView titleTextView = (TextView) vi
					.findViewById(R.id.search_products_lv_item_tv_title);
			titleTextView
					.setText(accessoriesArrayList.get(position).getName());
			// description
			TextView descriptionTextView = (TextView) vi
					.findViewById(R.id.search_products_lv_item_tv_description);
			descriptionTextView.setText(accessoriesArrayList.get(position)
					.getDescription());
			// price
			TextView priceTextView = (TextView) vi
					.findViewById(R.id.search_products_lv_item_tv_price);
			TextView smallpriceTextView = (TextView) vi
					.findViewById(R.id.search_products_lv_item_tv_price_small);
			// set font
			titleTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			descriptionTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "light"));
			priceTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			smallpriceTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			// Index 1 is read below, so the result must hold at least two parts: [0] for the main
			// price text and [1] for the small part.
			String[] normalprice = Utils
					.getCorrectFormatString(accessoriesArrayList
							.get(position).getPriceincvalue());
			priceTextView.setText(normalprice[0]);
			smallpriceTextView.setText(normalprice[1]);
			return vi;
		}
	}
}
