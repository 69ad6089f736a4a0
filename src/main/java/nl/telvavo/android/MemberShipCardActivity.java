/*
 * Shows the user's membership cards as a list of retailers beside a swipeable pager of cards, each
 * card carrying a barcode drawn with ZXing. onResume shows the cards stored on the device at once,
 * then a background fetch replaces them with a server list requested for the current coordinates.
 * Location fixes and onTaskComplete retries can start further fetches. The card list, the chosen
 * index and the activity sit in static fields so the static nested fragment, pager adapter and
 * delete task can reach them, and setupCards rebuilds both adapters each time the list object
 * changes. Deleting a card asks for confirmation, calls the server for the card at selected and,
 * on success, starts this activity again.
 */
package nl.telvavo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import nl.telvavo.android.bl.CustomerCardManager;
import nl.telvavo.android.entity.CustomerCards;
import nl.telvavo.android.utilities.CustomBackground;
import nl.telvavo.android.utilities.FlipAnimation;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * Acts as its own click listener for the header add button and for list rows, and as the callback
 * target of the location client, whose fixes arrive in onLocationChanged.
 */
public class MemberShipCardActivity extends BaseActivity implements OnClickListener, OnItemClickListener,ConnectionCallbacks, OnConnectionFailedListener, LocationListener{

	/**
	 * Index of the card whose delete button was pressed last. It is written by the button, read by
	 * the dialog text and by RemoveCustomerCard, so it must not change while a removal is running.
	 */
	private static int selected;
	private ListView retailerListView;
	/**
	 * Set in onCreate so the static nested classes and the static dialog helper can reach the
	 * current instance.
	 */
	private static Activity activity;
	private View splitView;
	private static  RetailerAdapter retailerAdapter;
	private ScrollView textScrollView;
	private ViewPager cardViewPager;
	private LocationClient mLocationClient; 
	private boolean isadded;
	private static PagerIndicatorAdapter pagerIndicatorAdapter;
	private CirclePageIndicator cardPageIndicator;
	/**
	 * Asks for high-accuracy fixes every 3000 ms, accepting them as often as every 16 ms. The
	 * request is used in onConnected.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(3000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Stays false until the first fix has been handled, and is cleared again in onTaskComplete;
	 * while it is false, the next fix starts a fetch.
	 */
	private boolean locationUpdated = false;
	/**
	 * The one list that the retailer rows, the pager pages and the delete and edit buttons all
	 * index into, so list row n and pager page n are the same card.
	 */
	private static ArrayList<CustomerCards> customerCardsArrayList;
	private TextView descriptiontitleTextView,descriptionTextView;
	private static RemoveCustomerCard removeCustomerCard;
	private GetCustomerCards getCustomerCards;
	private ImageView defaultLogo;
	private CustomBackground defaultcard;
    /**
     * Opaque ARGB values used for set and unset barcode modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Indexed by the card's numeric barcode type; for example, type "1" selects EAN_13 and type
     * "7" selects QR_CODE.
     */
    private static BarcodeFormat[] barcodeFormat = new BarcodeFormat[] {BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, 
    	BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.QR_CODE};
	
