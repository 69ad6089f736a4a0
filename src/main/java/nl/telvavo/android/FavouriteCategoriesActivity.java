/*
 * Shows product categories with a check box each and sends the user's changes to the server: an
 * unticked category is excluded and a ticked one included again. setup requests the category fetch
 * through ValidateConnection. onTaskComplete, given true, starts GetCategories or, after a toggle,
 * the save and remove tasks for whichever id arrays are non-empty. Toggles fill excludedJsonArray
 * and includedJsonArray, the two tasks send them, and each array is replaced by an empty one only
 * after its call succeeds. Each of the three tasks retries up to MAX_ATTEMPTS before showing a
 * web-service error dialog.
 */
package nl.telvavo.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.telvavo.android.entity.ProductCategories;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

public class FavouriteCategoriesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private GetCategories getCategories;
	private TextView titleTextView, descriptionTextView;
	private ArrayList<ProductCategories> categoriesArrayList;
	private ListView favouritecategoryListView;
	/**
	 * Collect the ids of the categories unticked (excluded) and ticked again (included). Each is
	 * replaced only after the server confirms the call that sends it.
	 */
	private JSONArray excludedJsonArray = new JSONArray();
	private JSONArray includedJsonArray = new JSONArray();
	private SaveExcludedCategories saveExcludedCategories;
	private RemoveExcludedCategories removeExcludedCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_categories);
		header(getResources().getString(R.string.activity_favoritecategories_title));
		footer(5);
		isfinish = true;
		findviewbyid();
		setup();
	}

	private void findviewbyid() {
		titleTextView = (TextView)findViewById(R.id.favourite_cities_tv_title_description);
		descriptionTextView = (TextView)findViewById(R.id.favourite_cities_tv_description);
		favouritecategoryListView = (ListView) findViewById(R.id.favourite_cities_lv_item);
	}

	private void setup() {
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		descriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		servicetype = MethodName.GETCATEGORIES.getMethodName();
		ValidateConnection(true);    
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		// A ticked box means included, matching getView, which ticks categories whose isexcluded
		// is not "true"; the row's model is updated at once so a rebuilt row keeps the new state.
		if(isChecked) {
			servicetype = MethodName.REMOVEEXCLUDEDCATEGORIES.getMethodName();
			// cb.getId() is the row position set in getView, so it indexes categoriesArrayList
			// directly.
			categoriesArrayList.get(cb.getId()).setIsexcluded("false");
		}
		else {
			servicetype = MethodName.SAVEEXCLUDEDCATEGORIES.getMethodName();
			categoriesArrayList.get(cb.getId()).setIsexcluded("true");
		}		
		// Each kind of toggle has its own array, and the id leaves the other one, so a category
		// ticked twice is sent once, in its last state. A non-numeric id throws
		// NumberFormatException here.
		int id = Integer.parseInt(categoriesArrayList.get(cb.getId()).getId());
		JSONArray other = isChecked ? excludedJsonArray : includedJsonArray;
		for (int i = other.length() - 1; i >= 0; i--) {
			if (other.optInt(i) == id) {
				other.remove(i);
			}
		}
		(isChecked ? includedJsonArray : excludedJsonArray).put(id);
		// Each toggle makes its own request, and the ids gathered since the last successful call
		// go along with it.
		ValidateConnection(false);		
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if(result) {			
			if(servicetype.equals(MethodName.GETCATEGORIES.getMethodName())) {
				getCategories = new GetCategories();
				getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// servicetype names only the last toggle, so each array with ids is sent.
			else if(servicetype.equals(MethodName.SAVEEXCLUDEDCATEGORIES.getMethodName())
					|| servicetype.equals(MethodName.REMOVEEXCLUDEDCATEGORIES.getMethodName())) {
				// Both calls can run at the same time when both arrays hold ids, for example after
				// unticking one category and ticking another.
				if(excludedJsonArray.length() > 0) {
					saveExcludedCategories = new SaveExcludedCategories();
					saveExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				if(includedJsonArray.length() > 0) {
					removeExcludedCategories = new RemoveExcludedCategories();
					removeExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
		else {
			// With no connection no task starts, and the ids stay in their arrays for the next
			// toggle's call.
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	private class RemoveExcludedCategories extends AsyncTask<Void, Void, Void> {
		private boolean result;
		/**
		 * attempt counts the calls made for these ids, starting at 1; each retry gets one more.
		 */
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... params) {		
			try {
				result = WebServices.removeExcludedCategories(includedJsonArray);
			}
			catch (Exception ex) {ex.printStackTrace();}
			return null;	
		}

		@Override
		protected void onPostExecute(Void params) {
			// result is false both when the call returns false and when it throws. The retry
			// resends the same array, up to MAX_ATTEMPTS calls in all; the ids then wait for the
			// next toggle's call.
			if(!result && attempt < MAX_ATTEMPTS) {
				// Retry after failure
				removeExcludedCategories = new RemoveExcludedCategories();
				removeExcludedCategories.attempt = attempt + 1;
				removeExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(!result) {
				Utils.createDialog(FavouriteCategoriesActivity.this, getString(R.string.web_service_error), alertDialog);
			}
			else {
				includedJsonArray = new JSONArray();
			}
		}

	}

	private class SaveExcludedCategories extends AsyncTask<Void, Void, Void> {

		private boolean result;
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... params) {		
			try {
				result = WebServices.saveExcludedCategories(excludedJsonArray);
			}
			catch (Exception ex) {ex.printStackTrace();}
			return null;	
		}

		@Override
		protected void onPostExecute(Void params) {
			// Same retry rule as RemoveExcludedCategories: a false or thrown call starts another
			// task with the next attempt number, and only success empties excludedJsonArray.
			if(!result && attempt < MAX_ATTEMPTS) {
				//Retry after failure
				saveExcludedCategories = new SaveExcludedCategories();
				saveExcludedCategories.attempt = attempt + 1;
				saveExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
			}
			else if(!result) {
				Utils.createDialog(FavouriteCategoriesActivity.this, getString(R.string.web_service_error), alertDialog);
			}
			else {
				excludedJsonArray = new JSONArray();
			}		
		}

	}

	private class GetCategories extends AsyncTask<Void, Void, Void> {
		private int attempt = 1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				categoriesArrayList = WebServices.getCategories(0, "", true, "Name");
			}
			catch (Exception ex) {ex.printStackTrace();}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {	
			// The progress dialog is removed once categories arrive. A null result starts another
			// fetch, up to MAX_ATTEMPTS in all, and then is reported.
			if(categoriesArrayList != null) {
				Utils.removeProgressDialog();
				favouritecategoryListView.setAdapter(new FavouriteCategoriesAdapter());				
			}			
			else if(attempt < MAX_ATTEMPTS) {				
				getCategories = new GetCategories();
				getCategories.attempt = attempt + 1;
				getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}			
			else {
				Utils.removeProgressDialog();
				Utils.createDialog(FavouriteCategoriesActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}

	private class FavouriteCategoriesAdapter extends BaseAdapter {

		public FavouriteCategoriesAdapter() {

		}

		@Override
		public int getCount() {
			return categoriesArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position, not the category.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v  = getLayoutInflater().inflate(R.layout.favourite_cities_lv_item, parent, false);

			TextView title = (TextView) v.findViewById(R.id.favourite_cities_lv_item_tv_title);
			title.setTypeface(Utils.createTypeface((FavouriteCategoriesActivity.this).getApplicationContext(), "bold"));
			title.setText(categoriesArrayList.get(position).getTitle());			

			CheckBox cb = (CheckBox) v.findViewById(R.id.favourite_cities_lv_item_cb_value);
			// The box's id carries the row position, which onCheckedChanged uses to find the
			// category.
			cb.setId(position);
			// Boolean.parseBoolean is true only for "true" in any case, so a null or any other
			// isexcluded value shows the box ticked.
			cb.setChecked(!(Boolean.parseBoolean(categoriesArrayList.get(position).getIsexcluded())));
			// The listener is attached after setChecked, so setting the starting state sends no
			// request.
			cb.setOnCheckedChangeListener(FavouriteCategoriesActivity.this);

			return v;
		}

	}

}
