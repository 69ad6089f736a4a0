/*
 * Lets the user pick a city from a server list, or type one in a header field, and saves it as the
 * "city" user setting. Loading starts in setup with ValidateConnection(true); onTaskComplete
 * starts GetCities only when passed true, and GetCities then attaches the header and the
 * CityAdapter. When the screen is opened with a "getgeolocation" extra, the chosen city is
 * geocoded with GetGeolocation, and latitude, longitude and a default-location flag are saved
 * before the screen closes. Each background task retries on an exception by starting a new
 * instance with attempt + 1, up to MAX_ATTEMPTS. Only the last attempt shows an error dialog.
 */
package nl.telvavo.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.entity.Cities;
import nl.telvavo.android.utilities.SortBasedOnName;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class ProfileCityActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * -1 until a row is tapped; otherwise a position in citiesArrayList.
     */
    private int cityselected = -1;
    private ArrayList<Cities> citiesArrayList;
    private ListView cityListView;
    /**
     * Result of the geocoding call. Element 0 is saved as latitude and element 1 as longitude.
     */
    private String[] geolocation;
    /**
     * Holds the most recent GetCities instance; a retry replaces it.
     */
    private GetCities getCities;
    /**
     * Holds the most recent GetGeolocation instance; a retry replaces it.
     */
    private GetGeolocation getGeolocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_city);
        header(getString(R.string.my_city));
        footer(5);
        isfinish = true;
        findviewbyid();
        setup();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has a header view, so item positions are shifted by one
        cityselected = position - 1;
        // The raw city name is stored, not the humanized text shown in the row.
        Utils.SaveUserInformation(getApplicationContext(), "city", citiesArrayList.get(cityselected).getCity());
        // Without the extra, the screen only sets MyProfileActivity.storeSettings and closes. With
        // it, the save waits for geocoding.
        if (getIntent().getStringExtra("getgeolocation") == null) {
            MyProfileActivity.storeSettings = true;
            finish();
        } else {
            Utils.createProgressDialog(ProfileCityActivity.this);
            getGeolocation = new GetGeolocation();
            getGeolocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onTaskComplete(Boolean result) {
        // true starts loading the city list. false shows the no-internet message and removes the
        // progress dialog.
        if (result) {
            getCities = new GetCities();
            getCities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showNoInternetMessage();
            Utils.removeProgressDialog();
        }

    }

    private void findviewbyid() {
        cityListView = (ListView) findViewById(R.id.profile_city_lv_item);
    }

    private void setup() {
        cityListView.setOnItemClickListener(this);
        // The city list loads only after the connection check, through onTaskComplete.
        ValidateConnection(true);
    }

    /**
     * Builds the free-text row shown above the city list; GetCities calls it only after the cities
     * have loaded.
     */
    private View header() {
        View view = getLayoutInflater().inflate(R.layout.profile_city_item_header, null);
        TextView otherCityTextView = (TextView) view.findViewById(R.id.profile_city_lv_item_header_tv_name);
        otherCityTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
        final EditText otherCityEditText = (EditText) view.findViewById(R.id.profile_city_lv_item_header_et_value);
        otherCityEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

        otherCityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {


                // Reacts to a hardware Enter key or to the keyboard's Done action. For an IME
                // action the event can be null, which is why it is checked first.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {


                    Utils.SaveUserInformation(getApplicationContext(), "city", otherCityEditText.getText().toString());

                    // Unlike onItemClick, this path geocodes only when the extra is non-null and
                    // non-empty.
                    if (getIntent() != null && getIntent().getStringExtra("getgeolocation") != null && getIntent().getStringExtra("getgeolocation").length() != 0) {
                        Utils.createProgressDialog(ProfileCityActivity.this);
                        getGeolocation = new GetGeolocation();
                        getGeolocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                        finish();
                }
                // Returning false leaves the default editor handling in place.
                return false;
            }
        });
        return view;
    }

    private class GetGeolocation extends AsyncTask<Void, Void, Void> {
        /**
         * 1 for the first run; a retry sets it on the new instance before executing it.
         */
        private int attempt = 1;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the city back from user settings, so the city must be saved before this
                // task starts.
                geolocation = WebServices.getGeoLocation(getApplicationContext(), Utils.RetrieveUserInformation(getApplicationContext(), "city"));
            } catch (Exception ex) {
                // A failure starts a fresh task with attempt + 1. This task's onPostExecute still
                // runs with no result, and stays silent unless attempt equals MAX_ATTEMPTS. With a
                // limit of 3, failed attempts 1 and 2 retry quietly, and a failed attempt 3 shows
                // the error.
                if (attempt < MAX_ATTEMPTS) {
                    getGeolocation = new GetGeolocation();
                    getGeolocation.attempt = attempt + 1;
                    getGeolocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.removeProgressDialog();
            // Coordinates are saved and the screen closes only when a result exists.
            if (geolocation != null) {
                Utils.SaveUserInformation(getApplicationContext(), "latitude", geolocation[0]);
                Utils.SaveUserInformation(getApplicationContext(), "longitude", geolocation[1]);
                Utils.SaveUserInformation(getApplicationContext(), "hasDefaultLocation", "1");
                finish();
            } else if (attempt == MAX_ATTEMPTS) {
                Utils.createDialog(ProfileCityActivity.this, getString(R.string.web_service_error), alertDialog);
            }
        }
    }


    /**
     * Fetches the city list and sorts it off the UI thread, retrying in the same way as
     * GetGeolocation.
     */
    private class GetCities extends AsyncTask<Void, Void, Void> {
        private int attempt = 1;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                citiesArrayList = WebServices.getCities();
                // Sorted in the background, so the adapter only ever sees the sorted list.
                Collections.sort(citiesArrayList, new SortBasedOnName(new Cities()));
            } catch (Exception ex) {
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
            if (citiesArrayList != null) {
                // The header goes in before setAdapter, as older ListView versions require.
                cityListView.addHeaderView(header());
                cityListView.setAdapter(new CityAdapter());
            } else if (attempt == MAX_ATTEMPTS) {
                Utils.createDialog(ProfileCityActivity.this, getString(R.string.web_service_error), alertDialog);
            }
        }
    }

    private class CityAdapter extends BaseAdapter {

        public CityAdapter() {

        }

        @Override
        public int getCount() {
            return citiesArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = getLayoutInflater().inflate(R.layout.profile_city_lv_item, parent, false);

            TextView cityName = (TextView) vi.findViewById(R.id.profile_city_lv_item_tv_name);
            cityName.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
            // Humanized for display only; onItemClick saves the unmodified name.
            cityName.setText(Utils.humanize(citiesArrayList.get(position).getCity()));

            return vi;
        }
    }
}
