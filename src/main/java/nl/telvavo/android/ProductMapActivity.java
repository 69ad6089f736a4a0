/*
 * Shows the stores that carry a product, both as colored markers on a Google map and as a list,
 * together with the product's web-shop stock and a callout for one store. The stores, stock
 * entries and preselected store come from shared static fields. setup sorts the stores before it
 * adds the markers, so marker, list row and index all refer to the same store. A marker tap fills
 * the callout. The callout or list row can start a GetStore fetch that opens the store detail
 * screen, or it can hand the chosen store id back to the product detail screen and close this one.
 * Location updates run only between onResume and onPause.
 */
package nl.telvavo.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import nl.telvavo.android.entity.Stocks;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.MapsHelper;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class ProductMapActivity extends BaseActivity implements OnClickListener, ConnectionCallbacks, OnConnectionFailedListener,
        LocationListener, OnMarkerClickListener, OnCameraChangeListener{
    /**
     * Asks for high-accuracy fixes about every 3000 ms. onConnected uses it to request updates.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().
    		setInterval(3000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * The layouts switch between the list tab (shopLinearLayout) and the map tab
     * (mapContainerRelativeLayout). The callout sits over the map inside mapRelativeLayout.
     */
    private LinearLayout shopLinearLayout, sectionLinearLayout, mapcalloutLinearLayout;
    private RelativeLayout mapContainerRelativeLayout, mapRelativeLayout;
    private TextView stockTextView, titleTextView, addressTextView, statusTextView, selectTextView;
    private ImageView stockImageView, mapImageView, shopImageView, statusImageView, nextImageView;
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("kk:mm");
    private ListView storeListView;
    /**
     * Stays null until the list tab is first opened, which keeps the adapter's re-sort off the
     * start path.
     */
    private StoreAdapter storeAdapter;
    private Button listButton, mapButton;
    /**
     * Holds the latest running detail fetch. A new one is created on each request.
     */
    private GetStore getStore;
    private ImageButton mylocationImageButton;
    /**
     * The store the screen opens on. openClosest centers on it and getMarkerPositions looks it up
     * by id, so it must be non-null before setup reaches openClosest.
     */
    public static Stores selectedStore;
    private GoogleMap mMap;
    /**
     * shopselected is the index of the store that GetStore fetches. markerselected is the index
     * the callout shows. Both are positions in the sorted storesArrayList.
     */
    private int shopselected = 0, markerselected;
    /**
     * Shared with other screens and cleared in onDestroy. setup returns to main when
     * storesArrayList is null.
     */
    public static ArrayList<Stores> storesArrayList;
    public static ArrayList<Stocks> stocksArrayList;
    public static int stocknumber;
    private LocationClient mLocationClient;

    /**
     * Header text and footer come from the intent. "from" defaults to 3 and is passed on to
     * ShopDetailActivity. The views must be found before setup wires and fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_map);
        header(getIntent().getStringExtra("name"));
        footer(getIntent().getIntExtra("from", 3));
        isfinish = true;

        findviewbyid();
        setup();
    }

    /**
     * The map is checked again here because getMap can return null at first. A new or existing
     * location client is connected on each resume, and onPause disconnects it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
    }

	@Override
    public void onPause(){
		super.onPause();
		if (mLocationClient != null){
			mLocationClient.disconnect();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// These lists are shared statics. Once cleared, setup sends the user back to main on the
		// next start unless they are filled again first. A screen re-created after a configuration
		// change, such as a rotation, keeps them.
		if (!isChangingConfigurations()){
			storesArrayList = null;
			stocksArrayList = null;
		}
	}
    
    /**
     * Handles the my-location button and the two tab buttons. All three are wired in setup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.product_map_ib_mylocation:
                // Centers on the stored latitude/longitude at the current zoom, with no tilt or
                // bearing, then hides the callout overlay.
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude),
                        mMap.getCameraPosition().zoom, 0, 0)));
                mapImageView.setVisibility(View.INVISIBLE);
                mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.listandmap_btn_list:
                shopLinearLayout.setVisibility(View.VISIBLE);
                mapContainerRelativeLayout.setVisibility(View.GONE);
                listButton.setSelected(true);
                mapButton.setSelected(false);
                sectionLinearLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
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
                // Semi-transparent black
                sectionLinearLayout.setBackgroundColor(Integer.MIN_VALUE);
                break;
            default:
                break;
        }
    }
    /**
     * Reads the client's last location rather than the passed one. The device position is saved to
     * user information first. When a siteid is stored, the working latitude/longitude are then
     * replaced by the stored store coordinates, which are not saved back. The else branch sets
     * fixed default coordinates when the client is not connected.
     */
    @Override
    public void onLocationChanged (Location location){
    	if (mLocationClient != null && mLocationClient.isConnected()) {
	    	Location lastLocation = mLocationClient.getLastLocation();
	    	if (lastLocation != null){
	    		latitude = lastLocation.getLatitude();
	    		longitude = lastLocation.getLongitude();
	    		Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(latitude));
		        Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(longitude));
		        if (!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals("")){
		            latitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelatitude"));
		            longitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelongitude"));
		        }
	    	}
    	}
    	else {
	        latitude = 52.09179;
	        longitude = 5.11457;
    	}
    }
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }
    /**
     * Location updates begin only after the client connects, using REQUEST with this activity as
     * listener.
     */
    @Override
    public void onConnected(Bundle arg0) {
        mLocationClient.requestLocationUpdates(
                REQUEST,
                this);
    }
    @Override
    public void onDisconnected() {
    }
    
    /**
     * Lists every store with its stock text, plus an arrow that opens the store detail. It reads
     * the static lists directly.
     */
    private class StoreAdapter extends BaseAdapter {
        public StoreAdapter() {
        	// Collections.sort is stable, so this second sort decides the final order and stores
        	// it ranks equal keep the name order from the first sort. setup() already sorted the
        	// list this way, so markerselected and shopselected keep pointing at their stores.
        	Collections.sort(storesArrayList, Stores.NameComparator);
        	Collections.sort(storesArrayList, Stores.IsWebShopComparator);
        }

        @Override
        public int getCount() {
            return storesArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return storesArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh row is inflated on every call. Stock text rule: a stock with usetext shows its
         * stocktext, a non-empty stock "7" shows "7 " plus the stock_left string, and a missing
         * entry or empty stock shows "0 " plus that string.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = getLayoutInflater().inflate(R.layout.product_map_lv_item, parent, false);
            TextView nameTextView = (TextView) vi.findViewById(R.id.product_map_lv_item_tv_store_name);
            nameTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
            nameTextView.setText(storesArrayList.get(position).getName());
            TextView stockTextView = (TextView) vi.findViewById(R.id.product_map_lv_item_tv_stock);
            final ImageView shopDetailImageView = (ImageView) vi.findViewById(R.id.product_map_lv_item_go);
            stockTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
            Stocks currentStock = null;
            if (stocksArrayList != null){
            	currentStock = getStoreStock(stocksArrayList, storesArrayList.get(position).getId());
            }
            if (currentStock != null && currentStock.getUsetext()){
            	stockTextView.setText(currentStock.getStocktext());
            }
            else if (currentStock != null && !currentStock.getStock().equals("")){
            	stockTextView.setText(currentStock.getStock() + " " + getString(R.string.stock_left));
            }
            else {
            	stockTextView.setText("0 " + getString(R.string.stock_left));
            }
            // position is final so the listener records this row's index. servicetype tells
            // onTaskComplete to start GetStore for shopselected.
            shopDetailImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	shopselected = position;
                	servicetype = MethodName.GETSTORE.getMethodName();
                	ValidateConnection(true);
                }
            });
            return vi;
        }

		/**
		 * Returns the first stock whose store id equals id, or null when none match.
		 */
		private Stocks getStoreStock(ArrayList<Stocks> stocksArrayList,
				String id) {
			for (Stocks stock: stocksArrayList){
				if (stock.getStoreid().equals(id)){
					return stock;
				}
			}
			return null;
		}
    }

    /**
     * Finds the store whose coordinates render to the same LatLng string that addMarker put in the
     * snippet. For two stores at the same spot, the first index wins. If nothing matches,
     * markerselected keeps its old value and the callout shows that store. Always returns true,
     * which marks the click as handled.
     */
    @Override
    public boolean onMarkerClick(Marker arg0) {
        for (int markercounter = 0; markercounter < storesArrayList.size(); markercounter++) {
            if (arg0.getSnippet().equals(new LatLng(Double.parseDouble(storesArrayList.get(markercounter).getLatitude()),
                    Double.parseDouble(storesArrayList.get(markercounter).getLongitude())).toString())) {
                markerselected = markercounter;
                // The camera centers on the store only when Play services report SUCCESS, and it
                // keeps the current zoom.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
                            Double.parseDouble(storesArrayList.get(markercounter).getLatitude()),
                            Double.parseDouble(storesArrayList.get(markercounter).getLongitude())), mMap.getCameraPosition().zoom, 0, 0)));

				final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
				final Marker marker = arg0;

				if (mapView.getViewTreeObserver().isAlive()) {
					// Records the marker's screen position after the next layout pass. The
					// listener removes itself first, so it runs once.
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							markerScreenPosition = mMap.getProjection().toScreenLocation(marker.getPosition());
						}
					});
				}

                break;
            }
        }
        // Runs whether or not a store matched, using markerselected.
        setupmapcallout(false);
        return true;
    }

    // Services handler
    @Override
    public void onTaskComplete(Boolean result) {
        if (result) {
            if (servicetype.equals(MethodName.GETSTORE.getMethodName())) {
                getStore = new GetStore();
                getStore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else {
            showNoInternetMessage();
            Utils.removeProgressDialog();
        }
    }

    // Functions
    private class GetStore extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A failed fetch leaves no store, and onPostExecute then reports it instead of opening
            // ShopDetailActivity.
            try {
                // Integer.parseInt throws on a non-numeric id. The catch turns that, like any
                // failed fetch, into a null store.
                ShopDetailActivity.stores = WebServices.getStore(Integer.parseInt(storesArrayList.get(shopselected).getId()));
            }
            catch (Exception ex){
                ex.printStackTrace();
                ShopDetailActivity.stores = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            Utils.removeProgressDialog();
            if (ShopDetailActivity.stores == null) {
                Utils.createDialog(ProductMapActivity.this, getString(R.string.web_service_error), alertDialog);
                return;
            }
            // The detail screen gets the same "from" value and the current working coordinates as
            // strings.
            Intent intent = new Intent(getApplicationContext(), ShopDetailActivity.class);
            intent.putExtra("from", getIntent().getIntExtra("from", 3));
            intent.putExtra("latitude", String.valueOf(latitude));
            intent.putExtra("longitude", String.valueOf(longitude));
            startActivity(intent);
        }
    }
    /**
     * The callout's own views are looked up in mapcallout, so they are ready before setup or
     * openClosest fill them.
     */
    private void findviewbyid() {
        sectionLinearLayout = (LinearLayout) findViewById(R.id.product_map_ll_section);
        shopLinearLayout = (LinearLayout) findViewById(R.id.product_map_ll_lv);
        mapContainerRelativeLayout = (RelativeLayout) findViewById(R.id.product_map_ll_map);
        listButton = (Button) findViewById(R.id.listandmap_btn_list);
        mapButton = (Button) findViewById(R.id.listandmap_btn_map);
        storeListView = (ListView) findViewById(R.id.product_map_lv_item);
        stockImageView = (ImageView) findViewById(R.id.product_map_iv_stock);
        stockTextView = (TextView) findViewById(R.id.product_map_tv_stock);
        mapcalloutLinearLayout = (LinearLayout) findViewById(R.id.product_map_rl_mapcallout);
		mapRelativeLayout = (RelativeLayout) findViewById(R.id.product_map_rl_map);
		mylocationImageButton = (ImageButton) findViewById(R.id.product_map_ib_mylocation);

        mapcallout();
    }

    /**
     * Order matters. The map is obtained before the camera moves and the markers are added.
     * Markers come before openClosest, which needs the map and selectedStore.
     */
    private void setup() {
        listButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        mylocationImageButton.setOnClickListener(this);
        listButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_purple));
        mapButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_purple));
        listButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
        mapButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
        stockTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
        mapButton.setSelected(true);
        setUpMapIfNeeded();

        // getOnlineStock returns -1 when there is no web-shop entry, and that is shown as 0 with
        // the unavailable icon. A stock of 5 shows 5 with the available icon.
        int stock = getOnlineStock();
		if (stock <= 0) {
			stockTextView.setText(String.format(getString(R.string.product_map_stock_status), 0));
			stockImageView.setImageResource(R.drawable.ic_stock_unavailable);
		} else {
			stockTextView.setText(String.format(getString(R.string.product_map_stock_status), stock));
			stockImageView.setImageResource(R.drawable.ic_stock_available);
		}


		// A nonzero camlatitude means onCameraChange already recorded a camera, so that target and
		// zoom are restored. Otherwise the map centers on the working coordinates at zoom 12.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
			if (camlatitude != 0) {
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
						camlatitude, camlongitude), zoomLevel, 0, 0)));
			} 
			else {
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
						latitude, longitude), 12, 0, 0)));
			}
		}
		
		try {
	        if (storesArrayList == null){
	        	// Nothing to show, so the screen returns to main and skips the markers and
	        	// openClosest.
	        	GoBackToMain();
	        	return;
	        }
	        else {
		        // Sorted as the list tab shows it before the markers are made, so that the indexes
		        // of markers and list rows agree.
		        Collections.sort(storesArrayList, Stores.NameComparator);
		        Collections.sort(storesArrayList, Stores.IsWebShopComparator);
		        for (int markercounter = 0; markercounter < storesArrayList.size(); markercounter++) {
		        	// Without stock data every marker gets "-1", which addMarker draws violet.
		        	if (stocksArrayList == null){
		        		addMarker(new LatLng(
			                    Double.parseDouble(storesArrayList.get(markercounter).getLatitude()),
			                    Double.parseDouble(storesArrayList.get(markercounter).getLongitude())), "-1");
		        	}
		        	else {
			        	int curStock = getStockNumber(storesArrayList.get(markercounter).getId());
			            addMarker(new LatLng(
			                    Double.parseDouble(storesArrayList.get(markercounter).getLatitude()),
			                    Double.parseDouble(storesArrayList.get(markercounter).getLongitude())), Integer.toString(curStock));
		        	}
		        }
	        }
		}
		catch (OutOfMemoryError ex){
			// Markers added before the error stay on the map, and setup goes on to openClosest.
			ex.printStackTrace();
		}
        
        openClosest();
    }

    /**
     * stocksArrayList must be non-null. Returns -1 when no entry matches the id or the first
     * match's stock is empty, as the list row shows both alike; Integer.parseInt throws on another
     * non-numeric stock value.
     */
    private int getStockNumber(String id) {
		// Only the first entry with a matching store id counts. For example, stock "" gives -1 and
		// "4" gives 4.
		for (Stocks stock: stocksArrayList){
			if (stock.getStoreid().equals(id)){
				return stock.getStock().equals("") ? -1 : Integer.parseInt(stock.getStock());
			}
		}
		return -1;
	}

	/**
	 * Looks for the first non-null store whose iswebshop is the string "true" and returns its
	 * stock number. Returns -1 when the list is null or has no web shop.
	 */
	private int getOnlineStock() {
		int stock = -1;
		if (storesArrayList != null) {
			for (Stores store : storesArrayList) {
				if (store != null) {
					if (store.getIswebshop().equals("true")) {
						stock = getStockNumber(store.getId());
						break;
					}
				}
			}
		}
		return stock;
	}

	/**
	 * Obtains the map once. Location display is turned on, while the built-in location button and
	 * zoom controls are turned off. If getMap returns null, the method returns without registering
	 * listeners, and a later onResume tries again. Listeners are registered again on each call
	 * once the map exists.
	 */
	private void setUpMapIfNeeded() {
		try {
			if (mMap == null) {
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				if (mMap != null){
					mMap.setMyLocationEnabled(true);
					mMap.getUiSettings().setMyLocationButtonEnabled(false);
					mMap.getUiSettings().setZoomControlsEnabled(false);
				}
				else {
					return;
				}
			}
			mMap.setOnMarkerClickListener(this);
			mMap.setOnCameraChangeListener(this);
		}
	    catch (Exception ex){
	        ex.printStackTrace();
	    }
    }

    /**
     * Creates the client once and reuses it across pause and resume. This activity serves as both
     * connection and failure callback.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getApplicationContext(), this, this);
        }
    }
    /**
     * Only looks up the callout views. setupmapcallout fills them each time a store is shown.
     */
    private void mapcallout(){
    	mapImageView = (ImageView) findViewById(R.id.product_map_iv_map);
		titleTextView = (TextView) findViewById(R.id.map_callout_shop_title_tv);
		addressTextView = (TextView) findViewById(R.id.map_callout_shop_address_tv);
		statusTextView = (TextView)findViewById(R.id.map_callout_shop_status_tv);
		selectTextView = (TextView) findViewById(R.id.map_callout_shop_select_tv);
		selectTextView.setVisibility(View.VISIBLE);
		shopImageView = (ImageView) findViewById(R.id.map_callout_shop_logo_iv);
		statusImageView = (ImageView) findViewById(R.id.map_callout_shop_status_iv);
		nextImageView = (ImageView)findViewById(R.id.map_callout_shop_next_iv);
    }
    
    /**
     * firstcall is true only from openClosest. It shows selectedStore and sets markerselected to
     * its index, so the next and select actions act on the same store. Otherwise the store at
     * markerselected is shown.
     */
    @SuppressLint("InflateParams")
    private void setupmapcallout(boolean firstcall){
    	Stores filteredStore;
    	if (firstcall){
    		filteredStore = selectedStore;
    		markerselected = getMarkerPositions();
    	}
    	else {
    		filteredStore = storesArrayList.get(markerselected);
    	}
		mapRelativeLayout.setVisibility(View.VISIBLE);
		mapcalloutLinearLayout.setVisibility(View.VISIBLE);
		mapImageView.setVisibility(View.VISIBLE);
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		selectTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		addressTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		statusTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		titleTextView.setText(filteredStore.getName());
		addressTextView.setText(filteredStore.getAddress1() + " " + filteredStore.getAddress2() + " " + filteredStore.getAddressno());

		// The logo is hidden when the store has no image, so an earlier store's logo is not left
		// showing.
		if (!Utils.isEmptyString(filteredStore.getImage())) {
            shopImageView.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(filteredStore.getImage(), shopImageView);
		}
		else {
            shopImageView.setVisibility(View.INVISIBLE);
		}

		MapsHelper.plotOpeningsTimesOnMarker(filteredStore, statusTextView, statusImageView);

		// Places the callout with a side margin of one twentieth of the screen width. Its top
		// margin is 2/5 of the height minus 140dp in pixels minus a tenth of the height. For
		// example, a 1920-pixel-high screen gives 768 − 192 = 576 minus the 140dp value.
		RelativeLayout.LayoutParams mapcalloutParams = (RelativeLayout.LayoutParams) mapcalloutLinearLayout.getLayoutParams();
		mapcalloutParams.setMargins(displayMetrics.widthPixels / 20,
				(displayMetrics.heightPixels * 2 / 5) - Utils.getPixelsFromDp(getApplicationContext(), 140) - (displayMetrics.heightPixels / 10),
				displayMetrics.widthPixels / 20, 0);
		mapcalloutLinearLayout.setLayoutParams(mapcalloutParams);

		// Uses the same GetStore path as the list row arrow, for the store the callout shows.
		nextImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shopselected = markerselected;
            	servicetype = MethodName.GETSTORE.getMethodName();
            	ValidateConnection(true);
			}
		});

		selectTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen store id is passed back through the static fields of the detail screen
				// that opened this one ("isaccessory": the accessory's) before this screen closes.
				if (getIntent().getBooleanExtra("isaccessory", false)) {
					ProductAccessoryDetailActivity.isback = true;
					ProductAccessoryDetailActivity.storeselected = Integer.parseInt(storesArrayList.get(markerselected).getId());
				} else {
					ProductDetailActivity.isback = true;
					ProductDetailActivity.storeselected = Integer.parseInt(storesArrayList.get(markerselected).getId());
				}
				finish();
			}
		});

		// Any touch on the overlay image hides the overlay and callout. Returning false leaves the
		// event unconsumed.
		mapImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mapRelativeLayout.setVisibility(View.INVISIBLE);
				mapImageView.setVisibility(View.INVISIBLE);
				mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
				return false;
			}
		});
    }
    
    /**
     * Returns the index of the store whose id equals selectedStore's, or 0 when none match, so the
     * first store is shown then.
     */
    public int getMarkerPositions(){
    	for (int counter = 0; counter < storesArrayList.size(); counter++){
    		if (storesArrayList.get(counter).getId().equals(selectedStore.getId())){
    			return counter;
    		}
    	}
    	return 0;
    }
    
    /**
     * Centers on selectedStore at the current zoom when Play services are available. It records
     * that store's screen position after the next layout, then opens its callout. Always returns
     * true.
     */
    public boolean openClosest() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
					new LatLng(Double.parseDouble(selectedStore.getLatitude()),
							Double.parseDouble(selectedStore.getLongitude())), mMap.getCameraPosition().zoom, 0, 0)));

		final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					markerScreenPosition = mMap.getProjection().toScreenLocation(
							new LatLng(Double.parseDouble(selectedStore.getLatitude()),
									Double.parseDouble(selectedStore
											.getLongitude())));
				}
			});
		}
		
		setupmapcallout(true);
		return true;
	}

	/**
	 * Saves the camera target and zoom on every change, so setup can restore the view instead of
	 * the default center.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		camlatitude = position.target.latitude;
		camlongitude = position.target.longitude;
		zoomLevel = position.zoom;
	}
	
	/**
	 * Stock above 0 gives a green marker, exactly 0 gives red, and below 0 (such as "-1" for
	 * unknown) gives violet. The snippet holds the LatLng string that onMarkerClick matches on. A
	 * non-numeric stock makes parseInt throw, so that store gets no marker.
	 */
	private void addMarker(LatLng latlng, String stock){
		try {
			if (Integer.parseInt(stock) > 0) {
				mMap.addMarker(new MarkerOptions().position(latlng).snippet(
						latlng.toString()).icon(
						BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			} else if (Integer.parseInt(stock) == 0) {
				mMap.addMarker(new MarkerOptions().position(latlng).snippet(
						latlng.toString()).icon(
						BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			} else {
				mMap.addMarker(new MarkerOptions().position(latlng).snippet(
						latlng.toString()).icon(
						BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
