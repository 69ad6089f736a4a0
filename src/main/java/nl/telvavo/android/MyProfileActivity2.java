/*
 * Shows and edits the user's profile (gender, names, email, phone, birthday, address). It fills
 * each field from Utils.RetrieveUserInformation and marks the profile as changed on any later
 * edit. Saving, from the save button or the back dialog, runs saveinfo. saveinfo writes every
 * field back through Utils.SaveUserInformation and, when validConnection is true, starts
 * StoreSettings, which rereads those stored values, sends them with WebServices.storeSettingsV3
 * and closes the screen. Gender taps are stored at once. The birthday row opens
 * DatePickerFragment, which writes the picked date into the birthday field. GetAdress fetches
 * street and city for a zip code and house number, fills them in and saves when saveAfter is set.
 */
package nl.telvavo.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import nl.telvavo.android.utilities.MyApplication;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * The activity is its own click listener for the save button, both gender labels and the birthday
 * row, and its own TextWatcher for every profile field.
 */
public class MyProfileActivity2 extends BaseActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Set only by onTaskComplete and false until then. saveinfo uploads only when it is true, and
	 * the back dialog's OK closes the screen itself when it is false.
	 */
	private boolean validConnection;
	private RelativeLayout parentRelativeLayout, cityLayout,	postCodeLayout, streetLayout, postCode2Layout;

	private TextView birthdayValueField;
	private EditText firstNameField, middleNameField, lastNameField, streetField, emailField, phoneNrField;
	private EditText houseNrField, postCodeField, postCode2Field, cityField;
	private ScrollView profileScrollView;

	/**
	 * Set by the save button. GetAdress reads it after a successful lookup to decide whether to
	 * finish with saveinfo.
	 */
	private boolean saveAfter;

	/**
	 * Set by afterTextChanged for any watched field and by the date picker; onBackPressed offers
	 * the save dialog only when it is true. Gender taps do not set it.
	 */
	private boolean userDidChangeProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile_2);
		isfinish = true;
		showsave = true;
		header(getResources().getString(R.string.activity_profile_title));
		footer(5);
		findviewbyid();
		setup();
	}

	@Override
	public void onResume() {
		super.onResume();
		ValidateConnection(false);
	}

	/**
	 * Layouts are looked up before findAllTheFields runs, because that method ends in showAddress,
	 * which changes the visibility of the four layouts found here.
	 */
	private void findviewbyid() {
		parentRelativeLayout = (RelativeLayout) findViewById(R.id.profile_rl_parent);
		profileScrollView = (ScrollView) findViewById(R.id.profile_sv_detail);

		postCodeLayout = (RelativeLayout) findViewById(R.id.my_profile_rl_post_code);
		streetLayout = (RelativeLayout) findViewById(R.id.my_profile_rl_street);
		postCode2Layout = (RelativeLayout) findViewById(R.id.my_profile_rl_post_code_2);
		cityLayout = (RelativeLayout) findViewById(R.id.my_profile_rl_city);

		findAllTheLabels();
		findAllTheFields();
	}

	@SuppressWarnings("deprecation")
	private void findAllTheFields() {
		TextView mrTextView, mrsTextView, orTextView;

		mrTextView = (TextView) findViewById(R.id.my_profile_item_tv_mr);
		mrsTextView = (TextView) findViewById(R.id.my_profile_item_tv_mrs);
		orTextView = (TextView) findViewById(R.id.my_profile_item_tv_or);

		mrTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		mrsTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		orTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

		mrTextView.setOnClickListener(this);
		mrsTextView.setOnClickListener(this);

		// Any stored gender other than the mrs string, including an empty one, highlights the mr
		// label instead.
		if (Utils.RetrieveUserInformation(this.getApplicationContext(), "gender").equals(getString(R.string.mrs))) {
			mrsTextView.setTextColor(getResources().getColor(R.color.blue));
		} else {
			mrTextView.setTextColor(getResources().getColor(R.color.blue));
		}

		birthdayValueField = (TextView) findViewById(R.id.my_profile_tv_birthday_value);
		birthdayValueField.setOnClickListener(this);

		// Profile fields
		firstNameField = (EditText) findViewById(R.id.my_profile_et_first_name);
		// Each field gets its stored text before its watcher is added, so loading the profile does
		// not set userDidChangeProfile.
		firstNameField.setText(Utils.RetrieveUserInformation(this, "firstname"));
		firstNameField.addTextChangedListener(this);
		middleNameField = (EditText) findViewById(R.id.my_profile_et_middle_name);
		middleNameField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "middlename"));
		middleNameField.addTextChangedListener(this);
		lastNameField = (EditText) findViewById(R.id.my_profile_et_last_name);
		lastNameField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "lastname"));
		lastNameField.addTextChangedListener(this);
		emailField = (EditText) findViewById(R.id.my_profile_et_email);
		// Email cannot be edited here, yet it still gets a watcher and saveinfo writes its
		// unchanged text back.
		emailField.setEnabled(false);
		emailField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "email"));
		emailField.addTextChangedListener(this);
		phoneNrField = (EditText) findViewById(R.id.my_profile_et_phone_nr);
		phoneNrField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "phoneno"));
		phoneNrField.addTextChangedListener(this);

		birthdayValueField = (TextView) findViewById(R.id.my_profile_tv_birthday_value);
		birthdayValueField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "birthday"));
		birthdayValueField.addTextChangedListener(this);
		postCodeField = (EditText) findViewById(R.id.my_profile_et_post_code);
		// Both zip fields load the same stored zipcode; the focus listeners in setup copy each
		// into the other, so they stay equal whichever row is shown.
		postCodeField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "zipcode"));
		postCodeField.addTextChangedListener(this);
		streetField = (EditText) findViewById(R.id.my_profile_et_street);
		streetField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "street"));
		streetField.addTextChangedListener(this);
		houseNrField = (EditText) findViewById(R.id.my_profile_et_house_nr);
		houseNrField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "houseno"));
		houseNrField.addTextChangedListener(this);
		postCode2Field = (EditText) findViewById(R.id.my_profile_et_post_code_2);
		postCode2Field.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "zipcode"));
		postCode2Field.addTextChangedListener(this);
		cityField = (EditText) findViewById(R.id.my_profile_et_city);
		cityField.setText(Utils.RetrieveUserInformation(this.getApplicationContext(), "city"));
		cityField.addTextChangedListener(this);

		// Starts with the full address rows (second zip, street, city) visible and the single zip
		// row hidden.
		showAddress();
	}

	/**
	 * showAddress and hideAddress are mirror images: exactly one of the two zip rows is visible at
	 * a time, and saveinfo uses that visibility to choose which zip field to store.
	 */
	private void showAddress() {
		postCodeLayout.setVisibility(View.GONE);
		postCode2Layout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.VISIBLE);
		cityLayout.setVisibility(View.VISIBLE);
	}

	private void hideAddress() {
		postCodeLayout.setVisibility(View.VISIBLE);
		postCode2Layout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.GONE);
	}

	private void findAllTheLabels() {
		TextView genderLabel, firstNameLable, lastNameLable, middleNameLable, emailLable, birthdayLable, postCodeLable;

		genderLabel = (TextView) findViewById(R.id.my_profile_tv_gender);
		firstNameLable = (TextView) findViewById(R.id.my_profile_tv_first_name);
		middleNameLable = (TextView) findViewById(R.id.my_profile_tv_middle_name);
		lastNameLable = (TextView) findViewById(R.id.my_profile_tv_last_name);
		emailLable = (TextView) findViewById(R.id.my_profile_tv_email);
		TextView phoneNrLable = (TextView) findViewById(R.id.my_profile_tv_phone_nr);
		birthdayLable = (TextView) findViewById(R.id.my_profile_tv_birthday);
		postCodeLable = (TextView) findViewById(R.id.my_profile_tv_post_code);
		TextView streetLable = (TextView) findViewById(R.id.my_profile_tv_street);
		TextView HouseNrLable = (TextView) findViewById(R.id.my_profile_tv_house_nr);
		TextView postCode2Lable = (TextView) findViewById(R.id.my_profile_tv_post_code_2);
		TextView cityLable = (TextView) findViewById(R.id.my_profile_tv_city);

		genderLabel.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		firstNameLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		middleNameLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		lastNameLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		emailLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		phoneNrLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		birthdayLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		postCodeLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		streetLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		HouseNrLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		postCode2Lable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		cityLable.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

	}

	private void setup() {
		saveButton.setOnClickListener(this);
		// Runs on every layout pass of the parent, so the scroll view's bottom margin follows the
		// soft keyboard opening and closing.
		parentRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				parentRelativeLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentRelativeLayout.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - (r.bottom - r.top);
				boolean visible;

				// The keyboard counts as shown when it takes more than a third of the root height.
				// Example: root 1920, visible frame 1000 gives 920 > 640, so the margin becomes 0;
				// a frame of 1850 gives 70, so the 40 px margin returns.
				if (keypadHeight > screenHeight / 3) {
					visible = true;
				} else {
					visible = false;
				}

				// setMargins takes pixels; requestLayout makes the changed margin take effect on
				// the next layout.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileScrollView.getLayoutParams();
				if (visible) {
					params.setMargins(0, 0, 0, 0);
				} else {
					params.setMargins(0, 0, 0, 40);
				}
				profileScrollView.setLayoutParams(params);
				profileScrollView.requestLayout();

			}
		});

		// Leaving the house-number field or either zip field runs checkProfileAddress. The zip
		// listeners first copy their text into the other zip field.
		houseNrField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkProfileAddress();
				}
			}});
		postCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					postCode2Field.setText(postCodeField.getText());
					checkProfileAddress();
				}
			}});
		postCode2Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					postCodeField.setText(postCode2Field.getText());
					checkProfileAddress();
				}
			}});
	}

	/**
	 * Returns needsToRetrieveData, which is false here, so the save button goes straight on to
	 * saveinfo.
	 */
	private boolean checkProfileAddress() {
		boolean needsToRetrieveData = false;
		return needsToRetrieveData;
	}

	/**
	 * Clearing focus runs the !hasFocus branch of whichever zip or house-number field held focus,
	 * so its zip copy lands before saveinfo reads the fields.
	 */
	private void clearAllFocus(){
		firstNameField.clearFocus();
		middleNameField.clearFocus();
		lastNameField.clearFocus();
		emailField.clearFocus();
		phoneNrField.clearFocus();
		birthdayValueField.clearFocus();
		postCodeField.clearFocus();
		streetField.clearFocus();
		houseNrField.clearFocus();
		postCode2Field.clearFocus();
		cityField.clearFocus();
	}

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			// saveAfter is set before the address check, so a GetAdress result arriving later can
			// still finish the save.
			saveAfter = true;
			clearAllFocus();
			boolean needsToRetrieveData = checkProfileAddress();
			if (!needsToRetrieveData) {
				saveinfo();
			}
		} else {
			switch (v.getId()) {
			// The selected label turns blue and the other silver; the choice is stored at once
			// rather than through saveinfo.
			case R.id.my_profile_item_tv_mr:
				((TextView) v).setTextColor(getResources().getColor(R.color.blue));
				((TextView) findViewById(R.id.my_profile_item_tv_mrs)).setTextColor(getResources().getColor(R.color.silver));
				Utils.SaveUserInformation(getApplicationContext(), "gender", getString(R.string.mr));
				ValidateConnection(false);
				break;
			case R.id.my_profile_item_tv_mrs:
				((TextView) findViewById(R.id.my_profile_item_tv_mr)).setTextColor(getResources().getColor(R.color.silver));
				((TextView) v).setTextColor(getResources().getColor(R.color.blue));
				Utils.SaveUserInformation(getApplicationContext(), "gender", getString(R.string.mrs));
				ValidateConnection(false);
				break;
			// The field is parsed with the dd-MM-yyyy pattern used by the picker. For example,
			// "15-03-1985" opens the picker on 15 March 1985, and an empty field opens it on
			// 01-01-1990. If parsing fails, date stays null and that null goes into the fragment's
			// arguments.
			case R.id.my_profile_tv_birthday_value:
				Date date = null;
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				String birthdayStr = birthdayValueField.getText().toString();

				try {
					if (TextUtils.isEmpty(birthdayStr)) {
						birthdayStr = "01-01-1990";
					}
					date = dateFormat.parse(birthdayStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				DialogFragment newFragment = new DatePickerFragment(date);
				// Uses the framework fragment manager, matching android.app.DialogFragment.
				newFragment.show(getFragmentManager(), "datePicker");
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if (userDidChangeProfile) {
			// The OK label sits on the negative button and runs saveinfo, then leaves. The Cancel
			// label sits on the positive button and only closes the dialog, leaving the activity
			// open.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
			alertDialogBuilder
			.setTitle(R.string.title_save_changes)
			.setMessage(getString(R.string.save_changes_message))
			.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					saveinfo();
					// Offline, saveinfo keeps the changes on the device and starts no upload, whose
					// end would close the screen: leave here.
					if (!validConnection) {
						finish();
					}
				}
			})
			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			// A new dialog is built on each back press while changes exist; super.onBackPressed is
			// not called, so the screen stays until a button closes it.
			alertDialog = alertDialogBuilder.create();
			if (!alertDialog.isShowing()) {
				alertDialog.show();
			}
		} else {
			// With no recorded changes, back leaves at once without saving.
			super.onBackPressed();
		}
	}

	/** Update the user information. */
	protected void saveinfo() {
		Utils.SaveUserInformation(this.getApplicationContext(), "firstname", this.firstNameField.getText().toString());
		Utils.SaveUserInformation(this.getApplicationContext(), "middlename", this.middleNameField.getText().toString());
		Utils.SaveUserInformation(this.getApplicationContext(), "lastname", this.lastNameField.getText().toString());
		Utils.SaveUserInformation(this.getApplicationContext(), "street", this.streetField.getText().toString());
		Utils.SaveUserInformation(this.getApplicationContext(), "houseno", this.houseNrField.getText().toString());
		// The zip code comes from whichever zip row is visible; after showAddress, that is
		// postCode2Field.
		if (postCode2Layout.getVisibility() == View.VISIBLE) {
			Utils.SaveUserInformation(this.getApplicationContext(), "zipcode", this.postCode2Field.getText().toString());
		} else {
			Utils.SaveUserInformation(this.getApplicationContext(), "zipcode", this.postCodeField.getText().toString());
		}
		String cityStr = this.cityField.getText().toString();
		Utils.SaveUserInformation(this.getApplicationContext(), "city", cityStr);
		// Reset latitude, longitude and location if the city is empty
		if (TextUtils.isEmpty(cityStr)) {
			Utils.SaveUserInformation(this.getApplicationContext(), "latitude", "");
			Utils.SaveUserInformation(this.getApplicationContext(), "longitude", "");
			Utils.SaveUserInformation(this.getApplicationContext(), "hasDefaultLocation", "");
		}
		Utils.SaveUserInformation(this.getApplicationContext(), "email", this.emailField.getText().toString());
		Utils.SaveUserInformation(this.getApplicationContext(), "phoneno", this.phoneNrField.getText().toString());
		String birthdayStr = this.birthdayValueField.getText().toString();
		Utils.SaveUserInformation(this.getApplicationContext(), "birthday", birthdayStr);
		if (validConnection) {
			// The progress dialog opened here is removed in StoreSettings.onPostExecute.
			Utils.createProgressDialog(MyProfileActivity2.this, R.string.dialog_save_message);
			// THREAD_POOL_EXECUTOR lets the upload run in parallel instead of queuing behind other
			// tasks on the default serial executor.
			new StoreSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onTaskComplete(Boolean result) {
		// Keeps the latest connection result that saveinfo and the back dialog check.
		validConnection = result;
	}

	/**
	 * Silences the lint check that asks fragments to have only a no-argument constructor. This one
	 * gets its start date through its constructor, kept in the arguments, and writes the picked date
	 * to the activity's birthday field. Static with a public no-argument constructor, so the
	 * framework can create it again when the activity is re-created while the picker shows.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		public DatePickerFragment() {
		}

		public DatePickerFragment(Date date) {
			super();
			Bundle arguments = new Bundle();
			arguments.putSerializable("date", date);
			setArguments(arguments);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the given date as the default date in the picker
			Calendar c = Calendar.getInstance();
			c.setTime((Date) getArguments().getSerializable("date"));
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so March
			// is passed as 2 with no adjustment.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		// Do something with the date chosen by the user
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// Only year, month and day are set; the time of day left from getInstance does not
			// show, because the format has no time part. For example, 1985, 2, 15 formats as
			// "15-03-1985".
			c.set(year, month, day);

			// Make a date format for providing the selected date as text
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

			// Set the date in the text box
			String formattedDate = sdf.format(c.getTime());
			// The cast means this fragment works only when hosted by MyProfileActivity2.
			MyProfileActivity2 activity = (MyProfileActivity2) getActivity();
			// setText also fires the activity's text watcher, which sets userDidChangeProfile too.
			activity.birthdayValueField.setText(formattedDate);

			activity.userDidChangeProfile = true;
		}

	}


	/**
	 * Uploads the profile as stored by saveinfo, not the current field text, then closes the
	 * activity in onPostExecute.
	 */
	private class StoreSettings extends AsyncTask<Void, Void, Void> {
		private Calendar calendar = Calendar.getInstance();
		private String gender, firstname, middlename, lastname, street, houseno, zipcode,
		city, email, contactno,	yearofbirth, birthday;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The stored gender label becomes "Male" or "Female"; anything but the mrs string,
				// including empty, sends "Male".
				gender = "Male";
				if (Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "gender").equals(getString(R.string.mrs))) {
					gender = "Female";
				}

				firstname = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "firstname");
				middlename = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "middlename");
				lastname = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "lastname");
				street = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "street");
				houseno = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "houseno");
				zipcode = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "zipcode");
				city = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "city");
				email = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "email");
				contactno = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "phoneno");
				yearofbirth = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "yearofbirth");
				birthday = Utils.RetrieveUserInformation(MyProfileActivity2.this.getApplicationContext(), "birthday");

				// An empty stored yearofbirth is replaced by the current year, taken from the
				// calendar created with the task.
				if (yearofbirth.equals("")) {
					yearofbirth = String.valueOf(calendar.get(Calendar.YEAR));
				}
				// Any exception is caught here, so onPostExecute still runs and the screen closes
				// whether or not the call succeeded.
				WebServices.storeSettingsV3(gender, firstname, middlename, lastname,
						street, houseno, zipcode, city,
						email, contactno, yearofbirth,
						"", "", "", birthday);
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// Removes the dialog shown by saveinfo, then closes the activity.
			Utils.removeProgressDialog();
			MyProfileActivity2.this.finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires for any watched field, including text set in code after loading, such as the zip
		// copies on focus loss, GetAdress filling street and city, and the date picker.
		userDidChangeProfile = true;
	}

	/**
	 * Looks up street and city for the zip code and house number given under the
	 * PROFILE_ADDRESS_ZIPCODE and PROFILE_ADDRESS_HOUSENUMBER keys of the parameter map.
	 */
	private class GetAdress extends AsyncTask<Void, Void, Void> {
		private HashMap<String, String> result = null;

		private HashMap<String, String> parameters = null;
		
		public GetAdress(HashMap<String, String> parameters) {
			this.parameters = parameters;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Utils.getUserId(MyApplication.getAppContext());
				String zipcode = parameters.get("PROFILE_ADDRESS_ZIPCODE");
				String houseNumber = parameters.get("PROFILE_ADDRESS_HOUSENUMBER");
				// Errors are printed and leave result null, so onPostExecute changes nothing but
				// the progress dialog.
				result = WebServices.getAdress(zipcode, houseNumber);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// The progress dialog is removed whether or not the lookup returned a result.
			Utils.removeProgressDialog();
			if (result != null) {
				String city = result.get("PROFILE_ADDRESS_CITY");
				String street = result.get("PROFILE_ADDRESS_STREET");

				// Only non-empty values overwrite; each is both stored and shown, so an empty
				// street or city from the lookup keeps what the user had.
				if (!TextUtils.isEmpty(street)) {
					Utils.SaveUserInformation(MyApplication.getAppContext(), "street", street);
					streetField.setText(street);
				}
				if (!TextUtils.isEmpty(city)) {
					Utils.SaveUserInformation(MyApplication.getAppContext(), "city", city);
					cityField.setText(city);
				}
				// When the save button started this, the save finishes here with the filled-in
				// address.
				if (saveAfter) {
					saveinfo();
				}
				// The reset sits inside the non-null branch, so after a failed lookup saveAfter
				// keeps its value.
				saveAfter = false;
			}
		}
	}

}
