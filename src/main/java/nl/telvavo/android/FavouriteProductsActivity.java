/*
 * Lists the products saved as favourites in the local database and lets the user delete them or
 * open one in the product detail screen. Each resume reloads the list into
 * dbproductentityArrayList, and the adapter reads that field on every call, so replacing the list
 * and notifying the adapter is enough to refresh the rows. The edit button flips iseditmode, which
 * decides whether getView shows delete buttons. Tapping a row stores its position in itemselected
 * and asks for a connection check. onTaskComplete handles the result: on success GetProductDetail
 * fetches the product in the background and retries on failure before opening the detail screen.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.telvavo.android.database.DBProductEntity;
import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class FavouriteProductsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private GetProductDetail getProductDetail;
	/**
	 * Backing data for the adapter. It is replaced by a new list on each resume and after each
	 * delete, never edited in place, so the adapter must keep reading this field rather than hold
	 * its own reference.
	 */
	private ArrayList<DBProductEntity> dbproductentityArrayList;
	private ListView favouriteListView;
	private FavouriteProductsAdapter favouriteProductsAdapter;
	/**
	 * Read by getView on every row build; toggled only by onClick.
	 */
	private boolean iseditmode;
	/**
	 * Index into dbproductentityArrayList of the last tapped row. Both the background fetch and
	 * onPostExecute read it, so it must still point at the same product when the task finishes.
	 */
	private int itemselected;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_products);
		showedit = true;
		header(getResources().getString(R.string.activity_favoriteproducts_title));
		footer(5);
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloaded on every resume, not only on create, so the rows match the database when the
		// user returns from another screen.
		dbproductentityArrayList = DatabaseHelper.SelectProducts();
		if(dbproductentityArrayList.size() > 0)
		{
			editImageButton.setVisibility(View.VISIBLE);
			// The adapter is created once and then reused; notifyDataSetChanged makes it call
			// getCount and getView again against the newly assigned list.
			if(favouriteProductsAdapter != null)
			{
				favouriteProductsAdapter.notifyDataSetChanged();
			} else {
	            favouriteProductsAdapter = new FavouriteProductsAdapter();
	            favouriteListView.setAdapter(favouriteProductsAdapter);
	        }
		} else {
			// With no favourites there is nothing to edit, so the edit button is hidden and the
			// empty text view is shown instead. An adapter from an earlier resume drops its rows.
			editImageButton.setVisibility(View.INVISIBLE);
			favouriteListView.setEmptyView(findViewById(R.id.favourite_products_tv_empty));
			if(favouriteProductsAdapter != null)
			{
				favouriteProductsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions map straight onto list indexes, because getItemId returns the position and
		// the list has no header rows.
		itemselected = position;
		ValidateConnection(true);
	}

	@Override
	public void onClick(View v) {
		// Only the edit button is registered with this listener, so every call toggles edit mode.
		// The delete buttons in the rows have their own listeners.
		iseditmode = !iseditmode;
		if (iseditmode)
		{
			editImageButton.setImageResource(R.drawable.ic_done);
		} else {
			editImageButton.setImageResource(R.drawable.ic_edit);
		}
		// The adapter exists whenever the edit button is visible, because onResume makes the
		// button visible only in the branch that creates or reuses the adapter.
		favouriteProductsAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onTaskComplete(Boolean result) {
		if (result)
		{
			getProductDetail = new GetProductDetail();
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			getProductDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	//<---------------------------------UI related Methods--------------------------------->//
	private void findviewbyid() 
	{
		favouriteListView = (ListView)findViewById(R.id.favourite_products_lv_item);
	}

	private void setup()
	{
		favouriteListView.setOnItemClickListener(this);
		editImageButton.setOnClickListener(this);
	}
	//<--------------------------------UI Related Methods-----------------------------------//


	//<-------------------------------C.R.U.D Related Methods-------------------------------//
	private class GetProductDetail extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Counts the requests in one chain of retries. The first task has 1, and each retry is
		 * created with one more. With a MAX_ATTEMPTS of 3, the tasks run with 1, 2 and 3 and then
		 * give up.
		 */
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Product and site ids are stored as strings. Non-numeric values throw
				// NumberFormatException, which is caught below, so onPostExecute still runs. A
				// failed request leaves no earlier product to open.
				ProductDetailActivity.productDetail = null;
				ProductDetailActivity.productDetail = WebServices.getProduct(Integer.parseInt(dbproductentityArrayList.get(itemselected).getProductid()),Integer.parseInt(dbproductentityArrayList.get(itemselected).getSiteid()));
				if (ProductDetailActivity.productDetail != null)
				{
					// A history entry is sent only after a successful fetch, using the id and name
					// from the fetched detail rather than from the stored favourite.
					WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_OPEN,Integer.parseInt(ProductDetailActivity.productDetail.getId()),ProductDetailActivity.productDetail.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// A null detail starts a new task with the progress dialog up, up to MAX_ATTEMPTS
			// requests in all; then the failure is reported.
			if (ProductDetailActivity.productDetail != null)
			{
				Utils.removeProgressDialog();
				// onPostExecute runs on the UI thread, so it may dismiss the dialog and start the
				// activity directly.
				Intent intent = new Intent(getApplicationContext(),ProductDetailActivity.class);
				intent.putExtra("productid",dbproductentityArrayList.get(itemselected).getProductid());
				intent.putExtra("from",5);
				startActivity(intent);
			} else if (attempt < MAX_ATTEMPTS) {
				// retry while requests remain
				getProductDetail = new GetProductDetail();
				// The count is set before execute so the new task already holds it when its own
				// onPostExecute compares it with MAX_ATTEMPTS.
				getProductDetail.attempt = attempt + 1;
				getProductDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Utils.removeProgressDialog();
				Utils.createDialog(FavouriteProductsActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}
	//<------------------------------C.R.U.D Related Methods-------------------------------//


	
	
	
	//<---------------------------------Adapter Class for ListView---------------------------//
	private class FavouriteProductsAdapter extends BaseAdapter
	{
		
    	public FavouriteProductsAdapter()
    	{
    	
    	}

		@Override
		public int getCount()
		{
			// Reads the field at call time, so a list swapped in by onResume or a delete is picked
			// up on the next notify.
			return dbproductentityArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return dbproductentityArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) 
		{
			LayoutInflater inflater = FavouriteProductsActivity.this.getLayoutInflater();
			// Each row is inflated fresh and convertView is ignored, so the visibilities set below
			// always start from the layout's defaults and a delete button can't carry over from an
			// earlier row.
			View vi = inflater.inflate(R.layout.favourite_products_lv_item, parent , false);
			ImageView productImageView = (ImageView)vi.findViewById(R.id.favourite_products_lv_item_iv_product);
			ImageView siteLogoImageView = (ImageView)vi.findViewById(R.id.favourite_products_iv_store_logo);
			// Site ids are compared as strings, ignoring case. Each matching site loads its logo
			// into the same view; with no match the logo view is left as inflated.
			if(sitesArrayList != null)
			{
				for (Sites sites : sitesArrayList)
				{
					if (sites.getId().equalsIgnoreCase(dbproductentityArrayList.get(position).getSiteid()))
					{
						imageLoader.DisplayImage(sites.getCustomerthumburl(), siteLogoImageView);
					}
				}
			}
			// The product picture is stored in the database as bytes. decodeByteArray returns null
			// for bytes it can't decode, which leaves the image view empty.
			if (dbproductentityArrayList.get(position).getImage() != null)
			{
				productImageView.setVisibility(View.VISIBLE);
				Bitmap bitmap = BitmapFactory.decodeByteArray(dbproductentityArrayList.get(position).getImage(),0, dbproductentityArrayList.get(position).getImage().length);
				productImageView.setImageBitmap(bitmap);
			} else {
				productImageView.setVisibility(View.INVISIBLE);
			}
			TextView titleTextView = (TextView)vi.findViewById(R.id.favourite_products_lv_item_tv_title);
			TextView descriptionTextView = (TextView)vi.findViewById(R.id.favourite_products_lv_item_tv_description);
			TextView oldpriceTextView = (TextView)vi.findViewById(R.id.favourite_products_lv_item_tv_oldprice);
			TextView smalloldpriceTextView = (TextView)vi.findViewById(R.id.favourite_products_lv_item_tv_oldprice_small);
			TextView newpriceTextView = (TextView)vi.findViewById(R.id.favourite_products_lv_item_tv_newprice);
			TextView smallnewpriceTextView = (TextView)vi.findViewById(R.id.favourite_products_lv_item_tv_newprice_small);
			titleTextView.setText(dbproductentityArrayList.get(position).getName());
			descriptionTextView.setText(dbproductentityArrayList.get(position).getDescription());
			// The formatted price comes back split in two: element 0 goes in the large text and
			// element 1 in the small text. Only the normal price is set; the old-price views get a
			// typeface here but no text.
			String[] normalprice = Utils.getCorrectFormatString(dbproductentityArrayList.get(position).getNormalprice());
			newpriceTextView.setText(normalprice[0]);
			smallnewpriceTextView.setText(normalprice[1]);
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			descriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "light"));
			newpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			smallnewpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			oldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			smalloldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			if (iseditmode)
			{
				// In edit mode the delete button takes the place of the disclosure arrow.
				ImageButton deleteImageButton = (ImageButton)vi.findViewById(R.id.favourite_products_lv_item_ib_delete);
				deleteImageButton.setVisibility(View.VISIBLE);
				ImageView disclosureImageView = (ImageView)vi.findViewById(R.id.favourite_products_lv_item_iv_disclosure);
				disclosureImageView.setVisibility(View.GONE);
				deleteImageButton.setOnClickListener(new View.OnClickListener() {

					@Override
    				public void onClick(View v) 
    				{
    					// The position was captured when this row was built. It stays valid
    					// because every delete is followed by a full rebuild of the rows from the
    					// reloaded list.
    					DatabaseHelper.DeleteProduct(dbproductentityArrayList.get(position).getProductid());
    					dbproductentityArrayList = DatabaseHelper.SelectProducts();
    					FavouriteProductsAdapter.this.notifyDataSetChanged();
    					// After the last favourite is deleted there is nothing left to edit, so
    					// edit mode ends, the edit button is hidden and the empty view is set.
    					if (dbproductentityArrayList.size() == 0)
    					{
    						iseditmode = false;
    						editImageButton.setVisibility(View.INVISIBLE);
    						favouriteListView.setEmptyView(findViewById(R.id.favourite_products_tv_empty));
    					}
    				}
    			});	
			}
			return vi;
		}
	}
	//<---------------------------------Adapter Class for ListView---------------------------//
}
