/*
 * Shows one product from the static productDetail: its name, prices, a discount countdown when one
 * applies, a pager of videos and images, rating stars, a barcode, and a store panel with stock and
 * opening hours. onCreate decides the discount, then setup fills the views and loadData builds the
 * pager pages. onResume connects the location client, and the stock fetch starts either there,
 * through fillcity, or on the first fix in onLocationChanged. GetStocks then starts GetStores, and
 * GetStores calls setupstoreinfomation, which picks a store through getStoreObject and builds
 * OperationAdapter for the opening hours. Network actions set servicetype and call
 * ValidateConnection, and onTaskComplete dispatches on that value. Static fields carry data in
 * from the caller and out to the screens opened here.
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
import android.text.Spanned;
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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.ProductDetail;
import nl.telvavo.android.entity.Stocks;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.CustomListView;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

/**
 * One object takes button clicks, Play services connection callbacks and location fixes, so every
 * listener registered below is this activity.
 */
public class ProductAccessoryDetailActivity extends BaseActivity implements View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{
	/**
	 * Most views are bound in findviewbyid, but the discount, countdown and barcode views are
	 * bound partway through setup, so none of them can be used before setup has run.
	 */
	private TextView titleTextView, descriptionTextView, oldpriceTextView, smalloldpriceTextView, newpriceTextView, smallnewpriceTextView, producttitleTextView, productintroTextView;
	private TextView storeaddressTextView, storerouteTextView, storecontactTextView, discountdatelabelTextView, discountdatevalueTextView, dayslabelTextView, daysvalueTextView;
	private TextView hourslabelTextView, hoursvalueTextView, minuteslabelTextView, minutesvalueTextView, secondslabelTextView, secondsvalueTextView, stockTextView, barcodenumberTextView;
	private TextView barcodeTextView;
	private Button webshopButton, locationButton, reservationButton, accessoriesButton, reviewButton, compatibleButton, specificationButton, shareButton;
	private ImageView productImageView, stockstatusImageView, storelogoImageView, nextImageView, barcodeImageView;
	private ScrollView parentScrollView;
	private ViewPager imageViewPager;
	private CirclePageIndicator imagePageIndicator; 
	private PagerIndicatorAdapter pagerIndicatorAdapter;
	/**
	 * Pager pages in pager order, with videos first and then images. ViewFragment looks a page up
	 * here by position when the framework re-creates it, so this order must match what the adapter
	 * holds.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	
	private CustomListView operationListView;
	
	private LinearLayout storeLinearLayout, loadingLinearLayout, stockLinearLayout, discountLinearLayout, ratingLinearLayout,barcodeLinearLayout;
	private LinearLayout storestockLinearLayout;
	
	/**
	 * Static, so every instance of this screen reads the same object. It must be set before the
	 * activity starts, because onCreate reads it with no null check.
	 */
	public static ProductDetail productDetail;
	
	/**
	 * Created lazily in setUpLocationClientIfNeeded, connected on every resume, and disconnected
	 * in onPause and again after the first usable fix.
	 */
	private LocationClient mLocationClient;
	 
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    private static final int UPDATE_INTERVAL_IN_SECONDS = 3;
    // Update frequency in milliseconds
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // A fast frequency ceiling in milliseconds
    private static final long FASTEST_INTERVAL = 16;
 
    // Define an object that holds accuracy and frequency parameters
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(UPDATE_INTERVAL) // 3 seconds
            .setFastestInterval(FASTEST_INTERVAL) // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
	 * Reassigned for each page in loadData. Click listeners read the pager's current item rather
	 * than this field, so the field is left holding only the last page's view.
	 */
	private ImageView viewpagerImageView;
	
	/**
	 * The discount countdown timer. A cancelled Timer cannot be scheduled again, so countdowntimer
	 * builds a new one on each resume. The scan-polling timer in setup is a separate local.
	 */
	private Timer timer;
	/**
	 * These task references double as flags. A non-null getStocks means a stock fetch has started,
	 * which onResume and onLocationChanged check so they start only one, and which
	 * setupstoreinfomation requires before it shows the store details.
	 */
	private GetStores getStores;
	private GetStocks getStocks;
	
	/**
	 * Whether this screen's product shows its discount. Each screen keeps its own, so another
	 * accessory screen in the back stack keeps its own prices and countdown.
	 */
	private boolean isdiscount = false;
	
	/**
	 * Chosen by getStoreObject. selectedStock is set only when a stock lookup finds an entry, so
	 * after a miss it can still hold an earlier match.
	 */
	private Stores selectedStore;
	private Stocks selectedStock;
	
	/**
	 * URL of the default image, found in setup. It is handed to the share fields in popupShare and
	 * stays null when no image is flagged as the default.
	 */
	private String productimageurl;
	
	/**
	 * Both lists stay null until their fetch returns, and stay null if the fetch throws. GetStores
	 * runs only after the stocks are non-null, so whenever a store list exists a stock list exists
	 * as well.
	 */
	private ArrayList<Stores> storesArrayList;
	private ArrayList<Stocks> stocksArrayList;
	/**
	 * Stock count at the selected store. Zero blocks reservation and leaves the stock row
	 * unclickable.
	 */
	private int stocknumber = 0;
	
	/**
	 * Taken when the activity is constructed. OperationAdapter counts its row dates from this
	 * moment, and the format prints month names in English whatever the device locale is.
	 */
	private Calendar calendar = Calendar.getInstance();
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
	
	/**
	 * Static flags set by other screens. isscanned makes setup record a scan. isback together with
	 * storeselected makes onResume redraw the store panel for that store id. onDestroy resets all
	 * three.
	 */
	public static boolean isscanned = false;
	public static boolean isback = false;
	public static int storeselected = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout has to be set before findviewbyid and setup look views up.
		setContentView(R.layout.activity_product_detail);
		
		// Takes logourl from the first site whose id equals the product's site id. When no site
		// matches, or the list is null, logourl keeps whatever value it already had.
		if(sitesArrayList != null)
		{
			for(int i = 0; i < sitesArrayList.size(); i++)
			{
				if(productDetail.getSiteid().equals(sitesArrayList.get(i).getId()))
				{
					logourl = sitesArrayList.get(i).getCustomerbarurl();
					break;
				}
			}
		}
		
