package nl.telvavo.android;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.entity.Stocks;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.MapsHelper;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * A map activity to show where shop is on map and also for picking shop that nearest to location.
 * 
 */
public class MapActivity extends BaseActivity implements View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

	private StoreAdapter storeAdapter;
	private int markerselected;
	private GetStore getStore;
	private int shopselected;

	private GoogleMap mMap;
	private LocationClient mLocationClient;

	/**
	 * Updates come every 3000 ms, but may be delivered as often as every 16 ms when other clients
	 * request them.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(3000) // 3 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private Button listButton;
	private Button mapButton;

	private LinearLayout shopLinearLayout;
	private RelativeLayout mapContainerRelativeLayout;
	private LinearLayout sectionLinearLayout;

	private ListView storeListView;
	private ImageView stockImageView;

	private TextView stockTextView;
	private RelativeLayout mapRelativeLayout;
	private LinearLayout mapcalloutLinearLayout;

	private TextView addressTextView;
	private TextView statusTextView;
	private ImageView mapImageView;
	private TextView titleTextView;
	private ImageView shopImageView;
	private ImageView statusImageView;
	private ImageButton mylocationImageButton;
	private ImageView nextImageView;
	private TextView selectTextView;	
	public static ArrayList<Stocks> stocksArrayList;
	public static ArrayList<Stores> storesArrayList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		header(getIntent().getStringExtra("name"));
		footer(getIntent().getIntExtra("from", 3));
		isfinish = true;
		// Views must be bound before setup, which uses them. findviewbyid also binds the callout
		// views through mapcallout.
		findviewbyid();
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		setUpLocationClientIfNeeded();
		// The client is created lazily above and reconnected on every resume. onPause disconnects
		// it, so updates stop while the activity is paused.
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lists are static and shared by every instance. Callers must fill storesArrayList
		// before starting this activity, because setup sends the user back to main when it is
		// null. A screen re-created after a configuration change, such as a rotation, keeps them.
		if (!isChangingConfigurations()) {
			storesArrayList = null;
			stocksArrayList = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_ib_mylocation:
			// Keeps the current zoom and resets bearing and tilt to 0. The coordinates may be the
			// store's rather than the user's (see onLocationChanged).
			mMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(
							new LatLng(latitude, longitude), mMap
									.getCameraPosition().zoom, 0f, 0f)));
			mapImageView.setVisibility(View.INVISIBLE);
			mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.listandmap_btn_list:
			shopLinearLayout.setVisibility(View.VISIBLE);
			mapContainerRelativeLayout.setVisibility(View.GONE);

			listButton.setSelected(true);
			mapButton.setSelected(false);
			sectionLinearLayout.setBackgroundColor(Color.WHITE);

			// The adapter is built on first use. Its constructor sorts the store list.
			if (storeAdapter == null) {
				storeAdapter = new StoreAdapter();
				storeListView.setAdapter(storeAdapter);
			}

			break;
		case R.id.listandmap_btn_map:
			shopLinearLayout.setVisibility(View.GONE);
			mapContainerRelativeLayout.setVisibility(View.VISIBLE);

			mapButton.setSelected(true);
			listButton.setSelected(false);
			sectionLinearLayout.setBackgroundColor(0x80000000);

			break;
		default:
			break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			// The position is read from the client's last location, not from the location
			// argument.
			Location currentLocation = mLocationClient.getLastLocation();
			if (currentLocation != null) {
				latitude = currentLocation.getLatitude();
				longitude = currentLocation.getLongitude();
				Utils.SaveUserInformation(getApplicationContext(),
						"latitude", String.valueOf(latitude));
				Utils.SaveUserInformation(getApplicationContext(),
						"longitude", String.valueOf(longitude));
				// When a "siteid" is stored, the user's own position is saved first and then
				// latitude/longitude are replaced by the stored store coordinates. The my-location
				// button and ShopDetailActivity then get the store's position. These values are
				// parsed as float, so they carry float precision.
				if (!Utils.RetrieveUserInformation(getApplicationContext(),
						"siteid").equals("")) {
					latitude = Float.parseFloat(Utils.RetrieveUserInformation(
							getApplicationContext(), "storelatitude"));
					longitude = Float.parseFloat(Utils
							.RetrieveUserInformation(getApplicationContext(),
									"storelongitude"));
				}
			}
		} else {
			// if current location couldn't fetch
			latitude = 52.09179;
			longitude = 5.11457;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		// Without a location connection the activity closes.
		finish();
	}

	@Override
	public void onConnected(Bundle arg0) {
		// Updates are requested again on each connect because the disconnect in onPause ends them.
		mLocationClient.requestLocationUpdates(REQUEST, this); // LocationListener
		
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onCameraChange(CameraPosition camera) {
		// Kept so setup can restore this camera position instead of the default zoom.
		camlatitude = camera.target.latitude;
		camlongitude = camera.target.longitude;
		zoomLevel = camera.zoom;
	}	
	
	@Override
	public boolean onMarkerClick(final Marker marker) {
		
		for (int i = 0; i < storesArrayList.size(); i++) {
			// Markers are matched by their snippet, which addMarker sets to LatLng.toString() of
			// the same parsed coordinates, so both sides must parse them the same way. When two
			// stores share coordinates the first one in list order wins. When none matches,
			// markerselected keeps its previous value and the callout shows that store.
			if (marker.getSnippet().equals(
					new LatLng(Double.parseDouble(storesArrayList.get(i)
							.getLatitude()), Double.parseDouble(storesArrayList
							.get(i).getLongitude())).toString())) {
				markerselected = i;
				if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
					mMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition(new LatLng(
									Double.parseDouble(storesArrayList.get(i)
											.getLatitude()), Double
											.parseDouble(storesArrayList.get(i)
													.getLongitude())), mMap
									.getCameraPosition().zoom, 0f, 0f)));
				}
				
				final View mapView = getSupportFragmentManager().findFragmentById(
						R.id.map).getView();
				if (mapView.getViewTreeObserver().isAlive()) {
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									// The listener removes itself, so the marker's screen position
									// is computed once, on the next layout pass after the camera
									// move.
									mapView.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
									markerScreenPosition = mMap.getProjection()
											.toScreenLocation(marker.getPosition());
								}
							});
				}
				break;
			}
		}
		setupmapcallout();
		// Returning true consumes the click, so the map's default info window and camera move do
		// not run.
		return true;
	}
	

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			if (servicetype.equals(MethodName.GETSTORE.getMethodName())) {
				getStore = new GetStore();
				// Runs on the thread pool rather than the default serial executor.
				getStore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}else{
			 // Every check here comes from a tap, so a failed one is always reported and the
			 // progress dialog removed. On success it is removed in GetStore.onPostExecute.
			 showNoInternetMessage();
			 Utils.removeProgressDialog();
		}
	}

	/**
	 * Find all view's container and keep them.
	 */
	private void findviewbyid() {
		sectionLinearLayout = (LinearLayout) findViewById(R.id.map_ll_section);
		shopLinearLayout = (LinearLayout) findViewById(R.id.map_ll_lv);
		mapContainerRelativeLayout = (RelativeLayout) findViewById(R.id.map_ll_map);
		listButton = (Button) findViewById(R.id.listandmap_btn_list);
		mapButton = (Button) findViewById(R.id.listandmap_btn_map);
		storeListView = (ListView) findViewById(R.id.map_lv_item);
		stockImageView = (ImageView) findViewById(R.id.map_iv_stock);
		stockTextView = (TextView) findViewById(R.id.map_tv_stock);
		mapcalloutLinearLayout = (LinearLayout) findViewById(R.id.map_rl_mapcallout);
		mapRelativeLayout = (RelativeLayout) findViewById(R.id.map_rl_map);
		mylocationImageButton = (ImageButton) findViewById(R.id.map_ib_mylocation);
		mapcallout();
	}

	/**
	 * To setup all listeners and layouts dynamically.
	 */
	private void setup() {
		listButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		mylocationImageButton.setOnClickListener(this);

		listButton.setBackgroundDrawable(Utils.backgroundselector(
				getApplicationContext(), R.drawable.rounded_grey_flat,
				R.drawable.rounded_grey_flat_pressed,
				R.drawable.rounded_purple));
		mapButton.setBackgroundDrawable(Utils.backgroundselector(
				getApplicationContext(), R.drawable.rounded_grey_flat,
				R.drawable.rounded_grey_flat_pressed,
				R.drawable.rounded_purple));

		listButton.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		mapButton.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		stockTextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		mapButton.setSelected(true);
		setUpMapIfNeeded();
		
		
		
		// mMap is used only when Play Services reports SUCCESS, since setUpMapIfNeeded can leave
		// it null.
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS){
			// A camera latitude of 0 is taken to mean no camera position has been recorded. In
			// that case the map centres on the current coordinates at zoom 12.
			if(camlatitude != 0){
				mMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(new LatLng(
								camlatitude, camlongitude), zoomLevel, 0f,
								0f)));
			}else{
				mMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(new LatLng(
								latitude, longitude), 12, 0f, 0f)));			
			}
		}
		
		
		try {
			if (storesArrayList == null) {
				GoBackToMain();
			} else {
				// Sorted as the list tab shows it before the markers are made, so that the indexes
				// of markers and list rows agree.
				Collections.sort(storesArrayList, Stores.NameComparator);
				Collections.sort(storesArrayList, Stores.IsWebShopComparator);
				for (int i = 0; i < storesArrayList.size(); i++) {
					if (stocksArrayList == null) {
						stockTextView.setText(String.format(getString(R.string.product_map_stock_status), 0));
						stockImageView.setImageResource(R.drawable.ic_stock_unavailable);
						addMarker(
								new LatLng(Double.parseDouble(storesArrayList.get(i)
										.getLatitude()), Double
										.parseDouble(storesArrayList.get(i)
												.getLongitude())), "-1");
					} else {
						int curStock = getStockNumber(storesArrayList.get(i)
								.getId());

						addMarker(
								new LatLng(Double.parseDouble(storesArrayList.get(i)
										.getLatitude()), Double
										.parseDouble(storesArrayList.get(i)
												.getLongitude())), Integer
										.toString(curStock));

						// The header shows the webshop's stock, not the stock of store i. A result
						// of 0 or below, including -1 when there is no webshop or no stock entry
						// for it, is shown as 0.
						if (getOnlineStock() > 0) {
							stockTextView.setText(String.format(getString(R.string.product_map_stock_status), getOnlineStock()));
							stockImageView
									.setImageResource(R.drawable.ic_stock_available);
						} else {
							stockTextView.setText(String.format(getString(R.string.product_map_stock_status), 0));
							stockImageView
									.setImageResource(R.drawable.ic_stock_unavailable);
						}
					}
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the map if it is possible to do so (should always success. Map is exist and started) 
	 */
	private void setUpMapIfNeeded() {
		try {
			if (mMap == null) {
				mMap = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMap();
				// getMap gives null while the map cannot be shown. The listeners below are
				// attached only once a map exists, and are set again on every call.
				if (mMap == null) {
					return;
				}
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
			mMap.setOnMarkerClickListener(this);
			mMap.setOnCameraChangeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a Stock corresponds to the given id.
	 * 
	 * @param id
	 *            defines stores unique identifier
	 * @return an integer which defines the stock
	 */
	private int getStockNumber(String id) {
		// Stays -1 when no entry has this store id, or the first one's stock is empty, as the list
		// row shows both alike. The first match wins, and Integer.parseInt throws on another
		// non-numeric stock.
		int returnValue = -1;
		for (Stocks stock : stocksArrayList) {
			if (stock.getStoreid().equals(id)) {
				returnValue = stock.getStock().equals("") ? -1 : Integer.parseInt(stock.getStock());
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Get online shop's stock
	 * @return an integer which defines the stock
	 */
	private int getOnlineStock() {
		// Stays -1 when no store has iswebshop exactly "true" (case-sensitive). Otherwise the
		// first such store's stock is used, which is -1 if it has no entry.
		int onlineStock = -1;
		for (Stores store : storesArrayList) {
			if (store.getIswebshop().equals("true")) {
				onlineStock = getStockNumber(store.getId());
				break;
			}
		}
		return onlineStock;
	}

	/**
	 * Sets up the location client only if it needed to.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(),
					this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	/**
	 * Holds all the layouts and textviews of map callout.
	 */
	private void mapcallout() {
		mapImageView = (ImageView) findViewById(R.id.map_iv_map);
		titleTextView = (TextView) findViewById(R.id.map_callout_shop_title_tv);
		addressTextView = (TextView) findViewById(R.id.map_callout_shop_address_tv);
		statusTextView = (TextView) findViewById(R.id.map_callout_shop_status_tv);
		selectTextView = (TextView) findViewById(R.id.map_callout_shop_select_tv);
		selectTextView.setVisibility(View.VISIBLE);
		shopImageView = (ImageView) findViewById(R.id.map_callout_shop_logo_iv);
		statusImageView = (ImageView) findViewById(R.id.map_callout_shop_status_iv);
		nextImageView = (ImageView) findViewById(R.id.map_callout_shop_next_iv);
	}

	/**
	 * Sets up the map callout if it is possible to do so.
	 */
	private void setupmapcallout() {
		mapRelativeLayout.setVisibility(View.VISIBLE);
		mapcalloutLinearLayout.setVisibility(View.VISIBLE);
		mapImageView.setVisibility(View.VISIBLE);
		titleTextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		selectTextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		addressTextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "thin"));
		statusTextView.setTypeface(Utils.createTypeface(
				getApplicationContext(), "thin"));
		titleTextView.setText(storesArrayList.get(markerselected).getName());
		addressTextView
				.setText(storesArrayList.get(markerselected).getAddress1()
						+ " "
						+ storesArrayList.get(markerselected).getAddress2()
						+ " "
						+ storesArrayList.get(markerselected).getAddressno());
		if (!Utils.isEmptyString(storesArrayList.get(markerselected)
				.getImage())) {
			shopImageView.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(
					storesArrayList.get(markerselected).getImage(),
					shopImageView);
		} else {
			shopImageView.setVisibility(View.INVISIBLE);
		}

		MapsHelper.plotOpeningsTimesOnMarker(
				storesArrayList.get(markerselected), statusTextView,
				statusImageView);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapcalloutLinearLayout
				.getLayoutParams();
		// Side margins are 1/20 of the width. The top margin is 2/5 of the height minus 140dp
		// minus 1/10 of the height. For example, 1080x1920 at 3x density gives 54 px sides and 768
		// - 420 - 192 = 156 px top.
		layoutParams.setMargins(displayMetrics.widthPixels / 20, 
								(displayMetrics.heightPixels * 2 / 5 ) - Utils.getPixelsFromDp(getApplicationContext(), 140) 
								- displayMetrics.heightPixels / 10,
								displayMetrics.widthPixels / 20, 0);
		mapcalloutLinearLayout.setLayoutParams(layoutParams);
		
		nextImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped marker is copied at click time, because GetStore reads shopselected
				// on a background thread.
				shopselected = markerselected;
				servicetype = MethodName.GETSTORE.getMethodName();
				ValidateConnection(true);
			}
		});
		selectTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The choice is handed back through static fields of the detail screen that
				// opened this one ("isaccessory": the accessory's) before this activity closes.
				if (getIntent().getBooleanExtra("isaccessory", false)) {
					ProductAccessoryDetailActivity.isback = true;
					ProductAccessoryDetailActivity.storeselected = Integer
							.parseInt(storesArrayList.get(markerselected).getId());
				} else {
					ProductDetailActivity.isback = true;
					ProductDetailActivity.storeselected = Integer
							.parseInt(storesArrayList.get(markerselected).getId());
				}
				finish();
			}
		});
		mapImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mapRelativeLayout.setVisibility(View.INVISIBLE);
				mapImageView.setVisibility(View.INVISIBLE);
				mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
				// Returning false lets the touch continue to other handlers after the callout is
				// hidden.
				return false;
			}
		});
	}

	/**
	 * Adds a marker to the map, coloured by the given stock.
	 * @param position defines the location of marker
	 * @param snippet the stock count that decides the marker colour.
	 */
	private void addMarker(LatLng position, String snippet) {
		try {
			// The stock string picks the hue: above 0 is green (120), exactly 0 is red (0), and
			// below 0 is violet (270); -1 means no stock entry. A non-numeric value throws inside
			// the try, and then no marker is added.
			if (Integer.parseInt(snippet) > 0) {
				mMap.addMarker(new MarkerOptions().position(position)
						.snippet(position.toString())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			} else if (Integer.parseInt(snippet) == 0) {
				mMap.addMarker(new MarkerOptions().position(position)
						.snippet(position.toString())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			} else {
				mMap.addMarker(new MarkerOptions().position(position)
						.snippet(position.toString())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GetStore asynchronous class.
	 */
	private class GetStore extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A failed request leaves no store, and onPostExecute then reports it instead of
				// opening ShopDetailActivity.
				ShopDetailActivity.stores = WebServices.getStore(Integer
						.parseInt(storesArrayList.get(shopselected).getId()));
			} catch (Exception e) {
				e.printStackTrace();
				ShopDetailActivity.stores = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			if (ShopDetailActivity.stores == null) {
				Utils.createDialog(MapActivity.this, getString(R.string.web_service_error), alertDialog);
				return;
			}
			Intent i = new Intent(getApplicationContext(),
					ShopDetailActivity.class);
			// The "from" extra is forwarded with the same default of 3 that onCreate uses.
			i.putExtra("from", getIntent().getIntExtra("from", 3));
			i.putExtra("latitude", String.valueOf(latitude));
			i.putExtra("longitude", String.valueOf(longitude));
			startActivity(i);
		}
	}

	/**
	 * A custom BaseAdapter for the list of stores.
	 */
	private class StoreAdapter extends BaseAdapter {
		public StoreAdapter() {
			try {
				// Collections.sort is stable, so sorting by name first and then by the webshop
				// flag leaves the list grouped by that flag and ordered by name within each group.
				// setup() already sorted the list this way, so this leaves the order as it is.
				Collections.sort(storesArrayList,
						Stores.NameComparator);
				Collections.sort(storesArrayList,
						Stores.IsWebShopComparator);
			} catch (Exception e) {
				Log.e(e);
			}
		}

		@Override
		public int getCount() {
			return storesArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns a view that displays the data at the specified position in the data set
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = getLayoutInflater().inflate(
					R.layout.product_map_lv_item, parent, false);
			TextView store_name = (TextView) vi
					.findViewById(R.id.product_map_lv_item_tv_store_name);
			ImageView goImageView = (ImageView) vi
					.findViewById(R.id.product_map_lv_item_go);
			store_name.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			store_name.setText(storesArrayList.get(position).getName());

			TextView stocktext = (TextView) vi
					.findViewById(R.id.product_map_lv_item_tv_stock);
			stocktext.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
			Stocks storeStock = null;

			if (stocksArrayList != null) {
				storeStock = getStoreStock(stocksArrayList,
						storesArrayList.get(position).getId());
			}

			// Priority is: the stock text when usetext is set, then "<stock> left" when stock is
			// non-empty, otherwise "0 left", which also covers no stocks list and no matching
			// entry.
			if (storeStock != null && storeStock.getUsetext()) {
				stocktext.setText((storeStock.getStocktext()));
			} else if (storeStock != null && !storeStock.getStock().equals("")) {
				stocktext.setText((storeStock.getStock() + " " + getString(R.string.stock_left)));
			} else {
				stocktext.setText(("0" + " " + getString(R.string.stock_left)));
			}

			goImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shopselected = position;
					servicetype = MethodName.GETSTORE.getMethodName();
					ValidateConnection(true);
				}
			});
			return vi;
		}

		/**
		 * Returns the object which represents the given stocks id.
		 * @param stocksArrayList_ define the stocks array list object which collection of stocks used.
		 * @param stocksid defines the store's id of searching stocks. 
		 * @return A stocks that has storeid equals to the given stocksid.
		 * @see nl.telvavo.android.entity.Stocks
		 */
		private Stocks getStoreStock(ArrayList<Stocks> stocksArrayList_,
				String stocksid) {
			// Returns the first entry with this store id, or null when there is none.
			for (Stocks stocks : stocksArrayList_) {
				if (stocks.getStoreid().equals(stocksid)) {
					return stocks;
				}
			}
			return null;
		}
	}
}
