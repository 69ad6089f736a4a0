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

/**
 * Lists the product categories with checkboxes, where checked means not excluded. Each toggle is
 * sent to the server at once.
 */
public class FavouriteCategoriesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private GetCategories getCategories;
	private TextView titleTextView, descriptionTextView;
	private ArrayList<ProductCategories> categoriesArrayList;
	private ListView favouritecategoryListView;
	/**
	 * Collects the ids of toggled categories and is replaced only after the server confirms a
	 * call.
	 */
	private JSONArray excludedJsonArray = new JSONArray();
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
		// Checking a box removes the category from the excluded set, and unchecking adds it.
		if(isChecked) {
			servicetype = MethodName.REMOVEEXCLUDEDCATEGORIES.getMethodName();
			// The checkbox id holds the row position that getView assigned.
			categoriesArrayList.get(cb.getId()).setIsexcluded("false");
		}
		else {
			servicetype = MethodName.SAVEEXCLUDEDCATEGORIES.getMethodName();
			categoriesArrayList.get(cb.getId()).setIsexcluded("true");
		}		
		// Ids from both kinds of toggle go into the same array. Whichever call servicetype names
		// last sends all of them. A non-numeric id throws NumberFormatException here.
		excludedJsonArray.put(Integer.parseInt(categoriesArrayList.get(cb.getId()).getId()));
		ValidateConnection(false);		
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if(result) {			
			if(servicetype.equals(MethodName.GETCATEGORIES.getMethodName())) {
				getCategories = new GetCategories();
				getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(servicetype.equals(MethodName.SAVEEXCLUDEDCATEGORIES.getMethodName())) {
				saveExcludedCategories = new SaveExcludedCategories();
				saveExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(servicetype.equals(MethodName.REMOVEEXCLUDEDCATEGORIES.getMethodName())) {
				removeExcludedCategories = new RemoveExcludedCategories();
				removeExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else {
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	private class RemoveExcludedCategories extends AsyncTask<Void, Void, Void> {
		private boolean result;

		@Override
		protected Void doInBackground(Void... params) {		
			try {
				result = WebServices.removeExcludedCategories(excludedJsonArray);
			}
			catch (Exception ex) {ex.printStackTrace();}
			return null;	
		}

		@Override
		protected void onPostExecute(Void params) {
			// result is false both when the call returns false and when it throws. The retry
			// resends the same array without any delay or limit.
			if(!result) {
				// Retry after failure
				removeExcludedCategories = new RemoveExcludedCategories();
				removeExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				// A fresh array is made so confirmed ids are not sent again.
				excludedJsonArray = new JSONArray();
			}
		}

	}

	private class SaveExcludedCategories extends AsyncTask<Void, Void, Void> {

		private boolean result;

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
			if(!result) {
				//Retry after failure
				saveExcludedCategories = new SaveExcludedCategories();
				saveExcludedCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
			}
			else {
				// A fresh array is made so confirmed ids are not sent again.
				excludedJsonArray = new JSONArray();
			}		
		}

	}

	private class GetCategories extends AsyncTask<Void, Void, Void> {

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
			// The progress dialog is removed only once categories arrive. A null result starts
			// another fetch.
			if(categoriesArrayList != null) {
				Utils.removeProgressDialog();
				favouritecategoryListView.setAdapter(new FavouriteCategoriesAdapter());				
			}			
			else {				
				getCategories = new GetCategories();
				getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
			// The checkbox id carries the position so onCheckedChanged can find its category.
			cb.setId(position);
			// isexcluded is a string, so "true" leaves the box unchecked.
			cb.setChecked(!(Boolean.parseBoolean(categoriesArrayList.get(position).getIsexcluded())));
			// The listener is attached after setChecked, so showing the stored state makes no
			// server call.
			cb.setOnCheckedChangeListener(FavouriteCategoriesActivity.this);

			return v;
		}

	}

}
