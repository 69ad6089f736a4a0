/*
 * Shows discount folders as a paged grid of four per page and, on a second tab, a map with one
 * logo marker per store, opening WebviewActivity for a tapped folder or store. Folders come from a
 * chain: GetCategories, then GetFolders, each started from onTaskComplete according to
 * servicetype. Then sortFolders puts favourites first and loadData builds the pages. Stores are
 * fetched by GetStores only when the map tab is first opened; it drops stores with an expired
 * folder, builds a one-per-site list and starts one AddMapMarkers task per store to load a logo
 * and place its marker. The static foldersArrayList, markerselected and the index-aligned
 * storesArrayList and markerBitmap hold the state shared across these steps, and every date shown
 * is parsed from the digits between the last parentheses of an end-date string.
 */
package nl.telvavo.android;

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
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Folders;
import nl.telvavo.android.entity.ProductCategories;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.SortBasedOnName;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

/**
 * Acts as its own listener for clicks, grid items, pull-to-refresh, location client callbacks,
 * location updates and marker and camera events, so each callback below reads and writes the
 * activity's fields directly.
 */
public class DiscountFoldersActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<GridView>, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

	private LinearLayout sectionLinearLayout, listLinearLayout,
			mapcalloutLinearLayout, mapviewLinearLayout;
	private RelativeLayout folderContainerRelativeLayout, mapContainerRelativeLayout;
	private ImageButton mylocationImageButton;
	private Button listButton, mapButton;
	private ViewPager folderViewPager;
	private CirclePageIndicator folderPageIndicator;
	private PagerIndicatorAdapter pagerIndicatorAdapter;
	private String[] longdate;
	private GetFolders getFolders;
	private GetStores getStores;
	private GetCategories getCategories;
	/**
	 * storesArrayList stays null until GetStores succeeds, and a null value is what makes the map
	 * button fetch stores. filteredstoresArrayList holds one store per site and is what
	 * onItemClick and the callout tap index into.
	 */
	private ArrayList<Stores> storesArrayList, filteredstoresArrayList = new ArrayList<Stores>();
	/**
	 * Static so the list survives the finish-and-restart in onResume. After sortFolders it is the
	 * same object as favfoldersArrayList, and each entry's index is the view id that onClick's
	 * default case reads back.
	 */
	public static ArrayList<Folders> foldersArrayList = new ArrayList<Folders>();
	private ArrayList<Folders> favfoldersArrayList = new ArrayList<Folders>(), 
			stdfoldersArrayList = new ArrayList<Folders>();
	private ArrayList<ProductCategories> productCategoriesArrayList = new ArrayList<ProductCategories>();
	/**
	 * Every marker task created by GetStores, kept so onDestroy can cancel those still running.
	 */
	private ArrayList<AddMapMarkers> addMapMarkersArrayList = new ArrayList<AddMapMarkers>();
	private AddMapMarkers addMapMarkers;
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * simpleDateFormat (day name, day, month name) is used for the map callout and
	 * folderDateFormat (day-month) for the grid tiles; both format in the device's default locale.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"EEEE dd MMMM"), folderDateFormat = new SimpleDateFormat("dd-MM");
	private Date date;
	private ImageView mapImageView, foldersImageView;
	private TextView titleTextView, enddateTextView;
	/**
	 * One slot per entry of storesArrayList, filled by the AddMapMarkers task with the same index;
	 * a slot stays null when no site matches or the logo cannot be loaded.
	 */
	private Bitmap[] markerBitmap;
	private GoogleMap mMap;
	private LocationClient mLocationClient;
	/**
	 * High-accuracy updates every 3000 ms, with delivery accepted as often as once per 16 ms.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(3000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Index into storesArrayList of the store whose marker was last matched; it stays 0 until a
	 * marker tap matches a store.
	 */
	private int markerselected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_folder);
		header(getResources().getString(R.string.discount_folder));
		footer(1);

		isfinish = true;

		// find view by id
		findviewbyid();

		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The reload extra stays true only until GetCategories finishes, which clears it on this
		// same intent.
		Boolean onReload = getIntent().getBooleanExtra("reload", false);
		
		setUpMapIfNeeded();
		setUpLocationClientIfNeeded();
		// Connecting here and disconnecting in onPause keeps location updates to the time the
		// activity is in the foreground; onConnected starts the requests.
		mLocationClient.connect();
		
		// The fetch chain runs only when a reload is requested and fillcitywithmessage() returns
		// true; otherwise the folders already held in the static list are shown.
		if (fillcitywithmessage() && onReload) {
			// get categories
			servicetype = MethodName.GETCATEGORIES.getMethodName();
			ValidateConnection(true);
		} else {
			// The onBack extra is set only by the restart below, so a plain resume first restarts
			// the activity and the restarted instance rebuilds the pager here.
			if(getIntent().getBooleanExtra("onBack", false)) {
				// sort folders
				sortFolders();

				// Cleared so that the next resume of this instance goes through the restart branch
				// again.
				getIntent().putExtra("onBack", false);
							
				// A fresh adapter must exist before loadData, which hands its pages to
				// pagerIndicatorAdapter.
				pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager());
				folderViewPager.setAdapter(pagerIndicatorAdapter);
				// Keeps up to five pages on each side of the current one alive, so swiping back
				// does not recreate their fragments.
				folderViewPager.setOffscreenPageLimit(5);
				folderPageIndicator.setViewPager(folderViewPager);
				
				// load data
				loadData();
			} else {
				// Restarts with the same intent marked onBack; the static folder list is held
				// across finish() and set back, so the new instance takes the onBack branch and
				// shows these folders without fetching.
				ArrayList<Folders> tempfoldersArrayList = foldersArrayList;
				final Intent intent = getIntent();
				finish();
				foldersArrayList = tempfoldersArrayList;
				intent.putExtra("onBack", true);
				startActivity(intent);
			}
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
	public void onDestroy() {
		super.onDestroy();
		// Cancels marker tasks still running; a cancelled AsyncTask does not reach onPostExecute,
		// so no marker is added after the activity is gone.
		for(int i = 0; i < addMapMarkersArrayList.size(); i++) {
			if (addMapMarkersArrayList.get(i).getStatus() == AsyncTask.Status.RUNNING) {
				addMapMarkersArrayList.get(i).cancel(true);
			}
		}
		
		addMapMarkers = null;
		
		if(getStores != null) {
			if(!getStores.isCancelled()) {
				getStores.cancel(true);
			}
		}

		// Recycling stops at the first null slot: for slots [bitmap, bitmap, null, bitmap] only
		// the first two are recycled.
		if(markerBitmap != null) {
			for(int i = 0; i < markerBitmap.length; i++) {
				if(markerBitmap[i] != null) {
					markerBitmap[i].recycle();
				} else {
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// List tab: the map container goes GONE so the grid takes its space.
			case R.id.listandmap_btn_list: {
				listLinearLayout.setVisibility(View.VISIBLE);
				mapContainerRelativeLayout.setVisibility(View.GONE);
	
				listButton.setSelected(true);
				mapButton.setSelected(false);
				sectionLinearLayout.setBackgroundColor(Color.WHITE);
			}
				break;
			case R.id.listandmap_btn_map: {
				listLinearLayout.setVisibility(View.GONE);
				mapContainerRelativeLayout.setVisibility(View.VISIBLE);
	
				listButton.setSelected(false);
				mapButton.setSelected(true);
				// semi-transparent black
				sectionLinearLayout.setBackgroundColor(0x80000000);
	
				// The camera moves only when Play services are available. A non-zero camlatitude
				// means onCameraChange has recorded a position, which is restored with its zoom;
				// otherwise the map centres on latitude and longitude at zoom 12.
				if (GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
					if (camlatitude != 0) {
						mMap.moveCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition(new LatLng(
												camlatitude, camlongitude),
												zoomLevel, 0, 0)));
					} else {
						mMap.moveCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition(new LatLng(
												latitude, longitude), 12, 0, 0)));
					}					
				}
				
				// Stores are fetched once: a successful GetStores sets storesArrayList, so later
				// map taps skip this request.
				if (storesArrayList == null) {
					servicetype = MethodName.GETSTORES.getMethodName();
					ValidateConnection(true);
				}
			}
				break;
			// Recentres on latitude and longitude, which onLocationChanged may have replaced with
			// the saved store's coordinates, keeps the current zoom and hides the open callout.
			case R.id.discount_folder_ib_mylocation: {
				mMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(new LatLng(
										latitude, longitude), mMap
										.getCameraPosition().zoom, 0, 0)));
				mapImageView.setVisibility(View.INVISIBLE);
				mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
			}
				break;
			// Any other click comes from a folder tile, whose id loadData set to the folder's
			// index, so v.getId() indexes foldersArrayList directly; the folder also reaches
			// WebviewActivity through its static field.
			default: {
				Intent intent = new Intent(getApplicationContext(),
						WebviewActivity.class);
				WebviewActivity.folders = foldersArrayList.get(v.getId());
				intent.putExtra("id", foldersArrayList.get(v.getId()).getId());
				intent.putExtra("folderTitle", foldersArrayList.get(v.getId())
						.getTitle());
				intent.putExtra("folderDate", foldersArrayList.get(v.getId())
						.getEnddate());
				startActivity(intent);
			}
				break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// position indexes filteredstoresArrayList and that store's first folder supplies the id,
		// so each store here needs at least one folder.
		WebviewActivity.stores = filteredstoresArrayList.get(position);

		Intent intent = new Intent(getApplicationContext(),
				WebviewActivity.class);
		intent.putExtra("id", filteredstoresArrayList
				.get(position).getFoldersArrayList().get(0).getId());
		startActivity(intent);
	}
	
    @Override
    public void onLocationChanged(Location location) {
    	// The passed location is not used; the client's last known location is read instead, and a
    	// null result leaves latitude and longitude unchanged.
    	if (mLocationClient != null && mLocationClient.isConnected()) {
    		Location currentLocation = mLocationClient.getLastLocation();
    		if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                
                // The device coordinates are saved before any override, so the stored values hold
                // the device position while the fields may hold a store's.
                Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(latitude));
                Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(longitude));
                
        		// With a saved siteid the fields take the saved store coordinates instead; these
        		// pass through Float.parseFloat, so they carry only float precision.
        		if(!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals("")) {
        			latitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelatitude"));
        			longitude = Float.parseFloat(Utils.RetrieveUserInformation(getApplicationContext(), "storelongitude"));
        		}
    		}
    	} else {
    		// Without a connected client the fields fall back to fixed coordinates.
    		latitude = 52.091790;
    		longitude = 5.114570;
    	}
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectioresult) {

	}

	@Override
	public void onConnected(Bundle bundle) {
		// Starts updates with REQUEST once connected; they stop when onPause disconnects the
		// client.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {

	}
	
	@Override
	public void onCameraChange(CameraPosition camera) {
		// Records the latest camera so the map button can restore it there, where a camlatitude of
		// 0 is taken as no position recorded.
		camlatitude = camera.target.latitude;
		camlongitude = camera.target.longitude;
		zoomLevel = camera.zoom;
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Finds the store whose coordinates, formatted with LatLng.toString(), equal the snippet
		// addMarker stored on the marker; the first matching store wins when two share a position.
		for (int i = 0; i < storesArrayList.size(); i++) {
			final LatLng latLng = new LatLng(Double
					.parseDouble(storesArrayList.get(i).getLatitude()),
					Double.parseDouble(storesArrayList.get(i).getLongitude()));
			final int index = i;
			if (marker.getSnippet().equals(latLng.toString())) {
				markerselected = index;

				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(Double.parseDouble(storesArrayList.get(index).getLatitude()), Double.parseDouble(storesArrayList.get(index).getLongitude())), 12, 0, 0)));
				}
				
				// The marker's screen position is computed on the next layout pass, after the
				// camera move; the listener removes itself so it runs once per tap.
				final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
				if (mapView.getViewTreeObserver().isAlive()) {
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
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
		// Runs even when no store matched, and then shows the callout for the previous
		// markerselected.
		setupmapcallout();
		// Returning true consumes the tap, so the map neither centres on the marker nor opens its
		// own info window.
		return true;
	}

	@Override
	public void onTaskComplete(Boolean internetconnection) {
		if (internetconnection) {
			if (servicetype.equals(MethodName.GETSTORES.getMethodName())) {
				getStores = new GetStores();
				getStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype.equals(MethodName.GETFOLDERS.getMethodName())) {
				getFolders = new GetFolders();
				getFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype.equals(MethodName.GETCATEGORIES.getMethodName())) {
				getCategories = new GetCategories();
				getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// No connection: the progress dialog is removed here because no task will remove it.
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	private void findviewbyid() {
		sectionLinearLayout = (LinearLayout) findViewById(R.id.discount_folders_ll_section);
		listLinearLayout = (LinearLayout) findViewById(R.id.discount_folders_ll_gv);
		mapContainerRelativeLayout = (RelativeLayout) findViewById(R.id.discount_folders_ll_map);
		listButton = (Button) findViewById(R.id.listandmap_btn_list);
		mapButton = (Button) findViewById(R.id.listandmap_btn_map);
		mapcalloutLinearLayout = (LinearLayout) findViewById(R.id.discount_folder_rl_mapcallout);
		mylocationImageButton = (ImageButton) findViewById(R.id.discount_folder_ib_mylocation);
		folderViewPager = (ViewPager) findViewById(R.id.folder_vp);
		folderPageIndicator = (CirclePageIndicator) findViewById(R.id.folder_pi);
		folderContainerRelativeLayout = (RelativeLayout) findViewById(R.id.folder_rl);

		// map call out
		mapcallout();
	}

	/**
	 * Must run after findviewbyid, since it uses the views bound there.
	 */
	private void setup() {
		listButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		mylocationImageButton.setOnClickListener(this);
		listButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_purple));
		mapButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_purple));
		listButton.setTypeface(Utils.createTypeface(getApplicationContext(),"bold"));
		mapButton.setTypeface(Utils.createTypeface(getApplicationContext(),"bold"));

		listButton.setSelected(true);
		sectionLinearLayout.setBackgroundColor(Color.WHITE);
		// The map container starts INVISIBLE; the list and map buttons later switch it between
		// GONE and VISIBLE.
		mapContainerRelativeLayout.setVisibility(View.INVISIBLE);

		// vewpagerindicator setup
		final float density = displayMetrics.density;
		folderPageIndicator.setPageColor(Color.GRAY);
		folderPageIndicator.setFillColor(Color.parseColor(getString(R.color.blue)));
		folderPageIndicator.setStrokeColor(Color.parseColor(getString(R.color.light_grey)));
		// Stroke width is 2 dp in pixels, for example 4 px at density 2.0.
		folderPageIndicator.setStrokeWidth(2 * density);

		if(Utils.isTablet(getApplicationContext())) {
			// On tablets the folder container gets a fixed height of 850 pixels, not scaled by
			// density.
			folderContainerRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 850));
		}
	}

	/**
	 * Builds one page view per four folders, giving each tile the folder at index post and using
	 * post as the tile's view id for onClick. For 10 folders the loop runs for i = 0, 4, 8, making
	 * three pages, and the third page fills only tiles 1 and 2 with folders 8 and 9, leaving tiles
	 * 3 and 4 as inflated. pagerIndicatorAdapter must exist before this runs.
	 */
	private void loadData() {
		int post = 0;
		final ArrayList<View> views = new ArrayList<View>();

		// i only counts pages; post carries the folder index across slots and pages, so after each
		// page post equals i + 4 or the list size.
		for (int i = 0; i < foldersArrayList.size(); i = i + 4) {
			final View view = this.getLayoutInflater().inflate(
					R.layout.discount_folders_gv_item, null);
			if (post < foldersArrayList.size()) {
				final RelativeLayout folderView1 = (RelativeLayout) view.findViewById(R.id.discount_folders_1);
				folderView1.setId(post);
				folderView1.setOnClickListener(this);

				final ImageView productImageView1 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_product), 
						favouriteImageView1 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_favourite);
				final TextView titleTextView1 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_title),
						enddateTextView1 = (TextView)view.findViewById(R.id.discount_folders_gv_item_tv_enddate);
				titleTextView1.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				enddateTextView1.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
				imageLoader.DisplayDetailedImage(foldersArrayList.get(post).getThumbnailurl(), productImageView1);
				titleTextView1.setText(foldersArrayList.get(post).getTitle());
				String enddate = foldersArrayList.get(post).getEnddate();
				// The end date is the text between the last '(' and the last ')', read as epoch
				// milliseconds: for "x(1234)y" that is 1234. A string without ')' makes substring
				// throw.
				String newenddate = enddate.substring(
						enddate.lastIndexOf("(") + 1,
						enddate.lastIndexOf(")"));
				date = new Date(Long.parseLong(newenddate));
				enddateTextView1.setText(getString(R.string.flyer_content)
						+ " " + folderDateFormat.format(date));

				// The favourite badge is only made visible here, never hidden, so a tile otherwise
				// keeps the layout's default.
				if(DatabaseHelper.IsFavouriteFolder(foldersArrayList.get(post).getId())) {
					favouriteImageView1.setVisibility(View.VISIBLE);
				}
				
				post += 1;
			}

			if (post < foldersArrayList.size()) {
				final RelativeLayout folderView2 = (RelativeLayout) view.findViewById(R.id.discount_folders_2);
				folderView2.setId(post);
				folderView2.setOnClickListener(this);

				final ImageView productImageView2 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_product2);
				final ImageView favouriteImageView2 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_favourite2);
				final TextView titleTextView2 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_title2);
				final TextView enddateTextView2 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_enddate2);
				titleTextView2.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				enddateTextView2.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
				imageLoader.DisplayDetailedImage(foldersArrayList.get(post).getThumbnailurl(), productImageView2);
				titleTextView2.setText(foldersArrayList.get(post).getTitle());
				String enddate = foldersArrayList.get(post).getEnddate();
				String newenddate = enddate.substring(enddate.lastIndexOf("(") + 1, enddate.lastIndexOf(")"));
				date = new Date(Long.parseLong(newenddate));
				enddateTextView2.setText(getString(R.string.flyer_content) + " " + folderDateFormat.format(date));
				
				if(DatabaseHelper.IsFavouriteFolder(foldersArrayList.get(post).getId())) {
					favouriteImageView2.setVisibility(View.VISIBLE);
				}
				
				post += 1;
			}
			if (post < foldersArrayList.size()) {
				final RelativeLayout folderView3 = (RelativeLayout) view.findViewById(R.id.discount_folders_3);
				folderView3.setId(post);
				folderView3.setOnClickListener(this);

				final ImageView productImageView3 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_product3);
				final ImageView favouriteImageView3 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_favourite3);
				final TextView titleTextView3 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_title3);
				final TextView enddateTextView3 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_enddate3);
				titleTextView3.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				enddateTextView3.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
				imageLoader.DisplayDetailedImage(foldersArrayList.get(post).getThumbnailurl(), productImageView3);
				titleTextView3.setText(foldersArrayList.get(post).getTitle());
				String enddate = foldersArrayList.get(post).getEnddate();
				String newenddate = enddate.substring(enddate.lastIndexOf("(") + 1, enddate.lastIndexOf(")"));
				date = new Date(Long.parseLong(newenddate));
				enddateTextView3.setText(getString(R.string.flyer_content) + " " + folderDateFormat.format(date));

				if(DatabaseHelper.IsFavouriteFolder(foldersArrayList.get(post).getId())) {
					favouriteImageView3.setVisibility(View.VISIBLE);
				}
				
				post += 1;
			}
			if (post < foldersArrayList.size()) {
				final RelativeLayout folderView4 = (RelativeLayout) view.findViewById(R.id.discount_folders_4);
				folderView4.setId(post);
				folderView4.setOnClickListener(this);

				final ImageView productImageView4 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_product4);
				final ImageView favouriteImageView4 = (ImageView) view.findViewById(R.id.discount_folders_gv_item_iv_favourite4);
				final TextView titleTextView4 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_title4);
				final TextView enddateTextView4 = (TextView) view.findViewById(R.id.discount_folders_gv_item_tv_enddate4);
				titleTextView4.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				enddateTextView4.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
				imageLoader.DisplayDetailedImage(foldersArrayList.get(post).getThumbnailurl(), productImageView4);
				titleTextView4.setText(foldersArrayList.get(post).getTitle());
				String enddate = foldersArrayList.get(post).getEnddate();
				String newenddate = enddate.substring(enddate.lastIndexOf("(") + 1, enddate.lastIndexOf(")"));
				date = new Date(Long.parseLong(newenddate));
				enddateTextView4.setText(getString(R.string.flyer_content) + " " + folderDateFormat.format(date));

				if(DatabaseHelper.IsFavouriteFolder(foldersArrayList.get(post).getId())) {
					favouriteImageView4.setVisibility(View.VISIBLE);
				}
				
				post += 1;
			}
			views.add(view);
		}
		// The pager only learns of the new list through notifyDataSetChanged, which must follow
		// setView.
		pagerIndicatorAdapter.setView(views);
		pagerIndicatorAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reorders the static list with favourites first, each group in Folders' natural order:
	 * favourites A and C with non-favourite B give [A, C, B] when A sorts before C. Each group is
	 * re-sorted after every add, which leaves it sorted when its loop ends. Runs on the GetFolders
	 * background thread as well as on the main thread from onResume.
	 */
	private void sortFolders() {
		favfoldersArrayList = new ArrayList<Folders>();
		stdfoldersArrayList = new ArrayList<Folders>();
		
		for(int i = 0; i < foldersArrayList.size(); i++) {
			if(DatabaseHelper.IsFavouriteFolder(foldersArrayList.get(i).getId())) {
				favfoldersArrayList.add(foldersArrayList.get(i));
				Collections.sort(favfoldersArrayList);
			}
		}
		for(int i = 0; i < foldersArrayList.size(); i++) {
			if(!DatabaseHelper.IsFavouriteFolder(foldersArrayList.get(i).getId())) {
				stdfoldersArrayList.add(foldersArrayList.get(i));
				Collections.sort(stdfoldersArrayList);
			}
		}
		
		// From here foldersArrayList and favfoldersArrayList are one object, so the appends below
		// also grow favfoldersArrayList.
		foldersArrayList = favfoldersArrayList;
		
		for(int i = 0; i < stdfoldersArrayList.size(); i++) {
			// The check repeats the one used to fill stdfoldersArrayList, so each non-favourite is
			// appended unless its favourite status changed in between.
			if(!DatabaseHelper.IsFavouriteFolder(stdfoldersArrayList.get(i).getId())) {
				foldersArrayList.add(stdfoldersArrayList.get(i));
			}
		}
	}

	/**
	 * Obtains the map from the fragment only once and turns off the my-location layer, its button
	 * and the zoom controls, while the marker and camera listeners are set again on each call.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				mMap.setMyLocationEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
		}
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
	}

	/**
	 * Creates the client once, with this activity as both connection and failure callback;
	 * onResume connects it each time.
	 */
	private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getApplicationContext(), this, this);
        }
    }
	
	/**
	 * Binds the callout's views once from findviewbyid; setupmapcallout fills them for each tapped
	 * marker.
	 */
	private void mapcallout() {
		mapviewLinearLayout = (LinearLayout)findViewById(R.id.discount_folder_map_view_ll_parent);
		mapImageView = (ImageView)findViewById(R.id.discount_folder_iv_map);
		foldersImageView = (ImageView)findViewById(R.id.discount_folders_map_view_iv_folder);
		titleTextView = (TextView)findViewById(R.id.discount_folders_map_view_tv_name);
		enddateTextView = (TextView)findViewById(R.id.discount_folders_map_view_tv_enddate);
	}

	/**
	 * Fills the callout from the first folder of storesArrayList[markerselected], so the selected
	 * store needs at least one folder whose end date has the parenthesised millisecond form.
	 */
	private void setupmapcallout() {
		mapcalloutLinearLayout.setVisibility(View.VISIBLE);
		mapImageView.setVisibility(View.VISIBLE);
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		enddateTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		
		titleTextView.setText(storesArrayList.get(markerselected).getFoldersArrayList().get(0).getTitle());
		String enddate = storesArrayList.get(markerselected).getFoldersArrayList().get(0).getEnddate();
		String newenddate = enddate.substring(enddate.lastIndexOf("(") + 1,enddate.lastIndexOf(")"));
		date = new Date(Long.parseLong(newenddate));
		enddateTextView.setText(getString(R.string.flyer_content) + " " + simpleDateFormat.format(date));

		if(storesArrayList.get(markerselected).getFoldersArrayList().get(0).getThumbnailurl() != null) {
			foldersImageView.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(storesArrayList.get(markerselected).getFoldersArrayList().get(0).getThumbnailurl(), foldersImageView);
		} else {
			// Without a thumbnail URL the image is hidden but keeps its space.
			foldersImageView.setVisibility(View.INVISIBLE);
		}

		// Puts the callout a twentieth of the screen width from each side, with its top at 2/5 of
		// the height minus 80 dp minus a thirteenth of the height. On 1080 x 1920 with 80 dp as
		// 240 px that gives 54 px sides and 768 - 240 - 147 = 381 px top.
		final RelativeLayout.LayoutParams mapcalloutParams = (RelativeLayout.LayoutParams) mapcalloutLinearLayout
				.getLayoutParams();
		// left, top, right, bottom
		mapcalloutParams.setMargins((displayMetrics.widthPixels / 20),
				(displayMetrics.heightPixels * 2 / 5) - Utils.getPixelsFromDp(getApplicationContext(), 80) - (displayMetrics.heightPixels / 13), displayMetrics.widthPixels / 20, 0);
		mapcalloutLinearLayout.setLayoutParams(mapcalloutParams);
		// The listener is replaced on each marker tap and reads markerselected when tapped, not
		// when set.
		mapviewLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for(int i = 0 ; i < filteredstoresArrayList.size(); i++) {
					// Links the selected store to its entry in the filtered list by first folder
					// id, and without a match the tap does nothing. The folder id sent comes from
					// the filtered entry, while WebviewActivity.stores gets the selected store and
					// WebviewActivity.folders its first folder, which the page keeps once stores
					// is cleared.
					if(filteredstoresArrayList.get(i).getFoldersArrayList().get(0).getId().equals(storesArrayList.get(markerselected).getFoldersArrayList().get(0).getId())) {
						WebviewActivity.stores = storesArrayList.get(markerselected);
						WebviewActivity.folders = WebviewActivity.stores.getFoldersArrayList().get(0);

						Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
						intent.putExtra("id", filteredstoresArrayList.get(i).getFoldersArrayList().get(0).getId());
						startActivity(intent);
						break;
					}
				}
			}
		});
		
		// Any touch on the overlay image hides it and the callout, and returning false leaves the
		// touch to be handled further.
		mapImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mapImageView.setVisibility(View.INVISIBLE);
				mapcalloutLinearLayout.setVisibility(View.INVISIBLE);
				
				return false;
			}
		});
	}
	
	/**
	 * A null bitmap means no marker, so a store whose logo did not load cannot be tapped. The
	 * snippet carries the LatLng text that onMarkerClick matches, and any exception from the map
	 * is printed and dropped.
	 */
	private void addMarker(LatLng latlng, Bitmap markerbitmap) {
		if(markerbitmap != null) {
			try {
				mMap.addMarker(new MarkerOptions().position(latlng)
						.snippet(latlng.toString())
						.icon(BitmapDescriptorFactory.fromBitmap(markerbitmap)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Async Tasks
	 */
	private class GetFolders extends AsyncTask<Void, Void, Void> {

		/**
		 * Set when fetching or sorting threw; onPostExecute then shows the web service error and
		 * leaves the pager as it was.
		 */
		private boolean failed;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				final String siteId = Utils.RetrieveUserInformation(
						getApplicationContext(), "siteid");
				
				if (!TextUtils.isEmpty(siteId)) {
					final ArrayList<Integer> categoriesArrayList = new ArrayList<Integer>();
					
					// When sitesArrayList is null or holds no matching site, categoryId stays
					// null, equalsIgnoreCase(null) is false for every category, and the request
					// lists them all.
					String categoryId = null;
					if(sitesArrayList != null) {
						for(Sites sites : sitesArrayList) {
							if(sites.getId().equalsIgnoreCase(siteId)) {
								categoryId = sites.getCategoryId();
								break;
							}
						}
					}
					
					// exclude every category except the one of the selected site
					for (ProductCategories productCategories : productCategoriesArrayList) {
						if(!productCategories.getId().equalsIgnoreCase(categoryId)) {
							// Category ids must be numeric. parseInt throws otherwise, and the
							// outer catch leaves foldersArrayList as it was and has it reported.
							categoriesArrayList.add(Integer.parseInt(productCategories.getId()));
						}
					}

					foldersArrayList = WebServices.getFolders(new JSONArray(categoriesArrayList));
				} else {
					// Without a saved site the request sends an empty array.
					foldersArrayList = WebServices.getFolders(new JSONArray());
				}
				// Sorting here puts the favourites-first order in place before onPostExecute
				// builds the pages.
				sortFolders();
			} catch (Exception ex) {
				ex.printStackTrace();
				failed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			if (failed) {
				Utils.createDialog(DiscountFoldersActivity.this, getString(R.string.web_service_error), alertDialog);
				return;
			}
			// More than one folder fills the pager; exactly one opens it directly in
			// WebviewActivity and finishes this activity; zero leaves the screen unchanged.
			if (foldersArrayList != null & foldersArrayList.size() > 1) {
					pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager());
					folderViewPager.setAdapter(pagerIndicatorAdapter);
					folderViewPager.setOffscreenPageLimit(5);
					folderPageIndicator.setViewPager(folderViewPager);

					// loading data from here
					loadData();
			} else if (foldersArrayList.size() == 1) {
				Intent intent = new Intent(
						getApplicationContext(),
						WebviewActivity.class);
				WebviewActivity.folders = foldersArrayList.get(0);
				intent.putExtra("id", foldersArrayList.get(0)
						.getId());
				intent.putExtra("folderTitle",
						foldersArrayList.get(0).getTitle());
				intent.putExtra("folderDate",
						foldersArrayList.get(0).getEnddate());
				startActivity(intent);
				finish();
			}	
		}
	}

	/**
	 * Loads the marker logo for the store at index: it finds the site whose id equals the store's
	 * siteid, decodes that site's map logo from the file cache and, when decoding gives null,
	 * falls back to getBitmap with the same file and URL. The result goes to markerBitmap[index],
	 * which GetStores allocates before starting any task, and onPostExecute places the marker on
	 * the main thread.
	 */
	private class AddMapMarkers extends AsyncTask<Void, Void, Void> {

		private int index;

		public AddMapMarkers(int index) {
			this.index = index;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (storesArrayList != null && sitesArrayList != null) {
					for(int i = 0; i < sitesArrayList.size(); i++) {
						if (storesArrayList.get(index).getSiteid()
								.equals(sitesArrayList.get(i).getId())) {
							final File f = fileCache.getFile(sitesArrayList.get(i).getMaplogourl());
							final Bitmap decodedBitmap = decodeFile(f);

							if (decodedBitmap != null) {
								markerBitmap[index] = decodedBitmap;
							} else {
								markerBitmap[index] = getBitmap(f, sitesArrayList.get(i).getMaplogourl());
							}
							// Only the first matching site is used; with no match the slot stays
							// null and addMarker skips it.
							break;
						}
					}
				}
			} catch (Exception ex) {
				// Any failure leaves the slot null, so that store gets no marker.
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			addMarker(new LatLng(Double
					.parseDouble(storesArrayList.get(index).getLatitude()),
					Double.parseDouble(storesArrayList.get(index)
							.getLongitude())), markerBitmap[index]);
		}
	}

	private class GetStores extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends latitude and longitude as text, which may be the saved store's coordinates
				// rather than the device's.
				storesArrayList = WebServices.getStores(String
						.valueOf(latitude), String.valueOf(longitude), 100000,
						"", new JSONArray(), "0", true);

				// Sorted by name here; the list is sorted again with the "siteid" option after
				// expired stores are dropped.
				Collections.sort(storesArrayList, new SortBasedOnName(
						new Stores()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			// A failed request leaves storesArrayList null, so the next map open asks again.
			if (storesArrayList == null) {
				Utils.createDialog(DiscountFoldersActivity.this, getString(R.string.web_service_error), alertDialog);
				return;
			}
			// drop stores that have an expired folder
			for(int i = 0; i < storesArrayList.size(); i++) {
				for(int j = 0; j < storesArrayList.get(i).getFoldersArrayList().size(); j++) {
					String enddate = storesArrayList.get(i).getFoldersArrayList().get(j).getEnddate();
					String newenddate = enddate.substring(enddate.lastIndexOf("(") + 1,enddate.lastIndexOf(")"));
					Long endDate = Long.parseLong(newenddate);
					if(endDate < System.currentTimeMillis()) {
						// i-- makes the next pass re-read index i, which now holds the store that
						// followed the removed one: for [S0, S1 expired, S2], S2 is checked at
						// index 1. One expired folder is enough to drop the whole store.
						storesArrayList.remove(i);
						i--;
						break;
					}
				}
			}
			Collections.sort(storesArrayList, new SortBasedOnName(new Stores(), "siteid"));

			// keep one store per site
			if (storesArrayList.size() > 0) {
				filteredstoresArrayList.add(storesArrayList.get(0));
				String siteid = storesArrayList.get(0).getSiteid();
				// Only the first store of each run of equal siteids is kept, so siteids [a, a, b]
				// keep the stores at 0 and 2; this depends on the preceding sort placing each
				// site's stores next to each other.
				for (int i = 1; i < storesArrayList.size(); i++) {
					if (!siteid.equals(storesArrayList.get(i).getSiteid())) {
						siteid = storesArrayList.get(i).getSiteid();
						filteredstoresArrayList.add(storesArrayList.get(i));
					}
				}
			}
			// Sized to all remaining stores, not only the filtered ones, so every unexpired store
			// gets a task and a slot.
			markerBitmap = new Bitmap[storesArrayList.size()];

			// All tasks are created before any starts, and execute() queues them on AsyncTask's
			// default executor; an OutOfMemoryError stops creating or starting tasks and is
			// ignored.
			try {
				for (int i = 0; i < storesArrayList.size(); i++) {
					addMapMarkers = new AddMapMarkers(i);
					addMapMarkersArrayList.add(addMapMarkers);
				}
				for (int i = 0; i < addMapMarkersArrayList.size(); i++) {
					addMapMarkersArrayList.get(i).execute();
				}
			} catch (OutOfMemoryError e) {
			}
		}
	}

	private class GetCategories extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// On failure the previous list stays, empty before the first success, which makes
				// GetFolders send an empty exclusion array.
				productCategoriesArrayList = WebServices.getCategories(0, "", true, "Name");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Always moves on to the folders, even when categories failed, and clears reload so a
			// later resume does not repeat the chain.
			servicetype = MethodName.GETFOLDERS.getMethodName();
			getIntent().putExtra("reload", false);
			ValidateConnection(true);
		}
	}
	
	/**
	 * Wraps each page view in a fragment from ProductReviewActivity.ViewFragment; the page count
	 * is the size of the list set through setView.
	 */
	private class PagerIndicatorAdapter extends FragmentPagerAdapter {

		private ArrayList<View> viewcontent = new ArrayList<View>();

		public PagerIndicatorAdapter(FragmentManager fm) {
			super(fm);
			// Also resets longdate to the size filteredstoresArrayList has when the adapter is
			// built.
			longdate = new String[filteredstoresArrayList.size()];
		}

		@Override
		public Fragment getItem(int position) {
			return ProductReviewActivity.ViewFragment.newInstance(viewcontent.get(position));
		}

		@Override
		public int getCount() {
			return viewcontent.size();
		}

		public void setView(ArrayList<View> view) {
			viewcontent = view;
		}
	}
}
