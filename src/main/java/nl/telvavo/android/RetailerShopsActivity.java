/*
 * Lists the stores of one retailer, chosen by the abbreviation passed in ARGUMENT_RETAILER_SHORT,
 * and saves the store the user taps. Each resume validates the connection. When the location
 * client connects, setupViews finds that abbreviation in sitesArrayList, shows the retailer's logo
 * and starts GetStores. GetStores asks the web service for that site's stores near the last known
 * location, and the result is sorted by city and listed. An unknown abbreviation or an empty
 * result ends the screen with a toast, and a tap saves the store's details and starts
 * SetRetailMode.
 */
package nl.telvavo.android;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

public class RetailerShopsActivity extends LocationActivity{

	/**
	 * Intent extra key; its value is matched, ignoring case, against each site's abbreviation.
	 */
	public static final String ARGUMENT_RETAILER_SHORT = "ARGUMENT_RETAILER_SHORT";

	// Layout
	private ImageView logoImageView;
	private ListView shopsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retailer_shops);
		header(getResources().getString(R.string.activity_retailer_shops_title));
		initViews();
		isfinish = true;
	}
	
	/**
	 * Initialize the views that will be used
	 */
	public void initViews() {
		logoImageView = (ImageView)findViewById(R.id.activity_retailer_shops_logo_iv);
		shopsListView = (ListView)findViewById(R.id.activity_retailer_shops_lv);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ValidateConnection(false);
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		super.onConnected(dataBundle);
		// The location client connects on every resume, so the stores are fetched again, from the
		// last known location, each time the screen returns.
		setupViews();
	}
	
	
	/**
	 * Set the data on the views and initalize the actions
	 */
	public void setupViews() {
		shopsListView.setOnItemClickListener(new ShopClickListener());

		// Retrieve the short version of the website
		Bundle bundle = getIntent().getExtras();
		// Without extras or with an empty abbreviation nothing is loaded and the list stays empty.
		if (bundle != null) {
			String shortbrandname = bundle.getString(ARGUMENT_RETAILER_SHORT);
			if (!TextUtils.isEmpty(shortbrandname)) {
				// Fetch the correct retailer
				Sites retailer = null;
				// A linear search in which the first matching site wins; a null sitesArrayList
				// counts as no match.
				if (sitesArrayList != null) {
					for (Sites site : sitesArrayList) {
						if (site.getAbbreviation().equalsIgnoreCase(shortbrandname)) {
							retailer = site;
							break;
						}
					}
				}

				// Set data
				if (retailer != null) {
					imageLoader.DisplayImage(retailer.getCustomerthumburl(), logoImageView);
					// Stores are fetched by the matched site's id, not by the abbreviation.
					GetStores webservice = new GetStores(retailer.getId());
					webservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// No retailer matches the given code
					Toast.makeText(this, "Er is geen winkelversie beschikbaar met code " + shortbrandname, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

	/**
	 * Show a list with shops
	 * @param stores
	 */
	private void showStores(ArrayList<Stores> stores) {
		// Sorts in place by Stores.CityComparator. The old adapter is dropped first because
		// onConnected can run again and rebuild the list.
		Collections.sort(stores, Stores.CityComparator);
		shopsListView.setAdapter(null);
		StoreAdapter adapter = new StoreAdapter(this, stores);
		shopsListView.setAdapter(adapter);
	}

	private class GetStores extends AsyncTask<Void, Void, ArrayList<Stores>> {
		String siteId = "";

		public GetStores(String siteId){
			this.siteId = siteId;
		}

		@Override protected void onPreExecute(){
			Utils.createProgressDialog(RetailerShopsActivity.this);
		}

		@Override protected ArrayList<Stores> doInBackground(Void... params) {
			// Without a last location, the fixed coordinates below are sent instead. The distance,
			// an empty city, an empty JSONArray and false are sent on every call. The coordinates
			// go out as strings by concatenation, so 52.09179 becomes "52.09179".
			Location last = getLastLocation();
			double latitude = 52.09179;
			double longitude = 5.11457;
			int distance = 1410064407;
			String city = "";
			if (last != null) {
				latitude = last.getLatitude();
				longitude = last.getLongitude(); 
			}
			return WebServices.getStores(latitude+"", longitude+"", distance, city, new JSONArray(), siteId, false);
		}

		@Override protected void onPostExecute(ArrayList<Stores> result) {
			// A null or empty result removes the progress dialog, shows a toast and closes the
			// screen.
			if(result != null && result.size() != 0){
				showStores(result);
				Utils.removeProgressDialog();
			} else {
				Utils.removeProgressDialog();
				Toast.makeText(RetailerShopsActivity.this, "Er zijn geen winkels beschikbaar voor deze retailer", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private class StoreAdapter extends ArrayAdapter<Stores>{

		public StoreAdapter(Context context, List<Stores> objects){
			// The city TextView id makes super.getView inflate or reuse the row and fill that view
			// with the item's toString. getView then replaces that text with the city.
			super(context, R.layout.row_retailer_shop, R.id.row_retailer_shop_city_tv, objects);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent){
			View view = super.getView(position, convertView, parent);
			TextView city = (TextView)view.findViewById(R.id.row_retailer_shop_city_tv);
			TextView street = (TextView)view.findViewById(R.id.row_retailer_shop_street_tv);
			TextView distance = (TextView)view.findViewById(R.id.row_retailer_shop_distance_tv);

			Stores store = getItem(position);
			city.setText(store.getCity());
			city.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			street.setText(store.getAddress1()+" "+store.getAddress2()+" "+store.getAddressno());
			street.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			// Distance
			String distanceString = store.getShortDistance();
			// The distance text is set, with a " km" suffix, only when the store has a short
			// distance.
			if(!TextUtils.isEmpty(distanceString))
				distance.setText(store.getShortDistance()+" km");
			distance.setTypeface(Utils.createTypeface(getApplicationContext(), "light"));

			return view;
		}
	}

	private class ShopClickListener implements AdapterView.OnItemClickListener{

		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// The position indexes the adapter directly, because this list has no header view.
			StoreAdapter adapter = (StoreAdapter)parent.getAdapter();
			Stores store = adapter.getItem(position);

			// The store's site id, id, name and coordinates are saved as user information before
			// SetRetailMode starts.
			Utils.SaveUserInformation(getApplicationContext(), "siteid", store.getSiteid());
			Utils.SaveUserInformation(getApplicationContext(), "storeid", store.getId());
			Utils.SaveUserInformation(getApplicationContext(), "storename", store.getName());
			Utils.SaveUserInformation(getApplicationContext(), "storelatitude", store.getLatitude());
			Utils.SaveUserInformation(getApplicationContext(), "storelongitude", store.getLongitude());

			SetRetailMode webservice = new SetRetailMode();
			webservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