	/*#################################################################
	 							BaseActivity
	#################################################################*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_ship_card);
		showadd = true;
		header(getResources().getString(R.string.activity_membershipcards_title));
		footer(5);
		isfinish=true;
		activity = this;
		// True when the launching intent marks that a card was just added, which makes onResume
		// fetch even though a fetch already ran.
		isadded = getIntent().getBooleanExtra("isadded", false);
		// Views must be looked up after setContentView and before setup, which sets listeners and
		// typefaces on them.
		findviewbyid();
		// Hidden until setupCards decides between the card views and the description text.
		textScrollView.setVisibility(ViewPager.INVISIBLE);
		setup();
		
		// Stays up until a fetch finishes in onPostExecute, or until onTaskComplete reports a
		// failure.
		Utils.createProgressDialog(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setUpLocationClientIfNeeded();
		// Connecting leads to onConnected, which requests location updates. onPause disconnects,
		// so fixes only arrive while the screen is resumed.
		mLocationClient.connect();
		// Shows the locally stored cards straight away, before any server result.
		customerCardsArrayList = CustomerCardManager.getCustomerCards(this);
		setupCards();
		// Only the first resume, or one after a card was added, starts a server fetch. Later
		// resumes show only the stored list. Fetches run one after another, in the order started.
		if(getCustomerCards == null || isadded)
		{
			isadded = false;
			customerCardsArrayList =  CustomerCardManager.getCustomerCards(this);
			getCustomerCards = new GetCustomerCards();
			getCustomerCards.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}
	
	@Override
	protected void checkinternet() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_ib_add:
			Intent intent = new Intent(getApplicationContext(),MemberShipCardScannerActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Stops a running or queued fetch so its onPostExecute does not touch views of a destroyed
		// activity.
		if(getCustomerCards != null && getCustomerCards.getStatus() != AsyncTask.Status.FINISHED)
			getCustomerCards.cancel(true);
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if(result)
		{
			// servicetype names the request to run again: a card fetch or a card removal.
			if(servicetype.equals(MethodName.GETCUSTOMERCARDS.getMethodName()))
			{
				getCustomerCards = new GetCustomerCards();
				// Runs on the thread pool, so it does not wait behind fetches queued on the serial
				// executor.
				getCustomerCards.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(servicetype.equals(MethodName.REMOVECUSTOMERCARD.getMethodName()))
			{
				removeCustomerCard = new RemoveCustomerCard();
				removeCustomerCard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else
		{
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
		
		// Cleared after every result, so the next location fix fetches the cards again.
		locationUpdated = false;
	}
	

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Works because list rows and pager pages are built from the same list in the same order.
		cardViewPager.setCurrentItem(index, true);
	}


	@Override
	public void onConnectionFailed(ConnectionResult arg0) {}


	@Override
	public void onConnected(Bundle arg0) {
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}


	@Override
	public void onDisconnected() {
		
	}


	@Override
	public void onLocationChanged(Location location) {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			// Reads the client's last known location instead of the location passed in. The device
			// coordinates are saved before any store override, so the saved values are always the
			// device position.
			Location current = mLocationClient.getLastLocation();
			if (current != null) {
				latitude = current.getLatitude();
				longitude = current.getLongitude();
				Utils.SaveUserInformation(getApplicationContext(),"latitude", String.valueOf(latitude));
				Utils.SaveUserInformation(getApplicationContext(),"longitude", String.valueOf(longitude));
		        
				// A selected store overrides the device position
				if(!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals("")){
					 // Store coordinates come back as strings and go through float, so only float
					 // precision is kept.
					 latitude  = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelatitude"));
					 longitude  = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelongitude"));
				}
				// The first usable fix fetches again, since onResume fetched before a location was
				// known; its distances are from this position, and the earlier fetch is dropped.
				if(getCustomerCards == null || isadded || !locationUpdated)
				{
					isadded = false;
					if(getCustomerCards != null)
						getCustomerCards.cancel(true);
					getCustomerCards = new GetCustomerCards();
					getCustomerCards.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
			}
		}
		else
		{
			// Without a connected client, a fixed coordinate pair is used for later fetches.
			latitude = 52.09179;
			longitude = 5.11457;
		}
		// Set in both branches, so later fixes start no fetch until onTaskComplete clears it.
		locationUpdated = true;
	}
	/*#################################################################
	 							Local Methods
	#################################################################*/
	
	private class GetCustomerCards  extends AsyncTask<Void, Void, Void>{
		private ArrayList<CustomerCards> result;
		
		@Override
		protected  Void doInBackground(Void... params) {
			try {
				result = WebServices.getCustomerCard(MemberShipCardActivity.this,String.valueOf(latitude), String.valueOf(longitude), 100000);
				// Ordering comes from CustomerCards' natural ordering.
				Collections.sort(result);
			} catch (Exception e) {
				// If the call throws, result stays null. If only the sort throws, result keeps the
				// server list unsorted.
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void params) {
			// Runs on the UI thread, so the shown list is replaced only here, together with the
			// views built from it. A null result keeps the list that is already shown.
			if(result != null)
				customerCardsArrayList = result;
			Utils.removeProgressDialog();
			setupCards();
		}
	}
	
