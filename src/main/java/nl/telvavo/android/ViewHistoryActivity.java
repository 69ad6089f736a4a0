/*
 * Shows the user's product history as a list grouped by view date, with product image, store logo,
 * a scanned marker and normal or discounted price, fetched page by page from
 * WebServices.getHistory. Each web call follows the same path: a click, scroll or delete sets
 * servicetype and calls ValidateConnection, and onTaskComplete then starts the AsyncTask that
 * matches servicetype. GetProducts appends a page when scrolling reaches a multiple of ten rows.
 * GetProductDetail loads the tapped product and opens ProductDetailActivity. RemoveHistory deletes
 * an entry on the server after it is already gone from the list. The list, rowcount, isloading,
 * itemselected and historyId are shared between the UI callbacks and these tasks.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import nl.telvavo.android.database.DBProductEntity;
import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.entity.ViewHistory;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * Serves as its own listener for row taps, the edit button and list scrolling; pull-to-refresh and
 * scroll-state changes are accepted but do nothing.
 */
public class ViewHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener, AbsListView.OnScrollListener {

	private ListView historyListView;

	private TextView emptyTextView;

	private ViewHistoryAdapter viewHistoryAdapter;

	private GetProducts getProducts;

	private GetProductDetail getProductDetail;
	
	private RemoveHistory removeHistory;

	/**
	 * The one list behind the adapter, the section headers and all three tasks; rows are appended
	 * by GetProducts and removed by the delete buttons.
	 */
	private ArrayList<ViewHistory> viewhistoryArrayList = new ArrayList<ViewHistory>();

	/**
	 * When true, getView shows a delete button on each row in place of the disclosure arrow.
	 */
	private boolean iseditmode;

	/**
	 * Position read later by GetProductDetail and by the delete handler, so it must be set before
	 * their work starts.
	 */
	private int itemselected;

	private boolean isloading;

	/**
	 * Total row count reported by the server; starting at 1 lets the first fetch pass the rowcount
	 * > size check while the list is still empty.
	 */
	private int rowcount = 1;

	/**
	 * Overwritten on every isScanned call, so it holds only the latest database read.
	 */
	private ArrayList<DBProductEntity> dbproductentityArrayList;
	
