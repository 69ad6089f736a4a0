/*
 * Builds the account screen, adding its rows in code and giving them fixed numeric view ids that
 * the click and check handlers switch on: profile and history rows get 1 to n, the social rows 11
 * and 12, their checkboxes 13 and 14, their name labels 15 and 16, the shop row 22 and its
 * checkbox 23. Linked state lives in values kept through Utils, such as "siteid", "check",
 * "oauth_token" and "twittername". These values decide what is shown at setup, and the toggles and
 * dialogs rewrite them. Network work runs in AsyncTasks on the thread pool executor. GetStore
 * opens the shop detail screen, LogOut clears the stored profile and returns to login, and turning
 * off the shop version goes through a connection check to SetRetailMode. onCreate must call
 * findviewbyid before setup, because setup adds children to the layouts it finds.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;

import nl.telvavo.android.utilities.MyApplication;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * Listens both for clicks on the inflated rows and for changes to the Facebook, Twitter and
 * shop-version checkboxes, telling them apart by the numeric ids assigned in setup().
 */
public class MyPluxActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	// Server request.
	private GetStore getStore;
	/**
	 * Created when disconnecting the shop version, but only once onTaskComplete confirms success
	 * and sitesArrayList is non-null.
	 */
	private SetRetailMode setRetailMode;

	// To determine if alert dialog should be shown.
	private boolean noDialog;
	/**
	 * Set when the user ticks the Facebook box, so onResume can tell that a login was started and
	 * roll the box back if no session opened.
	 */
	private boolean launchFacebookLogin;

	// LinearLayout and RelativeLayout.
	private RelativeLayout logoutRelativeLayout;
	private LinearLayout profilehistoryLinearLayout, changePasswordLinearLayout, wsDebugLinearLayout, shopversionLinearLayout;
	/**
	 * Static so the dialog callbacks can reach the name labels through the class name; each
	 * findviewbyid call replaces it with the newest instance's layout.
	 */
	public static LinearLayout facebooktwitterLinearLayout;

	// Scroll View.
	private ScrollView detailScrollView;
	private int counter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_plux);
		header(getString(R.string.myplux));
		footer(5);
		isfinish = true;

		// Must come first: setup() adds children to the layouts looked up here and would fail on
		// null fields otherwise.
		findviewbyid();
		setup();
	}

	@Override
	public void onResume() {
		super.onResume();

		Session session = Session.getActiveSession();
		// A login attempt counts as failed when there is no active session or the one present is
		// not opened.
		if (session == null || !session.isOpened()) {
			if (launchFacebookLogin) {
				CheckBox value = (CheckBox) findViewById(13);
				// Setting noDialog before unchecking makes the resulting onCheckedChanged call
				// skip the disable dialog; that handler resets the flag afterwards.
				noDialog = true;
				launchFacebookLogin = false;
				Utils.SaveUserInformation(getApplicationContext(), "check",
						"false");
				value.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		// Ids 1 to 7 come from the row index plus one in setup(), so they follow the order of
		// profile_history_array; 22 is the shop version row.
		switch (v.getId()) {
		case 1:
			i = new Intent(getApplicationContext(), PrivacyActivity.class);
			startActivity(i);
			break;
		case 2:
			i = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(i);
			break;
		case 3:
			// With a stored site id the user is tied to a shop, so this row loads that store's
			// details instead of opening the profile editor.
			if (!Utils.RetrieveUserInformation(getApplicationContext(),
					"siteid").equals("")) {
				getStore = new GetStore();
				// GetStore opens ShopDetailActivity by itself in onPostExecute, so no intent is
				// started here on this branch.
				getStore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				ValidateConnection(true);
			} else {
				i = new Intent(getApplicationContext(), MyProfileActivity2.class);
				startActivity(i);
			}

			break;
		case 4:
			i = new Intent(getApplicationContext(),
					FavouriteCategoriesActivity.class);
			startActivity(i);
			break;
		case 5:
			i = new Intent(getApplicationContext(),
					FavouriteProductsActivity.class);
			startActivity(i);
			break;
		case 6:
			i = new Intent(getApplicationContext(), ViewHistoryActivity.class);
			startActivity(i);
			break;
		case 7:
			i = new Intent(getApplicationContext(), FeedbackActivity.class);
			startActivity(i);
			break;
		case 22:
			i = new Intent(getApplicationContext(), CityStoresVersionActivity.class);
			startActivity(i);
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case 23:
			// Shop version.
			if (isChecked) {
				// Row 22 is looked up inside its container; it exists even when it was hidden at
				// setup because no site id was stored.
				shopversionLinearLayout.findViewById(22).setVisibility(
						View.VISIBLE);

				// Posting delays the scroll until the newly visible row has been laid out, so
				// getBottom() includes it.
				detailScrollView.post(new Runnable() {

					@Override
					public void run() {
						detailScrollView.scrollTo(0, detailScrollView
								.getBottom());

					}
				});
			} else {
				// No site id stored.
				if (Utils.RetrieveUserInformation(getApplicationContext(),
						"siteid").equals("")) {
					shopversionLinearLayout.findViewById(22).setVisibility(
							View.GONE);
				} else {

					// Clearing the site id and resetting storeid to "0" detaches the shop locally.
					// The follow-up request then comes from onTaskComplete once the connection
					// check reports back with this servicetype.
					Utils.SaveUserInformation(getApplicationContext(),
							"siteid", "");
					Utils.SaveUserInformation(getApplicationContext(),
							"storeid", "0");
					servicetype = MethodName.SETRETAILMODE.getMethodName();
					ValidateConnection(true);
				}
			}
			break;
		case 13:
			// isPressed() is only true for a real touch, so setChecked(true) from the dialog's
			// "no" button does not start a new Facebook login.
			if (isChecked && buttonView.isPressed()) {

				launchFacebookLogin = true;
				Utils.SaveUserInformation(getApplicationContext(), "check",
						"true");

				// Initializes facebook.
				FacebookInitialize();

				// Opens facebook session.
				ConnectFacebook();

			} else if (!isChecked && noDialog == false) {
				// create Facebook dialog.
				createFacebookDialog(buttonView);
			}
			// Reset on every Facebook change so the suppression applies to exactly one event.
			noDialog = false;
			break;
		case 14:
			// The Twitter connect waits for the connection check; onTaskComplete calls
			// ConnectTwitter when servicetype is "twitter".
			if (isChecked && buttonView.isPressed()) {
				servicetype = "twitter";
				ValidateConnection(true);
			} else if (!isChecked) {
				// create Twitter dialog.
				createTwitterDialog(buttonView);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Create facebook dialog
	 * 
	 * @param buttonView
	 */
	private void createFacebookDialog(final CompoundButton buttonView) {
		// The "no" button is positive and the "yes" button negative, so "no" keeps the link by
		// re-ticking the box; that re-tick is not pressed and triggers no login.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(MyPluxActivity.this,
						android.R.style.Theme_Holo_Dialog));
		alertDialogBuilder
				.setTitle(R.string.facebook)
				.setMessage(getString(R.string.facebook_disable))
				.setPositiveButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								buttonView.setChecked(true);
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Utils.SaveUserInformation(
										getApplicationContext(), "check",
										"false");

								// Initialize facebook.
								FacebookInitialize();

								// Disconnects and clears the name label with id 15, the Facebook
								// row's label from i + 15 in setup().
								DisconnectFacebook();

								TextView name = (TextView) MyPluxActivity.facebooktwitterLinearLayout
										.findViewById(15);

								name.setText("");
							}
						});

		alertDialog = alertDialogBuilder.create();

		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	/**
	 * Create Twitter dialog.
	 * 
	 * @param buttonView
	 */
	private void createTwitterDialog(final CompoundButton buttonView) {
		// Same button layout as the Facebook dialog. Confirming removes the stored Twitter token,
		// secret and name, after which setup() will show the box unchecked on the next visit.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(MyPluxActivity.this,
						android.R.style.Theme_Holo_Dialog));
		alertDialogBuilder
				.setTitle(R.string.twitter)
				.setMessage(getString(R.string.twitter_disable))
				.setPositiveButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								buttonView.setChecked(true);
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Utils.SaveUserInformation(
										getApplicationContext(), "oauth_token", "");
								Utils.SaveUserInformation(
										getApplicationContext(), "oauth_token_secret", "");
								Utils.SaveUserInformation(
										getApplicationContext(), "twittername", "");

								// Id 16 is the name label of the Twitter row, from i + 15 in
								// setup().
								TextView name = (TextView) MyPluxActivity.facebooktwitterLinearLayout
										.findViewById(16);

								name.setText("");
							}
						});

		alertDialog = alertDialogBuilder.create();

		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			if (servicetype.equals(MethodName.SETRETAILMODE.getMethodName())) {
				if (sitesArrayList != null) {
					setRetailMode = new SetRetailMode();
					setRetailMode
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else if (servicetype.equals("twitter")) {
				// Connect to twitter.
				ConnectTwitter();
			}
		} else
			showNoInternetMessage();
	}

	/**
	 * Find and initialize layout.
	 */
	private void findviewbyid() {
		detailScrollView = (ScrollView) findViewById(R.id.myplux_sv_detail);

		profilehistoryLinearLayout = (LinearLayout) findViewById(R.id.myplux_ll_profile_history);

		facebooktwitterLinearLayout = (LinearLayout) findViewById(R.id.myplux_ll_facebook_twitter);

		shopversionLinearLayout = (LinearLayout) findViewById(R.id.myplux_ll_shopversion);

		wsDebugLinearLayout = (LinearLayout) findViewById(R.id.myplux_ll_ws_debug);

		View changePasswordSplit = findViewById(R.id.myplux_view_change_password_split);
		changePasswordLinearLayout = (LinearLayout) findViewById(R.id.myplux_ll_change_password);
		// Accounts with a stored Facebook token have the change-password row and its divider
		// hidden; the others get a bold label.
		if (TextUtils.isEmpty(Utils.RetrieveUserInformation(this,
								"facebooktoken"))) {

			TextView changePasswordText = (TextView) findViewById(R.id.myplux_tv_change_password);
			changePasswordText.setTypeface(Utils.createTypeface(
					getApplicationContext(), "bold"));
		} else {
			changePasswordSplit.setVisibility(View.GONE);
			changePasswordLinearLayout.setVisibility(View.GONE);
		}

		logoutRelativeLayout = (RelativeLayout) findViewById(R.id.myplux_rl_logout);
		TextView logoutText = (TextView) findViewById(R.id.myplux_tv_logout);
		logoutText.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
	}

	/**
	 * Set up view and content.
	 */
	private void setup() {

		// Each row gets id i + 1 so onClick can map it; for example, the fifth entry (i = 4) gets
		// id 5 and opens FavouriteProductsActivity.
		for (int i = 0; i < getResources()
				.getStringArray(R.array.profile_history_array).length; i++) {
			LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.myplux_lv_profile_history_item, null);
			linearLayout.setId(i + 1);
			linearLayout.setOnClickListener(this);
			TextView text = (TextView) linearLayout
					.findViewById(R.id.myplux_lv_profile_history_lv_item_tv_title);
			text.setTypeface(Utils.createTypeface(getApplicationContext(),
					"bold"));
			text.setText(getResources().getStringArray(
					R.array.profile_history_array)[i]);

			profilehistoryLinearLayout.addView(linearLayout);

			// The row at index 3, id 4, is still added but set to GONE.
			if (i == 3) {
				linearLayout.setVisibility(View.GONE);
			}
		}

		for (int i = 0; i < 2; i++) {
			LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.facebook_twitter_lv_item, null);
			// Rows get 11 and 12, checkboxes 13 and 14, name labels 15 and 16; index 0 is Facebook
			// and index 1 Twitter.
			linearLayout.setId(i + 11);
			ImageView image = (ImageView) linearLayout
					.findViewById(R.id.facebbok_twitter_lv_item_iv_logo);
			CheckBox value = (CheckBox) linearLayout
					.findViewById(R.id.facebook_twitter_lv_item_cb_value);
			TextView text = (TextView) linearLayout
					.findViewById(R.id.facebook_twitter_lv_item_tv_title);
			TextView name = (TextView) linearLayout
					.findViewById(R.id.facebook_twitter_lv_item_tv_name);
			name.setId(i + 15);

			text.setTypeface(Utils.createTypeface(getApplicationContext(),
					"bold"));
			name.setTypeface(Utils.createTypeface(getApplicationContext(),
					"thin"));

			value.setId(i + 13);

			if (i == 0) {
				image.setImageResource(R.drawable.ic_facebook);
				value.setChecked(true);
				text.setText(R.string.facebook);

				// Facebook counts as linked when "check" is neither "false" nor empty, so a
				// never-set value shows the box unchecked.
				if (!Utils.RetrieveUserInformation(getApplicationContext(),
						"check").equals("false")
						&& Utils.RetrieveUserInformation(getApplicationContext(),
								"check").length() != 0) {

					String accountName = Utils.RetrieveUserInformation(
							getApplicationContext(), "firstname")
							+ " "
							+ Utils.RetrieveUserInformation(
									getApplicationContext(), "lastname");

					// Both names empty give " ", which trims to empty, so the label keeps its
					// default state instead of showing a blank name.
					if (!TextUtils.isEmpty(accountName.trim())) {
						name.setVisibility(View.VISIBLE);
						name.setText(accountName);
					}
				} else {
					value.setChecked(false);
					name.setVisibility(View.GONE);
				}
			} else {
				image.setImageResource(R.drawable.ic_twitter);
				// Twitter counts as linked whenever an oauth token is stored.
				value.setChecked(!Utils.RetrieveUserInformation(
						getApplicationContext(), "oauth_token").equals(""));
				text.setText(R.string.twitter);
				String accountName = Utils.RetrieveUserInformation(
						getApplicationContext(), "twittername");
				if (!TextUtils.isEmpty(accountName)) {

					name.setVisibility(View.VISIBLE);
					name.setText(accountName);
				} else {
					name.setVisibility(View.GONE);
				}

				name.setText(Utils.RetrieveUserInformation(
						getApplicationContext(), "twittername"));
			}

			// The listener is attached only after the initial setChecked calls, so restoring saved
			// state fires no handler.
			value.setOnCheckedChangeListener(this);
			facebooktwitterLinearLayout.addView(linearLayout);

			// With a site id stored the whole social section is hidden; this check repeats on each
			// pass of the loop.
			if (!Utils.RetrieveUserInformation(getApplicationContext(),
					"siteid").equals("")) {
				facebooktwitterLinearLayout.setVisibility(View.GONE);
			}
		}

		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.shop_version_lv_item, null);
		linearLayout.setId(22);
		linearLayout.setOnClickListener(this);
		TextView text = (TextView) linearLayout
				.findViewById(R.id.shop_version_lv_item_tv_title);
		text.setTypeface(Utils
				.createTypeface(getApplicationContext(), "bold"));
		CheckBox shopversionCheckBox = (CheckBox) linearLayout
				.findViewById(R.id.shop_version_lv_item_cb_value);
		// Only with a site id does the shop row show the store name, start checked and get the
		// listener and id 23; otherwise it is added hidden, so case 23 never fires.
		if (!Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals("")) {
			text.setText(Utils.RetrieveUserInformation(getApplicationContext(),
					"storename"));
			shopversionCheckBox.setChecked(true);
			shopversionCheckBox
					.setOnCheckedChangeListener(MyPluxActivity.this);
			shopversionCheckBox.setId(23);
		} else {
			linearLayout.setVisibility(View.GONE);
		}
		shopversionLinearLayout.addView(linearLayout);

		// A resource flag decides whether the environment picker is added at all.
		boolean canChangeWebserviceURL = getResources().getBoolean(R.bool.debug_environments_enabled);
		if (canChangeWebserviceURL) {
			setupDebugEnvironment();
		}
		
		changePasswordLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePassword();
			}
		});

		logoutRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
	}

	protected void changePassword() {

		Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ChangePasswordActivity in the task and
		// removes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Show logout dialog.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(MyPluxActivity.this,
						android.R.style.Theme_Holo_Dialog));
		// As in the other dialogs, "no" is the positive button and "yes" the negative one that
		// logs out.
		alertDialogBuilder
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.logout_desc)
				.setPositiveButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								logout();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Logout
	 */
	private void logout() {
		LogOut logout = new LogOut();
		logout.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Logout class
	 */
	private class LogOut extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean response = false;
			try {
				// An exception leaves response false, so a failed call is handled like a rejected
				// logout.
				response = WebServices.logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Utils.removeProgressDialog();
			// On failure only the progress dialog is removed and the user stays signed in here.
			if (result) {
				// Resets the stored profile, location, Facebook and store values. userid becomes
				// "-1", storeid "0" and check "false", matching the defaults that other code here
				// compares against.
				Utils.SaveUserInformation(MyPluxActivity.this
						.getApplicationContext(), "userid", "-1");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"firstname", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"middlename", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"lastname", "");

				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "street",
						"");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "houseno",
						"");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "zipcode",
						"");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "city", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"latitude", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"longitude", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"hasDefaultLocation", "");

				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "email",
						"");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "phoneno",
						"");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"birthday", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"accessToken", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"facebooktoken", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"facebookfirstname", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"facebooklastname", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"facebookUserId", "");

				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "siteid",
						"");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "storeid",
						"0");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"storename", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"storelatitude", "");
				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(),
						"storelongitude", "");

				Utils.SaveUserInformation(
						MyPluxActivity.this.getApplicationContext(), "check",
						"false");

				// finish() removes this screen so back does not return to the logged-out account
				// page.
				Intent i = new Intent(MyPluxActivity.this
						.getApplicationContext(), LoginActivity2.class);
				startActivity(i);
				MyPluxActivity.this.finish();
			}
		}
	}

	/**
	 * Get store information.
	 * 
	 */
	private class GetStore extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The result goes into a static field that ShopDetailActivity reads. If parsing
				// storeid or the request throws, the field keeps its old value and the screen
				// still opens.
				ShopDetailActivity.stores = WebServices.getStore(Integer
						.parseInt(Utils.RetrieveUserInformation(
								getApplicationContext(), "storeid")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			// Passes information to ShopDetailActivity.
			Intent i = new Intent(getApplicationContext(),
					ShopDetailActivity.class);
			// Forwards this screen's "from" extra, or 5 when none was given.
			i.putExtra("from", getIntent().getIntExtra("from", 5));
			i.putExtra("latitude", String.valueOf(Utils
					.RetrieveUserInformation(getApplicationContext(),
							"storelatitude")));
			i.putExtra("longitude", String.valueOf(Utils
					.RetrieveUserInformation(getApplicationContext(),
							"storelongitude")));
			startActivity(i);
		}

	}
	
	private void setupDebugEnvironment() {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.ws_debug_layout, null);
		
		TextView text = (TextView) linearLayout
				.findViewById(R.id.ws_debug_label);
		text.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
		wsDebugLinearLayout.addView(linearLayout);
				
		Spinner wsSpinner = (Spinner) linearLayout.findViewById(R.id.ws_debug_picker);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.environment_array, android.R.layout.simple_spinner_item);
	    
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    wsSpinner.setAdapter(adapter);
	    
	    // The same array backs the adapter, so a spinner position indexes directly into types.
	    final String[] types = MyApplication.getAppContext().getResources().getStringArray(R.array.environment_array);
		String webserviceType = Utils.RetrieveUserInformation(this, 
				"wsUrlType");
		
		// Preselects the entry equal to the saved "wsUrlType"; with no match the spinner keeps its
		// first entry.
		for (int i = 0; i < types.length; i++) {
			String type = types[i];
			if (type.equals(webserviceType)) {
				wsSpinner.setSelection(i);
				break;
			}
		}
		
		wsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// Each selection is stored at once under "wsUrlType".
				String type = types[pos];
				Utils.SaveUserInformation(getApplicationContext(), 
						"wsUrlType", type);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}
}