		try
		{
			// An empty end date means there is no discount. For example, a timestamp 90000 ms
			// ahead together with a discount price of "12.50" sets isdiscount to true.
			if(!productDetail.getEnddate().equals(""))
			{
				// The end date holds its timestamp in milliseconds between parentheses
				String unformatteddate = productDetail.getEnddate().substring(productDetail.getEnddate().lastIndexOf("(") + 1, productDetail.getEnddate().lastIndexOf(")"));
	            // The end date text holds a millisecond timestamp between its last "(" and ")". A
	            // discount counts only when that moment is still ahead and the discount price is
	            // above zero. Parse errors are caught and leave isdiscount false.
	            long dateafter = Long.parseLong(unformatteddate) - System.currentTimeMillis();
	            if(dateafter > 0 && Float.parseFloat(productDetail.getDiscountpriceincvalue()) > 0)
	            	isdiscount = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		showfavourite = true;
		header("");
		// The "from" extra defaults to 3 and is forwarded unchanged to every screen opened from
		// here.
		footer(getIntent().getIntExtra("from", 3));
		isfinish = true;
		// findviewbyid must come first, because setup writes into the views it binds.
		findviewbyid();
		setup();
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reread on every resume, so a favourite saved elsewhere shows up here. This line only
		// ever turns the selection on.
		if(DatabaseHelper.IsFavouriteProduct(productDetail.getId()))
    		favoriteImageButton.setSelected(true);
		
		// Connecting leads to onConnected, which asks for updates. onPause disconnects, so updates
		// run only while the screen is in front.
		setUpLocationClientIfNeeded();
        mLocationClient.connect();
		
		// onPause cancelled the previous timer, so each resume starts a fresh countdown.
		if(isdiscount)
			countdowntimer();

		// After returning from a screen that picked a store, the panel is rebuilt for
		// storeselected. setupstoreinfomation calls getStoreObject again with the same id.
		if(isback)
		{
			getStoreObject(storeselected);
			operationListView.setAdapter(new OperationAdapter());
			setupstoreinfomation();
		}
		
		// A stock fetch starts here only when a location is saved or no provider is on (else the
		// first fix starts it), no fetch has started and no result exists. servicetype is set
		// first because onTaskComplete dispatches on it.
		if(fillcity() && getStocks == null && stocksArrayList == null)
		{
			// onTaskComplete reads this value to decide which task to start.
			servicetype = MethodName.GETSTOCK.getMethodName();
			ValidateConnection(false);
		}
	}
	
	/**
	 * Sets selectedStore, and in some cases stocknumber and selectedStock. A non-zero storeid
	 * picks the store with that id and its stock, and leaves the selection unchanged when no store
	 * has that id. With zero, a saved siteid picks the saved store id if that store is not a
	 * webshop; otherwise the first non-webshop store is picked. It needs storesArrayList; the
	 * stock lookups need stocksArrayList, which is always set by the time stores exist.
	 */
	private void getStoreObject(int storeid)
	{
		Stores closestStore = null;
		
		if(storesArrayList != null)
		{
			if(storesArrayList.size() > 0)
				closestStore = storesArrayList.get(0);
			
			if(storeid != 0)
			{
				for(Stores store : storesArrayList)
				{
					if(store.getId().equals(Integer.toString(storeid)))
					{
						selectedStore = store;
						getStockObject(Integer.toString(storeid));
						break;
					}
				}
			}
			else
			{
				for(Stores store : storesArrayList)
				{
					Boolean isSiteIDExist = false;
					// Reread from saved user information for every store in the loop. An empty
					// value means no site is saved.
					if(!Utils.RetrieveUserInformation(getApplicationContext(),"siteid").equals(""))
						isSiteIDExist = true;
	
					if(isSiteIDExist)
					{
						// The webshop flag is compared as the text "false", so any other text
						// counts as a webshop.
						if(store.getId().equals(Utils.RetrieveUserInformation(getApplicationContext(),"storeid")) && store.getIswebshop().equals("false"))
						{
							selectedStore = store;
							// getStockNumber sets the count but leaves selectedStock untouched.
							stocknumber = getStockNumber(selectedStore.getId());
							break;
	
						}
					}
					else
					{
						if(store.getIswebshop().equals("false"))
						{
							// stockExist changes stocknumber and selectedStock only when this
							// store has an entry whose stock text is not "0". Otherwise both keep
							// their earlier values.
							stockExist(store.getId());
							selectedStore = store;
							break;
						}
					}
					
					// Runs after every store that did not match, so the selection is the first
					// store of the list until a match breaks the loop. If no store matches, the
					// first store is left selected. An empty list leaves selectedStore as it was.
					selectedStore = closestStore;
				}
			}
		}
	}
	
	/**
	 * Finds the first entry for the store whose stock text is not "0", parses that text as an int
	 * into stocknumber, and keeps the entry. The text must be numeric.
	 */
	private Boolean stockExist(String id)
	{
		for(Stocks item : stocksArrayList)
		{
			if(item.getStoreid().equals(id) && !item.getStock().equals("0"))
			{
				stocknumber = Integer.parseInt(item.getStock());
				selectedStock = item;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True when any entry exists for the store, whatever its count. The store panel uses this to
	 * tell an unknown stock apart from a stock of zero.
	 */
	private Boolean stockKnown(String id)
	{
		for(Stocks item : stocksArrayList)
			if(item.getStoreid().equals(id))
				return true;
		
		return false;
	}
	
	/**
	 * Takes the first entry for the store whatever its count. A miss resets stocknumber to 0 but
	 * leaves selectedStock as it was.
	 */
	private Boolean getStockObject(String id)
	{
		for(Stocks item : stocksArrayList)
		{
			if(item.getStoreid().equals(id))
			{
				stocknumber = Integer.parseInt(item.getStock());
				selectedStock = item;
				return true;
			}
		}
		stocknumber = 0;
		return false;
	}
	
	/**
	 * A lookup with no side effects that returns 0 when the store has no entry.
	 */
	private int getStockNumber(String id)
	{
		for(Stocks item : stocksArrayList)
		{
			if(item.getStoreid().equals(id))
				return Integer.parseInt(item.getStock());
		}
		return 0;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		 // Stops location updates and the countdown while the screen is hidden. onResume restarts
		 // both.
		 if (mLocationClient != null)
			{
				mLocationClient.disconnect();
			}
			if (timer != null)
			{
				timer.cancel();
			}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(timer != null)
			timer.cancel();
		// The statics outlive this instance, so they are reset here so that the next detail screen
		// starts without a scan, a return flag or a chosen store.
		isdiscount = false;
		isscanned = false;
		isback = false;
		storeselected = 0;
		
		if(getStocks != null)
		{
			// A cancelled AsyncTask does not call onPostExecute, so a task still running cannot
			// touch this activity's views after it is destroyed.
			if(getStocks.getStatus() == AsyncTask.Status.RUNNING)
				getStocks.cancel(true);
		}
		
		if(getStores != null)
		{
			if(getStores.getStatus() == AsyncTask.Status.RUNNING)
				getStores.cancel(true);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Intent myIntent;
		
		// One switch handles every view that registered this listener. Views that registered none,
		// such as the barcode text without a discount, never reach it.
		switch(v.getId())
		{
			case R.id.product_detail_btn_specification:
				// Data goes to the next screen through its static field, set before the screen
				// starts.
				ProductSpecificationActivity.specificationArrayList = productDetail.getSpecificationArrayList();
				myIntent = new Intent(getApplicationContext(), ProductSpecificationActivity.class);
				myIntent.putExtra("title", productDetail.getName());
				myIntent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(myIntent);
				break;
			case R.id.product_detail_btn_share:
				popupShare();
				break;
			case R.id.product_detail_btn_accessories:
				ProductAccessoriesActivity.accessoriesArrayList = productDetail.getAccessoriesArrayList();
				myIntent = new Intent(getApplicationContext(), ProductAccessoriesActivity.class);
				myIntent.putExtra("title", productDetail.getName());
				myIntent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(myIntent);
				break;
			case R.id.product_detail_btn_review:
				// The review task starts once the connection check passes. Reviews reach
				// ProductReviewActivity through its static field.
				servicetype = MethodName.GETREVIEW.getMethodName();
				ValidateConnection(true);
				break;
			case R.id.product_detail_btn_compatible:
				CompatibleProductsActivity.compatibleProductsArrayList = productDetail.getCompatibleProductsArrayList();
				myIntent = new Intent(getApplicationContext(), CompatibleProductsActivity.class);
				myIntent.putExtra("from", getIntent().getIntExtra("from", 3));
				startActivity(myIntent);
				break;
			case R.id.header_ib_favorite:
	    		// The selection is toggled first, and the new state decides whether the product is
	    		// inserted or deleted.
	    		favoriteImageButton.setSelected(!favoriteImageButton.isSelected());
	    		
	    		if(favoriteImageButton.isSelected())
	    		{
	    			// The message shows only on the first favourite ever, because the key is saved
	    			// as "false" right away and is no longer empty afterwards.
	    			if(Utils.RetrieveUserInformation(getApplicationContext(),"firsttimesave").equals(""))
	    			{
	    				Utils.SaveUserInformation(getApplicationContext(),"firsttimesave","false");
	    				Utils.createDialog(this, getString(R.string.add_favourite_message), alertDialog);
	    			}
	    			
	    			// The drawable is cast to BitmapDrawable and its bitmap saved as PNG, which is
	    			// lossless and so ignores the quality argument of 0. Without a drawable the
	    			// product is saved without an image.
	    			BitmapDrawable drawable = (BitmapDrawable)productImageView.getDrawable();
	    			ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    			byte[] imagebyte;
	    			
	    			if(drawable != null)
	    			{
	    				drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
	    				imagebyte = stream.toByteArray();
	    				DatabaseHelper.InsertProduct(productDetail.getId(), productDetail.getSiteid(), productDetail.getName(), productDetail.getShortdescription(), productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), imagebyte);
	    			}
	    			else
	    			{
	    				DatabaseHelper.InsertProduct(productDetail.getId(), productDetail.getSiteid(), productDetail.getName(), productDetail.getShortdescription(), productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), null);
	    			}
	    			
	    			
	    		}
	    		else
	    		{
	    			// The result of the delete is only written to the log.
	    			Log.e("delete",""+ DatabaseHelper.DeleteProduct(productDetail.getId()));
	    		}
	    			
				break;
			case R.id.product_detail_ll_stock:
				// The map screen gets both lists and the current selection through its statics.
				// This row gets its listener only when stocknumber is non-zero.
				ProductMapActivity.storesArrayList = storesArrayList;
				ProductMapActivity.stocksArrayList = stocksArrayList;
				ProductMapActivity.selectedStore = selectedStore;
				ProductMapActivity.stocknumber = stocknumber;
				
				myIntent = new Intent(getApplicationContext(), ProductMapActivity.class);
				myIntent.putExtra("isaccessory", true);
				myIntent.putExtra("name",productDetail.getName());
				myIntent.putExtra("from",getIntent().getIntExtra("from", 3));
				startActivity(myIntent);
				
				break;
			case R.id.product_detail_tv_route:
				// A directions link from the current latitude and longitude to the selected store.
				// setClassName sends it straight to the Google Maps app instead of letting the
				// user choose.
				String uri = "http://maps.google.com/maps?f=d&hl=en&saddr="+ latitude + "," + longitude + "&daddr="+selectedStore.getLatitude()+","+selectedStore.getLongitude();
				myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri)); 
				myIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
				startActivity(myIntent);
				break;
			case R.id.product_detail_tv_contact:
				// The pattern removes only a space followed by a dash: "030 -1234" becomes
				// "0301234", while "030-1234" stays as it is.
				myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + selectedStore.getPhone().replaceAll(" -", "")));
				startActivity(myIntent);
				break;
			case R.id.product_detail_btn_location:
				MapActivity.storesArrayList = storesArrayList;
				
				// The stock list is passed only when it is non-empty. Otherwise the map screen's
				// static field keeps whatever it held before.
				if(stocksArrayList.size() > 0)
					MapActivity.stocksArrayList = stocksArrayList;
				
				myIntent = new Intent(getApplicationContext(), MapActivity.class);
				myIntent.putExtra("isaccessory", true);
				myIntent.putExtra("name",productDetail.getName());
				myIntent.putExtra("from",getIntent().getIntExtra("from", 3));
				startActivity(myIntent);
				break;
			case R.id.product_detail_btn_webshop:
				WebviewActivity.folders = null;
				myIntent = new Intent(getApplicationContext(), WebviewActivity.class);
				myIntent.putExtra("from", getIntent().getIntExtra("from", 3));
				myIntent.putExtra("url", productDetail.getWeburl());
				myIntent.putExtra("isproduct", true);
				startActivity(myIntent);
				break;
			case R.id.product_detail_btn_reservation:
				// Reservation needs stock at the selected store. The day and date arrays come from
				// the adapter that setupstoreinfomation put on the list, and both ids must parse
				// as ints.
				if(stocknumber > 0)
				{
					myIntent = new Intent(getApplicationContext(), ProductReservationActivity.class);
					myIntent.putExtra("productid", Integer.parseInt(productDetail.getId()));
					myIntent.putExtra("storeid", Integer.parseInt(selectedStore.getId()));
					myIntent.putExtra("productname", productDetail.getName());
					myIntent.putExtra("storename", selectedStore.getName());
					myIntent.putExtra("day", ((OperationAdapter)operationListView.getAdapter()).getDay());
					myIntent.putExtra("date", ((OperationAdapter)operationListView.getAdapter()).getDate());
					myIntent.putExtra("storelogourl", logourl);
					startActivity(myIntent);
				}
				else
				{
					// The positive button cancels and the negative one calls. The call goes to the
					// first store of the list, not to the selected store.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
					
					// set title
					alertDialogBuilder.setTitle(getString(R.string.dialog_title));
					
					// set dialog message
					 alertDialogBuilder.setMessage(R.string.reservation_unavailable_message).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
					  {
					  
						  public void onClick(DialogInterface dialog, int id)
						  {
							  dialog.cancel();
						  }
					  }).setNegativeButton(R.string.call, new DialogInterface.OnClickListener()
					  {
					  
						  public void onClick(DialogInterface dialog, int id)
						  {
							  Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + storesArrayList.get(0).getPhone().replaceAll(" -", "")));
							  startActivity(myIntent);
						  }
					  });
					 
					// create alert dialog
					alertDialog = alertDialogBuilder.create();
					if (!alertDialog.isShowing())
					{
						alertDialog.show();
					}
				}
				break;
			case R.id.product_detail_tv_barcode:
				// Swaps the tap text for the barcode block. This branch can only run with a
				// discount, because setup registers the listener only then.
				barcodeTextView.setVisibility(View.GONE);
				barcodeLinearLayout.setVisibility(View.VISIBLE);
				barcodenumberTextView.setText(productDetail.getCode());
				
				try
				{
					Bitmap bitmap;
					BarcodeFormat barcodeformt;
					
					// A 13-character code is drawn as EAN-13; any other length is drawn as Code
					// 128.
					if(productDetail.getCode().length() != 13)
						barcodeformt = BarcodeFormat.CODE_128;
					else
						barcodeformt = BarcodeFormat.EAN_13;
					
					// The size is 4/5 of the screen width by 1/10 of its height. On a 1080 by 1920
					// screen that gives 864 by 192 px. If encoding fails, the exception is caught
					// and the image stays empty.
					bitmap = Utils.encodeAsBitmap(productDetail.getCode(), barcodeformt, 4 * displayMetrics.widthPixels / 5, displayMetrics.heightPixels / 10);
					barcodeImageView.setImageBitmap(bitmap);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
		}
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// Reads the client's last known location instead of the one passed in. Saving it lets
		// fillcity find the coordinates on a later resume.
		if (mLocationClient != null && mLocationClient.isConnected())
		{
			Location currentlocation = mLocationClient.getLastLocation();
			
			if(currentlocation != null)
			{
				latitude = currentlocation.getLatitude();
				longitude = currentlocation.getLongitude();
				Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(latitude));
				Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(longitude));
				
				// Starts the stock fetch on the first fix when nothing has started it yet, which
				// happens when fillcity returned false because no coordinates were saved.
				if(getStocks == null && stocksArrayList == null)
				{
					servicetype = MethodName.GETSTOCK.getMethodName();
					ValidateConnection(false);
				}
			}

			// Disconnecting after a single fix stops further updates until the next resume
			// connects again.
			mLocationClient.disconnect();
		} 
		else
		{
			latitude = 52.09179;
			longitude = 5.11457;
		}
		
		// With a site saved, the saved store coordinates replace the device location for every
		// later use of latitude and longitude, such as the route link. They are parsed as floats
		// and must be present.
		if(!Utils.RetrieveUserInformation(getApplicationContext(),"siteid").equals(""))
		{
			latitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(),"storelatitude"));
			longitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(),"storelongitude"));
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0)
	{
		
	}
	@Override
	public void onConnected(Bundle arg0)
	{
		// Updates come every 3 seconds at high accuracy and arrive in onLocationChanged.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}
	@Override
	public void onDisconnected()
	{
		
	}

	/**
	 * Lazily creates the client, so repeated resumes reuse one client.
	 */
	private void setUpLocationClientIfNeeded()
    {
        if (mLocationClient == null)
        {
            mLocationClient = new LocationClient(getApplicationContext(), this, this);
        }
    }
	
	@Override
	public void onTaskComplete(Boolean status)
	{
		// status is the outcome of the connection check started by ValidateConnection. servicetype
		// must be set before each such call, because it picks the action here.
		if (status)
		{
			if (servicetype.equals(MethodName.GETSTOCK.getMethodName()))
			{
				// The reference is stored before the task runs, so the guards in onResume and
				// onLocationChanged see that a fetch has started.
				getStocks = new GetStocks();
				getStocks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else if (servicetype.equals("postToFacebook"))
			{
				// ispost is set before connecting, so the post can follow once the connection is
				// made.
				ispost = true;
				FacebookInitialize();
				ConnectFacebook();
			}
			else if (servicetype.equals(MethodName.GETREVIEW.getMethodName()))
				new GetReview().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			// On a failed check no task starts, and any progress dialog is taken down.
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}
	
	/**
	 * Must run after setContentView. The discount and barcode views are bound later, in setup.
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
		specificationButton = (Button)findViewById(R.id.product_detail_btn_specification);
		reviewButton = (Button)findViewById(R.id.product_detail_btn_review);
		accessoriesButton = (Button)findViewById(R.id.product_detail_btn_accessories);
		compatibleButton = (Button)findViewById(R.id.product_detail_btn_compatible);
		shareButton = (Button)findViewById(R.id.product_detail_btn_share);
		stockLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_stock);
		stockstatusImageView = (ImageView)findViewById(R.id.product_detail_iv_stockstatus);
		storelogoImageView = (ImageView)findViewById(R.id.product_detail_iv_storelogo);
		nextImageView = (ImageView)findViewById(R.id.product_detail_iv_next);
		stockTextView = (TextView)findViewById(R.id.product_detail_tv_stockno);
		storeLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_store);
		storeaddressTextView = (TextView)findViewById(R.id.product_detail_tv_address);
		storerouteTextView = (TextView)findViewById(R.id.product_detail_tv_route);
		storecontactTextView = (TextView)findViewById(R.id.product_detail_tv_contact);
		locationButton = (Button)findViewById(R.id.product_detail_btn_location);
		webshopButton = (Button)findViewById(R.id.product_detail_btn_webshop);
		reservationButton = (Button)findViewById(R.id.product_detail_btn_reservation);
		imageViewPager = (ViewPager)findViewById(R.id.product_detail_vp_image);
		imagePageIndicator = (CirclePageIndicator)findViewById(R.id.product_detail_pi_image);
		operationListView = (CustomListView)findViewById(R.id.product_detail_lv_operationtime);
		loadingLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_loading);
		storestockLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_store_stock);
		ratingLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_rating);
		parentScrollView = (ScrollView)findViewById(R.id.product_detail_sv_parent);
	}
	
	/**
	 * Fills the static product views, the rating, the prices, the pager and the buttons, then
	 * hides the buttons whose lists are empty. When the screen came from a scan, it also begins
	 * polling so the scan can be stored once the image is in.
	 */
	private void setup()
	{
		titleTextView.setText(productDetail.getName());
		descriptionTextView.setText(productDetail.getShortdescription());
		
		String introtext = productDetail.getMarketingtext().replaceAll("\\u0026lt;", "<").replaceAll("\\u0026gt;", ">");
		productintroTextView.setText(Html.fromHtml(introtext));

		int rating = 0;
		try
		{
			// A rating that is not a whole number is logged and treated as 0, which draws no
			// stars.
			rating = Integer.parseInt(productDetail.getReviewaverage());
		}
		catch(NumberFormatException ex)
		{
			Log.d("debug", "Invalid review rating");
		}
		
		// The division is an integer one. At 480 dpi it gives 3, so 240; at 240 dpi it gives 1, so
		// 80.
		int ratingwidth = 80 * (displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		
		if(rating > 0)
		{
			for(int i = 0; i < rating; i++)
			{
				ImageView ratingview = new ImageView(getApplicationContext());
				ratingview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ratingview.setImageResource(R.drawable.ic_rating);
				// With ratingwidth 240, each star is (240 - 20) / 5 = 44 px square, followed by a
				// 5 px gap.
				int width = (ratingwidth - 20) / 5;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
				params.setMargins(0, 0, 5, 0);
				ratingview.setLayoutParams(params);
				ratingLinearLayout.addView(ratingview);
			}
		}

		// These views are bound here rather than in findviewbyid, before anything below uses them.
		discountLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_discount);
		barcodeLinearLayout = (LinearLayout)findViewById(R.id.product_detail_ll_barcode);
		barcodeTextView = (TextView)findViewById(R.id.product_detail_tv_barcode);
		barcodeImageView = (ImageView)findViewById(R.id.product_detail_iv_barcode);
		barcodenumberTextView = (TextView)findViewById(R.id.product_detail_tv_barcode_number);
		discountdatelabelTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_label);
		discountdatevalueTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_value);
		dayslabelTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_days_label);
		daysvalueTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_days_value);
		hourslabelTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_hours_label);
		hoursvalueTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_hours_value);
		minuteslabelTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_minutes_label);
		minutesvalueTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_minutes_value);
		secondslabelTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_seconds_label);
		secondsvalueTextView = (TextView)findViewById(R.id.product_detail_tv_discountdate_seconds_value);
		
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
		
		if(isdiscount)
		{
			// getCorrectFormatString returns two strings, one for the large price view and one for
			// the small one. With a discount, the regular price fills the old-price views and the
			// discount price fills the new ones.
			String[] pricestringright = Utils.getCorrectFormatString(productDetail.getPriceincvalue());
			oldpriceTextView.setText(pricestringright[0]);
			smalloldpriceTextView.setText(pricestringright[1]);
			
			String[] newpricestringright = Utils.getCorrectFormatString(productDetail.getDiscountpriceincvalue());
			newpriceTextView.setText(newpricestringright[0]);
			smallnewpriceTextView.setText(newpricestringright[1]);
			
			RelativeLayout.LayoutParams params;
			ImageView cutoffImageView = (ImageView)findViewById(R.id.product_detail_iv_cutoff);
			params = (RelativeLayout.LayoutParams)cutoffImageView.getLayoutParams();
			
			// The image width is set to the summed text width of both old-price parts, so it spans
			// the whole old price.
			params.width = Utils.getTextWidth(oldpriceTextView) + Utils.getTextWidth(smalloldpriceTextView);
			cutoffImageView.setLayoutParams(params);

			discountLinearLayout.setVisibility(View.VISIBLE);
			// The barcode can be opened only when a discount is shown.
			barcodeTextView.setOnClickListener(this);
		}
		else
		{
			String[] pricestringright = Utils.getCorrectFormatString(productDetail.getPriceincvalue());
			// Without a discount only the new-price views are filled, and the old-price views keep
			// their text from the layout.
			newpriceTextView.setText(pricestringright[0]);
			smallnewpriceTextView.setText(pricestringright[1]);
		}
		
    	// The indicator stroke is 2 dp: at a density of 3.0 it is 6 px.
    	float scale = displayMetrics.density;
		
		imagePageIndicator.setPageColor(Color.GRAY);
		imagePageIndicator.setFillColor(Color.parseColor(getString(R.color.blue)));
		imagePageIndicator.setStrokeColor(Color.parseColor(getString(R.color.light_grey)));
		imagePageIndicator.setStrokeWidth(2 * scale);

		pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager());
		// Keeps that many pages attached on each side of the current one. The count covers images
		// only, not videos.
		imageViewPager.setOffscreenPageLimit(productDetail.getImages().size());
		imageViewPager.setAdapter(pagerIndicatorAdapter);
		imagePageIndicator.setViewPager(imageViewPager);		
		
		// Let the scroll view and the pager share horizontal and vertical gestures
		imageViewPager.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
            public boolean onTouch(View v, MotionEvent event)
            {
				switch(event.getAction())
				{
					// While a finger moves, the scroll view may not steal the gesture, so
					// horizontal swipes reach the pager. On lift both are released. Returning
					// false leaves the pager to handle the event as usual.
					case MotionEvent.ACTION_MOVE:
						imageViewPager.requestDisallowInterceptTouchEvent(false);
						parentScrollView.requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
			            parentScrollView.requestDisallowInterceptTouchEvent(false);
			            imageViewPager.requestDisallowInterceptTouchEvent(false);
						break;
				}
				return false;
            }
        });
				
		// The adapter is already on the pager, so loadData can hand it the pages and notify it.
		loadData();

		accessoriesButton.setOnClickListener(this);
		reviewButton.setOnClickListener(this);
		compatibleButton.setOnClickListener(this);
		specificationButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		// The favourite button comes from the header and may be absent, hence the null check.
		if(favoriteImageButton != null)
		{
			favoriteImageButton.setOnClickListener(this);
		}
		
		for (int i = 0; i < productDetail.getImages().size(); i++)
		{
			// The first image flagged "true" is shown at 200 by 200 and its URL kept for sharing.
			// With none flagged, the main image stays empty.
			if(productDetail.getImages().get(i).getIsdefault().equals("true"))
			{
				productimageurl = productDetail.getImages().get(i).getUrl();
				imageLoader.DisplayImage(Utils.imageURLForSize(productimageurl, 200, 200), productImageView);		
				break;
			}
		}
		
		String accessories = String.format(getString(R.string.accessories), productDetail.getAccessoriesArrayList().size());
		// The review count must parse as an int, and unlike the rating above it is not caught
		// here.
		String review = String.format(getString(R.string.review), Integer.parseInt(productDetail.getReviewcount()));
		
		Typeface font = Typeface.createFromAsset(getAssets(), "vag_rounded_light.ttf");
		
		SpannableStringBuilder accessoriesSpannable = new SpannableStringBuilder(accessories);
		// From character 12 to the end, the text is drawn at 90% size in the light font and in
		// gray. The review text does the same from character 14. Both strings must be at least
		// that long or setSpan throws.
		accessoriesSpannable.setSpan(new RelativeSizeSpan(0.9f), 12, accessoriesSpannable.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		accessoriesSpannable.setSpan (new CustomTypefaceSpan("", font), 12, accessoriesSpannable.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		accessoriesSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 12, accessoriesSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableStringBuilder reviewSpannable = new SpannableStringBuilder(review);
		reviewSpannable.setSpan(new RelativeSizeSpan(0.9f), 14, reviewSpannable.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		reviewSpannable.setSpan (new CustomTypefaceSpan("", font), 14, reviewSpannable.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);	 
		reviewSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 14, reviewSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// The accessories button and its divider are hidden whatever the count, so the accessories
		// text built above is never shown.
		accessoriesButton.setVisibility(View.GONE);
		findViewById(R.id.product_detail_line_accessories).setVisibility(View.GONE);
		
		// Only the exact text "0" hides the review button. Any other count shows the styled text.
		if(productDetail.getReviewcount().equals("0"))
		{
			reviewButton.setVisibility(View.GONE);
			findViewById(R.id.product_detail_line_review).setVisibility(View.GONE);
		}
		else
		{
			reviewButton.setText(reviewSpannable);
		}
		
		if(productDetail.getSpecificationArrayList().size() == 0)
		{
			specificationButton.setVisibility(View.GONE);
			findViewById(R.id.product_detail_line_specification).setVisibility(View.GONE);			
		}
		if(productDetail.getCompatibleProductsArrayList().size() == 0)
		{
			compatibleButton.setVisibility(View.GONE);
			findViewById(R.id.product_detail_line_compatible).setVisibility(View.GONE);
		}
		
		// Polls once a second on the UI thread until the product image has a drawable, then stores
		// the scan once and stops. It keeps polling for as long as no image arrives. This local
		// timer is separate from the countdown field.
		if(isscanned)
		{
			// Wait until the product image has loaded before storing the scan
			Timer timer= new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {
				       
				@Override
				public void run() {
				    runOnUiThread(new Runnable() {
				        public void run() {
				        	if(productImageView.getDrawable() != null)
				        	{
				        		insertintoscanned();
				        		timer.cancel();
				        	}
				        }
				    });
				}
				
			};
			
			timer.scheduleAtFixedRate(doAsynchronousTask, 0, 1000); 
		}
	}
	
	/**
	 * Stores the scanned product with its prices and the current image as PNG bytes, or with no
	 * image when none is loaded.
	 */
	private void insertintoscanned()
	{
		BitmapDrawable drawable = (BitmapDrawable)productImageView.getDrawable();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		if(drawable != null)
		{
			drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
			byte[] imagebyte = stream.toByteArray();
			DatabaseHelper.InsertScanned(productDetail.getId(), productDetail.getSiteid(), productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), imagebyte);
		}
		else
			DatabaseHelper.InsertScanned(productDetail.getId(), productDetail.getSiteid(), productDetail.getPriceincvalue(), productDetail.getDiscountpriceincvalue(), null);
	}
	
	/**
	 * Every second the remaining milliseconds are recomputed from the end-date text and split into
	 * parts. For 90061000 ms: 90061 s gives second 1, 1501 min gives minute 1, 25 h gives hour 1,
	 * and the day is 1. Days wrap at 365, so 400 days show as 35.
	 */
	private void countdowntimer()
	{
		TimerTask TaskCountdownTimer = new TimerTask()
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
							String unformatteddate = productDetail.getEnddate().substring(productDetail.getEnddate().lastIndexOf("(") + 1, productDetail.getEnddate().lastIndexOf(")"));
				            Long dateafter = Long.parseLong(unformatteddate) - System.currentTimeMillis();
		
							long second = (dateafter / 1000) % 60;
				            long minute = (dateafter / (1000 * 60)) % 60;
				            long hour = (dateafter / (1000 * 60 * 60)) % 24;
				            long day = (int)((dateafter / (1000 * 60 * 60 * 24)) % 365);
				            
				            daysvalueTextView.setText(String.valueOf(day));
				            hoursvalueTextView.setText(String.valueOf(hour));
				            minutesvalueTextView.setText(String.valueOf(minute));
				            secondsvalueTextView.setText(String.valueOf(second));
						}
					}
				});
			}
		};

		timer = new Timer();
		// Runs at once and then every 1000 ms, until onPause or onDestroy cancels the timer.
		timer.scheduleAtFixedRate(TaskCountdownTimer, 0, 1000);
	}
	
	/**
	 * Builds one page for each video and image. Pages below the video count show a video thumbnail
	 * with a play icon; the rest show image i minus the video count. With 2 videos and 3 images
	 * there are 5 pages, and page 3 shows image 1.
	 */
	private void loadData()
	{
		String video = "";
		
		// Videos come first in the pager, followed by the images
		for (int i = 0; i < productDetail.getVideosArrayList().size() + productDetail.getImages().size(); i++)
		{
			View item = this.getLayoutInflater().inflate(R.layout.viewpager_item, null);
			viewpagerImageView = (ImageView)item.findViewById(R.id.viewpager_item_iv_image);
			viewpagerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewpagerImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The full-screen screen gets both lists and the current pager index, so it
					// must order videos before images the same way.
					FullScreenActivity.videosArrayList = productDetail.getVideosArrayList();
					FullScreenActivity.imagesArrayList = productDetail.getImages();
					Intent myIntent = new Intent(getApplicationContext(), FullScreenActivity.class);
					myIntent.putExtra("index", imageViewPager.getCurrentItem());
					startActivity(myIntent);
				}
			});

			if(i < productDetail.getVideosArrayList().size())
			{
				((ImageView)item.findViewById(R.id.viewpager_item_iv_videoplay)).setVisibility(View.VISIBLE);

				// With that parameter removed, the query holds only the video parameter that the
				// substring below relies on.
				video = productDetail.getVideosArrayList().get(i).getUrl().replace("&feature=player_embedded", "");
				
				try
				{
					URL url = new URL(video);
					
					// Drops the first two characters of the query. For a query of v=abc, the id
					// passed on is abc. A link with no query names no id, and its page shows no
					// thumbnail.
					if(url.getQuery() != null)
						imageLoader.DisplayImage(String.format(getString(R.string.youtube_image_url),url.getQuery().substring(2, url.getQuery().length())), viewpagerImageView);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Pager images are requested at 700 by 700, larger than the 200 by 200 main image.
				imageLoader.DisplayDetailedImage(Utils.imageURLForSize(productDetail.getImages().get(i - productDetail.getVideosArrayList().size()).getUrl(), 700, 700), viewpagerImageView);
			}

			views.add(item);
		}
		
        pagerIndicatorAdapter.setView(views);
        pagerIndicatorAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called after the stock or store fetch ends, after a return with isback, and from the "No"
	 * choice in fillcity. It swaps the loading row for the panel and re-picks the store from
	 * storeselected.
	 */
	private void setupstoreinfomation()
	{
		loadingLinearLayout.setVisibility(View.INVISIBLE);
		storestockLinearLayout.setVisibility(View.VISIBLE);
		stockLinearLayout.setVisibility(View.VISIBLE);

		stockTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		
		getStoreObject(storeselected);
		
		// Store details show only once a stock fetch has started and a store was chosen, which a
		// failed fetch leaves unchosen. Otherwise a "no call" message shows and the location and
		// reservation buttons are hidden.
		if(getStocks != null && selectedStore != null)
		{
			storeLinearLayout.setVisibility(View.VISIBLE);
	
			if(stocksArrayList.size() > 0)
			{
				// A non-zero count shows the available icon, makes the row open the map, and adds
				// the entry's stock text when it asks for one. For example, a count of 3 shows
				// "3", the available text and the store name.
				if(stocknumber != 0)
				{
					stockLinearLayout.setOnClickListener(this);
					stockstatusImageView.setImageResource(R.drawable.ic_stock_available);
					nextImageView.setVisibility(View.VISIBLE);
					if(selectedStock == null || selectedStock.getUsetext() == false)
						stockTextView.setText(stocknumber + " " + getString(R.string.stock_available) + " " + selectedStore.getName());
					else
						stockTextView.setText(stocknumber + " " + getString(R.string.stock_available) + " " + selectedStore.getName() + " : " + selectedStock.getStocktext());
				}
				else
				{
					stockstatusImageView.setImageResource(R.drawable.ic_stock_unavailable);
					// With a count of zero, a store with no entry shows the unknown text and no
					// icon, while a store with an entry shows the unavailable text.
					if(!stockKnown(selectedStore.getId()))
					{
						stockstatusImageView.setVisibility(View.GONE);
						stockTextView.setText(String.format(getString(R.string.stock_unknown), selectedStore.getName()));
					}
					else
						stockTextView.setText(String.format(getString(R.string.stock_unavailable), selectedStore.getName()));
				}
			}
			else
			{
				stockstatusImageView.setVisibility(View.GONE);
				// With an empty list stockKnown is always false, so this branch always shows the
				// unknown text.
				if(!stockKnown(selectedStore.getId()))
					stockTextView.setText(String.format(getString(R.string.stock_unknown), selectedStore.getName()));
				else
					stockTextView.setText(String.format(getString(R.string.stock_unavailable), selectedStore.getName()));
			}
	
			imageLoader.DisplayImage(logourl, storelogoImageView);
			// Street, second address line and house number go on the first line, and zip code and
			// city on the second.
			storeaddressTextView.setText(selectedStore.getAddress1() + " " + selectedStore.getAddress2()+ " " +  selectedStore.getAddressno() + "\n" + selectedStore.getZipcode() + " " + selectedStore.getCity());
			// The markup only styles the links as blue and underlined; clicks come through the
			// listeners set just below.
			storerouteTextView.setText(Html.fromHtml("<b><u><font color='#0080ff'>" + getString(R.string.route) + "</font></u></b>"));
			storecontactTextView.setText(Html.fromHtml("<b><u><font color='#0080ff'>" + selectedStore.getPhone() + "</font></u></b>"));
			storerouteTextView.setOnClickListener(this);
			storecontactTextView.setOnClickListener(this);
			locationButton.setOnClickListener(this);
			webshopButton.setOnClickListener(this);
			reservationButton.setOnClickListener(this);
			// Shown again when the stores come after the panel was shown without them.
			locationButton.setVisibility(View.VISIBLE);
			reservationButton.setVisibility(View.VISIBLE);
			
			storeaddressTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			storerouteTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			storecontactTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			locationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			webshopButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			reservationButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			
			// INVISIBLE still keeps the button's space in the layout.
			if(productDetail.getWeburl().equals(""))
				webshopButton.setVisibility(View.INVISIBLE);
			
			// A new adapter works out the days and dates right now. Reservation later reads them
			// from this adapter.
			operationListView.setAdapter(new OperationAdapter());
				
			// The share button is shown only here, once at least one store exists, because the
			// share text uses the selected store.
			if(storesArrayList != null && storesArrayList.size() > 0)
				shareButton.setVisibility(View.VISIBLE);
		
		} 
		else
		{
			// With no fetch started, or no store chosen, only the no-call text and the logo show.
			// The webshop button still works, while location and reservation are hidden.
			storeLinearLayout.setVisibility(View.GONE);
			stockstatusImageView.setVisibility(View.GONE);
			stockTextView.setText(R.string.getstock_nocall);
			imageLoader.DisplayImage(logourl, storelogoImageView);
			
			webshopButton.setOnClickListener(this);
			locationButton.setVisibility(View.INVISIBLE);
			reservationButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Lists up to four rows of opening hours, starting with today or the next day the store has
	 * hours for. The constructor fills day names, hour ranges and dates once; getView only reads
	 * them. It uses the outer selectedStore and calendar, so a store must be chosen first.
	 */
	private class OperationAdapter extends BaseAdapter
	{
		private int startedday, totalday;
		
		/**
		 * Entries past totalday stay null, and getDay and getDate hand them on as they are.
		 */
		private String[] time = new String[4];
		private String[] day = new String[time.length];
		private String[] date = new String[4];
		
		public OperationAdapter()
		{
			
			// Maps the calendar weekday to 1 for Monday through 7 for Sunday, the numbering that
			// gettime compares with the store's day numbers. A Wednesday gives 3.
			if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
				startedday = 1;
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
				startedday = 2;
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
				startedday = 3;
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
				startedday = 4;
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
				startedday = 5;
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				startedday = 6;
			else
				startedday = 7;
			
			// At most four rows, and fewer when the store lists fewer hours entries.
			if(selectedStore.getOperationhourArrayList().size() >= 4)
				totalday = 4;
			else
				totalday = selectedStore.getOperationhourArrayList().size();
			
			int addeddate = 0;
			
			for(int i = 0; i < totalday; i++)
			{
				// gettime returns the index of the entry for the current day, or for the next day
				// that has an entry, and advances startedday past it, so successive rows walk
				// through the week.
				int dayint = gettime(startedday);
				
				if(dayint > 6)
					dayint = 6;
				// The same index picks both the day name from date_array and the hours, so the
				// store's hours list is read as if it were ordered like date_array.
				day[i] = getResources().getStringArray(R.array.date_array)[dayint];
				time[i] = selectedStore.getOperationhourArrayList().get(dayint).getOpeningtimeString() + " - " + selectedStore.getOperationhourArrayList().get(dayint).getClosingtimeString();
				
				Calendar c = Calendar.getInstance();
				// Each row's date starts from the moment the screen was created.
				c.setTime(calendar.getTime());
		
				if(i > 0)
				{
					// Index 0 becomes 7, so that dayint - 1 below points at the last name in
					// date_array.
					if(dayint == 0)
						dayint = 7;
					
					// Skip ahead over days on which the store is closed
					if(!day[i-1].equals(getResources().getStringArray(R.array.date_array)[dayint - 1]))
					{
						// When the previous row is the day before this one, the offset is i. When
						// it is two days before, one closed day was skipped, so 1 is added to the
						// offset and to addeddate. Otherwise 2 is added. Example: on a Monday,
						// rows for Monday (index 0) and then Wednesday (index 2) at i = 1 give an
						// offset of 1 + 1 + 0 = 2, and addeddate becomes 1.
						if(!day[i-1].equals(getResources().getStringArray(R.array.date_array)[dayint -2]))
						{
							c.add(Calendar.DAY_OF_MONTH, i + 2 + addeddate);
							addeddate = addeddate + 2;
						}
						else
						{
							c.add(Calendar.DAY_OF_MONTH, i + 1 + addeddate);
							addeddate = addeddate + 1;
						}
					}
					else
					{
						c.add(Calendar.DAY_OF_MONTH, i + addeddate);
					}
				}
				else
				{
					c.add(Calendar.DAY_OF_MONTH, i + addeddate);
				}
				
				date[i] = displayDateFormat.format(c.getTime());
			}
		}
		
		// Returns the operation hour index for the given day and advances the adapter's current day
		private int gettime(int startedday)
		{
			int index = 0;
			
			for(int i = 0; i < selectedStore.getOperationhourArrayList().size(); i++)
			{
				if(Integer.parseInt(selectedStore.getOperationhourArrayList().get(i).getDayString()) != startedday)
				{
					if(i == selectedStore.getOperationhourArrayList().size() - 1)
					{
						this.startedday++;
						
						if(this.startedday == 8)
							this.startedday = this.startedday - 7;
						
						index = gettime(this.startedday);
					}
				}
				else
				{
					index = i;
					this.startedday++;
					// Wraps the day after Sunday, 8, back to Monday, 1.
					if(this.startedday == 8)
						this.startedday = this.startedday - 7;
					break;
				}
			}
			
			return index;
		}
		
		@Override
		public int getCount()
		{
			return totalday;
		}
		
		/**
		 * Returns the adapter's own array rather than a copy.
		 */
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call instead of reusing convertView; each row is
			// short.
			View vi = getLayoutInflater().inflate(R.layout.product_detail_lv_item, parent, false);

			TextView leftTextView = (TextView)vi.findViewById(R.id.product_detail_lv_item_tv_left);
			TextView rightTextView = (TextView)vi.findViewById(R.id.product_detail_lv_item_tv_right);

			leftTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			rightTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));


			// The first row, today or the next day the store has hours for, is shown in bold.
			if(position == 0)
			{
				leftTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				rightTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			}
			
			leftTextView.setText(day[position]);
			rightTextView.setText(time[position]);

			return vi;
		}
		
	}
	
	private void popupShare()
	{
		// Fills the share fields that the Facebook path reads after onTaskComplete, and that the
		// Twitter post below uses.
		productname = productDetail.getName();
		productdescription = productDetail.getShortdescription();
		productlink = productDetail.getWeburl();
		productimage = productimageurl;
		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_share);
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.show();
		Button emailButton = (Button)dialog.findViewById(R.id.popup_share_btn_email);
		Button facebookButton = (Button)dialog.findViewById(R.id.popup_share_btn_facebook);
		Button twitterButton = (Button)dialog.findViewById(R.id.popup_share_btn_twitter);
		
		emailButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject) + " " + productname);
				
				if(productlink.equals(""))
				{
					// The body formats the name, stocknumber, the two price parts joined, and the
					// selected store; the URL is included only when the product has one.
					email.putExtra(
							Intent.EXTRA_TEXT,
							String.format(getString(R.string.email_body_without_url),productname,stocknumber,newpriceTextView.getText().toString() + smallnewpriceTextView.getText(),selectedStore.getName()));
				}
				else
				{
					email.putExtra(
							Intent.EXTRA_TEXT,
							String.format(getString(R.string.email_body_with_url),
									productname,
									stocknumber,
									newpriceTextView.getText().toString() + smallnewpriceTextView.getText(),
									productlink,
									selectedStore.getName()));
				}
				
				// Attaches the main image through MediaStore. When the insert yields no path, the
				// stream extra is null.
				if(productImageView.getDrawable() != null)
				{
					Uri bmpUri = getImageUri(getApplicationContext(), ((BitmapDrawable) productImageView.getDrawable()).getBitmap());
					email.putExtra(Intent.EXTRA_STREAM, bmpUri);
				}
				
				// The message/rfc822 type limits the chooser to apps that send email.
				email.setType("message/rfc822");
				startActivity(email);
				
			}
		});
		
		facebookButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Goes through the connection check, and onTaskComplete opens the Facebook
				// connection when it passes.
				servicetype = "postToFacebook";
				ValidateConnection(false);
			}
		});
		
		twitterButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Without a saved token, only a prompt to connect appears. Otherwise a progress
				// dialog shows while "name - link" is posted.
				if(Utils.RetrieveUserInformation(getApplicationContext(),"oauth_token").equals(""))
					Utils.createDialog(ProductAccessoryDetailActivity.this, getString(R.string.connect_twitter), alertDialog);
				else
				{
					Utils.createProgressDialog(ProductAccessoryDetailActivity.this);
					new PostToTwitter(String.format("%s - %s", productname, productlink)).execute();
				}
			}
		});
	}
	
	/**
	 * Writes the bitmap into MediaStore under the title "Title" and returns its URI, or null when
	 * the insert yields an empty path.
	 */
	private Uri getImageUri(Context inContext, Bitmap inImage)
	{
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	inImage.compress(Bitmap.CompressFormat.PNG, 0, bytes);
    	String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
    	
        if (Utils.isEmptyString(path))
            return null;
        else
            return Uri.parse(path);
    }
	
	private class GetStocks extends AsyncTask<Void, Void, Void>
	{
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				// The "productid" extra must be a numeric string. Any failure leaves
				// stocksArrayList null, which onPostExecute reports.
				stocksArrayList = WebServices.getStock(Integer.parseInt(getIntent().getStringExtra("productid")), String.valueOf(latitude), String.valueOf(longitude));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Stores are fetched only after the stock call returns, so the store panel can match
			// stock to stores. A failed stock call is reported, and the panel shows without stock
			// and fetches no stores.
			if (stocksArrayList == null)
			{
				Utils.createDialog(ProductAccessoryDetailActivity.this, getString(R.string.web_service_error), alertDialog);
				setupstoreinfomation();
			}
			else if (getStocks != null)
			{
				getStores = new GetStores();
				getStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else
			{
				// When no task reference is held, a new stock task is started and kept, so the
				// guards see it.
				getStocks = new GetStocks();
				getStocks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	private class GetStores extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				// Uses the same coordinates as the stock call and the product's site id; the
				// remaining arguments are passed as shown.
				storesArrayList = WebServices.getStores(String.valueOf(latitude), String.valueOf(longitude), 100000, "", new JSONArray(), productDetail.getSiteid(), false);
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread, so the store panel can be built here. A failed store call is
			// reported, and the panel shows without a store.
			Utils.removeProgressDialog();
			if (storesArrayList == null)
				Utils.createDialog(ProductAccessoryDetailActivity.this, getString(R.string.web_service_error), alertDialog);
			setupstoreinfomation();
		}

	}
	
	private class GetReview extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				// Reviews reach the review screen through its static field. A failure leaves that
				// field as it was.
				ProductReviewActivity.reviews = WebServices.getReview(productDetail.getId());
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// The review screen opens whether or not the fetch succeeded, and always with "from"
			// set to 3 instead of this screen's value.
			Utils.removeProgressDialog();
			Intent myIntent = new Intent(getApplicationContext(), ProductReviewActivity.class);
			myIntent.putExtra("title", getString(R.string.review_title));
			myIntent.putExtra("from", 3);
			startActivity(myIntent);
		}
	}
	
	/**
	 * Gives the pager one fragment for each prepared View. setView stores the list reference
	 * itself, so it is the same list as views.
	 */
	private class PagerIndicatorAdapter extends FragmentPagerAdapter
	{
		private ArrayList<View> viewcontent = new ArrayList<View>();
		
		public PagerIndicatorAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int i)
		{
			// FragmentPagerAdapter calls this only when no fragment for the position is held yet,
			// so each View is wrapped once.
			return ViewFragment.newInstance(viewcontent.get(i), i);
		}

		@Override
		public int getCount()
		{
			return viewcontent.size();
		}
		
		public void setView(ArrayList<View> viewcontent)
		{
			this.viewcontent = viewcontent;
		}
	}
	
	/**
	 * Static so the framework can re-create it. A re-created instance only works inside this
	 * activity, because onCreateView casts the host.
	 */
	public static class ViewFragment extends Fragment
	{
		private View view;

		/**
		 * The fragment hands back the View built by loadData, and onCreateView returns that same
		 * instance every time. An instance that the framework re-creates, after a rotation for
		 * instance, takes the page at its position, kept in the arguments, from the views the new
		 * activity built.
		 */
		public static ViewFragment newInstance(View view, int position)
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
			if(this.view == null)
				this.view = ((ProductAccessoryDetailActivity)getActivity()).views.get(getArguments().getInt("position"));
			
			return this.view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			
		}
	}
	
	/**
	 * TypefaceSpan alone takes only a family name; this span applies a given Typeface object to
	 * both drawing and measuring.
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
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            
            if (old == null)
                oldStyle = 0;
            else
                oldStyle = old.getStyle();

            // The fake bits are the styles the old font had that the new one lacks. For example,
            // an old bold font and a new regular one turn on fake bold.
            int fake = oldStyle & ~tf.getStyle();
            
            if ((fake & Typeface.BOLD) != 0)
                paint.setFakeBoldText(true);

            // A skew of -0.25 imitates italic when the new font has no italic style.
            if ((fake & Typeface.ITALIC) != 0)
                paint.setTextSkewX(-0.25f);

            paint.setTypeface(tf);
        }
    }
	
	/**
	 * Loads the saved coordinates into latitude and longitude and checks the GPS and network
	 * providers. With both providers off and the coordinates at 0, it asks the user, returns
	 * false, and leaves the fetch to that dialog's choice. Otherwise it returns true unless a
	 * provider is on and no latitude is saved; in that case the first fix starts the fetch.
	 * Example: GPS on with a saved latitude gives true; GPS on with none saved gives false.
	 */
	private boolean fillcity()
	{
		if(Utils.RetrieveUserInformation(getApplicationContext(),"latitude").length() > 0 && Utils.RetrieveUserInformation(getApplicationContext(),"longitude").length() > 0)
		{
			latitude = Double.parseDouble(Utils.RetrieveUserInformation(getApplicationContext(),"latitude"));
			longitude = Double.parseDouble(Utils.RetrieveUserInformation(getApplicationContext(),"longitude"));
		}
		
		LocationManager lm = null;
		boolean gps_enabled = false,network_enabled = false;
		
		if(lm == null)
			lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		try
		{
			// A provider check that throws is caught and counts as off.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if(!gps_enabled && !network_enabled && latitude == 0 && longitude == 0)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

			// set title
			alertDialogBuilder.setTitle(R.string.title);
			
			// set dialog message
			 alertDialogBuilder.setMessage(getString(R.string.getstock_message)).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			  {
			  
				  public void onClick(DialogInterface dialog, int id)
				  {
					  dialog.cancel();
					  
					  // The fixed coordinates are saved so the next resume finds them, returns
					  // true and fetches. Right now no fetch has started, so the panel shows the
					  // no-call text.
					  Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(52.09179));
					  Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(5.11457));
					  setupstoreinfomation();
				  }
			  }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			  {
			  
				  public void onClick(DialogInterface dialog, int id)
				  {
					  dialog.cancel();
					  // Opens the city screen to get a location. On return, onResume runs fillcity
					  // again.
					  Intent intent = new Intent(getApplicationContext(),ProfileCityActivity.class);
					  intent.putExtra("getgeolocation", "true");
					  startActivity(intent);
				  }
			  });
			 
			// create alert dialog
			alertDialog = alertDialogBuilder.create();
			if (!alertDialog.isShowing())
			{
				alertDialog.show();
			}
			
			return false;
		}
		
		// Nothing saved yet and a provider on: the first fix, in onLocationChanged, starts the fetch.
		return !((gps_enabled || network_enabled) && Utils.RetrieveUserInformation(getApplicationContext(),"latitude").length() == 0);
	}
}