	/**
	 * Rebuilds both adapters from the current list each time, since the pager adapter fixes its
	 * page count when it is built.
	 */
	private void setupCards()
	{
		if (customerCardsArrayList != null && customerCardsArrayList.size() > 0) {
			textScrollView.setVisibility(ViewPager.INVISIBLE);
			splitView.setVisibility(ViewPager.VISIBLE);
			defaultcard.setVisibility(View.INVISIBLE);
			defaultLogo.setVisibility(View.INVISIBLE);
			retailerAdapter = new RetailerAdapter();
			retailerListView.setAdapter(retailerAdapter);
			pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager(),customerCardsArrayList.size());
			// Keeps every page alive, so each card's fragment stays built while the user swipes.
			cardViewPager.setOffscreenPageLimit(customerCardsArrayList.size());
			cardViewPager.setAdapter(pagerIndicatorAdapter);
			// The indicator reads its page count from the pager's adapter, so the adapter has to
			// be set first.
			cardPageIndicator.setViewPager(cardViewPager);
			
		} 
		else
		{
			// With no cards, or a null list, only the description text is shown.
			splitView.setVisibility(ViewPager.GONE);
			textScrollView.setVisibility(ViewPager.VISIBLE);
		}
	}
	
	private void findviewbyid()
	{
		textScrollView = (ScrollView) findViewById(R.id.membership_sv_description);
		descriptiontitleTextView = (TextView) findViewById(R.id.membership_tv_description_title);
		descriptionTextView = (TextView) findViewById(R.id.membership_tv_description);
		defaultcard = (CustomBackground) findViewById(R.id.membership_default_bg);
		defaultLogo = (ImageView) findViewById(R.id.membership_default_logo);
		retailerListView = (ListView) findViewById(R.id.membership_lv_item);
		splitView = findViewById(R.id.membership_split_view);
		cardViewPager = (ViewPager) findViewById(R.id.membership_vp_image);
		cardPageIndicator = (CirclePageIndicator) findViewById(R.id.membership_pi_image);

	}
	
	private void setup() {
		// addImageButton belongs to the header set up by BaseActivity; its clicks reach onClick
		// and open the scanner.
		addImageButton.setOnClickListener(this);
		retailerListView.setOnItemClickListener(this);
		descriptiontitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		descriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		// The placeholder card uses two colors parsed from resource strings, giving dark and light
		// shades.
		defaultcard.setColors(Color.parseColor(getString(R.color.card_default_dark)),Color.parseColor(getString(R.color.card_default_light)));
        cardPageIndicator.setPageColor(Color.GRAY);
        cardPageIndicator.setFillColor(Color.parseColor(getString(R.color.blue)));
	}
	
