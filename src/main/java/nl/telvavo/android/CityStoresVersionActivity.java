/*
 * Lets the user pick a city and then one of its stores, saves the chosen store's details with
 * Utils.SaveUserInformation, and on submit starts SetRetailMode. Each request sets servicetype and
 * calls ValidateConnection. onTaskComplete, given true, starts the AsyncTask that servicetype
 * selects: GetCities, SetRetailMode, or GetCityStores for any other value. Both lists sit on one
 * screen, and listtype says which one shows, 1 for cities and 2 for stores. The indexes
 * cityselected and storesselected tie taps to the fetched lists that the adapters read.
 */
package nl.telvavo.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.entity.Cities;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.SortBasedOnName;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

public class CityStoresVersionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayList<Cities> citiesArrayList;
	private ListView citiesListView, storesListView;
	/**
	 * listtype is 1 while cities show and 2 while stores show; storesselected is the tapped row in
	 * citystoresArrayList, or -1 before any store tap.
	 */
	private int listtype = 1, cityselected, counter, storesselected = -1;
	private GetCities getCities;
	private CityAdapter cityAdapter;
	private GetCityStores getCityStores;
	private ArrayList<Stores> citystoresArrayList;
	private ShopAdapter shopAdapter; 
	private SetRetailMode setRetailMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_stores_version);
		showsubmit = true;
		header(getResources().getString(R.string.myplux));
		footer(5);
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onBackPressed() {
		// From the store list, back returns to the city list without finishing; the fetched stores
		// and the selection stay until the next city's fetch replaces them.
		if(listtype == 2) {				
			listtype = 1;
			header(getResources().getString(R.string.myplux));
			submitImageButton.setVisibility(View.INVISIBLE);
			citiesListView.setVisibility(ListView.VISIBLE);
			storesListView.setVisibility(ListView.GONE);			
		}
		else {
			finish();
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if(listtype == 1) {	
			cityselected = position;			
			// An empty servicetype matches neither named method in onTaskComplete, so it falls to
			// the last branch and fetches the stores for cityselected.
			servicetype = "";
			ValidateConnection(true);
		}
		else {
			storesselected = position;
			// Rows are rebuilt from storesselected, so the tick moves to the tapped row.
			shopAdapter.notifyDataSetChanged();			

			// The tapped store's site id, id, name and coordinates are all saved at once, before
			// submit, so the saved store follows the last tap.
			Utils.SaveUserInformation(getApplicationContext(),
					"siteid", citystoresArrayList.get(position).getSiteid());
			Utils.SaveUserInformation(getApplicationContext(),
					"storeid", citystoresArrayList.get(position).getId());
			Utils.SaveUserInformation(getApplicationContext(),
					"storename", citystoresArrayList.get(position).getName());
			Utils.SaveUserInformation(getApplicationContext(),
					"storelatitude", citystoresArrayList.get(position).getLatitude());
			Utils.SaveUserInformation(getApplicationContext(),
					"storelongitude", citystoresArrayList.get(position).getLongitude());
		
			// Submit is enabled here, after a store tap, so storesselected holds a row index when
			// the SETRETAILMODE branch of onTaskComplete reads it.
			submitImageButton.setEnabled(true);
			submitImageButton.setAlpha(1.0F);
		}		
	}

	@Override
	public void onClick(View v) {		
		// Submit always requests SETRETAILMODE; the store itself was already saved by the store
		// tap.
		servicetype = MethodName.SETRETAILMODE.getMethodName();
		ValidateConnection(true);
	}

	@Override
	public void onTaskComplete(Boolean result) {	
		if(result) {
			if(servicetype.equals(MethodName.GETCITIES.getMethodName())) {
				getCities = new GetCities();
				getCities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(servicetype.equals(MethodName.SETRETAILMODE.getMethodName())) {
				// siteid is saved again from the selected row just before the call, so it matches
				// the ticked store.
				Utils.SaveUserInformation(
						getApplicationContext(), "siteid",
						((citystoresArrayList.get(storesselected).getSiteid())));
				
				setRetailMode = new SetRetailMode();
				setRetailMode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}						
			else {
				getCityStores = new GetCityStores();
				getCityStores.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}			
		}
		else {
			// On a false result no task starts, so the progress dialog is removed here instead of
			// in a task's onPostExecute.
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}		
	}	

	private void findviewbyid() {
		citiesListView = (ListView)findViewById(R.id.city_stores_version_city_lv_item);
		storesListView = (ListView)findViewById(R.id.city_stores_version_shop_lv_item);
	}

	private void setup() {
		// Submit stays hidden while the city list shows, and the city fetch is the first request
		// made.
		submitImageButton.setVisibility(View.INVISIBLE);
		citiesListView.setOnItemClickListener(this);
		storesListView.setOnItemClickListener(this);
		submitImageButton.setOnClickListener(this);
		servicetype = MethodName.GETCITIES.getMethodName();
		ValidateConnection(true);
	}

	private class GetCityStores extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// This fetches up to 1000 stores matching the city's raw value and sorts them by
				// name. A failed fetch leaves the list null.
				citystoresArrayList = WebServices.getStores("0", "0", 1000, citiesArrayList.get(cityselected).getCity(), new JSONArray(), "0", false);
				Collections.sort(citystoresArrayList, new SortBasedOnName(new Stores()));				
			}
			catch (Exception ex) {ex.printStackTrace();}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {	
			Utils.removeProgressDialog();
			// If the list is null, the fetch failed: the city list stays on screen and the failure
			// is reported.
			if(citystoresArrayList != null) {		
				listtype = 2;

				citiesListView.setVisibility(ListView.GONE);
				storesListView.setVisibility(ListView.VISIBLE);
				header(getResources().getString(R.string.shop));
				// Every new store list starts with no tick and submit disabled, since no row of it
				// has been chosen yet.
				storesselected = -1;
				submitImageButton.setEnabled(false);
				submitImageButton.setAlpha(0.5F);
				shopAdapter = new ShopAdapter();
				storesListView.setAdapter(shopAdapter);				
			}			
			else {
				Utils.createDialog(CityStoresVersionActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}

	private class GetCities extends AsyncTask<Void, Void, Void> {
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				citiesArrayList = WebServices.getCities();				
				// Cities are sorted by name before any adapter reads them.
				Collections.sort(citiesArrayList, new SortBasedOnName(new Cities()));
			}
			catch (Exception e) {
				// A failed fetch starts another GetCities, up to MAX_ATTEMPTS in all. This one
				// still reaches onPostExecute and removes the progress dialog; the last one
				// reports the failure.
				if(attempt < MAX_ATTEMPTS) {
					getCities = new GetCities();
					getCities.attempt = attempt + 1;
					getCities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {	
			Utils.removeProgressDialog();
			if(citiesArrayList != null) {				
				cityAdapter = new CityAdapter();
				citiesListView.setAdapter(cityAdapter);				
			}			
			else if(attempt == MAX_ATTEMPTS) {
				Utils.createDialog(CityStoresVersionActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}

	private class CityAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v  = getLayoutInflater().inflate(R.layout.city_stores_version_lv_item, parent, false);

			TextView title = (TextView) v.findViewById(R.id.city_stores_version_lv_item_tv_title);
			title.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			String res = citiesArrayList.get(position).getCity();
			// The city is shown humanized, while GetCityStores sends the raw value to the server.
			res = Utils.humanize(res);
			title.setText(res);

			return v;
		}
	}

	private class ShopAdapter extends BaseAdapter {

		public ShopAdapter() {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v  = getLayoutInflater().inflate(R.layout.city_stores_version_lv_item, parent, false);

			TextView shoptext = (TextView) v.findViewById(R.id.city_stores_version_lv_item_tv_title);
			shoptext.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));			
			shoptext.setText(citystoresArrayList.get(position).getName());

			ImageView tickimage = (ImageView) v.findViewById(R.id.city_stores_version_lv_item_iv_tick);
			// Only the row at storesselected sets its tick visible; with -1 no row does, and other
			// rows keep the layout's own visibility for it.
			if(position == storesselected) {
				tickimage.setVisibility(ImageView.VISIBLE);
			}
			return v;
		}
	}

}
