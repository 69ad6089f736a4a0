/*
 * Runs a barcode and QR scanner and acts on each result, and shows a strip of up to ten recently
 * scanned products kept in the local database. onResult stops the scanner and sorts the text by
 * content: a telvavo.nl link with a numeric last segment, or other plain text, starts a product
 * search; other web links open WebviewActivity; mailto text opens an email chooser; and a
 * winkelversie- code opens RetailerShopsActivity for a known retailer. Each path that calls
 * ValidateConnection first sets the shared servicetype, which onTaskComplete reads to pick
 * GetProducts or GetProductDetailLocal. The scan fields are shared between the UI thread and these
 * tasks, and onResume resets them. Tapping a strip item opens its detail, and a vertical swipe on
 * it deletes it from the database.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrario.android.zbar.scanner.ZBarFragment;
import com.zalrario.android.zbar.scanner.ZBarScanner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import nl.telvavo.android.database.DBProductEntity;
import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Products;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

public class ScanProductActivity extends BaseActivity implements
		View.OnClickListener, ZBarFragment.ResultListener {

	/**
	 * Taken from the ZBarFragment in initializeZBar and stopped on pause, on destroy and on each
	 * result. This class starts it again only after a failed connection, an unknown retailer code,
	 * the OK of the no-product dialog, or a scanned product whose detail was found.
	 */
	private ZBarScanner mScanner;

	/**
	 * Scanned text, or the numeric code taken from a telvavo.nl link; GetProducts uses it as the
	 * search query, and the no-product message shows it.
	 */
	private String result = "";
	/**
	 * Passed to WebServices.getProductsNew in GetProducts; its size afterwards picks the next
	 * step, and GetProductDetail reads its first entry.
	 */
	private ArrayList<Products> productsArrayList = new ArrayList<Products>();
	private GetProducts getProducts;

	private LinearLayout productLinearLayout;
	private HorizontalScrollView horizontalScrollView;
	private RelativeLayout scannerRelativeLayout;

	/**
	 * Position of the tapped strip item, which is also its index in dbproductentityArrayList
	 * because view ids are kept equal to those indices.
	 */
	private int selected;

	/**
	 * At most ten stored scans from DatabaseHelper.SelectScanned(10), reloaded on each resume and
	 * after each swipe removal; strip views are matched to it by view id.
	 */
	private ArrayList<DBProductEntity> dbproductentityArrayList;
	/**
	 * Strip item under the current touch, set by the item's touch listener and cleared on each new
	 * press in dispatchTouchEvent.
	 */
	private View selectedView;

	/** swipe **/
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private TextView titleTextView;
	private TextView contentTextView;
	private TextView header2TextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_product);
		header(getResources().getString(R.string.scan_product));
		footer(2);
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the state of the last scan before the strip is rebuilt.
		result = "";
		servicetype = "";
		getProducts = null;
		productsArrayList = new ArrayList<Products>();

		// The strip is rebuilt from scratch on every resume, so its views follow the freshly
		// loaded list one to one.
		productLinearLayout.removeAllViews();
		dbproductentityArrayList = DatabaseHelper.SelectScanned(10);

		if (dbproductentityArrayList.size() > 0) {
			horizontalScrollView.setVisibility(View.VISIBLE);

			for (int i = 0; i < dbproductentityArrayList.size(); i++) {

				View view = getLayoutInflater().inflate(
						R.layout.scanned_product, null);

				final ImageView storelogoImageView = (ImageView) view
						.findViewById(R.id.scanned_product_iv_store_logo);
				ImageView productimageImageView = (ImageView) view
						.findViewById(R.id.scanned_product_iv_product_image);
				TextView newpriceTextView = (TextView) view
						.findViewById(R.id.scanned_product_tv_product_price);
				TextView smallnewpriceTextView = (TextView) view
						.findViewById(R.id.scanned_product_tv_product_price_small);

				// The id is the list index; onClick and removeItem use it to find the database
				// row.
				view.setId(i);
				view.setOnClickListener(this);
				// Returning false leaves the touch unconsumed, so the click listener and the
				// gesture detector still receive it.
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						selectedView = v;
						return false;
					}
				});
				// The logo is the thumbnail of the first site whose id equals the row's site id;
				// with no match or no site list, no logo is loaded.
				if (sitesArrayList != null) {
					for (int j = 0; j < sitesArrayList.size(); j++) {
						if (dbproductentityArrayList.get(i).getSiteid()
								.equals(sitesArrayList.get(j).getId())) {
							imageLoader.DisplayImage(sitesArrayList.get(j)
									.getCustomerthumburl(), storelogoImageView);
							break;
						}
					}
				}

				// Stored image bytes are decoded directly; a row without an image hides the image
				// view but keeps its space.
				if (dbproductentityArrayList.get(i).getImage() != null) {
					productimageImageView.setVisibility(View.VISIBLE);
					Bitmap bitmap = BitmapFactory.decodeByteArray(
							dbproductentityArrayList.get(i).getImage(), 0,
							dbproductentityArrayList.get(i).getImage().length);
					productimageImageView.setImageBitmap(bitmap);
				}

				else {
					productimageImageView.setVisibility(View.INVISIBLE);
				}

				String newpriceString;
				String newsubString;

				newpriceTextView.setTypeface(Utils.createTypeface(
						getApplicationContext(), "bold"));
				smallnewpriceTextView.setTypeface(Utils.createTypeface(
						getApplicationContext(), "bold"));
				// The discount price is shown only when it is non-empty, non-zero and below the
				// normal price; for example 8.99 against 9.99 shows 8.99, while 0 or 10.50 against
				// 9.99 shows 9.99.
				if (!TextUtils
						.isEmpty(dbproductentityArrayList.get(i)
								.getDiscountprice())
						&& Double.parseDouble(dbproductentityArrayList.get(i)
								.getDiscountprice()) != 0
						&& Double.parseDouble(dbproductentityArrayList.get(i).getDiscountprice())
								< Double.parseDouble(dbproductentityArrayList.get(i).getNormalprice())) {
					newpriceString = dbproductentityArrayList.get(i).getDiscountprice();
				} else {
					newpriceString = dbproductentityArrayList.get(i).getNormalprice();
				}
				// Text after the first dot, for example 50 from 12.50; with no dot, indexOf gives
				// -1 and the whole string is taken.
				newsubString = newpriceString.substring(
						newpriceString.indexOf(".")+1, newpriceString.length());

				// A fractional price is split into whole part and cents: 12.5 shows "12," in the
				// large view and 50 in the small one, since a single digit gets a 0 appended.
				if (Float.parseFloat(newpriceString) % 1 != 0) {
					newpriceString = newpriceString.substring(0, newpriceString.indexOf(".") + 1);
					newpriceString = newpriceString.replace(".", ",");
					newpriceTextView.setText(newpriceString);
					smallnewpriceTextView.setText(newsubString);
					if (newsubString.length() == 1) {
						smallnewpriceTextView.setText(newsubString + "0");
					}
				} else {
					// A whole price such as 12.00 splits into 12 and 00; the decimals become a
					// dash, giving 12,- in the large view, and the small view is left unset.
					String[] priceStrs = newpriceString.split("\\.");
					newpriceString = priceStrs[0] + "," + priceStrs[1].replace(newsubString, "-");
					newpriceTextView.setText(newpriceString);
				}
				productLinearLayout.addView(view);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mScanner != null)
			mScanner.stopScanning();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mScanner != null)
			mScanner.stopScanning();
	}

	@Override
	public void onClick(View v) {
		// The view id equals the index in dbproductentityArrayList, which GetProductDetailLocal
		// reads.
		this.selected = v.getId();
		// The tapped item's detail loads, whatever an earlier scan left in servicetype.
		servicetype = BaseActivity.MethodName.GETPRODUCT.getMethodName();
		ValidateConnection(true);

	}

	@Override
	public void onResult(String result) {
		// Scanning stops before the result is handled, so one code is not handled again while a
		// request or another screen is pending.
		mScanner.stopScanning();
		this.result = result;
		if (!result.equalsIgnoreCase("PLUX-RETAIL-VERSION")) {
			// The last path segment is used as a product code, for example ".../p/12345" gives
			// "12345". If it is not numeric, or the text is no valid URL, nothing else happens.
			if (result.contains("http://telvavo.nl/")) {
				URL url = null;
				try {
					url = new URL(result);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return;
				}
				String[] segments = url.getPath().split("/");
				String productCode = segments[segments.length - 1];
				if (!TextUtils.isEmpty(productCode) && Utils.isNumeric(productCode)) {
					this.result = productCode;
					servicetype = BaseActivity.MethodName.GETPRODUCTS
							.getMethodName();
					ValidateConnection(true);
				}
			}

			else if (result.contains("http://")
					|| result.contains("https://")) {
				// The value "others" makes onTaskComplete do nothing, so no product request
				// follows.
				servicetype = "others";
				WebviewActivity.folders = null;
				Intent intent = new Intent(getApplicationContext(),
						WebviewActivity.class);
				intent.putExtra("url", result);
				intent.putExtra("from", 2);
				intent.putExtra("isproduct", true);
				startActivity(intent);
			}

			else if (result.toLowerCase().contains("mailto:")) {

				servicetype = "others";
				// The whole text is lowercased before parsing, so the address, subject and body
				// are passed on in lowercase.
				MailTo mt = MailTo.parse(result.toLowerCase());

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				// EXTRA_EMAIL takes an array of recipients, so the single To value is wrapped in
				// one.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
				i.putExtra(Intent.EXTRA_CC, mt.getCc());
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());

				startActivity(Intent.createChooser(i, "Email:"));

			}

			else if (result.startsWith("winkelversie-")
					&& Utils.getUserId(this) != CommonStrings.USER_ID_NONE) {
				// The code after the prefix is matched against site abbreviations, ignoring case,
				// to find the retailer.
				final String retailAbbreviation = result.replace(
						"winkelversie-", "");
				boolean retailerDoesExist = false;
				if (sitesArrayList != null) {
					for (Sites site : sitesArrayList) {
						if (site.getAbbreviation().equalsIgnoreCase(
								retailAbbreviation)) {
							retailerDoesExist = true;
							break;
						}
					}
				}

				// An unknown code shows a toast and restarts scanning so another code can be read.
				if (!retailerDoesExist) {
					Toast.makeText(
							this,
							"Er is geen winkelversie beschikbaar met code "
									+ retailAbbreviation, Toast.LENGTH_LONG)
							.show();
					if (!mScanner.isScanning()) {
						mScanner.startScanning();
					}
				} else {
					Intent intent = new Intent(getApplicationContext(),
							RetailerShopsActivity.class);
					intent.putExtra("ARGUMENT_RETAILER_SHORT",
							retailAbbreviation);
					startActivity(intent);
				}
			}

			else {
				// Any other text, including a retailer code scanned while signed out, is searched
				// as scanned.
				servicetype = BaseActivity.MethodName.GETPRODUCTS
						.getMethodName();
				ValidateConnection(true);
			}
		}
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			if (servicetype.equals(BaseActivity.MethodName.GETPRODUCTS
					.getMethodName())) {
				getProducts = new GetProducts();
				getProducts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			else if (servicetype.equals("others")) {

			}
			// get product detail
			else {
				// Any other servicetype, such as the GETPRODUCT value set by onClick, loads the
				// detail of the tapped strip item.
				new GetProductDetailLocal()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// Without a connection the progress dialog is removed and scanning resumes, since
			// onResult stopped it.
			showNoInternetMessage();
			Utils.removeProgressDialog();
			if (!mScanner.isScanning()) {
				mScanner.startScanning();
			}
		}

	}

	private void findviewbyid() {
		titleTextView = (TextView) findViewById(R.id.scan_tv_title);
		contentTextView = (TextView) findViewById(R.id.scan_tv_content);

		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.scan_hsv_product);
		productLinearLayout = (LinearLayout) findViewById(R.id.scan_ll_product);
		scannerRelativeLayout = (RelativeLayout) findViewById(R.id.scan_ll_scanner);
		header2TextView = (TextView) findViewById(R.id.scan_header_tv_2);
	}

	private void setup() {

		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
		header2TextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		contentTextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "thin"));

		initializeZBar();

		/** swipe **/
		gestureDetector = new GestureDetector(this, new MyGestureDetector());

	}

	private void initializeZBar() {
		final ZBarFragment fragment = (ZBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.scan_fragment);
		// The fragment comes from R.id.scan_fragment in the layout set in onCreate, so this has to
		// run after setContentView.
		mScanner = fragment.getScanner();
		// ZBar symbol types: Code 128, QR code, EAN-13, EAN-8
		mScanner.setModes(new int[] { 128, 64, 13, 8 });

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scannerRelativeLayout
				.getLayoutParams();
		scannerRelativeLayout.setLayoutParams(layoutParams);
	}

	/** swipe **/
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Views get the event first, so an item's touch listener sets selectedView before onFling
		// reads it. A new touch first clears the item of the last one.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			selectedView = null;
		super.dispatchTouchEvent(e);
		return gestureDetector.onTouchEvent(e);

	}

	/**
	 * Detects vertical flings on strip items and removes the flung item with a slide animation.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Thresholds are pixels and pixels per second. A drift of more than 250 px
				// sideways is not a vertical swipe, and a swipe that starts on no item removes none.
				if (selectedView == null || Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// upward swipe
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

					slideToBottom(selectedView);
					// The stored list is reloaded and the remaining views are numbered anew to
					// match it.
					removeItem(selectedView.getId());
					return true;

				}
				// downward swipe
				else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

					slideToTop(selectedView);
					removeItem(selectedView.getId());
					return true;
				}

			} catch (Exception e) {
				Log.d("debug", "error");
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * Deletes the row at the given position and reloads the list, then numbers the still
		 * visible views 0, 1, 2 in order so their ids keep matching list positions; hidden views
		 * are skipped. For example, after the middle of three items is removed, the last view goes
		 * from id 2 to id 1.
		 */
		public void removeItem(int id) {
			String prouductId = dbproductentityArrayList.get(id).getProductid();
			DatabaseHelper.RemoveScanned(prouductId);
			dbproductentityArrayList = DatabaseHelper.SelectScanned(10);
			int index = 0;
			for (int i = 0; i < productLinearLayout.getChildCount(); i++)
				if (productLinearLayout.getChildAt(i).getVisibility() != View.GONE)
					productLinearLayout.getChildAt(i).setId(index++);

		}

		/**
		 * Slides the view down by its own height over 500 ms, keeping the end state, and sets it
		 * GONE at once so removeItem's renumbering skips it.
		 */
		public void slideToBottom(View view) {
			TranslateAnimation animate = new TranslateAnimation(0, 0, 0,
					view.getHeight());
			animate.setDuration(500);
			animate.setFillAfter(true);
			view.startAnimation(animate);
			view.setVisibility(View.GONE);

		}

		/**
		 * Same as slideToBottom, but upward, by minus the view's height.
		 */
		public void slideToTop(View view) {
			TranslateAnimation animate = new TranslateAnimation(0, 0, 0,
					-view.getHeight());
			animate.setDuration(500);
			animate.setFillAfter(true);
			view.startAnimation(animate);
			view.setVisibility(View.GONE);

		}
	}

	/**
	 * Searches for the scanned text off the UI thread, then chooses by hit count: none shows a
	 * dialog and resumes scanning on OK, one loads that product's detail, and more opens
	 * SearchProductsActivity with the query.
	 */
	private class GetProducts extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {

				/**
				 * search with the scanned result, sorted by relevance, without
				 * advanced filters (empty JSONArrays)
				 */
				WebServices.getProductsNew(productsArrayList, 1, 0, result,
						"Relevance", new JSONArray(), new JSONArray(),
						getApplicationContext());

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if (productsArrayList.size() == 0) {
				Utils.removeProgressDialog();

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(ScanProductActivity.this,
								android.R.style.Theme_Holo_Dialog));
				alertDialogBuilder
						.setTitle(R.string.title)
						.setMessage(
								String.format(
										getResources().getString(
												R.string.no_product), result))
						.setCancelable(false)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										if (!mScanner.isScanning()) {
											mScanner.startScanning();
										}
									}
								});

				// At most one no-product dialog is shown: a new one is created and shown only when
				// the shared alertDialog is not already showing.
				if (alertDialog == null) {
					alertDialog = alertDialogBuilder.create();
				}

				if (!alertDialog.isShowing()) {
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				// Cleared only in this branch; the many-hits branch still passes it on as the scan
				// extra.
				result = "";
				// The screen stays, so a tap on the strip then opens its item, as after onResume.
				servicetype = "";
			} else if (productsArrayList.size() == 1) {
				new GetProductDetail()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {

				Intent intent = new Intent(getApplicationContext(),
						SearchProductsActivity.class);

				intent.putExtra("isjump", true);
				intent.putExtra("scan", result);
				startActivity(intent);
			}
		}
	}

	/**
	 * Fetches full detail for the single search hit, parsing its id and site id as integers; a
	 * non-numeric value ends in the catch with no detail.
	 */
	private class GetProductDetail extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The detail goes into a static field that ProductDetailActivity reads; a failed
				// call leaves it empty. History is recorded only for a found product.
				ProductDetailActivity.productDetail = null;
				ProductDetailActivity.productDetail = WebServices.getProduct(
						Integer.parseInt(productsArrayList.get(0).getId()),
						Integer.parseInt(productsArrayList.get(0).getSiteid()));
				if (ProductDetailActivity.productDetail != null) {
					WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_SCAN, Integer
							.parseInt(ProductDetailActivity.productDetail
									.getId()),
							ProductDetailActivity.productDetail.getName());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			result = "";
			if (ProductDetailActivity.productDetail != null) {
				// isscanned is true for a product found by scanning and false for one opened from
				// the strip in GetProductDetailLocal.
				ProductDetailActivity.isscanned = true;
				if (!mScanner.isScanning()) {
					mScanner.startScanning();
				}
				Intent intent = new Intent(ScanProductActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("productid", productsArrayList.get(0).getId());
				intent.putExtra("from", 2);
				startActivity(intent);
			} else {
				Utils.createDialog(
						ScanProductActivity.this,
						getResources().getString(R.string.no_product),
						alertDialog);
			}
		}
	}

	/**
	 * Same detail request as GetProductDetail, but for the strip row at selected; its history
	 * entry still uses the scan type.
	 */
	private class GetProductDetailLocal extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				ProductDetailActivity.productDetail = null;
				ProductDetailActivity.productDetail = WebServices.getProduct(
						Integer.parseInt(dbproductentityArrayList
								.get(selected).getProductid()),
						Integer.parseInt(dbproductentityArrayList
								.get(selected).getSiteid()));
				if (ProductDetailActivity.productDetail != null) {
					WebServices.addHistory(CommonStrings.PRODUCT_HISTORY_TYPE_SCAN, Integer
							.parseInt(ProductDetailActivity.productDetail
									.getId()),
							ProductDetailActivity.productDetail.getName());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			if (ProductDetailActivity.productDetail != null) {
				ProductDetailActivity.isscanned = false;
				Intent intent = new Intent(ScanProductActivity.this,
						ProductDetailActivity.class);
                // The product id comes from the stored row, not from the fetched detail.
                intent.putExtra("productid", dbproductentityArrayList.get(selected).getProductid());
				intent.putExtra("from", 2);
				startActivity(intent);
			} else {
				Utils.createDialog(ScanProductActivity.this,
						getString(R.string.no_product), alertDialog);
			}
		}
	}
}
