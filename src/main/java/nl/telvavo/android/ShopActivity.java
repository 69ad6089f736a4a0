/*
 * Shows stores two ways: as logo markers on a Google map that reload as the camera moves, and as a
 * city list that opens an alphabetical, searchable list of one city's stores. Each network step
 * sets servicetype before calling ValidateConnection, and onTaskComplete reads servicetype to
 * start the matching task: GetStores, GetCities, GetStore, or GetCityStores for any other value.
 * Location fixes and camera moves feed GetStores. Its new stores go into storesHashMap, and each
 * one gets an AddMapMarkers task that loads a logo and plots the marker. Tapping a marker fills a
 * callout from storesHashMap, and its arrow or a shop row runs GetStore, which hands the store to
 * ShopDetailActivity through a static field. Both adapters filter the activity's own list fields
 * in place, so list positions refer to the filtered lists.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import nl.telvavo.android.entity.Cities;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.MapsHelper;
import nl.telvavo.android.utilities.SortBasedOnName;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

public class ShopActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

	/**
	 * Created once by setUpLocationClientIfNeeded, connected in onResume and disconnected in
	 * onPause; onConnected then registers this activity for REQUEST updates.
	 */
	private LocationClient mLocationClient;
	/**
	 * Stays null while the map fragment returns no map; setUpMapIfNeeded tries again on each
	 * onResume.
	 */
	private GoogleMap mMap;

	/**
	 * Asks for high-accuracy fixes about every 3000 ms and accepts them as often as every 16 ms;
	 * each fix reaches onLocationChanged.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(3000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private LinearLayout shopLinearLayout, cityLinearLayout;
	private RelativeLayout mapContainerRelativeLayout;
	private LinearLayout sectionLinearLayout;
	private ListView cityListView, shopListView;
	private Button listButton, mapButton;
	private View citySearchHeader, shopSearchHeader;
	private CityAdapter cityAdapter;
	private ShopAdapter shopAdapter;
	/**
	 * Sorted by name in GetCities; CityAdapter reads and filters this same field in place, so
	 * cityselected indexes whatever the filtered list currently holds.
	 */
	private ArrayList<Cities> citiesArrayList;
	/**
	 * One city's stores sorted by name; ShopAdapter filters this field in place and GetStore
	 * indexes it with shopselected.
	 */
	private ArrayList<Stores> citystoresArrayList;
	/**
	 * isonShop is true while a city's shop list has replaced the city list. isfrommap picks
	 * whether GetStore reads the marker store (markershopselected) or the list row (shopselected).
	 */
	private boolean isonShop, isfrommap;
	private EditText citySearchEditText, shopSearchEditText;
	private Button citySearchEditTextClear, shopSearchEditTextClear;
	/**
	 * List positions minus one, because each list's search header occupies position 0.
	 */
	private int cityselected, shopselected;
	private TextView zoomInToLoadTextView;
	private LinearLayout mapLoadLinearLayout;
	private TextView mapLoadTextView;
	/**
	 * Stores placed on the map, keyed by the ids GetStores returns. Entries are only ever added,
	 * so a store that appears in many fetches still gets one marker. It is concurrent because
	 * AddMapMarkers reads it on a worker thread.
	 */
	private ConcurrentHashMap<String, Stores> storesHashMap = new ConcurrentHashMap<String, Stores>();
	private ArrayList<AddMapMarkers> addMapMarkersArrayList = new ArrayList<AddMapMarkers>();
	private AddMapMarkers addMapMarkers;
	/**
	 * Logo bitmaps by store id, written by AddMapMarkers on worker threads and read in its
	 * onPostExecute on the main thread; cleared in onDestroy.
	 */
	private ConcurrentHashMap<String, Bitmap> markerBitmap = new ConcurrentHashMap<String, Bitmap>();
	private GetStores getStores;
	private LinearLayout mapviewLinearLayout;
	private LinearLayout mapcalloutLinearLayout;
	private ImageView nextImageView, mapImageView;
	private ImageButton mylocationImageButton;
	private TextView titleTextView, addressTextView, statusTextView;
	private ImageView shopImageView, statusImageView;
	/**
	 * markerSelected is the store id of the last tapped marker and feeds the callout.
	 * markershopselected copies it when the callout arrow is tapped, and GetStore reads that copy.
	 */
	private String markerSelected, markershopselected;
	private GetStore getStore;
	private GetCityStores getCityStores;
	private GetCities getCities;
	private Calendar calendar = Calendar.getInstance();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("kk:mm");
	/**
	 * Created on the first camera change at zoom 11 or more, then reused to post and cancel the
	 * delayed getStoresRunable.
	 */
	private Handler mHandler;
	/**
	 * noGetMarkers suppresses one store reload after a camera move made by the code.
	 * locationUpdated suppresses the no-internet message of the check a location update starts.
	 */
	private boolean locationUpdated = false, noGetMarkers = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findviewbyid must run before setup, which attaches listeners to the views it finds; the
		// map and the location client wait for onResume.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shop);

		header(getResources().getString(R.string.shop));

		footer(4);

		findviewbyid();

		setup();

		// The map is the starting store source, so GetStore reads marker stores until a shop row
		// is tapped.
		isfrommap = true;

		// onResume uses this zoom for its first camera move; onCameraChange overwrites it with the
		// live zoom afterwards.
		zoomLevel = 12;
	}

	@Override
	public void onBackPressed() {
		// Back from a city's shop list returns to the city list and restores the title and the
		// city search hint; otherwise the activity closes.
		if (isonShop) {
			isonShop = false;
			citySearchEditText.setHint(R.string.search_store_hint);
			cityLinearLayout.setVisibility(View.VISIBLE);
			shopLinearLayout.setVisibility(View.GONE);
			header(getResources().getString(R.string.shop));
		} else
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The map and the client are checked on every resume because a null map or a never-created
		// client gets another try here.
		setUpMapIfNeeded();

		setUpLocationClientIfNeeded();

		mLocationClient.connect();

		// The initial fetch needs fillcitywithmessage to return true, no GetStores task created
		// yet, and Play services available. getStores is assigned only in onTaskComplete and never
		// reset, so once a fetch has started, later resumes skip this block.
		if (fillcitywithmessage() && getStores == null
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
			// camlatitude takes the camera target in onCameraChange, so a nonzero value restores
			// the last viewed spot; otherwise the camera centers on the working coordinates.
			if (camlatitude != 0)
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(camlatitude, camlongitude), zoomLevel, 0, 0)));
			else
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoomLevel, 0, 0)));
			servicetype = BaseActivity.MethodName.GETSTORES.getMethodName();
			// The flag passed to ValidateConnection follows isfrommap: false on the map path, true
			// once a shop was opened from the list.
			if (isfrommap)
				ValidateConnection(false);
			else
				ValidateConnection(true);
		}
	}

	/**
	 * Runs when no connected location client gives a fix. It acts only while the coordinates still
	 * equal the hard-coded default pair and no hasDefaultLocation flag is saved. Saved coordinates
	 * are used first; the dialog appears only when none are stored.
	 */
	private void getDefaultLocation() {
		if (latitude == 52.09179 && longitude == 5.11457 && TextUtils.isEmpty(Utils.RetrieveUserInformation(getApplicationContext(), "hasDefaultLocation"))) {
			if (Utils.RetrieveUserInformation(getApplicationContext(), "latitude").length() > 0 && Utils.RetrieveUserInformation(getApplicationContext(), "longitude").length() > 0) {
				latitude = Double.parseDouble(Utils.RetrieveUserInformation(getApplicationContext(), "latitude"));
				longitude = Double.parseDouble(Utils.RetrieveUserInformation(getApplicationContext(), "longitude"));
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
				alertDialogBuilder.setTitle(R.string.title);
				alertDialogBuilder.setMessage(getString(R.string.msg_ask_want_to_select_a_city)).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Saving the default pair together with the flag makes the first check
						// fail next time, so this dialog is not shown again.
						latitude = 52.09179;
						longitude = 5.11457;
						Utils.SaveUserInformation(getApplicationContext(), "latitude", latitude + "");
						Utils.SaveUserInformation(getApplicationContext(), "longitude", longitude + "");
						Utils.SaveUserInformation(getApplicationContext(), "hasDefaultLocation", "1");
						dialog.cancel();
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Opens the city profile screen; the coordinates stay unchanged here.
						dialog.cancel();
						Intent intent = new Intent(getApplicationContext(), ProfileCityActivity.class);
						startActivity(intent);
					}
				});
				alertDialog = alertDialogBuilder.create();
				if (!alertDialog.isShowing())
					alertDialog.show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mLocationClient != null)
			mLocationClient.disconnect();
	}

	@Override
	public void onDestroy() {
		// Running marker tasks and getCities are cancelled with interruption, while getStores is
		// cancelled without it. A cancelled AsyncTask calls onCancelled instead of onPostExecute,
		// so none of them touches the map or lists after destruction.
		super.onDestroy();

		for (int i = 0; i < addMapMarkersArrayList.size(); i++)
			if (addMapMarkersArrayList.get(i).getStatus() == AsyncTask.Status.RUNNING)
				addMapMarkersArrayList.get(i).cancel(true);
		addMapMarkers = null;

		if (getCities != null)
			getCities.cancel(true);
		if (getStores != null)
			getStores.cancel(false);

		if (!markerBitmap.isEmpty()) {
			markerBitmap.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Recenters on the working coordinates at the current zoom and hides the callout with its
		// overlay; the resulting camera change schedules a store reload.
		case R.id.shop_ib_mylocation:
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), mMap.getCameraPosition().zoom, 0, 0)));
			mapImageView.setVisibility(View.INVISIBLE);
			mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.listandmap_btn_list:
			// The list button shows whichever list level is current, the shop list if a city was
			// opened.
			if (isonShop)
				shopLinearLayout.setVisibility(View.VISIBLE);
			else
				cityLinearLayout.setVisibility(View.VISIBLE);
			mapContainerRelativeLayout.setVisibility(View.GONE);
			listButton.setSelected(true);
			mapButton.setSelected(false);
			sectionLinearLayout.setBackgroundColor(Color.WHITE);
			// Both adapters null means no list has loaded yet, so the first switch to the list
			// fetches the cities; after that the loaded list is reused.
			if (cityAdapter == null && shopAdapter == null) {
				servicetype = BaseActivity.MethodName.GETCITIES.getMethodName();
				ValidateConnection(true);
			}
			break;
		case R.id.listandmap_btn_map:
			shopLinearLayout.setVisibility(View.GONE);
			cityLinearLayout.setVisibility(View.GONE);
			mapContainerRelativeLayout.setVisibility(View.VISIBLE);
			mapButton.setSelected(true);
			listButton.setSelected(false);
			// In map mode the section bar gets a translucent background over the map; the list
			// mode uses white.
			sectionLinearLayout.setBackgroundColor(0x80000000);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// One handler serves both lists, and isonShop tells which one was tapped. Tapping the
		// first row gives position 1, because the header is 0, so the index is 0. A city tap sets
		// servicetype to "", which onTaskComplete's last branch turns into GetCityStores.
		if (isonShop) {
			isfrommap = false;
			shopselected = position - 1;
			servicetype = BaseActivity.MethodName.GETSTORE.getMethodName();
		} else {
			cityselected = position - 1;
			servicetype = "";
		}
		ValidateConnection(true);
	}

	private void findviewbyid() {
		// Also binds the callout views through mapcallout, so setupmapcallout can later fill them.
		sectionLinearLayout = (LinearLayout) findViewById(R.id.shop_ll_section);
		shopLinearLayout = (LinearLayout) findViewById(R.id.shop_ll_lv);
		cityLinearLayout = (LinearLayout) findViewById(R.id.city_ll_lv);
		mapContainerRelativeLayout = (RelativeLayout) findViewById(R.id.shop_ll_map);
		listButton = (Button) findViewById(R.id.listandmap_btn_list);
		mapButton = (Button) findViewById(R.id.listandmap_btn_map);
		cityListView = (ListView) findViewById(R.id.city_lv_item);
		shopListView = (ListView) findViewById(R.id.shop_lv_item);
		mapcalloutLinearLayout = (LinearLayout) findViewById(R.id.shop_rl_mapcallout);
		mylocationImageButton = (ImageButton) findViewById(R.id.shop_ib_mylocation);
		zoomInToLoadTextView = (TextView) findViewById(R.id.zoom_in_to_load_tv);
		mapLoadLinearLayout = (LinearLayout) findViewById(R.id.map_load_ll);
		mapLoadTextView = (TextView) findViewById(R.id.map_load_tv);

		mapcallout();
	}

	private void setup() {
		// Wires both toggle buttons, the my-location button and both lists to this activity's
		// handlers; mapButton starts selected.
		listButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		mylocationImageButton.setOnClickListener(this);
		shopListView.setOnItemClickListener(this);
		cityListView.setOnItemClickListener(this);
		listButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed,
				R.drawable.rounded_purple));
		mapButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed,
				R.drawable.rounded_purple));
		listButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		mapButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		mapButton.setSelected(true);
		zoomInToLoadTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		mapLoadTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
	}

	private void setUpMapIfNeeded() {
		try {
			// getMap can return null while the map is not ready; the method then returns and tries
			// again on the next resume. Any exception is printed and leaves mMap as it was.
			if (mMap == null) {
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				if (mMap == null) {
					return;
				}
				mMap.setMyLocationEnabled(true);
				// The built-in my-location button and zoom controls are turned off;
				// shop_ib_mylocation recenters instead.
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
			mMap.setOnMarkerClickListener(this);
			mMap.setOnCameraChangeListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null)
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Reads the client's last location rather than the location argument, and saves it as the
		// user's coordinates.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			Location currentLocation = mLocationClient.getLastLocation();
			if (currentLocation != null) {
				latitude = currentLocation.getLatitude();
				longitude = currentLocation.getLongitude();

				Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(latitude));
				Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(longitude));

				// When a siteid is saved, the working coordinates switch to the saved store
				// coordinates; the saved user coordinates keep the real fix.
				if (!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals("")) {
					latitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelatitude"));
					longitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelongitude"));
				}

				// Only before the first GetStores does a fix move the camera and start a fetch.
				// locationUpdated silences the no-internet message for this one check.
				if (getStores == null) {
					if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoomLevel, 0, 0)));
					servicetype = BaseActivity.MethodName.GETSTORES.getMethodName();
					locationUpdated = true;
					ValidateConnection(false);
				}
			}
		} else
			getDefaultLocation();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// LocationClient accepts update requests only while connected, so they are registered here
		// and not in onResume.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onCameraChange(CameraPosition camera) {
		// The camera target and zoom are stored on every change, including skipped ones, so
		// GetStores and onResume use the latest view.
		camlatitude = camera.target.latitude;
		camlongitude = camera.target.longitude;
		zoomLevel = camera.zoom;
		// noGetMarkers consumes exactly one change, the move onMarkerClick makes to center a
		// tapped store.
		if (noGetMarkers) {
			noGetMarkers = false;
		} else {
			// Below zoom 11 no stores are fetched, a pending fetch is cancelled, and the zoom-in
			// hint shows instead. onCreate starts at zoom 12, so the first view is above this
			// threshold.
			if (zoomLevel < 11) {
				mapLoadLinearLayout.setVisibility(View.GONE);
				zoomInToLoadTextView.setVisibility(View.VISIBLE);
				if (mHandler != null)
					mHandler.removeCallbacks(getStoresRunable);
			} else {
				mapLoadLinearLayout.setVisibility(View.VISIBLE);
				zoomInToLoadTextView.setVisibility(View.GONE);
				// Each change cancels the pending fetch and posts a new one 500 ms later. A drag
				// that fires changes at 0, 200 and 400 ms fetches once, at 900 ms.
				if (mHandler != null)
					mHandler.removeCallbacks(getStoresRunable);
				else
					mHandler = new Handler();
				mHandler.postDelayed(getStoresRunable, 500);
			}
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Finds the store whose coordinates match the marker. addMarker stored LatLng.toString()
		// as the snippet, and here the same latitude and longitude strings are parsed and
		// formatted the same way, so the strings compare equal.
		Iterator<Entry<String, Stores>> it = storesHashMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Stores> pairs = it.next();
			if (marker.getSnippet().equals(new LatLng(Double.parseDouble(pairs.getValue().getLatitude()), Double.parseDouble(pairs.getValue().getLongitude())).toString())) {
				markerSelected = pairs.getKey();
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
					// Set before moving the camera so that the centering move does not reload the
					// stores.
					noGetMarkers = true;
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
							new LatLng(Double.parseDouble(pairs.getValue().getLatitude()), Double.parseDouble(pairs.getValue().getLongitude())), zoomLevel, 0, 0)));
				}
				final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
				if (mapView.getViewTreeObserver().isAlive()) {
					// The listener removes itself on the first layout pass and records where the
					// marker lands on screen after the move.
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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
		// Runs for every marker click and fills the callout from whatever markerSelected holds.
		setupmapcallout();
		// Returning true consumes the click, so the map's default marker behavior does not run.
		return true;
	}

	@Override
	public void onTaskComplete(Boolean result) {
		// servicetype picks the task; "" or any value other than the three named methods starts
		// GetCityStores.
		if (result) {
			if (servicetype.equals(BaseActivity.MethodName.GETSTORES.getMethodName())) {
				getStores = new GetStores();
				getStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype.equals(BaseActivity.MethodName.GETCITIES.getMethodName())) {
				getCities = new GetCities();
				getCities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype.equals(BaseActivity.MethodName.GETSTORE.getMethodName())) {
				getStore = new GetStore();
				getStore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getCityStores = new GetCityStores();
				getCityStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// A failed check shows the no-internet message unless it came from a location update.
			if (!locationUpdated) {
				showNoInternetMessage();
				Utils.removeProgressDialog();
			}
		}
		// Reset on every call, so locationUpdated silences at most one result.
		locationUpdated = false;
	}

	private class GetCities extends AsyncTask<Void, Void, Void> {
		/**
		 * Counts tries; a failed task starts a fresh one with attempt + 1 until attempt reaches
		 * MAX_ATTEMPTS.
		 */
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				citiesArrayList = WebServices.getCities();
				Collections.sort(citiesArrayList, new SortBasedOnName(new Cities()));
			} catch (Exception e) {
				// The retry starts from the worker thread and replaces getCities, so onDestroy
				// cancels the newest try. With a limit of 3, tries 1 and 2 fail quietly and only
				// try 3 can show the error.
				if (attempt < MAX_ATTEMPTS) {
					getCities = new GetCities();
					getCities.attempt = attempt + 1;
					getCities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			// Each finished try runs this. citiesArrayList is shared, so a try whose own request
			// failed still shows a list that an earlier try filled.
			if (citiesArrayList != null) {
				// The header count check keeps a reload from stacking a second search header.
				if (cityListView.getHeaderViewsCount() == 0)
					cityListView.addHeaderView(cityheaderview());
				cityAdapter = new CityAdapter(citiesArrayList);
				cityListView.setAdapter(cityAdapter);
			} else if (attempt == MAX_ATTEMPTS) {
				Utils.createDialog(ShopActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}

	}

	private class GetCityStores extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// "0" is sent when no siteid is saved.
				String siteid = "0";
				if (!TextUtils.isEmpty(Utils.RetrieveUserInformation(getApplicationContext(), "siteid")))
					siteid = Utils.RetrieveUserInformation(getApplicationContext(), "siteid");
				// Fetches the stores of the tapped city by its name, using cityselected against
				// the possibly filtered city list, then sorts them by name.
				citystoresArrayList = WebServices.getStores(String.valueOf(latitude), String.valueOf(longitude), 1000, citiesArrayList.get(cityselected).getCity(),
						new JSONArray(), siteid, false);
				Collections.sort(citystoresArrayList, new SortBasedOnName(new Stores()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			// On success the screen switches to the shop list, with the city as title and a new
			// ShopAdapter; isonShop makes the back key and the list button return to this level.
			if (citystoresArrayList != null) {
				isonShop = true;
				header(citiesArrayList.get(cityselected).getCity());
				cityLinearLayout.setVisibility(View.GONE);
				shopLinearLayout.setVisibility(View.VISIBLE);
				if (shopListView.getHeaderViewsCount() == 0)
					shopListView.addHeaderView(shopheaderview());
				// Replaces the generic hint set in shopheaderview with one naming the selected city.
				shopSearchEditText.setHint(getString(R.string.search) + " in " + citiesArrayList.get(cityselected).getCity());
				shopAdapter = new ShopAdapter(citystoresArrayList);
				shopListView.setAdapter(shopAdapter);
			} else
				Utils.createDialog(ShopActivity.this, getString(R.string.web_service_error), alertDialog);
		}

	}

	private class GetStores extends AsyncTask<Void, Void, HashMap<String, Stores>> {

		@Override
		protected HashMap<String, Stores> doInBackground(Void... params) {
			// Stays null when the request throws, so onPostExecute then only hides the loading
			// views.
			HashMap<String, Stores> tmp = null;
			try {
				String siteid = "0";
				if (!TextUtils.isEmpty(Utils.RetrieveUserInformation(getApplicationContext(), "siteid")))
					siteid = Utils.RetrieveUserInformation(getApplicationContext(), "siteid");
				// Centers the request on the camera target once the camera has moved, otherwise on
				// the working coordinates.
				if (camlatitude != 0)
					tmp = WebServices.getStoresMap(String.valueOf(camlatitude), String.valueOf(camlongitude), 10, "", new JSONArray(), siteid, false);
				else
					tmp = WebServices.getStoresMap(String.valueOf(latitude), String.valueOf(longitude), 10, "", new JSONArray(), siteid, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return tmp;
		}

		@Override
		protected void onPostExecute(HashMap<String, Stores> tmp) {
			Utils.removeProgressDialog();
			// Both the loading bar and the zoom hint are hidden once any fetch ends, whether it
			// succeeded or not.
			mapLoadLinearLayout.setVisibility(View.GONE);
			zoomInToLoadTextView.setVisibility(View.GONE);
			if (tmp != null)
				try {
					if (!tmp.isEmpty()) {
						Iterator<Entry<String, Stores>> it = tmp.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Stores> pairs = it.next();
							// Only ids not yet in storesHashMap get a marker task, so refetching
							// an area adds nothing twice. execute() runs the tasks one after
							// another on AsyncTask's serial executor.
							if (!storesHashMap.containsKey(pairs.getKey())) {
								storesHashMap.put(pairs.getKey(), pairs.getValue());
								addMapMarkers = new AddMapMarkers(pairs.getKey());
								addMapMarkers.execute();
							}
						}
					}
				} catch (OutOfMemoryError e) {

				}
		}

	}

	private class AddMapMarkers extends AsyncTask<Void, Void, Void> {
		/**
		 * Store id whose marker this task builds; both phases look it up in storesHashMap.
		 */
		private String id;

		public AddMapMarkers(String id) {
			this.id = id;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Finds the site whose id equals the store's siteid and stops at the first match.
				// No sites or no match means no bitmap, and addMarker then places no marker.
				if (!storesHashMap.isEmpty() && sitesArrayList != null) {
					for (int j = 0; j < sitesArrayList.size(); j++) {
						if (storesHashMap.get(id).getSiteid().equals(sitesArrayList.get(j).getId())) {
							final File f = fileCache.getFile(sitesArrayList.get(j).getMaplogourl());
							// Tries the file cache first and downloads through getBitmap only when
							// decoding gives no bitmap.
							Bitmap bitmap = decodeFile(f);
							if (bitmap != null) {
								markerBitmap.put(id, bitmap);
							} else {
								bitmap = getBitmap(f, sitesArrayList.get(j).getMaplogourl());
								if (bitmap != null)
									markerBitmap.put(id, bitmap);
							}
							return null;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Runs on the main thread, where the map may be changed; a missing bitmap makes
				// addMarker skip the store.
				addMarker(new LatLng(Double.parseDouble(storesHashMap.get(id).getLatitude()), Double.parseDouble(storesHashMap.get(id).getLongitude())), markerBitmap.get(id));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private class GetStore extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// isfrommap picks the source: the store whose marker callout was used, or the
				// tapped row of the city's shop list.
				if (isfrommap)
					ShopDetailActivity.stores = WebServices.getStore(Integer.parseInt(storesHashMap.get(markershopselected).getId()));
				else
					ShopDetailActivity.stores = WebServices.getStore(Integer.parseInt(citystoresArrayList.get(shopselected).getId()));
			} catch (Exception ex) {
				ex.printStackTrace();
				// A failed fetch leaves no store, so no earlier one opens.
				ShopDetailActivity.stores = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			// A null store means the fetch failed, so an error dialog shows instead of the detail
			// screen.
			if (ShopDetailActivity.stores == null) {
				Utils.createDialog(ShopActivity.this, getString(R.string.web_service_error), alertDialog);
				return;
			}
			// The store travels through the static field; the extras carry the current working
			// coordinates.
			Intent intent = new Intent(getApplicationContext(), ShopDetailActivity.class);
			intent.putExtra("latitude", String.valueOf(latitude));
			intent.putExtra("longitude", String.valueOf(longitude));
			startActivity(intent);
		}

	}

	private void mapcallout() {
		// Binds the callout views once; setupmapcallout fills them on each marker click.
		nextImageView = (ImageView) findViewById(R.id.map_callout_shop_next_iv);
		mapImageView = (ImageView) findViewById(R.id.shop_iv_map);
		titleTextView = (TextView) findViewById(R.id.map_callout_shop_title_tv);
		addressTextView = (TextView) findViewById(R.id.map_callout_shop_address_tv);
		statusTextView = (TextView) findViewById(R.id.map_callout_shop_status_tv);
		shopImageView = (ImageView) findViewById(R.id.map_callout_shop_logo_iv);
		statusImageView = (ImageView) findViewById(R.id.map_callout_shop_status_iv);
	}

	private void setupmapcallout() {
		// Shows the callout and the overlay image whose touch hides them again.
		mapcalloutLinearLayout.setVisibility(View.VISIBLE);
		mapImageView.setVisibility(View.VISIBLE);
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		addressTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		statusTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		titleTextView.setText(storesHashMap.get(markerSelected).getName());
		// The address is address1, address2 and the house number joined by single spaces.
		addressTextView.setText(storesHashMap.get(markerSelected).getAddress1() + " " + storesHashMap.get(markerSelected).getAddress2() + " "
				+ storesHashMap.get(markerSelected).getAddressno());
		// The logo shows only when an image is set; INVISIBLE keeps the callout layout from
		// shifting.
		if (!Utils.isEmptyString(storesHashMap.get(markerSelected).getImage())) {
			shopImageView.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(storesHashMap.get(markerSelected).getImage(), shopImageView);
		} else
			shopImageView.setVisibility(View.INVISIBLE);

		MapsHelper.plotOpeningsTimesOnMarker(storesHashMap.get(markerSelected), statusTextView, statusImageView);

		RelativeLayout.LayoutParams mapcalloutParams = (RelativeLayout.LayoutParams) mapcalloutLinearLayout.getLayoutParams();
		// Side margins are 1/20 of the screen width. The top margin is 2/5 of the height minus 100
		// dp minus 1/13 of the height, in integer math. On a 1080×1920 screen at density 3, that
		// is 768 - 300 - 147 = 321 px, with 54 px on each side.
		mapcalloutParams.setMargins(displayMetrics.widthPixels / 20,
				(displayMetrics.heightPixels * 2 / 5) - Utils.getPixelsFromDp(getApplicationContext(), 100) - displayMetrics.heightPixels / 13,
				displayMetrics.widthPixels / 20, 0);
		mapcalloutLinearLayout.setLayoutParams(mapcalloutParams);
		nextImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The arrow starts GetStore directly, without a connection check, reading the
				// marker store through markershopselected.
				isfrommap = true;
				markershopselected = markerSelected;
				getStore = new GetStore();
				getStore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		mapImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mapImageView.setVisibility(View.INVISIBLE);
				mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
				// Returning false leaves the touch unconsumed after the callout is hidden.
				return false;
			}
		});
	}

	/**
	 * Posted by onCameraChange 500 ms after the last change; fetches stores around the current
	 * camera target.
	 */
	private Runnable getStoresRunable = new Runnable() {

		@Override
		public void run() {
			servicetype = BaseActivity.MethodName.GETSTORES.getMethodName();
			ValidateConnection(false);
		}
	};

	private void addMarker(LatLng latlng, Bitmap bitmap) {
		// A null bitmap places no marker. The snippet holds the position string that onMarkerClick
		// uses to find the store.
		if (bitmap != null)
			try {
				mMap.addMarker(new MarkerOptions().position(latlng).snippet(latlng.toString()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	private View cityheaderview() {
		// Two watchers are attached to the field: one toggles the clear button and one filters.
		// Clearing the text filters with "" and restores the full list.
		citySearchHeader = getLayoutInflater().inflate(R.layout.search, null);
		citySearchEditText = (EditText) citySearchHeader.findViewById(R.id.listview_header_et_search);
		citySearchEditTextClear = (Button) citySearchHeader.findViewById(R.id.listview_header_et_search_clear);
		citySearchEditTextClear.setVisibility(View.INVISIBLE);
		citySearchEditTextClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				citySearchEditText.setText("");
			}
		});
		citySearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted, so the button shows after
				// typing or pasting and hides after a deletion.
				if (count == 0)
					citySearchEditTextClear.setVisibility(View.INVISIBLE);
				else
					citySearchEditTextClear.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		citySearchEditText.setHint(R.string.search_store_hint);
		citySearchEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		citySearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Assumes cityAdapter exists; GetCities builds the header and then the adapter in
				// the same onPostExecute.
				cityAdapter.filter(citySearchEditText.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		return citySearchHeader;
	}

	/**
	 * Its members read the activity's citiesArrayList field rather than the constructor argument;
	 * GetCities passes that same field. filter rewrites the list in place from
	 * origincitiesArrayList.
	 */
	private class CityAdapter extends BaseAdapter implements SectionIndexer {

		private int[] mSectionIndices;
		private String[] mSectionLetters;
		private ArrayList<Cities> origincitiesArrayList;

		/**
		 * Filtering is set up only for more than 10 cities. Otherwise origincitiesArrayList stays
		 * null and filter does nothing. The section index is built for any non-empty list.
		 */
		public CityAdapter(ArrayList<Cities> citiesArrayList) {
			if (citiesArrayList.size() > 10) {
				origincitiesArrayList = new ArrayList<Cities>();
				origincitiesArrayList.addAll(citiesArrayList);
			}
			if (citiesArrayList.size() > 0) {
				mSectionIndices = getSectionIndices();
				mSectionLetters = getSectionLetters();
			}
		}

		/**
		 * Records each position where the first letter changes. For Almere, Amsterdam, Breda,
		 * Delft it gives [0, 2, 3]. It assumes a non-empty list with non-empty names.
		 */
		private int[] getSectionIndices() {
			ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
			int last = citiesArrayList.get(0).getCity().charAt(0);
			sectionIndices.add(0);
			for (int i = 1; i < citiesArrayList.size(); i++) {
				if (citiesArrayList.get(i).getCity().charAt(0) != last) {
					last = citiesArrayList.get(i).getCity().charAt(0);
					sectionIndices.add(i);
				}
			}
			int[] sections = new int[sectionIndices.size()];
			for (int i = 0; i < sectionIndices.size(); i++) {
				sections[i] = sectionIndices.get(i);
			}
			return sections;
		}

		private String[] getSectionLetters() {
			String[] letters = new String[mSectionIndices.length];
			for (int i = 0; i < mSectionIndices.length; i++) {
				// Takes each section's first letter from its first row; [0, 2, 3] above gives A,
				// B, D.
				letters[i] = citiesArrayList.get(mSectionIndices[i]).getCity().substring(0, 1);
			}
			return letters;
		}

		@Override
		public int getCount() {
			return citiesArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return citiesArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View vi, ViewGroup parent) {
			// A new row is inflated for each position, so the section label never shows on a
			// reused row. The label appears only on the first row of a section.
			vi = getLayoutInflater().inflate(R.layout.city_lv_item, parent, false);

			TextView label = (TextView) vi.findViewById(R.id.city_lv_item_tv_title);
			label.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			label.setText(citiesArrayList.get(position).getCity());

			for (int i = 0; i < mSectionIndices.length; i++) {
				if (position == mSectionIndices[i]) {
					TextView textView = (TextView) vi.findViewById(R.id.city_lv_item_tv_section);
					textView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					textView.setText(mSectionLetters[i]);
					textView.setVisibility(View.VISIBLE);
					break;
				}
			}
			return vi;
		}

		@Override
		public int getPositionForSection(int section) {
			// Clamps out-of-range sections to the first or last section; with [0, 2, 3], section 7
			// returns position 3.
			if (section >= mSectionIndices.length) {
				section = mSectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			return mSectionIndices[section];
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the section before the first start that exceeds the position; with [0, 2,
			// 3], position 1 stops at index 1 and gives section 0, and position 3 gives 2.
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

		public void filter(String charText) {
			if (origincitiesArrayList != null) {
				charText = charText.toLowerCase();
				citiesArrayList.clear();
				// Empty text restores every city; otherwise a case-insensitive substring match on
				// the city name is used.
				if (charText.length() == 0) {
					citiesArrayList.addAll(origincitiesArrayList);
				} else {
					for (Cities rowItem : origincitiesArrayList) {
						if (rowItem.getCity().toLowerCase().contains(charText))
							citiesArrayList.add(rowItem);
					}
				}
				// When nothing matches, the previous section index is kept; the list is empty, so
				// no row reads it.
				if (citiesArrayList.size() != 0) {
					mSectionIndices = getSectionIndices();
					mSectionLetters = getSectionLetters();
				}
				notifyDataSetChanged();
			}
		}
	}

	private View shopheaderview() {
		// Same as the city header, wired to shopAdapter. GetCityStores later replaces the generic
		// hint with the city name.
		shopSearchHeader = getLayoutInflater().inflate(R.layout.search, null);
		shopSearchEditText = (EditText) shopSearchHeader.findViewById(R.id.listview_header_et_search);
		shopSearchEditTextClear = (Button) shopSearchHeader.findViewById(R.id.listview_header_et_search_clear);
		shopSearchEditTextClear.setVisibility(View.INVISIBLE);
		shopSearchEditTextClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shopSearchEditText.setText("");
			}
		});
		shopSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 0)
					shopSearchEditTextClear.setVisibility(View.INVISIBLE);
				else
					shopSearchEditTextClear.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		shopSearchEditText.setHint(R.string.search_store_hint);
		shopSearchEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		shopSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Assumes shopAdapter exists; GetCityStores sets it right after adding this
				// header.
				shopAdapter.filter(shopSearchEditText.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		return shopSearchHeader;
	}

	/**
	 * Unlike CityAdapter, it keeps an unfiltered copy for any non-empty list, so any city's shop
	 * list is searchable.
	 */
	private class ShopAdapter extends BaseAdapter implements SectionIndexer {

		private int[] mSectionIndices;
		private String[] mSectionLetters;
		private ArrayList<Stores> origincitystoresArrayList;

		public ShopAdapter(ArrayList<Stores> citystoresArrayList) {
			if (citystoresArrayList.size() > 0) {
				origincitystoresArrayList = new ArrayList<Stores>();
				origincitystoresArrayList.addAll(citystoresArrayList);
				mSectionIndices = getSectionIndices();
				mSectionLetters = getSectionLetters();
			}
		}

		private int[] getSectionIndices() {
			// An empty list gives empty arrays, so a search with no matches leaves an empty index
			// rather than a stale one.
			if (citystoresArrayList.size() <= 0)
				return new int[0];
			else {
				ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
				int last = citystoresArrayList.get(0).getName().charAt(0);
				sectionIndices.add(0);
				for (int i = 1; i < citystoresArrayList.size(); i++) {
					if (citystoresArrayList.get(i).getName().charAt(0) != last) {
						last = citystoresArrayList.get(i).getName().charAt(0);
						sectionIndices.add(i);
					}
				}
				int[] sections = new int[sectionIndices.size()];
				for (int i = 0; i < sectionIndices.size(); i++) {
					sections[i] = sectionIndices.get(i);
				}
				return sections;
			}
		}

		private String[] getSectionLetters() {
			// Mirrors the index: one letter per section start, or none for an empty list.
			if (citystoresArrayList.size() <= 0)
				return new String[0];
			else {
				String[] letters = new String[mSectionIndices.length];
				for (int i = 0; i < mSectionIndices.length; i++) {
					letters[i] = citystoresArrayList.get(mSectionIndices[i]).getName().substring(0, 1);
				}
				return letters;
			}
		}

		@Override
		public int getCount() {
			return citystoresArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return citystoresArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View vi, ViewGroup parent) {
			// Inflates a fresh row per position; the address line joins address1, address2 and the
			// house number with spaces.
			vi = getLayoutInflater().inflate(R.layout.shop_lv_item, parent, false);
			TextView titleTextView = (TextView) vi.findViewById(R.id.shop_lv_item_tv_title);
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			titleTextView.setText(citystoresArrayList.get(position).getName());

			TextView subTitleTextView = (TextView) vi.findViewById(R.id.shop_lv_item_tv_address);
			subTitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			subTitleTextView
					.setText(citystoresArrayList.get(position).getAddress1() + " " + citystoresArrayList.get(position).getAddress2() + " " + citystoresArrayList.get(position).getAddressno());

			for (int i = 0; i < mSectionIndices.length; i++) {
				if (position == mSectionIndices[i]) {
					TextView textView = (TextView) vi.findViewById(R.id.shop_lv_item_tv_section);
					textView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					textView.setText(mSectionLetters[i]);
					textView.setVisibility(View.VISIBLE);
					break;
				}
			}
			return vi;
		}

		@Override
		public int getPositionForSection(int section) {
			// Clamps out-of-range sections as CityAdapter does, for example with starts [0, 4],
			// section 5 returns 4.
			if (section >= mSectionIndices.length) {
				section = mSectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			return mSectionIndices[section];
		}

		@Override
		public int getSectionForPosition(int position) {
			// With starts [0, 4], position 3 stops at index 1 and gives section 0; position 9
			// falls through to section 1.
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

		public void filter(String charText) {
			if (origincitystoresArrayList != null) {
				// Case-insensitive substring match on the store name; empty text restores the full
				// list.
				charText = charText.toLowerCase();
				citystoresArrayList.clear();
				if (charText.length() == 0) {
					citystoresArrayList.addAll(origincitystoresArrayList);
				} else {
					for (Stores rowItem : origincitystoresArrayList) {
						if (rowItem.getName().toLowerCase().contains(charText))
							citystoresArrayList.add(rowItem);
					}
				}
				// Rebuilt after every filter, including an empty result, before the list is told
				// to redraw.
				mSectionIndices = getSectionIndices();
				mSectionLetters = getSectionLetters();
				notifyDataSetChanged();
			}
		}
	}
}
