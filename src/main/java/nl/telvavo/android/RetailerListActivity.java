/*
 * Lets the user pick the retailer for a scanned membership-card barcode, then saves the card
 * through background web-service tasks. Setup loads the retailer list, sorts it and shows it under
 * a clickable header that opens SelfDefineStoreActivity, while a text field filters the rows by
 * name. Picking a row, or resuming with a name in MemberShipCardScannerActivity.others, opens a
 * confirmation dialog. Confirming stores the card, and in edit mode the old card is then removed.
 * Each step sets servicetype before calling ValidateConnection, and onTaskComplete starts the task
 * that matches that value; the choice itself lives in static fields of
 * MemberShipCardScannerActivity, which cancel and onDestroy reset.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.entity.CustomerCardRetailer;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class RetailerListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ArrayList<CustomerCardRetailer> customerCardRetailersArrayList;
	private RetailerAdapter retailerAdapter;

	private EditText filterEditText;
	private ListView retailerListView;

	private GetCustomerCardRetailer getCustomerCardRetailer;
	private StoreCustomerCards storeCustomerCards;
	private RemoveCustomerCard removeCustomerCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retailer_list);

		header(getResources().getString(
				R.string.activity_membershipcards_title));
		footer(5);
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A non-empty others holds a retailer name that did not come from this list, so the
		// confirmation is shown again on every resume until cancel or onDestroy clears it.
		if (MemberShipCardScannerActivity.others.length() > 0)
			dialog(String.format(
					getString(R.string.customer_card_add_message),
					MemberShipCardScannerActivity.barcode,
					MemberShipCardScannerActivity.others));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.removeProgressDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared static choice so that a later visit does not start with a stale
		// retailer or name.
		MemberShipCardScannerActivity.others = "";
		MemberShipCardScannerActivity.customerCardRetailer = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The header added in GetCustomerCardRetailer takes position 0, so row positions are one
		// past list indexes: tapping the first retailer gives position 1 and index 0. The list
		// read here is the filtered one the adapter shows.
		MemberShipCardScannerActivity.customerCardRetailer = customerCardRetailersArrayList
				.get(position - 1);
		dialog(String.format(
				getString(R.string.customer_card_add_message),
				MemberShipCardScannerActivity.barcode,
				customerCardRetailersArrayList.get(position - 1).getName()));
	}

	@Override
	public void onClick(View v) {
		// Only the header view registers this listener, so a header tap opens the screen for a
		// retailer that is not in the list.
		Intent intent = new Intent(getApplicationContext(),
				SelfDefineStoreActivity.class);
		startActivity(intent);
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			// servicetype picks which of the three tasks runs; any other value starts nothing.
			// Each task runs on the thread pool executor, so it does not wait behind other
			// AsyncTasks.
			if (servicetype
					.equals(MethodName.GETCUSTOMERCARDRETAILERS.getMethodName())) {
				getCustomerCardRetailer = new GetCustomerCardRetailer();
				getCustomerCardRetailer.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype
					.equals(MethodName.STORECUSTOMERCARDS.getMethodName())) {
				storeCustomerCards = new StoreCustomerCards();
				storeCustomerCards.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (servicetype
					.equals(MethodName.REMOVECUSTOMERCARD.getMethodName())) {
				removeCustomerCard = new RemoveCustomerCard();
				removeCustomerCard.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// No task starts on this path, so the progress dialog is removed here instead of in an
			// onPostExecute.
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	// #############################################################
	// Helper methods

	private void findviewbyid() {
		filterEditText = (EditText) findViewById(R.id.retailerlist_et_filter);
		retailerListView = (ListView) findViewById(R.id.retailerlist_lv_item);
	}

	private void setup() {
		retailerListView.setOnItemClickListener(this);
		filterEditText
				.setTypeface(Utils.createTypeface(getApplicationContext(),
						"thin"));
		filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter exists only after the retailers have loaded, so typing before then
				// filters nothing. The whole field text is used, not just the changed part.
				if (retailerAdapter != null)
					retailerAdapter.filter(filterEditText.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Initial load: this servicetype makes onTaskComplete start GetCustomerCardRetailer.
		servicetype = MethodName.GETCUSTOMERCARDRETAILERS.getMethodName();
		ValidateConnection(true);
	}

	/**
	 * Builds the list header row, whose clicks go to this activity's onClick.
	 */
	private View header() {
		View view = getLayoutInflater().inflate(R.layout.retailerlist_header,
				null);
		view.setOnClickListener(this);
		TextView title = (TextView) view
				.findViewById(R.id.retailerlist_header_tv_title);
		title.setTypeface(Utils
				.createTypeface(getApplicationContext(), "bold"));
		return view;
	}

	/**
	 * Loads the retailers off the UI thread into the shared list field. An exception is only
	 * printed and leaves the field as it was, so onPostExecute then skips building the list and
	 * only removes the progress dialog.
	 */
	private class GetCustomerCardRetailer extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				customerCardRetailersArrayList = WebServices.getRetailers();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if (customerCardRetailersArrayList != null) {
				// Uses CustomerCardRetailer's natural ordering. The header is added before
				// setAdapter, which older Android versions require.
				Collections.sort(customerCardRetailersArrayList);
				retailerAdapter = new RetailerAdapter(
						customerCardRetailersArrayList);
				retailerListView.addHeaderView(header());
				retailerListView.setAdapter(retailerAdapter);
			}
			Utils.removeProgressDialog();
		}
	}

	/**
	 * With a name in others, the card is stored under retailer id 0 with that name. Otherwise the
	 * picked retailer's id is parsed as an int and sent with an empty name. Any exception, such as
	 * a non-numeric id or no picked retailer, leaves result false and shows the failure dialog.
	 */
	private class StoreCustomerCards extends AsyncTask<Void, Void, Void> {
		private boolean result;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (MemberShipCardScannerActivity.others.length() > 0)
					result = WebServices.storeCustomerCards(0,
							MemberShipCardScannerActivity.barcode,
							MemberShipCardScannerActivity.others);
				else
					result = WebServices.storeCustomerCards(
							Integer.parseInt(MemberShipCardScannerActivity.customerCardRetailer
									.getId()),
							MemberShipCardScannerActivity.barcode, "");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			if (result) {
				// In edit mode the new card replaces an old one: servicetype switches to
				// REMOVECUSTOMERCARD so that RemoveCustomerCard deletes
				// MemberShipCardScannerActivity.customerCards. Otherwise MemberShipCardActivity
				// opens with isadded true, and FLAG_ACTIVITY_CLEAR_TOP closes the activities above
				// an existing instance of it.
				if (MemberShipCardScannerActivity.isedit) {
					servicetype = MethodName.REMOVECUSTOMERCARD
							.getMethodName();
					ValidateConnection(true);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							MemberShipCardActivity.class);
					intent.putExtra("isadded", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				Utils.createDialog(RetailerListActivity.this,
						RetailerListActivity.this
								.getString(R.string.customer_card_failed_message),
						alertDialog);
			}

		}
	}

	/**
	 * Deletes the card held in customerCards, using its id parsed as an int; a false result or an
	 * exception shows the same failure dialog as storing.
	 */
	private class RemoveCustomerCard extends AsyncTask<Void, Void, Void> {
		private boolean result;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				result = WebServices
						.removeCustomerCard(Integer
								.parseInt(MemberShipCardScannerActivity.customerCards
										.getId()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			if (result) {
				Intent intent = new Intent(getApplicationContext(),
						MemberShipCardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				Utils.createDialog(RetailerListActivity.this,
						RetailerListActivity.this
								.getString(R.string.customer_card_failed_message),
						alertDialog);
			}
		}
	}

	/**
	 * Shows customerCardRetailersArrayList, the same list object the activity holds, and keeps its
	 * own full copy so that filter can rebuild the shown list in place.
	 */
	private class RetailerAdapter extends BaseAdapter {
		private ArrayList<CustomerCardRetailer> origincustomerCardRetailersArrayList = new ArrayList<>();

		public RetailerAdapter(
				ArrayList<CustomerCardRetailer> customerCardRetailersArrayList) {
			origincustomerCardRetailersArrayList
					.addAll(customerCardRetailersArrayList);
		}

		@Override
		public int getCount() {
			return customerCardRetailersArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return customerCardRetailersArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View vi = getLayoutInflater().inflate(
					R.layout.retailerlist_lv_item, parent, false);
			TextView storeNameTextView = (TextView) vi
					.findViewById(R.id.retailerlist_lv_item_tv_store_name);
			storeNameTextView
					.setTypeface(Utils.createTypeface(
							getApplicationContext(), "bold"));
			storeNameTextView
					.setText(customerCardRetailersArrayList.get(position)
							.getName());
			ImageView image = (ImageView) vi
					.findViewById(R.id.retailerlist_lv_item_iv_store_logo);
			imageLoader.DisplayImage(customerCardRetailersArrayList.get(
					position).getLogo(), image);
			return vi;
		}

		/**
		 * Matches case-insensitively on a substring of the name: text "Ke" becomes "ke" and keeps
		 * "Bakery", because "bakery" contains "ke". Empty text restores the full sorted copy. The
		 * shared list is cleared and refilled in place, then notifyDataSetChanged redraws it.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase();
			customerCardRetailersArrayList.clear();
			if (charText.length() == 0) {
				customerCardRetailersArrayList
						.addAll(origincustomerCardRetailersArrayList);
			} else {
				for (CustomerCardRetailer customerCardRetailer : origincustomerCardRetailersArrayList) {
					if (customerCardRetailer.getName().toLowerCase()
							.contains(charText)) {
						customerCardRetailersArrayList
								.add(customerCardRetailer);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Confirming sets servicetype so that the card is stored. Cancelling clears the chosen
	 * retailer and name, so onResume does not show the dialog again.
	 */
	private void dialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(RetailerListActivity.this,
						android.R.style.Theme_Holo_Dialog));
		alertDialogBuilder
				.setTitle("PLUX")
				.setMessage(message)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								servicetype = MethodName.STORECUSTOMERCARDS
										.getMethodName();
								ValidateConnection(true);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								MemberShipCardScannerActivity.customerCardRetailer = null;
								MemberShipCardScannerActivity.others = "";
							}
						});
		// The dialog is kept in the alertDialog field, which the failure dialogs in the tasks also
		// receive.
		alertDialog = alertDialogBuilder.create();
		if (!alertDialog.isShowing())
			alertDialog.show();
	}
}