	/**
	 * Carries the entry id from the delete button to onTaskComplete, which builds RemoveHistory
	 * only after the connection check.
	 */
	private int historyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_history);
		showedit = true;
		isfinish = true;
		header(getString(R.string.history_title));
		footer(5);
		findviewbyid();
		// setup runs last because it registers listeners on views found by findviewbyid and starts
		// the first fetch.
		setup();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// One past the index of the last visible row, i.e. how many rows are on or above screen.
		int lastItem = firstVisibleItem + visibleItemCount;
		newLastItem(lastItem);
	}

	/**
	 * Asks for the next page only when some rows are loaded, the server reported more rows than
	 * are held, and the visible end is a multiple of 10. For example, with 20 of 35 rows loaded,
	 * reaching lastItem 20 fetches, while lastItem 19 does not.
	 */
	public void newLastItem(int lastItem) {
		if ((viewhistoryArrayList.size() != 0)
				&& (rowcount > viewhistoryArrayList.size())
				&& ((lastItem % 10) == 0)) {

			retrieveExtraProducts();
		}
	}

	public void retrieveExtraProducts() {
		// isloading keeps scroll events from starting overlapping fetches.
		// GetProducts.onPostExecute clears it, and so does a failed connection check.
		if (!isloading) {
			isloading = true;
			servicetype = MethodName.GETPRODUCTS.getMethodName();
			ValidateConnection(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		itemselected = position;
		// onTaskComplete picks its task from servicetype, so it is set before ValidateConnection.
		servicetype = MethodName.GETPRODUCT.getMethodName();
		ValidateConnection(true);
	}

	@Override
	public void onClick(View v) {

		iseditmode = !iseditmode;

		if (iseditmode)
			editImageButton.setImageResource(R.drawable.ic_done);
		else
			editImageButton.setImageResource(R.drawable.ic_edit);
		// Redraw the rows so getView shows or hides the delete buttons for the new mode.
		viewHistoryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			if (servicetype.equals(MethodName.GETPRODUCT.getMethodName())) {
				getProductDetail = new GetProductDetail();
				getProductDetail.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype.equals(MethodName.GETPRODUCTS
					.getMethodName())) {
				getProducts = new GetProducts();
				getProducts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype.equals(MethodName.REMOVEHISTORY
					.getMethodName())) {
				removeHistory = new RemoveHistory(historyId);
				removeHistory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// On a failed check no task starts, so the progress dialog is removed here and
			// scrolling may ask for the next page again.
			showNoInternetMessage();
			Utils.removeProgressDialog();
			isloading = false;
		}
	}

	/**
	 * Must run after setContentView, since both ids belong to that layout.
	 */
	private void findviewbyid() {
		historyListView = (ListView) findViewById(R.id.view_history_lv_item);
		emptyTextView = (TextView) findViewById(R.id.history_tv_empty);
	}

	private void setup() {
		historyListView.setOnItemClickListener(this);
		historyListView.setOnScrollListener(this);
		editImageButton.setOnClickListener(this);

		servicetype = MethodName.GETPRODUCTS.getMethodName();
		// Loads the first page; with rowcount at 1 and an empty list GetProducts will request page
		// 1.
		ValidateConnection(true);
	}
	
	/**
	 * True when productID matches any entry of the local scanned list read by
	 * DatabaseHelper.SelectScanned(10); an empty list gives false. The database is read again on
	 * each call, once for every row drawn.
	 */
	private boolean isScanned(String productID)
	{
		dbproductentityArrayList = DatabaseHelper
				.SelectScanned(10);
		
		if (dbproductentityArrayList.size() > 0) {
			for (int i = 0; i < dbproductentityArrayList.size(); i++) {
				if (dbproductentityArrayList.get(i).getProductid().equals(productID))
					return true;
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Supplies rows and date sections; sections are runs of consecutive rows whose formatted view
	 * date is the same.
	 */
	private class ViewHistoryAdapter extends BaseAdapter implements
			SectionIndexer {

		/**
		 * Position where each section starts, in list order; the first is always 0.
		 */
		private int[] mSectionIndices;

		/**
		 * Formatted date shown as header for the section at the same index.
		 */
		private String[] mSectionLetters;

		private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		private SimpleDateFormat displayDateFormat = new SimpleDateFormat(
				"dd MMMM yyyy");

		public ViewHistoryAdapter() {
			if (viewhistoryArrayList.size() > 0) {
				mSectionIndices = getSectionIndices();
				mSectionLetters = getSectionLetters();
			}
		}

		/**
		 * Sections are rebuilt after every data change; if the list is now empty, the old arrays
		 * are kept.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (viewhistoryArrayList.size() > 0) {
				mSectionIndices = getSectionIndices();
				mSectionLetters = getSectionLetters();
			}
		}

		private String displayDateConverter(Date date) {
			return displayDateFormat.format(date);
		}

		/**
		 * Starts a new section wherever a row's formatted date differs from the previous
		 * section's. For dates A, A, B, B, A the result is {0, 2, 4}, so a repeated day that is
		 * not adjacent gets a second header. Needs a non-empty list, which both callers check.
		 */
		private int[] getSectionIndices() {
			ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
			String lastDate = displayDateConverter(viewhistoryArrayList
					.get(0).getViewdate());
			sectionIndices.add(0);
			for (int i = 1; i < viewhistoryArrayList.size(); i++) {
				if (!displayDateConverter(viewhistoryArrayList.get(i)
						.getViewdate()).equals(lastDate)) {
					lastDate = displayDateConverter(viewhistoryArrayList
							.get(i).getViewdate());
					sectionIndices.add(i);
				}
			}
			int[] sections = new int[sectionIndices.size()];
			for (int i = 0; i < sectionIndices.size(); i++) {
				sections[i] = sectionIndices.get(i);
			}
			return sections;
		}

		/**
		 * Reads the date of each section's first row, so it must follow getSectionIndices.
		 */
		private String[] getSectionLetters() {
			String[] letters = new String[mSectionIndices.length];
			for (int i = 0; i < mSectionIndices.length; i++) {
				letters[i] = displayDateConverter(viewhistoryArrayList
						.get(mSectionIndices[i]).getViewdate());

			}
			return letters;
		}

		@Override
		public int getCount() {
			return viewhistoryArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return viewhistoryArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call, ignoring convertView, so hidden parts such as the
		 * section header, scanned icon and delete button start from the layout defaults and only
		 * need turning visible.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			View vi = inflater.inflate(R.layout.view_history_lv_item, parent,
					false);

			ImageView productImageView = (ImageView) vi
					.findViewById(R.id.view_history_lv_item_iv_product);

			ImageView scannedProduct = (ImageView) vi
					.findViewById(R.id.scanned_product);
			
			ImageView logoImage = (ImageView) vi.findViewById(R.id.view_history_iv_store_logo);
			
			Sites sites;
			// Shows the logo of the first site whose id equals the product's site id, ignoring
			// case; no match leaves the logo empty.
			if (sitesArrayList != null) {
				Iterator<Sites> iterator = sitesArrayList.iterator();
				while (iterator.hasNext()) {
					sites = iterator.next();
					if (sites
							.getId()
							.equalsIgnoreCase(
									viewhistoryArrayList.get(position)
											.getProducts().getSiteid())) {
						imageLoader.DisplayImage(sites.getCustomerthumburl(), logoImage);
						break;
					}
						
				}
			}
			
			// The marker appears if the product is in the local scanned list or the entry's type
			// is the scan type.
			if (isScanned(viewhistoryArrayList.get(position).getProducts().getId()) || viewhistoryArrayList.get(position).getType() == CommonStrings.PRODUCT_HISTORY_TYPE_SCAN)
				scannedProduct.setVisibility(View.VISIBLE);
			

			imageLoader.DisplayImage(viewhistoryArrayList.get(position)
					.getProducts().getImage(), productImageView);

			TextView titleTextView = (TextView) vi
					.findViewById(R.id.view_history_lv_item_tv_title);
			titleTextView.setText(viewhistoryArrayList.get(position)
					.getProducts().getName());

			TextView descriptionTextView = (TextView) vi
					.findViewById(R.id.view_history_lv_item_tv_description);
			descriptionTextView.setText(viewhistoryArrayList.get(position)
					.getProducts().getDescription());

			boolean isdiscount = false;

			try {
				// the discount end date looks like /Date(<millis>+<offset>)/
				if (!viewhistoryArrayList.get(position).getProducts()
						.getDiscountenddate().equals("")) {
					// Takes the text between the last "(" and the last ")", less the offset. Any
					// parse failure is caught below and leaves isdiscount false.
					String result = viewhistoryArrayList
							.get(position)
							.getProducts()
							.getDiscountenddate()
							.substring(
									viewhistoryArrayList.get(position)
											.getProducts()
											.getDiscountenddate()
											.lastIndexOf("(") + 1,
									viewhistoryArrayList.get(position)
											.getProducts().getDiscountenddate()
											.lastIndexOf(")"));

					// A discount counts only while its end time in milliseconds is later than now
					// and the discount price is above zero. For "(123+0100)" the text is
					// "123+0100" and the regex drops "+0100", leaving 123.
					if (((Long.parseLong(result.replaceFirst("(?<=\\d)[+-]\\d+$", "")) - System.currentTimeMillis()) > 0)
							&& Float.parseFloat(viewhistoryArrayList
									.get(position).getProducts()
									.getDiscountpriceincvat()) > 0.0f)
						isdiscount = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			TextView oldpriceTextView = (TextView) vi
					.findViewById(R.id.view_history_lv_item_tv_oldprice);
			TextView smalloldpriceTextView = (TextView) vi
					.findViewById(R.id.view_history_lv_item_tv_oldprice_small);

			TextView newpriceTextView = (TextView) vi
					.findViewById(R.id.view_history_lv_item_tv_newprice);
			TextView smallnewpriceTextView = (TextView) vi
					.findViewById(R.id.view_history_lv_item_tv_newprice_small);

			if (isdiscount) {
				// getCorrectFormatString splits a price into two parts; the first goes to the
				// large text, the second to the small one.
				String[] normalprice = Utils.getCorrectFormatString(viewhistoryArrayList
						.get(position).getProducts().getPriceincvat());
				oldpriceTextView.setText(normalprice[0]);
				smalloldpriceTextView.setText(normalprice[1]);

				String[] discountprice = Utils.getCorrectFormatString(viewhistoryArrayList
						.get(position).getProducts().getDiscountpriceincvat());
				newpriceTextView.setText(discountprice[0]);
				smallnewpriceTextView.setText(discountprice[1]);

				ImageView cutoffImageView = (ImageView) vi
						.findViewById(R.id.view_history_lv_item_iv_cutoff);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cutoffImageView
						.getLayoutParams();
				// Sizes the cut-off image to the width of both old-price parts so it spans the
				// whole old price.
				layoutParams.width = Utils.getTextWidth(oldpriceTextView)
						+ Utils.getTextWidth(smalloldpriceTextView);
				cutoffImageView.setLayoutParams(layoutParams);

			} else {
				String[] normalprice = Utils.getCorrectFormatString(viewhistoryArrayList
						.get(position).getProducts().getPriceincvat());
				if (normalprice != null) {
					newpriceTextView.setText(normalprice[0]);
					smallnewpriceTextView.setText(normalprice[1]);
				}
			}

			titleTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			descriptionTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "light"));

			newpriceTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			smallnewpriceTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));

			oldpriceTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			smalloldpriceTextView.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));

			// Only rows at a section start show the header; all other rows keep it at its layout
			// default.
			for (int i = 0; i < mSectionIndices.length; i++) {
				if (position == mSectionIndices[i]) {
					TextView sectionTextView = (TextView) vi
							.findViewById(R.id.view_history_lv_item_tv_section);
					sectionTextView.setTypeface(Utils.createTypeface(
							getApplicationContext(), "bold"));
					sectionTextView.setText(mSectionLetters[i]);
					sectionTextView.setVisibility(View.VISIBLE);
					break;
				}
			}

			if (iseditmode) {
				ImageButton deleteImageButton = (ImageButton) vi
						.findViewById(R.id.view_history_lv_item_ib_delete);
				deleteImageButton.setVisibility(View.VISIBLE);

				ImageView disclosureImageView = (ImageView) vi
						.findViewById(R.id.view_history_lv_item_iv_disclosure);
				disclosureImageView.setVisibility(View.GONE);

				// position is captured per row, so each button deletes the entry its row was built
				// for.
				deleteImageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						itemselected = position;
						historyId = Integer.parseInt(viewhistoryArrayList.get(itemselected)
								.getId());

						// The row is removed locally before the server call, so the list updates
						// at once whatever RemoveHistory's result.
						viewhistoryArrayList.remove(itemselected);

						// With no entries left, edit mode ends and the edit button is hidden.
						if (viewhistoryArrayList.size() == 0) {
							iseditmode = false;
							editImageButton.setVisibility(View.INVISIBLE);
						}

						viewHistoryAdapter.notifyDataSetChanged();

						servicetype = MethodName.REMOVEHISTORY.getMethodName();
						ValidateConnection(false);
					}
				});
			}

			return vi;
		}

		/**
		 * Clamps out-of-range sections to the first or last one. With starts {0, 2, 5}, section 7
		 * gives 5 and section -1 gives 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			if (section >= mSectionIndices.length) {
				section = mSectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			return mSectionIndices[section];
		}

		/**
		 * Returns the section before the first start beyond position. With starts {0, 2, 5},
		 * position 3 stops at 5 and gives 1, and position 6 passes all starts and gives 2.
		 */
		@Override
		public int getSectionForPosition(int position) {
			for (int i = 0; i < mSectionIndices.length; i++) {
				if (position < mSectionIndices[i]) {
					return i - 1;
				}
			}
			return mSectionIndices.length - 1;
		}

		@Override
		public Object[] getSections() {
			return mSectionLetters;
		}

	}

	/**
	 * Fetches the next page in the background; the shared list is changed only in onPostExecute,
	 * on the UI thread.
	 */
	private class GetProducts extends AsyncTask<Void, Void, Void> {
		/** The page read in the background; the UI thread adds it to the list the adapter shows. */
		private ArrayList<ViewHistory> page = new ArrayList<ViewHistory>();

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				// Skips the request when every reported row is already held.
				if (rowcount > viewhistoryArrayList.size()) {

					// Next page is the number of pages held, rounded up, plus one. With a page
					// size of 10 and 19 rows held, 1.9 rounds up to 2 and page 3 is requested.
					double nummer = viewhistoryArrayList.size()
							/ (float) WebServices.PRODUCTS_PAGE_SIZE;
					nummer = Math.ceil(nummer);
					int page_index = ((int) nummer) + 1;
					String siteid = Utils.RetrieveUserInformation(
							getApplicationContext(), "siteid");
					// getHistory fills the page. Its return value becomes the new rowcount.
					rowcount = WebServices.getHistory(page,
							page_index, siteid);

				}
			} catch (Exception ex) {
				// On failure rowcount keeps its value and whatever page holds is still added
				// below.
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();

			viewhistoryArrayList.addAll(page);
			// Clearing the flag here lets the next scroll past a multiple of ten ask for another
			// page.
			isloading = false;

			// The adapter is created on the first non-empty result and only notified afterwards;
			// an empty history shows the empty text and hides the edit button.
			if (viewhistoryArrayList.size() > 0) {
				if (viewHistoryAdapter != null)
					viewHistoryAdapter.notifyDataSetChanged();
				else {
					viewHistoryAdapter = new ViewHistoryAdapter();
					historyListView.setAdapter(viewHistoryAdapter);
				}
			} else {
				emptyTextView.setVisibility(View.VISIBLE);
				editImageButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * attempt counts requests made for the same tap; each retry is a new task with the count
	 * raised by one.
	 */
	private class GetProductDetail extends AsyncTask<Void, Void, Void> {
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {

				// Reads itemselected in the background, so it uses the position tapped last.
				ProductDetailActivity.productDetail = WebServices
						.getProduct(
								Integer.parseInt(viewhistoryArrayList.get(
										itemselected).getProducts().getId()),
								Integer.parseInt(viewhistoryArrayList
										.get(itemselected).getProducts()
										.getSiteid()));
			} catch (Exception ex) {
				ex.printStackTrace();
				// A failed request leaves no earlier product to open
				ProductDetailActivity.productDetail = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The detail is passed through the static ProductDetailActivity.productDetail field.
			// While it is null, the request starts again with the progress dialog up, up to
			// MAX_ATTEMPTS requests in all; then the failure is reported.
			if (ProductDetailActivity.productDetail != null) {
				Utils.removeProgressDialog();
				Intent intent = new Intent(getApplicationContext(),
						ProductDetailActivity.class);
				intent.putExtra("productid",
						viewhistoryArrayList.get(itemselected).getProducts()
								.getId());
				intent.putExtra("from", 5);
				startActivity(intent);
			} else if (attempt < MAX_ATTEMPTS) {
				getProductDetail = new GetProductDetail();
				getProductDetail.attempt = attempt + 1;
				getProductDetail.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Utils.removeProgressDialog();
				Utils.createDialog(ViewHistoryActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}
	
	
	/**
	 * Removes one history entry by id on the server; failures are only printed, and the row stays
	 * removed locally.
	 */
	private class RemoveHistory extends AsyncTask<Void, Void, Void> {
		
		private int id;
		
		public RemoveHistory(int id)
		{
			this.id = id;
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				
				WebServices.removeHistory(id);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Passes size + 2 as the visible end, so a fetch starts only when that sum is a
			// multiple of 10: with 8 rows left, 10 qualifies if rowcount still exceeds 8.
			newLastItem(viewhistoryArrayList.size() + 2);
			
		}
	}
}
