/*
 * Shows one product, handed over in the static productDetail, as a scrolling detail screen with a
 * swipeable gallery of videos and images, prices with an optional live discount countdown, rating
 * stars, buttons for specification, accessory, compatible and review screens, a barcode, and a
 * block with one store's stock, address and next opening hours. On resume it connects a Play
 * Services location client and, once coordinates are known, runs GetStocks and then GetStores in
 * sequence. GetStores ends in setupstoreinfomation, which picks a store through getStoreObject and
 * fills the store block and OperationAdapter. Much state crosses screens through static fields:
 * this class's flags are read here and reset in onDestroy, and the map, accessory, review and
 * full-screen screens get their lists the same way just before they start. Fields not declared
 * here, such as latitude, servicetype and alertDialog, come from BaseActivity.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.zxing.BarcodeFormat;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.ProductDetail;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.entity.SpecialOperationHour;
import nl.telvavo.android.entity.Stocks;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.CustomListView;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

/**
 * Implements the click, connection and location callbacks itself, so every clickable view and the
 * location client route their events straight into this activity's methods.
 */
public class ProductDetailActivity extends BaseActivity implements View.OnClickListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener
{
	/**
	 * Asks for high-accuracy fixes every 3000 ms, accepting them as often as every 16 ms;
	 * onConnected registers it on each resume, and onLocationChanged disconnects after the first
	 * callback, so one fix is taken per resume.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(3000).setFastestInterval(16)
	        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Set from outside before this activity starts; setup closes the screen when it is null.
	 */
	public static ProductDetail productDetail;
	/**
	 * Public static flags read here and reset only in onDestroy: isback makes onResume redraw the
	 * store block for storeselected, and isscanned makes setup record the product as scanned.
	 */
	public static boolean isback = false, isscanned = false;
	/**
	 * Store id picked on another screen; 0 means none, and getStoreObject then falls back to the
	 * saved or nearest physical store.
	 */
	public static int storeselected = 0;
	private Button specificationButton;
	private Button reviewButton;
	private Button accessoriesButton;
	private Button shareButton;
	private Button compatibleButton;
	private Button locationButton, webshopButton, reservationButton;
	private LinearLayout storeLinearLayout, discountLinearLayout, barcodeLinearLayout, loadingLinearLayout,
	        storestockLinearLayout, stockLinearLayout, ratingLinearLayout;
	private TextView titleTextView, descriptionTextView, oldpriceTextView, smalloldpriceTextView, newpriceTextView,
	        smallnewpriceTextView, producttitleTextView, daysvalueTextView, hoursvalueTextView, minutesvalueTextView,
	        secondsvalueTextView, discountdatelabelTextView, discountdatevalueTextView, dayslabelTextView,
	        hourslabelTextView, minuteslabelTextView, secondslabelTextView, storerouteTextView, storecontactTextView,
	        stockTextView, productintroTextView, storeaddressTextView, barcodeTextView, barcodenumberTextView;
	private ImageView productImageView, barcodeImageView, storelogoImageView, stockstatusImageView, nextImageView;
	private ViewPager imageViewPager;
	private ScrollView parentScrollView;
	private PagerIndicatorAdapter pagerIndicatorAdapter;
	private CirclePageIndicator imagePageIndicator;
	/**
	 * Pager pages built once by loadData; ViewFragment also reads this list when the framework
	 * re-creates its fragments.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * Drives only the discount countdown; countdowntimer makes a new one on each resume, and
	 * onPause and onDestroy cancel it.
	 */
	private Timer timer;
	/**
	 * True only when the parsed end time lies in the future and the discount price is above zero;
	 * it picks the price layout in setup and decides whether onResume starts the countdown.
	 */
	private boolean isdiscount;
	/**
	 * Taken once when the activity is made, so OperationAdapter counts days from that moment even
	 * if the screen stays open past midnight.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Formats the dates that OperationAdapter hands to the reservation screen, with English month
	 * names whatever the device locale.
	 */
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
	private CustomListView operationListView;
	/**
	 * Set together with selectedStore by getStoreObject, and read by the store block, reservation,
	 * share and map handlers.
	 */
	private Stocks selectedStock;
	private Stores selectedStore;
	private LocationClient mLocationClient;
	/**
	 * Null until GetStocks succeeds; while it, or getStocks, is non-null, onResume and
	 * onLocationChanged start no new stock fetch.
	 */
	private ArrayList<Stocks> stocksArrayList;
	/**
	 * Sorted nearest first by GetStores, so index 0 is the closest store.
	 */
	private ArrayList<Stores> storesArrayList;
	private String productimageurl;
	/**
	 * Stock count for selectedStore, parsed from its stock row; 0 when out of stock, and reset to
	 * 0 by getStockObject when no row exists.
	 */
	private int stocknumber = 0;
	/**
	 * Both tasks are kept so onDestroy can cancel them; a non-null getStocks also marks that a
	 * stock fetch was started.
	 */
	private GetStores getStores;
	private GetStocks getStocks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);

		// Finds the product's site among the loaded sites to use its bar logo; logourl keeps its
		// earlier value when no site matches.
		if (sitesArrayList != null)
		{
			for (int i = 0; i < sitesArrayList.size(); i++)
			{
				if (productDetail.getSiteid().equals(sitesArrayList.get(i).getId()))
				{
					logourl = sitesArrayList.get(i).getCustomerbarurl();
					break;
				}
			}
		}

		// Parses the text between the last "(" and the last ")" of the end date as epoch
		// milliseconds; for "(5000)" with the clock at 2000 ms, 3000 ms remain. Any malformed date
		// or price throws into the catch and leaves isdiscount false.
		try
		{
			if (!productDetail.getEnddate().equals(""))
			{
				final String result = productDetail.getEnddate().substring(
				        productDetail.getEnddate().lastIndexOf("(") + 1, productDetail.getEnddate().lastIndexOf(")"));

				if ((Long.parseLong(result) - System.currentTimeMillis()) > 0
				        && (Float.parseFloat(productDetail.getDiscountpriceincvalue()) > 0))
					isdiscount = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		showfavourite = true;
		header("");

		// The "from" extra, default 3, is passed on to every screen opened from here.
		footer(getIntent().getIntExtra("from", 3));
		isfinish = true;
		// findviewbyid must run before setup, which writes into the views it binds.
		findviewbyid();
		setup();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restores the favourite button from the database on every resume.
		if (DatabaseHelper.IsFavouriteProduct(productDetail.getId()))
			favoriteImageButton.setSelected(true);

		// The client is made once and reconnected on each resume; onPause disconnects it.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();

		// Restarted on every resume because onPause cancels the timer.
		if (isdiscount)
			countdowntimer();

		// Back from a screen that chose a store: redraw the store block for that id.
		// OperationAdapter reads selectedStore, so this path needs a loaded store list with a
		// store to select.
		if (isback)
		{
			getStoreObject(storeselected);
			operationListView.setAdapter(new OperationAdapter());
			setupstoreinfomation();
		}

		// Fetches only when coordinates are ready and no fetch has started or finished; otherwise
		// the first fix in onLocationChanged or the fillcity dialog takes over.
		if (fillcity())
		{
			if (getStocks == null && stocksArrayList == null)
			{
				servicetype = MethodName.GETSTOCK.getMethodName();
				ValidateConnection(false);
			}
		}
	}

	/**
	 * Chooses selectedStore: for a nonzero id the store with that id, for 0 the saved store when a
	 * site id is saved, else the nearest store that is not a webshop. A nonzero id with no match
	 * leaves selectedStore as it was, and a null list changes nothing.
	 */
	private void getStoreObject(int storeID)
	{
		Stores closeststore = null;

		if (storesArrayList != null)
		{
			if (storesArrayList.size() > 0)
				closeststore = storesArrayList.get(0);

			if (storeID != 0)
			{
				// An explicit id also takes its stock row through getStockObject, which clears
				// selectedStock and stocknumber when the store has none.
				for (Stores temp : storesArrayList)
				{
					if (temp.getId().equals(Integer.toString(storeID)))
					{
						selectedStore = temp;
						getStockObject(Integer.toString(storeID));
						break;
					}
				}
			}
			else
			{
				// Example with stores [webshop A, B, C] and no saved site id: A is a webshop, so
				// the end of its pass sets selectedStore to A as the nearest; B matches and breaks
				// the loop as the selection. If no store matches, the last pass leaves the nearest
				// store selected.
				for (Stores temp : storesArrayList)
				{
					// A non-empty saved site id ties the user to one saved store, whose id must
					// match here.
					boolean isforstore = !Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals("")
					        ? true : false;

					if (isforstore)
					{
						if (temp.getId().equals(Utils.RetrieveUserInformation(getApplicationContext(), "storeid"))
						        && temp.getIswebshop().equals("false"))
						{
							selectedStore = temp;
							// stockExist, unlike getStockObject, leaves selectedStock and
							// stocknumber untouched when the store has no stock row.
							stockExist(temp.getId());
							break;
						}
					}
					else
					{
						if (temp.getIswebshop().equals("false"))
						{
							stockExist(temp.getId());
							selectedStore = temp;
							break;
						}
					}

					// Runs after each store that did not break the loop.
					selectedStore = closeststore;
				}
			}
		}
	}

	/**
	 * Returns whether a stock row exists for the store and, if so, stores its count and row;
	 * stocksArrayList must be non-null and the stock text must parse as an integer.
	 */
	private Boolean stockExist(String storeid)
	{
		for (Stocks temp : stocksArrayList)
		{
			if (temp.getStoreid().equals(storeid))
			{
				stocknumber = Integer.parseInt(temp.getStock());
				selectedStock = temp;

				return true;
			}
		}

		return false;
	}

	/**
	 * Tells only whether the service returned any row for the store, whatever its count; the store
	 * block uses it to tell unknown stock from zero stock.
	 */
	private Boolean stockKnown(String storeid)
	{
		for (Stocks temp : stocksArrayList)
		{
			if (temp.getStoreid().equals(storeid))
				return true;
		}

		return false;
	}

	/**
	 * Same search as stockExist, but a store without a row resets selectedStock to null and
	 * stocknumber to 0, so an earlier store's count is not shown for the new one.
	 */
	private Boolean getStockObject(String storeid)
	{
		for (Stocks temp : stocksArrayList)
		{
			if (temp.getStoreid().equals(storeid))
			{
				stocknumber = Integer.parseInt(temp.getStock());
				selectedStock = temp;

				return true;
			}
		}

		selectedStock = null;
		stocknumber = 0;
		return false;
	}

	/**
	 * Stops location updates and the countdown while the screen is hidden; onResume restarts both.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (mLocationClient != null)
			mLocationClient.disconnect();

		if (timer != null)
			timer.cancel();
	}

	/**
	 * Clears the static flags so they do not carry over to the next product screen, and cancels
	 * requests still running; a cancelled AsyncTask skips onPostExecute, so it no longer touches
	 * this screen.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (timer != null)
			timer.cancel();

		isdiscount = false;
		isscanned = false;
		isback = false;
		storeselected = 0;

		if (getStocks != null)
			if (getStocks.getStatus() == AsyncTask.Status.RUNNING)
				getStocks.cancel(true);

		if (getStores != null)
			if (getStores.getStatus() == AsyncTask.Status.RUNNING)
				getStores.cancel(true);
	}

	/**
	 * Reservation follows the click-and-collect flag of the selected store's stock row when that
	 * row holds stock, otherwise the flag of the product's site. Example: a row with stock "2" and
	 * clickandcollect "true" gives true; a row with stock "0" falls back to the site flag. With
	 * several in-stock rows for the store, the last one decides.
	 */
	private boolean canReserve()
	{
		boolean enabled = false, hasStock = false;

		for (Stocks temp : stocksArrayList)
		{
			if (temp.getStoreid().equals(selectedStore.getId()) && !temp.getStock().equals("0"))
			{
				enabled = Boolean.parseBoolean(temp.getClickandcollect());
				hasStock = true;
			}
		}

		// Falls back only when no in-stock row was found; with no sites loaded the answer stays
		// false.
		if (!hasStock && sitesArrayList != null)
		{
			for (Sites temp : sitesArrayList)
			{
				if (temp.getId().equals(productDetail.getSiteid()))
					enabled = Boolean.parseBoolean(temp.getClickAndCollect());
			}
		}

		return enabled;
	}

	/**
	 * Asks before calling the store; the positive slot carries "no" and only closes, while the
	 * negative slot carries "yes" and places the call.
	 */
	private void makePhoneCallDialog(String number)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
		        android.R.style.Theme_Holo_Dialog));

		alertDialogBuilder
		        .setTitle(R.string.title)
		        .setMessage(number)
		        .setPositiveButton(R.string.no, new DialogInterface.OnClickListener()
		        {
			        public void onClick(DialogInterface dialog, int id)
			        {
				        dialog.cancel();
			        }
		        })
		        .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
		        {
			        public void onClick(DialogInterface dialog, int id)
			        {
				        makePhoneCall();
			        }
		        });

		alertDialog = alertDialogBuilder.create();
		if (!alertDialog.isShowing())
		{
			alertDialog.show();
		}
	}

	/**
	 * Laid out like the call dialog: "yes" on the negative slot opens the route.
	 */
	private void createGetRouteDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
		        android.R.style.Theme_Holo_Dialog));

		alertDialogBuilder
		        .setTitle(R.string.title)
		        .setMessage(getString(R.string.route_message))
		        .setPositiveButton(R.string.no, new DialogInterface.OnClickListener()
		        {
			        public void onClick(DialogInterface dialog, int id)
			        {
				        dialog.cancel();
			        }
		        })
		        .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
		        {
			        public void onClick(DialogInterface dialog, int id)
			        {
				        getRoute();
			        }
		        });

		alertDialog = alertDialogBuilder.create();

		if (!alertDialog.isShowing())
		{
			alertDialog.show();
		}
	}

	/**
	 * Dials at once with ACTION_CALL, which needs the call permission; every non-digit is
	 * stripped, so "12-34 5" becomes "12345".
	 */
	private void makePhoneCall()
	{
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
		        + selectedStore.getPhone().replaceAll("[^0-9]", "")));
		startActivity(intent);
	}

	/**
	 * Builds a directions URL from the current coordinates to the store's coordinates; the
	 * explicit class name sends it to that one maps app instead of offering a chooser.
	 */
	private void getRoute()
	{
		String uri = "http://maps.google.com/maps?f=d&hl=en&saddr=" + latitude + "," + longitude + "&daddr="
		        + selectedStore.getLatitude() + "," + selectedStore.getLongitude();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

	/**
	 * One dispatcher for every view that registered this activity as listener; the cases are view
	 * ids.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Reachable only when setup registered this listener, which it does for discounted
			// products.
			case R.id.product_detail_tv_barcode:
				barcodeTextView.setVisibility(View.GONE);
				barcodeLinearLayout.setVisibility(View.VISIBLE);
				barcodenumberTextView.setText(productDetail.getCode());

				try
				{
					// Exactly 13 characters select EAN-13, anything else CODE_128. The bitmap is
					// 4/5 of the screen width and 1/10 of its height, e.g. 864 by 192 on a 1080 by
					// 1920 screen; if encoding throws, the number shows without an image.
					BarcodeFormat format = productDetail.getCode().length() != 13 ? BarcodeFormat.CODE_128
					        : BarcodeFormat.EAN_13;

					Bitmap bitmap = Utils.encodeAsBitmap(productDetail.getCode(), format,
					        (displayMetrics.widthPixels * 4) / 5, displayMetrics.heightPixels / 10);
					barcodeImageView.setImageBitmap(bitmap);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				break;
			case R.id.product_detail_tv_route:
				createGetRouteDialog();

				break;
			case R.id.product_detail_tv_contact:
				// The dialog shows the number with digits and dashes kept, e.g. "12-34 5" as
				// "12-345"; makePhoneCall strips the dashes as well.
				makePhoneCallDialog(selectedStore.getPhone().replaceAll("[^0-9-]", ""));

				break;
			case R.id.product_detail_btn_reservation:
				// Product and store ids are parsed to int, so they must be numeric strings; day
				// and date arrays go along only when the opening-hours list has an adapter.
				if (canReserve())
				{
					Intent reservationintent = new Intent(getApplicationContext(), ProductReservationActivity.class);
					reservationintent.putExtra("productid", Integer.parseInt(productDetail.getId()));

					if (selectedStore != null)
					{
						reservationintent.putExtra("storeid", Integer.parseInt(selectedStore.getId()));
						reservationintent.putExtra("storename", selectedStore.getName());
					}

					reservationintent.putExtra("productname", productDetail.getName());
					
					if(operationListView.getAdapter() != null)
					{
						reservationintent.putExtra("day", ((OperationAdapter)operationListView.getAdapter()).getDay());
						reservationintent.putExtra("date", ((OperationAdapter)operationListView.getAdapter()).getDate());
					}

					reservationintent.putExtra("storelogourl", logourl);
					startActivity(reservationintent);
				}
				else
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					        android.R.style.Theme_Holo_Dialog));

					alertDialogBuilder
					        .setTitle(getString(R.string.dialog_title))
					        .setMessage(R.string.reservation_unavailable_message)
					        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
					        {
						        public void onClick(DialogInterface dialog, int id)
						        {
							        dialog.cancel();
						        }
					        })
					        .setNegativeButton(R.string.call, new DialogInterface.OnClickListener()
					        {
						        public void onClick(DialogInterface dialog, int id)
						        {
							        // This call uses the first store in the list, the nearest, and
							        // removes only each " -" pair from its number.
							        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
							                + storesArrayList.get(0).getPhone().replaceAll(" -", "")));
							        startActivity(intent);
						        }
					        });

					alertDialog = alertDialogBuilder.create();
					if (!alertDialog.isShowing())
					{
						alertDialog.show();
					}
				}

				break;
			case R.id.product_detail_btn_location:
				// The map screen gets its data through static fields set just before it starts;
				// when the stock list is empty that assignment is skipped and the field keeps
				// whatever it held.
				MapActivity.storesArrayList = storesArrayList;

				if (stocksArrayList.size() > 0)
					MapActivity.stocksArrayList = stocksArrayList;

				Intent storeintent = new Intent(getApplicationContext(), MapActivity.class);
				storeintent.putExtra("name", productDetail.getName());
				storeintent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(storeintent);

				break;
			case R.id.product_detail_ll_stock:
				// Opened by tapping the stock line, which setupstoreinfomation makes clickable
				// only when a store is selected; the current store and its count go along.
				ProductMapActivity.storesArrayList = storesArrayList;
				ProductMapActivity.stocksArrayList = stocksArrayList;
				ProductMapActivity.selectedStore = selectedStore;
				ProductMapActivity.stocknumber = stocknumber;

				Intent stockintent = new Intent(getApplicationContext(), ProductMapActivity.class);
				stockintent.putExtra("name", productDetail.getName());
				stockintent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(stockintent);

				break;
			case R.id.product_detail_btn_webshop:
				WebviewActivity.folders = null;
				Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
				intent.putExtra("from", getIntent().getIntExtra("from", 3));
				intent.putExtra("url", productDetail.getWeburl());
				intent.putExtra("isproduct", true);
				startActivity(intent);

				break;
			case R.id.product_detail_btn_accessories:
				ProductAccessoriesActivity.accessoriesArrayList = productDetail.getAccessoriesArrayList();
				Intent accessoriesintent = new Intent(getApplicationContext(), ProductAccessoriesActivity.class);
				accessoriesintent.putExtra("title", productDetail.getName());
				accessoriesintent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(accessoriesintent);

				break;
			case R.id.product_detail_btn_compatible:
				CompatibleProductsActivity.compatibleProductsArrayList = productDetail.getCompatibleProductsArrayList();
				Intent compatibleintent = new Intent(getApplicationContext(), CompatibleProductsActivity.class);
				compatibleintent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(compatibleintent);

				break;
			case R.id.product_detail_btn_review:
				// The review request runs only after ValidateConnection reports a connection,
				// through onTaskComplete and GetReview.
				servicetype = MethodName.GETREVIEW.getMethodName();
				ValidateConnection(true);

				break;
			case R.id.product_detail_btn_share:
				popupShare();

				break;
			case R.id.product_detail_btn_specification:
				ProductSpecificationActivity.specificationArrayList = productDetail.getSpecificationArrayList();

				Intent specificationintent = new Intent(getApplicationContext(), ProductSpecificationActivity.class);
				specificationintent.putExtra("title", productDetail.getName());
				specificationintent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(specificationintent);

				break;
			case R.id.header_ib_favorite:
				// Toggles first, so isSelected below is the new state: selected saves the product,
				// unselected deletes it.
				favoriteImageButton.setSelected(!favoriteImageButton.isSelected());

				if (favoriteImageButton.isSelected())
				{

					// The hint appears only on the first save ever; the flag saved here blocks it
					// afterwards.
					if (Utils.RetrieveUserInformation(getApplicationContext(), "firsttimesave").equals(""))
					{
						Utils.SaveUserInformation(getApplicationContext(), "firsttimesave", "false");
						Utils.createDialog(this, getString(R.string.add_favourite_message), alertDialog);
					}

					// The loaded product image is stored as PNG bytes; PNG is lossless, so the
					// quality value 0 has no effect. Without a drawable the row is saved with no
					// image.
					BitmapDrawable drawable = (BitmapDrawable) productImageView.getDrawable();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					if (drawable != null)
					{
						drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
						byte[] imagebyte = stream.toByteArray();
						DatabaseHelper.InsertProduct(productDetail.getId(), productDetail.getSiteid(),
						        productDetail.getName(), productDetail.getShortdescription(),
						        productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), imagebyte);
					}
					else
						DatabaseHelper.InsertProduct(productDetail.getId(), productDetail.getSiteid(),
						        productDetail.getName(), productDetail.getShortdescription(),
						        productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), null);
				}
				else
				{
					Log.e("delete", "" + DatabaseHelper.DeleteProduct(productDetail.getId()));
				}
			// The favourite case has no break and falls through to here, which only breaks.
			default:
				break;
		}
	}

	/**
	 * Reads the client's last location rather than the passed one, saves it for later runs, starts
	 * the stock fetch if none ran, and disconnects so updates stop. A saved site id then replaces
	 * the coordinates with the saved store's position.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if (mLocationClient != null && mLocationClient.isConnected())
		{
			Location mCurrentLocation = mLocationClient.getLastLocation();

			if (mCurrentLocation != null)
			{
				latitude = mCurrentLocation.getLatitude();
				longitude = mCurrentLocation.getLongitude();

				Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(latitude));
				Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(longitude));

				// The first fix starts the fetch when onResume waited for it. ValidateConnection
				// reports back through onTaskComplete, which dispatches on servicetype.
				if (getStocks == null && stocksArrayList == null)
				{
					servicetype = MethodName.GETSTOCK.getMethodName();
					ValidateConnection(false);
				}
			}

			// Disconnects after the first callback, even when no location was available.
			mLocationClient.disconnect();
		}
		else
		{
			// Fixed fallback coordinates used when the client is not connected.
			latitude = 52.09179;
			longitude = 5.11457;
		}

		// With a saved site id the saved store's coordinates win, parsed as float and widened to
		// the double fields.
		if (!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals(""))
		{
			latitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelatitude"));
			longitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelongitude"));
		}
	}

	/**
	 * Empty; without a connection onLocationChanged never runs, so the stock fetch can then start
	 * only from saved coordinates in onResume.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{

	}

	/**
	 * Updates can only be requested on a connected client, so registration waits for this
	 * callback.
	 */
	@Override
	public void onConnected(Bundle dataBundle)
	{
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected()
	{

	}

	private void setUpLocationClientIfNeeded()
	{
		if (mLocationClient == null)
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
	}

	/**
	 * True starts the request named by servicetype; false shows the offline message and removes
	 * any progress dialog, and leaves getStocks null so a later resume can try the stock fetch
	 * again.
	 */
	@Override
	public void onTaskComplete(Boolean result)
	{
		if (result)
		{
			if (servicetype.equals(MethodName.GETSTOCK.getMethodName()))
			{
				// getStocks is assigned before the task runs; its onPostExecute relies on that to
				// continue with GetStores.
				getStocks = new GetStocks();
				getStocks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if (servicetype.equals("postToFacebook"))
			{
				ispost = true;
				FacebookInitialize();
				ConnectFacebook();
			}
			else if (servicetype.equals(MethodName.GETREVIEW.getMethodName()))
				new GetReview().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			showNoInternetMessage();

			Utils.removeProgressDialog();
		}
	}

	/**
	 * Binds the views used from onCreate onward; the discount and barcode views are bound later,
	 * in setup.
	 */
	private void findviewbyid()
	{
		titleTextView = (TextView) findViewById(R.id.product_detail_tv_title);
		descriptionTextView = (TextView) findViewById(R.id.product_detail_tv_description);
		oldpriceTextView = (TextView) findViewById(R.id.product_detail_tv_oldprice);
		smalloldpriceTextView = (TextView) findViewById(R.id.product_detail_tv_oldprice_small);
		newpriceTextView = (TextView) findViewById(R.id.product_detail_tv_newprice);
		smallnewpriceTextView = (TextView) findViewById(R.id.product_detail_tv_newprice_small);
		productImageView = (ImageView) findViewById(R.id.product_detail_iv_product);
		producttitleTextView = (TextView) findViewById(R.id.product_detail_tv_introtitle);
		productintroTextView = (TextView) findViewById(R.id.product_detail_tv_introdescription);
		specificationButton = (Button) findViewById(R.id.product_detail_btn_specification);
		reviewButton = (Button) findViewById(R.id.product_detail_btn_review);
		accessoriesButton = (Button) findViewById(R.id.product_detail_btn_accessories);
		compatibleButton = (Button) findViewById(R.id.product_detail_btn_compatible);
		shareButton = (Button) findViewById(R.id.product_detail_btn_share);

		stockLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_stock);
		stockstatusImageView = (ImageView) findViewById(R.id.product_detail_iv_stockstatus);
		storelogoImageView = (ImageView) findViewById(R.id.product_detail_iv_storelogo);
		nextImageView = (ImageView) findViewById(R.id.product_detail_iv_next);
		stockTextView = (TextView) findViewById(R.id.product_detail_tv_stockno);
		storeLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_store);
		storeaddressTextView = (TextView) findViewById(R.id.product_detail_tv_address);
		storerouteTextView = (TextView) findViewById(R.id.product_detail_tv_route);
		storecontactTextView = (TextView) findViewById(R.id.product_detail_tv_contact);
		locationButton = (Button) findViewById(R.id.product_detail_btn_location);
		webshopButton = (Button) findViewById(R.id.product_detail_btn_webshop);
		reservationButton = (Button) findViewById(R.id.product_detail_btn_reservation);

		imageViewPager = (ViewPager) findViewById(R.id.product_detail_vp_image);
		imagePageIndicator = (CirclePageIndicator) findViewById(R.id.product_detail_pi_image);
		operationListView = (CustomListView) findViewById(R.id.product_detail_lv_operationtime);
		loadingLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_loading);
		storestockLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_store_stock);
		ratingLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_rating);
		parentScrollView = (ScrollView) findViewById(R.id.product_detail_sv_parent);
	}

	/**
	 * Fills every product-level view once from productDetail and wires the section buttons; the
	 * store block comes later from setupstoreinfomation. With no product the screen closes.
	 */
	private void setup()
	{
		if (productDetail != null)
		{
			titleTextView.setText(productDetail.getName());
			descriptionTextView.setText(productDetail.getShortdescription());

			String html = productDetail.getMarketingtext().replaceAll("\\u0026lt;", "<")
			        .replaceAll("\\u0026gt;", ">");
			productintroTextView.setText(Html.fromHtml(html));

			int rating = 0;

			// Only whole numbers count: "4" gives four stars, while "3.5" or an empty value is
			// logged and gives none.
			try
			{
				rating = Integer.parseInt(productDetail.getReviewaverage());
			}
			catch (NumberFormatException e)
			{
				Log.d("debug", "Invalid review rating");
			}

			// densityDpi / DENSITY_DEFAULT is integer division. Example: 480 dpi gives 3 * 16 * 5 = 240, so
			// each star is (240 - 20) / 5 = 44 px wide. 240 dpi gives 80, so each star is 12 px.
			final int maxSize = ((displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 16) * 5;

			if (rating > 0)
			{
				for (int i = 0; i < rating; i++)
				{
					final ImageView ratingImageView = new ImageView(getApplicationContext());
					ratingImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					ratingImageView.setImageResource(R.drawable.ic_rating);
					final int width = (maxSize - 20) / 5;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
					// A 5 px right margin separates the stars.
					params.setMargins(0, 0, 5, 0);
					ratingImageView.setLayoutParams(params);
					ratingLinearLayout.addView(ratingImageView);
				}
			}

			discountLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_discount);
			barcodeLinearLayout = (LinearLayout) findViewById(R.id.product_detail_ll_barcode);
			barcodeTextView = (TextView) findViewById(R.id.product_detail_tv_barcode);
			barcodeImageView = (ImageView) findViewById(R.id.product_detail_iv_barcode);
			barcodenumberTextView = (TextView) findViewById(R.id.product_detail_tv_barcode_number);
			discountdatelabelTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_label);
			discountdatevalueTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_value);

			dayslabelTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_days_label);
			daysvalueTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_days_value);
			hourslabelTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_hours_label);
			hoursvalueTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_hours_value);
			minuteslabelTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_minutes_label);
			minutesvalueTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_minutes_value);
			secondslabelTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_seconds_label);
			secondsvalueTextView = (TextView) findViewById(R.id.product_detail_tv_discountdate_seconds_value);

			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			descriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			newpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			smallnewpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			producttitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			productintroTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			accessoriesButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			reviewButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			compatibleButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			specificationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			shareButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			barcodeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			oldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			smalloldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			daysvalueTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			hoursvalueTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			minutesvalueTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			secondsvalueTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			discountdatelabelTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			discountdatevalueTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			dayslabelTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			hourslabelTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			minuteslabelTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			secondslabelTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			barcodenumberTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			// A discount shows the regular price as the old price, with a strike image sized to
			// its text, next to the discount price, and enables the barcode.
			if (isdiscount)
			{
				// getCorrectFormatString gives the price in two parts, shown side by side in a
				// large and a small view.
				String[] normalprice = Utils.getCorrectFormatString(productDetail.getPriceincvalue());
				oldpriceTextView.setText(normalprice[0]);
				smalloldpriceTextView.setText(normalprice[1]);

				String[] discountprice = Utils.getCorrectFormatString(productDetail.getDiscountpriceincvalue());
				newpriceTextView.setText(discountprice[0]);
				smallnewpriceTextView.setText(discountprice[1]);

				ImageView cutoffImageView = (ImageView) findViewById(R.id.product_detail_iv_cutoff);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cutoffImageView
				        .getLayoutParams();
				// The strike image spans both parts of the old price.
				layoutParams.width = Utils.getTextWidth(oldpriceTextView)
				        + Utils.getTextWidth(smalloldpriceTextView);
				cutoffImageView.setLayoutParams(layoutParams);

				discountLinearLayout.setVisibility(View.VISIBLE);

				barcodeTextView.setOnClickListener(this);
			}
			else
			{
				String[] normalprice = Utils.getCorrectFormatString(productDetail.getPriceincvalue());
				newpriceTextView.setText(normalprice[0]);
				smallnewpriceTextView.setText(normalprice[1]);
			}

			final float density = displayMetrics.density;

			imagePageIndicator.setPageColor(Color.GRAY);
			imagePageIndicator.setFillColor(Color.parseColor(getString(R.color.blue)));
			imagePageIndicator.setStrokeColor(Color.parseColor(getString(R.color.light_grey)));
			// The ring width scales with density: 2 px at density 1, 6 px at density 3.
			imagePageIndicator.setStrokeWidth(2 * density);

			pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager());
			// The off-screen limit equals the image count, so the pager keeps that many pages on
			// each side of the current one instead of recreating them.
			imageViewPager.setOffscreenPageLimit(productDetail.getImages().size());
			imageViewPager.setAdapter(pagerIndicatorAdapter);
			imagePageIndicator.setViewPager(imageViewPager);

			// While the finger moves, the outer ScrollView is told not to intercept, so sideways
			// swipes reach the pager; on release interception is allowed again. Returning false
			// lets the pager still handle the event itself.
			imageViewPager.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_UP:
							parentScrollView.requestDisallowInterceptTouchEvent(false);
							imageViewPager.requestDisallowInterceptTouchEvent(false);
							break;
						case MotionEvent.ACTION_MOVE:
							imageViewPager.requestDisallowInterceptTouchEvent(false);
							parentScrollView.requestDisallowInterceptTouchEvent(true);
							break;
					}

					return false;
				}
			});

			// loadData feeds pagerIndicatorAdapter, so it runs only after the adapter is made and
			// attached.
			loadData();

			accessoriesButton.setOnClickListener(this);
			reviewButton.setOnClickListener(this);
			compatibleButton.setOnClickListener(this);
			specificationButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);

			if (favoriteImageButton != null)
				favoriteImageButton.setOnClickListener(this);

			// The first image flagged default becomes the 200 by 200 main image and the shared
			// picture; if none is flagged, productImageView stays empty and productimageurl stays
			// null.
			for (int i = 0; i < productDetail.getImages().size(); i++)
			{
				if (productDetail.getImages().get(i).getIsdefault().equals("true"))
				{
					productimageurl = productDetail.getImages().get(i).getUrl();
					imageLoader.DisplayDetailedImage(Utils.imageURLForSize(productimageurl, 200, 200),
					        productImageView);

					break;
				}
			}

			String accessoriesString = String.format(getString(R.string.accessories), productDetail
			        .getAccessoriesArrayList().size());
			// getReviewcount must hold a whole number, since it is parsed here.
			String reviewString = String.format(getString(R.string.review),
			        Integer.parseInt(productDetail.getReviewcount()));

			final Typeface font = Typeface.createFromAsset(getAssets(), "vag_rounded_light.ttf");

			final SpannableStringBuilder accessoriesSpannable = new SpannableStringBuilder(accessoriesString);
			// The offsets 12, 14 and 22 are the character positions where the smaller gray tail of
			// each formatted resource string starts; changing that wording moves the styled part.
			accessoriesSpannable.setSpan(new RelativeSizeSpan(0.9f), 12, accessoriesSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			accessoriesSpannable.setSpan(new CustomTypefaceSpan("", font), 12, accessoriesSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			accessoriesSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 12, accessoriesSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			final SpannableStringBuilder reviewSpannable = new SpannableStringBuilder(reviewString);
			reviewSpannable.setSpan(new RelativeSizeSpan(0.9f), 14, reviewSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			reviewSpannable.setSpan(new CustomTypefaceSpan("", font), 14, reviewSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			reviewSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 14, reviewSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Each section button, with its divider line, is hidden when its list is empty or, for
			// reviews, when the count is "0".
			if (productDetail.getAccessoriesArrayList().size() == 0)
			{
				accessoriesButton.setVisibility(View.GONE);
				findViewById(R.id.product_detail_line_accessories).setVisibility(View.GONE);
			}
			else
			{
				accessoriesButton.setText(accessoriesSpannable);
			}

			if (productDetail.getReviewcount().equals("0"))
			{
				reviewButton.setVisibility(View.GONE);
				findViewById(R.id.product_detail_line_review).setVisibility(View.GONE);
			}
			else
			{
				reviewButton.setText(reviewSpannable);
			}

			if (productDetail.getSpecificationArrayList().size() == 0)
			{
				specificationButton.setVisibility(View.GONE);
				findViewById(R.id.product_detail_line_specification).setVisibility(View.GONE);
			}

			if (productDetail.getCompatibleProductsArrayList().size() == 0)
			{
				compatibleButton.setVisibility(View.GONE);
				findViewById(R.id.product_detail_line_compatible).setVisibility(View.GONE);
			}
			else
			{
				final String text = String.format(getApplicationContext().getResources().getString(R.string.compatible),
				        productDetail.getCompatibleProductsArrayList().size());

				final SpannableStringBuilder compatibleSpannable = new SpannableStringBuilder(text);
				compatibleSpannable.setSpan(new RelativeSizeSpan(0.9f), 22, compatibleSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				compatibleSpannable.setSpan(new CustomTypefaceSpan("", font), 22, compatibleSpannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				compatibleSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 22, compatibleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				compatibleButton.setText(compatibleSpannable);
			}

			// A scanned product is written to the scan history once its main image has loaded,
			// checked every second on the UI thread, so the image is stored with it.
			if (isscanned)
			{
				// A local timer, not the field, so onPause and onDestroy do not stop it; it ends
				// only after the insert.
				final Timer timer = new Timer();
				final TimerTask task = new TimerTask()
				{

					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (productImageView.getDrawable() != null)
								{
									insertintoscanned();

									timer.cancel();
								}
							}

						});
					}
				};

				timer.scheduleAtFixedRate(task, 0, 1000);
			}
		}
		else
		{
			finish();
		}
	}

	/**
	 * Stored like a favourite: PNG bytes when a drawable is present, else no image.
	 */
	private void insertintoscanned()
	{
		BitmapDrawable drawable = (BitmapDrawable) productImageView.getDrawable();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		if (drawable != null)
		{
			drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
			byte[] imagebyte = stream.toByteArray();
			DatabaseHelper.InsertScanned(productDetail.getId(), productDetail.getSiteid(),
			        productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), imagebyte);
		}
		else
			DatabaseHelper.InsertScanned(productDetail.getId(), productDetail.getSiteid(),
			        productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), null);
	}

	/**
	 * Refreshes the countdown once a second on the UI thread from the same parsed end time as
	 * onCreate. Example: 90,061,000 ms left shows 1 day, 1 hour, 1 minute and 1 second. Days wrap
	 * at 365, and once the end has passed the remaining time is negative, so every part is too.
	 */
	private void countdowntimer()
	{
		final TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (!productDetail.getEnddate().equals(""))
						{
							final String result = productDetail.getEnddate().substring(
							        productDetail.getEnddate().lastIndexOf("(") + 1,
							        productDetail.getEnddate().lastIndexOf(")"));
							final Long seconds, minutes, hours;
							int days;
							final Long timeleftLong = Long.parseLong(result) - System.currentTimeMillis();

							seconds = (timeleftLong / 1000) % 60;
							minutes = (timeleftLong / (1000 * 60)) % 60;
							hours = (timeleftLong / (1000 * 60 * 60)) % 24;
							days = (int) ((timeleftLong / (1000 * 60 * 60 * 24)) % 365);

							daysvalueTextView.setText(String.valueOf(days));
							hoursvalueTextView.setText(String.valueOf(hours));
							minutesvalueTextView.setText(String.valueOf(minutes));
							secondsvalueTextView.setText(String.valueOf(seconds));
						}
					}

				});
			}
		};
		// A new timer on each call, since a cancelled Timer cannot be scheduled again and onPause
		// cancels the old one.
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	/**
	 * Builds one page per video and then one per image, so page i is video i while i is below the
	 * video count and image i minus that count after it. Example: 2 videos and 3 images give pages
	 * 0 and 1 for the videos and pages 2 to 4 for images 0 to 2.
	 */
	private void loadData()
	{
		for (int i = 0; i < productDetail.getVideosArrayList().size() + productDetail.getImages().size(); i++)
		{
			final View view = getLayoutInflater().inflate(R.layout.viewpager_item, null);
			final ImageView imageView = (ImageView) view.findViewById(R.id.viewpager_item_iv_image);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Any tap opens the full-screen gallery at the page shown now, with both lists passed
			// in static fields.
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					FullScreenActivity.videosArrayList = productDetail.getVideosArrayList();
					FullScreenActivity.imagesArrayList = productDetail.getImages();
					Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);
					intent.putExtra("index", imageViewPager.getCurrentItem());

					startActivity(intent);
				}
			});

			// Video pages show a play mark over a thumbnail built from the video's query string.
			if (i < productDetail.getVideosArrayList().size())
			{
				((ImageView) view.findViewById(R.id.viewpager_item_iv_videoplay)).setVisibility(View.VISIBLE);

				String urlString = productDetail.getVideosArrayList().get(i).getUrl()
				        .replace("&feature=player_embedded", "");

				try
				{
					final URL url = new URL(urlString);
					// Stripping "&feature=player_embedded" first leaves just "v=<id>" in the
					// query, and substring(2) drops the "v=". Example: "v=abc123" gives "abc123"
					// for the thumbnail URL. A link with no query names no id, and its page shows
					// no thumbnail.
					if (url.getQuery() != null)
					{
						final String imageURL = Utils.imageURLForSize(String.format(getString(R.string.youtube_image_url),
						        url.getQuery().substring(2, url.getQuery().length())), 700, 700);
						imageLoader.DisplayImage(imageURL, imageView);
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Image pages load their image at 700 by 700.
				imageLoader.DisplayDetailedImage(
				        Utils.imageURLForSize(
				                productDetail.getImages().get(i - productDetail.getVideosArrayList().size()).getUrl(),
				                700, 700), imageView);
			}

			views.add(view);
		}

		// The adapter holds the views list itself, and notifyDataSetChanged makes the pager read
		// the new count.
		pagerIndicatorAdapter.setView(views);
		pagerIndicatorAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs when the requests end, when the user declines in the fillcity dialog, and when onResume
	 * returns with a chosen store; it shows the stock line and, with a store selected, its
	 * address, links, opening hours and buttons.
	 */
	private void setupstoreinfomation()
	{
		loadingLinearLayout.setVisibility(View.INVISIBLE);
		storestockLinearLayout.setVisibility(View.VISIBLE);
		stockLinearLayout.setVisibility(View.VISIBLE);
		stockTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

		// Picks the store anew each time, so an id put into storeselected by another screen is
		// honoured.
		getStoreObject(storeselected);

		// A null getStocks means no stock fetch was started, for example after the "no" answer in
		// fillcity, and a failed fetch leaves no store selected. In both cases the store block is
		// hidden and only the no-call stock message is shown.
		if (getStocks != null && selectedStore != null)
		{
			// The stock line becomes clickable only here, when a store is selected.
			storeLinearLayout.setVisibility(View.VISIBLE);
			stockLinearLayout.setOnClickListener(this);

			// With stock rows present, the line shows in order of precedence: the row's own text,
			// the count with the store name and a next arrow, or unavailable against unknown.
			if (stocksArrayList.size() > 0)
			{
				if (selectedStock != null && selectedStock.getUsetext())
				{
					stockstatusImageView.setVisibility(View.GONE);

					stockTextView.setText(selectedStock.getStocktext());
				}
				else
				{
					if (stocknumber != 0)
					{
						stockstatusImageView.setImageResource(R.drawable.ic_stock_available);
						nextImageView.setVisibility(View.VISIBLE);

						stockTextView.setText(stocknumber + " " + getString(R.string.stock_available) + " "
						        + selectedStore.getName());
					}
					else
					{
						stockstatusImageView.setImageResource(R.drawable.ic_stock_unavailable);

						// Zero stock is split by whether a row exists: no row reads as unknown, a
						// row with 0 as unavailable.
						if (!stockKnown(selectedStore.getId()))
						{
							stockstatusImageView.setVisibility(View.GONE);
							stockTextView
							        .setText(String.format(getString(R.string.stock_unknown), selectedStore.getName()));
						}
						else
						{
							stockTextView.setText(String.format(getString(R.string.stock_unavailable),
							        selectedStore.getName()));
						}
					}
				}
			}
			else
			{
				// With an empty list stockKnown is always false, so this branch shows the unknown
				// message.
				stockstatusImageView.setVisibility(View.GONE);

				if (!stockKnown(selectedStore.getId()))
				{
					stockTextView.setText(String.format(getString(R.string.stock_unknown), selectedStore.getName()));
				}
				else
				{
					stockTextView
					        .setText(String.format(getString(R.string.stock_unavailable), selectedStore.getName()));
				}
			}

			String imageURL = Utils.imageURLForSize(logourl, 700, 700);
			imageLoader.DisplayImage(imageURL, storelogoImageView);

			// Address parts joined by spaces, with zip code and city on a second line.
			storeaddressTextView.setText(selectedStore.getAddress1() + " " + selectedStore.getAddress2() + " "
			        + selectedStore.getAddressno() + "\n" + selectedStore.getZipcode() + " "
			        + selectedStore.getCity());
			// Both links render bold, underlined and blue through HTML; their clicks reach
			// onClick.
			storerouteTextView.setText(Html.fromHtml("<b><u><font color='#0080ff'>" + getString(R.string.route)
			        + "</font></u></b>"));
			storecontactTextView.setText(Html.fromHtml("<b><u><font color='#0080ff'>" + selectedStore.getPhone()
			        + "</font></u></b>"));
			storerouteTextView.setOnClickListener(this);
			storecontactTextView.setOnClickListener(this);
			locationButton.setOnClickListener(this);
			webshopButton.setOnClickListener(this);
			reservationButton.setOnClickListener(this);
			// Shown again when the stores come after the block was shown without them.
			locationButton.setVisibility(View.VISIBLE);
			reservationButton.setVisibility(View.VISIBLE);

			storeaddressTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			storerouteTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			storecontactTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			locationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			webshopButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			reservationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			if (productDetail.getWeburl().equals(""))
			{
				// INVISIBLE still takes up its space in the layout.
				webshopButton.setVisibility(View.INVISIBLE);
			}

			// A new adapter each time rebuilds the opening hours for the current store.
			operationListView.setAdapter(new OperationAdapter());

			if (storesArrayList != null)
			{
				// Sharing is made visible once stores are known; the email text names the selected
				// store.
				if (storesArrayList.size() > 0)
					shareButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Without a selected store only the stock message and logo show; the listeners are
			// still set, though the location and reservation buttons are hidden below.
			storeLinearLayout.setVisibility(View.GONE);
			stockstatusImageView.setVisibility(View.GONE);
			stockTextView.setText(R.string.getstock_nocall);

			String imageURL = Utils.imageURLForSize(logourl, 700, 700);
			imageLoader.DisplayImage(imageURL, storelogoImageView);

			webshopButton.setOnClickListener(this);

			locationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			webshopButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			reservationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			locationButton.setOnClickListener(this);
			webshopButton.setOnClickListener(this);
			reservationButton.setOnClickListener(this);
			// Without a store there is nothing to show on the map or to reserve: as on the
			// accessory screen, both buttons are hidden.
			locationButton.setVisibility(View.INVISIBLE);
			reservationButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Copies the product into the shared fields that the sharing flows read, then shows a dialog
	 * of email and social buttons; a saved site id hides the social ones.
	 */
	private void popupShare()
	{
		productname = productDetail.getName();
		productdescription = productDetail.getShortdescription();
		productlink = productDetail.getWeburl();
		productimage = productimageurl;

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_share);

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.show();

		Button emailButton = (Button) dialog.findViewById(R.id.popup_share_btn_email);
		View splitView1 = dialog.findViewById(R.id.popup_share_vw_split_1);
		Button facebookButton = (Button) dialog.findViewById(R.id.popup_share_btn_facebook);
		View splitView2 = dialog.findViewById(R.id.popup_share_vw_split_2);
		Button twitterButton = (Button) dialog.findViewById(R.id.popup_share_btn_twitter);

		if (!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals(""))
		{
			splitView1.setVisibility(View.GONE);
			facebookButton.setVisibility(View.GONE);
			splitView2.setVisibility(View.GONE);
			twitterButton.setVisibility(View.GONE);
		}

		emailButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Both body formats include stocknumber, the two displayed price parts joined, and
				// the selected store's name, so selectedStore must be set; only the link decides
				// which format is used.
				final Intent email = new Intent(android.content.Intent.ACTION_SEND);
				email.putExtra(android.content.Intent.EXTRA_SUBJECT,
				        getString(R.string.email_subject) + " " + productname);

				if (productlink.equals(""))
				{
					email.putExtra(
					        android.content.Intent.EXTRA_TEXT,
					        String.format(getString(R.string.email_body_without_url), productname, stocknumber,
					                newpriceTextView.getText().toString() + smallnewpriceTextView.getText(), selectedStore.getName()));
				}
				else
				{
					email.putExtra(
					        android.content.Intent.EXTRA_TEXT,
					        String.format(getString(R.string.email_body_with_url), productname, stocknumber,
					                newpriceTextView.getText().toString() + smallnewpriceTextView.getText(), productlink, selectedStore.getName()));
				}

				// The loaded product image is attached through a media store entry, and left off
				// when that insert gives no path.
				if (productImageView.getDrawable() != null)
				{
					Uri imgUri = getImageUri(getApplicationContext(),
					        ((BitmapDrawable) productImageView.getDrawable()).getBitmap());

					if (imgUri != null)
						email.putExtra(Intent.EXTRA_STREAM, imgUri);
				}

				// "message/rfc822" narrows the chooser to apps that handle mail.
				email.setType("message/rfc822");
				startActivity(email);
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Goes through ValidateConnection, and onTaskComplete starts the Facebook
				// connection when a network is available.
				servicetype = "postToFacebook";
				ValidateConnection(false);
			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Without a saved token the user is told to connect first; otherwise the text
				// "name - link" is posted in the background behind a progress dialog.
				if (Utils.RetrieveUserInformation(getApplicationContext(), "oauth_token").equals(""))
				{
					Utils.createDialog(ProductDetailActivity.this, getString(R.string.connect_twitter), alertDialog);
				}
				else
				{
					Utils.createProgressDialog(ProductDetailActivity.this);
					final String message = String.format("%s - %s", productname, productlink);

					new PostToTwitter(message).execute();
				}
			}
		});
	}

	/**
	 * Applies a Typeface object loaded from assets, which a plain TypefaceSpan, taking only a
	 * family name, cannot; both update methods are overridden, so the empty family passed to super
	 * is not applied by them.
	 */
	public class CustomTypefaceSpan extends TypefaceSpan
	{

		private final Typeface newType;

		public CustomTypefaceSpan(String family, Typeface type)
		{
			super(family);
			newType = type;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			applyCustomTypeFace(ds, newType);
		}

		@Override
		public void updateMeasureState(TextPaint paint)
		{
			applyCustomTypeFace(paint, newType);
		}

		private void applyCustomTypeFace(Paint paint, Typeface tf)
		{
			int oldStyle;

			final Typeface old = paint.getTypeface();
			if (old == null)
				oldStyle = 0;
			else
				oldStyle = old.getStyle();

			// Style bits the old typeface had and the new one lacks are simulated. Example:
			// BOLD_ITALIC (3) over a normal face (0) gives 3, so both fake bold and a -0.25 skew
			// are applied.
			final int fake = oldStyle & ~tf.getStyle();
			if ((fake & Typeface.BOLD) != 0)
				paint.setFakeBoldText(true);

			if ((fake & Typeface.ITALIC) != 0)
				paint.setTextSkewX(-0.25f);

			paint.setTypeface(tf);
		}
	}

	/**
	 * Saves the bitmap into the device's media store and returns its content URI, or null when the
	 * insert gives no path.
	 */
	private Uri getImageUri(Context inContext, Bitmap inImage)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.PNG, 0, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage,
		        "Title", null);

		if (!Utils.isEmptyString(path))
			return Uri.parse(path);

		return null;
	}

	/**
	 * Loads saved coordinates. If no location provider is enabled and the coordinates are still
	 * 0,0, it asks the user and returns false, so onResume does not start the stock fetch. It
	 * returns false too while a provider is on and nothing is saved, to wait for the first fix.
	 */
	private boolean fillcity()
	{
		boolean returnvalue = true;

		// Saved coordinates, when present, become the current ones.
		if (Utils.RetrieveUserInformation(getApplicationContext(), "latitude").length() > 0
		        && Utils.RetrieveUserInformation(getApplicationContext(), "longitude").length() > 0)
		{
			latitude = Double.parseDouble(Utils.RetrieveUserInformation(getApplicationContext(), "latitude"));
			longitude = Double.parseDouble(Utils.RetrieveUserInformation(getApplicationContext(), "longitude"));
		}

		LocationManager lm = null;
		boolean gps_enabled = false;
		boolean network_enabled = false;

		if (lm == null)
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try
		{
			// A failing provider query leaves both flags false.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Zero for both coordinates means none were saved or known.
		if (!gps_enabled && !network_enabled && (latitude == 0.0f && longitude == 0.0f))
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
			        android.R.style.Theme_Holo_Dialog));

			alertDialogBuilder
			        .setTitle(R.string.title)
			        .setMessage(getString(R.string.getstock_message))
			        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			        {
				        public void onClick(DialogInterface dialog, int id)
				        {
					        dialog.cancel();

					        // Declining saves fixed fallback coordinates and draws the block
					        // without a fetch, so the no-call stock message appears.
					        Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(52.09179));
					        Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(5.11457));

					        setupstoreinfomation();
				        }
			        })
			        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			        {
				        public void onClick(DialogInterface dialog, int id)
				        {
					        dialog.cancel();

					        // Accepting opens the city profile screen with a flag asking it for a
					        // location; when the user comes back, onResume calls fillcity again.
					        Intent intent = new Intent(getApplicationContext(), ProfileCityActivity.class);
					        intent.putExtra("getgeolocation", "true");
					        startActivity(intent);
				        }
			        });

			alertDialog = alertDialogBuilder.create();

			if (!alertDialog.isShowing())
				alertDialog.show();

			returnvalue = false;
		}
		else if ((gps_enabled || network_enabled) && Utils.RetrieveUserInformation(getApplicationContext(), "latitude").length() == 0)
		{
			// Nothing saved yet: the device's first fix, in onLocationChanged, starts the fetch.
			returnvalue = false;
		}

		return returnvalue;
	}

	/**
	 * Feeds the pager one ViewFragment per prepared view; getCount follows the list passed to
	 * setView.
	 */
	private class PagerIndicatorAdapter extends FragmentPagerAdapter
	{
		private ArrayList<View> viewcontent = new ArrayList<View>();

		public PagerIndicatorAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// FragmentPagerAdapter calls this only for positions it holds no fragment for, and
			// reuses the ones it has.
			return ViewFragment.newInstance(viewcontent.get(position), position);
		}

		@Override
		public int getCount()
		{
			return viewcontent.size();
		}

		public void setView(final ArrayList<View> viewcontent)
		{
			this.viewcontent = viewcontent;
		}
	}

	/**
	 * The view lives in a field, not in arguments, so it exists only on instances made by
	 * newInstance. The position, in the arguments, lets an instance that the framework re-creates,
	 * after a rotation for instance, take its page from the views the new activity built.
	 */
	public static class ViewFragment extends Fragment
	{
		private View view;

		public static ViewFragment newInstance(final View view, final int position)
		{
			ViewFragment viewfragment = new ViewFragment();
			viewfragment.view = view;
			Bundle arguments = new Bundle();
			arguments.putInt("position", position);
			viewfragment.setArguments(arguments);

			return viewfragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			if (view == null)
				view = ((ProductDetailActivity) getActivity()).views.get(getArguments().getInt("position"));

			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Lists up to four upcoming opening days of selectedStore, starting today, with their dates
	 * and hours; special hours for a date replace the regular ones. The arrays are filled once in
	 * the constructor, and getDay and getDate hand them to the reservation screen.
	 */
	private class OperationAdapter extends BaseAdapter
	{
		private String[] time = new String[4];
		private String[] day = new String[time.length];
		private String[] date = new String[4];
		private int startedday, totalday;

		public OperationAdapter()
		{
			// Maps Calendar's days, Sunday 1 to Saturday 7, to 1 for Monday through 7 for Sunday,
			// the numbering that gettime compares with the entries' day strings.
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
				startedday = 1;
			else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
				startedday = 2;
			else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
				startedday = 3;
			else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
				startedday = 4;
			else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
				startedday = 5;
			else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				startedday = 6;
			else
				startedday = 7;

			// At most four rows, fewer when the store has fewer entries.
			totalday = selectedStore.getOperationhourArrayList().size() >= 4 ? 4 : selectedStore.getOperationhourArrayList()
			        .size();

			int index, extraday = 0;

			for (int i = 0; i < totalday; i++)
			{
				// gettime also moves startedday past the day it found, so each pass takes the next
				// day that has an entry.
				index = gettime(startedday);

				// day[i] is the date_array name at the matched entry's list position, capped at 6.
				index = index > 6 ? 6 : index;
				day[i] = getResources().getStringArray(R.array.date_array)[index];

				final Calendar c = Calendar.getInstance();
				c.setTime(calendar.getTime());

				// From the second row on, the date offset grows with the days skipped: when the
				// previous row's name sits just before this one, the offset is i plus extraday;
				// one further back adds one skipped day, otherwise two. Example, with date_array
				// starting at Monday and entries in that order but none for the weekend: a Friday
				// row followed by a Monday row lands i + 2 days ahead, and extraday becomes 2.
				if (i > 0)
				{
					// Index 0 counts as 7 here so that index - 1 wraps to the last name.
					index = index == 0 ? 7 : index;

					if (day[i - 1].equals(getResources().getStringArray(R.array.date_array)[index - 1]))
					{
						c.add(Calendar.DATE, i + extraday);
					}
					else if (day[i - 1].equals(getResources().getStringArray(R.array.date_array)[index - 2]))
					{
						c.add(Calendar.DATE, i + 1 + extraday);

						extraday += 1;
					}
					else
					{
						c.add(Calendar.DATE, i + 2 + extraday);

						extraday += 2;
					}
				}
				else
				{
					c.add(Calendar.DATE, i + extraday);
				}

				date[i] = displayDateFormat.format(c.getTime());

				// Turns a 7 back into 0 so the entry lookup below gets a valid list position.
				index = index == 7 ? 0 : index;

				// Special hours for the exact computed date take precedence over the regular
				// entry.
				SpecialOperationHour special = selectedStore.getSpecialOperationhourByDate(c.getTime(), 0);

				if (special != null)
				{
					time[i] = special.getOpeningAndClosingString();
				}
				else
				{
					time[i] = selectedStore.getOperationhourArrayList().get(index).getOpeningtimeString() + " - "
					        + selectedStore.getOperationhourArrayList().get(index).getClosingtimeString();
				}
			}
		}

		// Finds the entry for the given day and advances the adapter's current day; days without an entry are skipped
		private int gettime(int startedday)
		{
			// An empty list returns position 0 without moving the day.
			int index = 0;

			for (int j = 0; j < selectedStore.getOperationhourArrayList().size(); j++)
			{
				if (Integer.parseInt(selectedStore.getOperationhourArrayList().get(j).getDayString()) == startedday)
				{
					index = j;
					this.startedday++;

					// Day numbers wrap from 7 back to 1.
					if (this.startedday == 8)
						this.startedday -= 7;

					break;
				}

				// After the last entry without a match, it searches the next day by recursion; the
				// loop ends right after, and the recursive result is returned.
				if (j == selectedStore.getOperationhourArrayList().size() - 1)
				{
					this.startedday++;

					if (this.startedday == 8)
						this.startedday -= 7;

					index = gettime(this.startedday);
				}
			}

			return index;
		}

		@Override
		public int getCount()
		{
			return totalday;
		}

		public String[] getDay()
		{
			return day;
		}

		public String[] getDate()
		{
			return date;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Inflates a fresh row on each call; the first row, for the first day found starting
		 * today, is bold.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = getLayoutInflater().inflate(R.layout.product_detail_lv_item, parent, false);
			TextView leftTextView = (TextView) vi.findViewById(R.id.product_detail_lv_item_tv_left);
			TextView rightTextView = (TextView) vi.findViewById(R.id.product_detail_lv_item_tv_right);

			leftTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			rightTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			if (position == 0)
			{
				leftTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				rightTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			}

			leftTextView.setText(day[position]);
			rightTextView.setText(time[position]);

			return vi;
		}
	}

	/**
	 * Fetches stock rows for the product id from the intent extra, which must be a numeric string,
	 * near the current coordinates; any failure leaves stocksArrayList null.
	 */
	private class GetStocks extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				stocksArrayList = WebServices.getStock(
				        Integer.parseInt(getIntent().getStringExtra("productid")), String.valueOf(latitude),
				        String.valueOf(longitude));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// getStocks is always set by onTaskComplete before this task runs, so stocks are
			// fetched first and stores second. setupstoreinfomation then sees both lists. A failed
			// stock request is reported, and the block shows without stock and fetches no stores.
			if (stocksArrayList == null)
			{
				Utils.createDialog(ProductDetailActivity.this, getString(R.string.web_service_error), alertDialog);
				setupstoreinfomation();
			}
			else if (getStocks != null)
			{
				getStores = new GetStores();
				getStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				getStocks = new GetStocks();
				getStocks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Fetches the stores of the product's site around the current coordinates, with the fixed
	 * extra arguments shown, and sorts them nearest first; getStoreObject relies on that order for
	 * its fallback.
	 */
	private class GetStores extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				storesArrayList = WebServices.getStores(String.valueOf(latitude), String.valueOf(longitude), 100000, "",
				        new JSONArray(), productDetail.getSiteid(), false);

				Collections.sort(storesArrayList, Stores.DistanceComparator);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Utils.removeProgressDialog();
			// A failed store request is reported, and the block shows without a store.
			if (storesArrayList == null)
				Utils.createDialog(ProductDetailActivity.this, getString(R.string.web_service_error), alertDialog);
			setupstoreinfomation();
		}
	}

	/**
	 * Puts the fetched reviews in the review screen's static field and opens that screen even when
	 * the call throws, in which case the field is left as it was.
	 */
	private class GetReview extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				ProductReviewActivity.reviews = WebServices.getReview(productDetail.getId());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Utils.removeProgressDialog();
			final Intent intent = new Intent(getApplicationContext(), ProductReviewActivity.class);
			intent.putExtra("title", getString(R.string.review_title));
			// The "from" value here is fixed at 3 rather than taken from the incoming extra.
			intent.putExtra("from", 3);
			startActivity(intent);
		}
	}
}