	private void setUpLocationClientIfNeeded() {
		// Created once and reused on each resume; this activity receives both the connection and
		// the failure callbacks.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(),this,this); 
		}
	}
	/*#####################################################################
	 							 CustomerCardsList
	 #####################################################################*/
	private static class RemoveCustomerCard extends AsyncTask<Void, Void, Void>{

		private boolean result;
		
		@Override
		protected  Void doInBackground(Void... params) {
			try {
				// The card id is held as a string and parsed to an int for the server call. Any
				// exception leaves result false.
				result = WebServices.removeCustomerCard( Integer.parseInt(customerCardsArrayList.get(selected).getId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			// result here is the task's boolean field, not the Void parameter of this method.
			if(RemoveCustomerCard.this.result)
			{
				// On success the entry at selected is dropped from the shared list, and this
				// activity is started again with CLEAR_TOP.
				customerCardsArrayList.remove(selected);
				Intent intent = new Intent(activity, MemberShipCardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				
			}
			else
				Utils.createDialog(activity,activity.getString(R.string.customer_card_failed_message), alertDialog);
		}
	}
	
	private class RetailerAdapter extends BaseAdapter {    
		
		public RetailerAdapter() {}

		@Override
		public int getCount() {
			// Reads the shared list on every call, so the row count follows whatever list object
			// is current.
			return customerCardsArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return customerCardsArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position, and convertView is not reused.
			View vi = getLayoutInflater().inflate(R.layout.membership_lv_item, parent, false);
			ImageView logoImageView;
			TextView nameTextView;
			TextView distanceTextView;
			
			
			logoImageView = (ImageView) vi.findViewById(R.id.membership_lv_item_iv_store_logo);
			nameTextView = (TextView) vi.findViewById(R.id.membership_lv_item_tv_store_name);
			distanceTextView = (TextView) vi.findViewById(R.id.membership_lv_item_tv_distance);

			nameTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			distanceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			nameTextView.setText(customerCardsArrayList.get(position).getCustomerCardRetailer().getName());
			
			// Formats with exactly one decimal in the device locale; for example, 12.46 becomes
			// "12.5 km", or "12,5 km" in a Dutch locale.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(1);
			
			double distance = Double.parseDouble(customerCardsArrayList.get(position).getDistance());
			
			// Distances of 100 or more leave the text as the layout inflated it. A distance of
			// exactly 0 hides the label.
			if(distance <100)
			{
				if(distance == 0) 
					distanceTextView.setVisibility(TextView.GONE);
				else
				{
					distanceTextView.setText(nf.format(distance) +" km");
				}
			}
			
			imageLoader.DisplayImage(customerCardsArrayList.get(position).getCustomerCardRetailer().getLogo(), logoImageView);
			return vi;
		}
		
	}
	
	/**
	 * Static so the fragment's delete button can call it. Yes shows a progress dialog and starts
	 * the removal of the card at selected. No only closes the dialog. The dialog is kept in
	 * alertDialog, which RemoveCustomerCard also passes on failure.
	 */
	private static void dialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog));
		alertDialogBuilder.setTitle("PLUX").setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
						Utils.createProgressDialog(activity);
						removeCustomerCard = new RemoveCustomerCard();
						removeCustomerCard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
		{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});

		alertDialog = alertDialogBuilder.create();

		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}
	
    /**
     * Returns null for null contents, or when the writer rejects the contents for the format,
     * which lets the caller retry with another format.
     */
    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character set hint is passed only when the text needs UTF-8. Otherwise hints stays
        // null, and the writer uses its default.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The size is taken from the matrix rather than from the request, because the two need not
        // match.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Row-major fill. For a width of 500, module (3, 2) lands at 2 * 500 + 3 = 1003.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // Any character outside Latin-1 requires UTF-8
        for (int i = 0; i < contents.length(); i++) {
            // 0xFF is the top of Latin-1. 'é' (0xE9) passes, while '€' (0x20AC) returns UTF-8 at
            // once.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
    
	/**
	 * One pager page. It holds only its index as state and reads everything else from the static
	 * list, so a rebuilt view shows the list that is current at that moment.
	 */
	public static class ImageFragment extends Fragment{

		public static ImageFragment newInstance(int index,String imageurl) {
			ImageFragment pageFragment = new ImageFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", imageurl);
			bundle.putInt("index", index);
			pageFragment.setArguments(bundle);
			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			// The index decides which card this page shows and gives the offsets used in the
			// button ids below.
			final int i = getArguments().getInt("index");
			final View view = inflater.inflate(R.layout.membershipcard_flipper, container, false);
			final View frontView;
			final View backView;
			frontView = view.findViewById(R.id.membershipcard_flipper_front_rl);
			backView = view.findViewById(R.id.membershipcard_flipper_back_rl);
			CustomBackground frontcard = (CustomBackground) view.findViewById(R.id.membershipcard_flipper_front_bg);
			CustomBackground backcard = (CustomBackground) view.findViewById(R.id.membershipcard_flipper_back_bg);
			ImageView storelogoImageView = (ImageView) view.findViewById(R.id.membershipcard_flipper_front_iv_store);
			ImageView storelogoBackImageView = (ImageView) view.findViewById(R.id.membershipcard_flipper_back_iv_store);
			ImageView barcodepatternImageView = (ImageView) view.findViewById(R.id.membershipcard_flipper_front_tv_barcode_pattern);
			TextView barcodenameTextView = (TextView) view.findViewById(R.id.membershipcard_flipper_front_tv_barcode_name);
			TextView nameTextView = (TextView) view.findViewById(R.id.membershipcard_card_info_name);
			try {
				if(customerCardsArrayList != null && customerCardsArrayList.size() !=0){
					int type = Integer.parseInt(customerCardsArrayList.get(i).getBarcodeType());
					 // Requests a 500 by 90 image in the format picked by the card's type code.
					 Bitmap bitmap = encodeAsBitmap(customerCardsArrayList.get(i).getBarcode(), barcodeFormat[type], 500, 90);
					 barcodepatternImageView.setImageBitmap(bitmap);
					 // Fall back to CODE_128 when the card's own format cannot encode the barcode
					 if(bitmap == null){
						 bitmap = encodeAsBitmap(customerCardsArrayList.get(i).getBarcode(), BarcodeFormat.CODE_128, 500, 90);
						 barcodepatternImageView.setImageBitmap(bitmap);
					 }

					
				}
			} catch (WriterException e) {
				e.printStackTrace();
			}
			
			barcodenameTextView.setTypeface(Utils.createTypeface(activity, "thin"));
			
			
			if(customerCardsArrayList != null)
			{
				// Front and back show the same logo and the same two retailer colors, parsed from
				// color strings.
				barcodenameTextView.setText(customerCardsArrayList.get(i).getBarcode());
				imageLoader.DisplayImage(customerCardsArrayList.get(i).getCustomerCardRetailer().getLogo(), storelogoImageView);
				imageLoader.DisplayImage(customerCardsArrayList.get(i).getCustomerCardRetailer().getLogo(), storelogoBackImageView);
				frontcard.setColors(Color.parseColor(customerCardsArrayList.get(i).getCustomerCardRetailer().getColor1()),Color.parseColor(customerCardsArrayList.get(i).getCustomerCardRetailer().getColor2()));
				backcard.setColors(Color.parseColor(customerCardsArrayList.get(i).getCustomerCardRetailer().getColor1()),Color.parseColor(customerCardsArrayList.get(i).getCustomerCardRetailer().getColor2()));
			}
			ImageButton infofrontImageButton = (ImageButton) view.findViewById(R.id.membershipcard_flipper_front_ib_card_info);
			infofrontImageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The front button flips forward. The back button below plays a reversed flip
					// on the same root view.
					FlipAnimation flipAnimation = new FlipAnimation(frontView, backView);
					view.startAnimation(flipAnimation);
					
				}
			});
			
			// The holder name comes from the stored user details, not from the card.
			nameTextView.setText(Utils.getFullname(getActivity()));
			
			ImageButton infobackImageButton = (ImageButton) view.findViewById(R.id.membershipcard_flipper_back_ib_card_info);
			infobackImageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlipAnimation flipAnimation = new FlipAnimation(frontView, backView);
					flipAnimation.reverse();
					view.startAnimation(flipAnimation);
				}
			});
			
			// Button ids carry the card index with a fixed offset
			Button deleteButton = (Button) view.findViewById(R.id.membershipcard_flipper_back_btn_delete);
			deleteButton.setId(i+101);	
			deleteButton.setTypeface(Utils.createTypeface(activity, "bold"));
			
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Recovers the page index from the id; for example, page 2 gets id 103, and
					// 103 - 101 gives 2.
					selected = v.getId() - 101;
					dialog(String.format(getString(R.string.customer_card_delete_message), customerCardsArrayList.get(selected).getCustomerCardRetailer().getName()));
				}
			});
			Button editButton = (Button) view.findViewById(R.id.membershipcard_flipper_back_btn_edit);
			
			editButton.setId(i+201);	
			editButton.setTypeface(Utils.createTypeface(activity, "bold"));
			editButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The edit target is handed over through static fields on the scanner
					// activity, which must be set before it starts. Page 2's edit button has id
					// 203, which selects card 2.
					MemberShipCardScannerActivity.isedit  = true;
					MemberShipCardScannerActivity.customerCards = customerCardsArrayList.get(v.getId() -201);
					Intent intent = new Intent(activity, MemberShipCardScannerActivity.class);
					startActivity(intent);
					
				}
			});
			
			return view;
		}
		
		public void notifyDataSetChanged() {
			// Detaching and attaching destroys and recreates this page's view, so onCreateView
			// reads the current list again. The transaction is committed asynchronously.
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		}
	}
	
	private static class PagerIndicatorAdapter extends FragmentPagerAdapter {
		/**
		 * Fixed when the adapter is built, so setupCards builds a new adapter whenever the list
		 * changes.
		 */
		private int size;
		public PagerIndicatorAdapter(FragmentManager fm,int size) {
			super(fm);
			this.size = size;
		}
	
		@Override
		public Fragment getItem(int index) {
			// Each page gets its index and logo URL as fragment arguments. The page reads its
			// barcode, colors and logo from the static list by that index, since the pager reuses a
			// page built for an earlier list at the same index, old arguments and all.
			return  ImageFragment.newInstance(index,customerCardsArrayList.get(index).getCustomerCardRetailer().getLogo());
			
		}
	
		@Override
		public int getItemPosition(Object object) {
			// Refreshes the page and returns POSITION_NONE, so the pager treats every page as
			// changed when its data set changes.
			ImageFragment f = (ImageFragment)object;
			f.notifyDataSetChanged();
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			return size;
		}
	}
}
