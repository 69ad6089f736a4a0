package nl.telvavo.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import nl.telvavo.android.utilities.MyApplication;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class MyProfileActivity extends BaseActivity implements OnClickListener {

	private LinearLayout profileLinearLayout;
	private RelativeLayout parentRelativeLayout;
	private ScrollView profileScrollView;
	/**
	 * Static, so the flag is shared by every instance and outlives this activity.
	 */
	public static boolean storeSettings = false;
	private String birthday;
	private boolean focussedZipcode;
	private boolean validConnection;
	private boolean userDidChangeProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		isfinish = true;
		showsave = true;
		userDidChangeProfile = false;
		header(getResources().getString(R.string.activity_profile_title));
		footer(5);
		findviewbyid();
		setup();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Validate Network Connection
		ValidateConnection(false);
	}

	@Override
	public void onBackPressed() {
		// Define Alert Dialog Builder
		if (userDidChangeProfile) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

			// Set Dialog Content
			alertDialogBuilder.setTitle(R.string.title_save_changes).setMessage(getString(R.string.save_changes_message)).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Close the dialog box and save the changes
					dialog.cancel();

					// Update Information
					saveinfo();
					// Offline, saveinfo keeps the changes on the device and starts no upload, whose
					// end would close the screen: leave here.
					if (!validConnection) {
						finish();
					}
				}
			}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// Create Alert Dialog
			alertDialog = alertDialogBuilder.create();

			if (!alertDialog.isShowing()) {
				alertDialog.show();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// While a zipcode field has focus, the address is looked up first, and GetAdress saves
		// after filling street and city.
		if (v == saveButton) {
			if (focussedZipcode) {
				checkProfileAddress();
			} else {
				saveinfo();
			}
		} else {
			switch (v.getId()) {
			case 8:
				// Open City Activity
				Intent intent = new Intent(getApplicationContext(), ProfileCityActivity.class);
				startActivity(intent);
				break;
			case 21:
				((TextView) v).setTextColor(getResources().getColor(R.color.blue));
				((TextView) profileLinearLayout.findViewById(22)).setTextColor(getResources().getColor(R.color.silver));
				// Gender is written to preferences at once, not on save.
				Utils.SaveUserInformation(getApplicationContext(), "gender", getString(R.string.mr));
				storeSettings = true;
				ValidateConnection(false);
				break;
			case 22:
				((TextView) profileLinearLayout.findViewById(21)).setTextColor(getResources().getColor(R.color.silver));
				((TextView) v).setTextColor(getResources().getColor(R.color.blue));
				Utils.SaveUserInformation(getApplicationContext(), "gender", getString(R.string.mrs));
				storeSettings = true;
				ValidateConnection(false);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Clearing focus fires each field's OnFocusChangeListener with hasFocus false, which can
		// start an address lookup.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			// this code will be executed only when hardware keyboard is hidden
			profileLinearLayout.findViewById(2).clearFocus();
			profileLinearLayout.findViewById(3).clearFocus();
			profileLinearLayout.findViewById(4).clearFocus();
			profileLinearLayout.findViewById(5).clearFocus();
			profileLinearLayout.findViewById(6).clearFocus();
			profileLinearLayout.findViewById(7).clearFocus();
			profileLinearLayout.findViewById(9).clearFocus();
			profileLinearLayout.findViewById(10).clearFocus();
			profileLinearLayout.findViewById(11).clearFocus();
			profileLinearLayout.findViewById(12).clearFocus();
		}
	}

	/* Implement interface method */
	@Override
	public void onTaskComplete(Boolean result) {
		// Result of ValidateConnection; it gates the upload in saveinfo and the focus-based
		// address lookup.
		validConnection = result;
	}

	private void findviewbyid() {
		// Main layout
		parentRelativeLayout = (RelativeLayout) findViewById(R.id.profile_rl_parent);
		profileLinearLayout = (LinearLayout) findViewById(R.id.profile_ll_detail);
		profileScrollView = (ScrollView) findViewById(R.id.profile_sv_detail);
	}

	private void setup() {
		// Set OnClick Listener on the Save Button
		saveButton.setOnClickListener(this);

		for (int i = 0; i < getResources().getStringArray(R.array.profile_array).length; i++) {
			LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.myprofile_item, null);

			TextView titleTextView = (TextView) linearLayout.findViewById(R.id.myprofile_item_tv_title);
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			titleTextView.setText(getResources().getStringArray(R.array.profile_array)[i]);

			// EditText
			final EditText valueEditText = (EditText) linearLayout.findViewById(R.id.myprofile_item_et_value);

			// On Click Listener: On Title Clicked, Focus on EditText and Show Keyboard
			View.OnClickListener listener = new CustomOnClickListener(valueEditText);
			linearLayout.setOnClickListener(listener);

			// On Global Layout Listener for change in Parent RelativeLayout (change in keyboard size)
			parentRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();

					parentRelativeLayout.getWindowVisibleDisplayFrame(r);
					int screenHeight = parentRelativeLayout.getRootView().getHeight();

					// r.bottom is the position above soft keypad or device button.
					// if keypad is shown, the r.bottom is smaller than that before.
					int keypadHeight = screenHeight - (r.bottom - r.top);

					boolean keypadVisible = false;
					if (keypadHeight > screenHeight / 3) {
						// keyboard is opened
						keypadVisible = true;
					}

					// If keyboard is visible then remove the bottom margin, otherwise keep room below the ScrollView
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) profileScrollView.getLayoutParams();
					if (keypadVisible) {
						layoutParams.setMargins(0, 0, 0, 0);
					} else {
						layoutParams.setMargins(0, 0, 0, 40);
					}

					profileScrollView.setLayoutParams(layoutParams);
					profileScrollView.requestLayout();
				}
			});

			// Row 0 is the Mr/Mrs selector with no text field; its labels get ids 21 and 22, which
			// onClick switches on.
			if (i == 0) {
				((LinearLayout) linearLayout.findViewById(R.id.myprofile_item_ll_title_call)).setVisibility(View.VISIBLE);
				valueEditText.setVisibility(View.GONE);

				TextView mrTextView = (TextView) linearLayout.findViewById(R.id.myprofile_item_tv_mr);
				TextView mrsTextView = (TextView) linearLayout.findViewById(R.id.myprofile_item_tv_mrs);
				TextView orTextView = (TextView) linearLayout.findViewById(R.id.myprofile_item_tv_or);

				mrTextView.setId(21);
				mrsTextView.setId(22);
				mrTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				mrsTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				orTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

				// Set listener to change colour of selected title
				mrTextView.setOnClickListener(this);
				mrsTextView.setOnClickListener(this);

				// Get Saved information
				if ((Utils.RetrieveUserInformation(getApplicationContext(), "gender")).equals(getString(R.string.mrs))) {
					mrsTextView.setTextColor(getResources().getColor(R.color.blue));
				} else {
					mrTextView.setTextColor(getResources().getColor(R.color.blue));
				}
			} else {
				// Set hints instead of text so we can add additional hint if we need
				valueEditText.setHint(getResources().getStringArray(R.array.profile_array)[i]);

				// Set ids so we can save the information correctly
				valueEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
				// Rows 1..n get ids 2..n+1; saveinfo, checkProfileAddress and the focus and click
				// handlers look fields up by these numbers. Row 0 keeps its layout id.
				valueEditText.setId(i + 1);

				// Retrieve Saved Values from SharedPreferences
				if ((i + 1) == 2) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "firstname"));
				} else if ((i + 1) == 3) {
					// Middle name is a maximum of 15 characters
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "middlename"));
					// The filter is set after setText, so it limits later edits but does not trim
					// a longer saved value.
					valueEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
				} else if ((i + 1) == 4) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "lastname"));
				} else if ((i + 1) == 5) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "email"));
					// Email is read-only: both the row and the field are disabled.
					linearLayout.setEnabled(false);
					valueEditText.setEnabled(false);
					valueEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				} else if ((i + 1) == 6) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "phoneno"));
					valueEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				} else if ((i + 1) == 7) {
					birthday = Utils.RetrieveUserInformation(getApplicationContext(), "birthday");
					// Default birthday when none is stored, in the stored form dd-MM-yyyy
					if (TextUtils.isEmpty(birthday)) {
						birthday = "01-01-1990";
					} else {
						// A stored birthday shows as the picker writes it, yyyy-MM-dd, so saveinfo keeps its year
						try {
							valueEditText.setText(new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd-MM-yyyy").parse(birthday)));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					valueEditText.setEnabled(false);
					// Replaces the row's keyboard listener; the field itself is disabled, so the
					// birthday changes only through the picker.
					linearLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Format date
							SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
							Date date = null;
							try {
								date = dateFormat.parse(birthday);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// Create Date Picker
							android.app.DialogFragment newFragment = new DatePickerFragment(date);
							newFragment.show(getFragmentManager(), "datePicker");
						}
					});
				} else if ((i + 1) == 8) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "zipcode"));
					// As in MyProfileActivity2's address view, only the second zipcode row (id 11),
					// which saveinfo reads, is shown.
					linearLayout.setVisibility(View.GONE);
				} else if ((i + 1) == 9) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "street"));
				} else if ((i + 1) == 10) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "houseno"));
				} else if ((i + 1) == 11) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "zipcode"));
				} else if ((i + 1) == 12) {
					valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "city"));
				}

				// Edit text actions
				valueEditText.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
							storeSettings = true;
							ValidateConnection(false);
						}
						return false;
					}
				});

				// Added after the saved values are loaded with setText, so filling the form does
				// not count as a user change. Later programmatic setText calls, such as the date
				// picker and the address lookup, do mark the profile as changed.
				valueEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						userDidChangeProfile = true;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Nothing
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Nothing
					}
				});

				valueEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Only when we have internet connectivity
						if (validConnection) {
							EditText editText = (EditText) v;
							int index = editText.getId();

							if (index == 8 || index == 10 || index == 11) {
								if (!hasFocus) {
									// Leaving the field ends the save button's lookup-first path
									focussedZipcode = false;
									// Get address
									if (index == 9 || index == 10 || index == 11) {
										checkProfileAddress();
									}
									Log.i("Text", "Hint: " + editText.getHint());
								} else {
									focussedZipcode = true;
								}
							}
						}
					}
				});
			}

			// Edit text actions
			valueEditText.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						valueEditText.clearFocus();
						// Hide keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(valueEditText.getApplicationWindowToken(), 0);

						// Save settings
						saveinfo();
						handled = true;
					}
					return handled;
				}
			});

			// Add Layout Item To Profile Linear Layout
			profileLinearLayout.addView(linearLayout);
		}
	}

	/**
	 * Sends a lookup only when both house number and zipcode are non-empty; otherwise no progress
	 * dialog is shown, nothing is requested, and the save button's path saves at once.
	 */
	private void checkProfileAddress() {
		EditText houseNumberEditText = (EditText) profileLinearLayout.findViewById(10);
		EditText zipcodeEditText = (EditText) profileLinearLayout.findViewById(11);

		String houseNumberString = houseNumberEditText.getEditableText().toString();
		String zipcodeString = zipcodeEditText.getEditableText().toString();

		if (!houseNumberString.isEmpty() && !zipcodeString.isEmpty()) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("PROFILE_ADDRESS_HOUSENUMBER", houseNumberString);
			parameters.put("PROFILE_ADDRESS_ZIPCODE", zipcodeString);

			// Create Progress Dialog
			Utils.createProgressDialog(this);

			// Get Address
			new GetAdress(parameters).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (focussedZipcode) {
			saveinfo();
		}
	}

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

				// Get params
				String zipcode = parameters.get("PROFILE_ADDRESS_ZIPCODE");
				String houseNumber = parameters.get("PROFILE_ADDRESS_HOUSENUMBER");

				// Get address
				result = WebServices.getAdress(zipcode, houseNumber);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// Removed before the null check so the dialog also goes away after a failed lookup.
			Utils.removeProgressDialog();

			if (result != null) {
				String city = result.get("PROFILE_ADDRESS_CITY");
				String street = result.get("PROFILE_ADDRESS_STREET");

				// Save To Shared Preferences
				Utils.SaveUserInformation(MyApplication.getAppContext(), "street", street);
				Utils.SaveUserInformation(MyApplication.getAppContext(), "city", city);

				// Update city textview
				EditText cityEditText = (EditText) profileLinearLayout.findViewById(12);
				cityEditText.setText(city);

				// Update street textview
				EditText streetEditText = (EditText) profileLinearLayout.findViewById(9);
				streetEditText.setText(street);
			}

			// Saves only when the lookup came from the save button path, also when it failed.
			if (focussedZipcode) {
				saveinfo();
			}

			focussedZipcode = false;
		}
	}

	public class CustomOnClickListener implements OnClickListener {
		EditText selectedField;

		// Constructor
		public CustomOnClickListener(EditText sel) {
			selectedField = sel;
		}

		@Override
		public void onClick(View v) {
			// pop open keyboard
			selectedField.requestFocus();
			InputMethodManager inputMgr = (InputMethodManager) MyProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the keyboard, so a second tap on the row hides it again.
			inputMgr.toggleSoftInput(0, 0);
		}
	}

	/**
	 * Uploads the profile from preferences, not from the views. Any exception is swallowed, and
	 * onPostExecute still removes the progress dialog and finishes the activity, so a failed
	 * upload also closes the screen.
	 */
	private class StoreSettings extends AsyncTask<Void, Void, Void> {
		private String gender, firstname, middlename, lastname, street, houseno, zipcode, city, email, contactno, yearofbirth, birthday;

		private Calendar cal = Calendar.getInstance();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Do Background Process
			try {
				// Get information
				gender = "Male";
				// Only the exact stored Mrs string maps to Female; empty or any other value is
				// sent as Male.
				if (Utils.RetrieveUserInformation(getApplicationContext(), "gender").equals(getString(R.string.mrs))) {
					gender = "Female";
				}
				firstname = Utils.RetrieveUserInformation(getApplicationContext(), "firstname");
				middlename = Utils.RetrieveUserInformation(getApplicationContext(), "middlename");
				lastname = Utils.RetrieveUserInformation(getApplicationContext(), "lastname");

				street = Utils.RetrieveUserInformation(getApplicationContext(), "street");
				houseno = Utils.RetrieveUserInformation(getApplicationContext(), "houseno");
				zipcode = Utils.RetrieveUserInformation(getApplicationContext(), "zipcode");
				city = Utils.RetrieveUserInformation(getApplicationContext(), "city");

				email = Utils.RetrieveUserInformation(getApplicationContext(), "email");
				contactno = Utils.RetrieveUserInformation(getApplicationContext(), "phoneno");

				yearofbirth = Utils.RetrieveUserInformation(getApplicationContext(), "yearofbirth");
				birthday = Utils.RetrieveUserInformation(getApplicationContext(), "birthday");
				// Default to the current year
				if (yearofbirth.equals("")) {
					yearofbirth = String.valueOf(cal.get(Calendar.YEAR));
				}

				// Update web services
				WebServices.storeSettingsV3(gender, firstname, middlename, lastname, street, houseno, zipcode, city, email, contactno, yearofbirth, "", "", "", birthday);
			} catch (Exception e) {
				// Failures are ignored
			}

			// Return Data
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			finish();
		}
	}

	/**
	 * Keeps at most the first four characters and zero-pads to four digits: "1985-03-02" gives
	 * "1985", "12" gives "0012", and "" becomes "0", giving "0000". Non-numeric leading characters
	 * make Integer.valueOf throw NumberFormatException.
	 */
	public String formatYear(String yearofbirth) {
		if (yearofbirth.equals("")) {
			yearofbirth = "0";
		}

		Integer year = Integer.valueOf(yearofbirth.substring(0, Math.min(yearofbirth.length(), 4)));

		String format = "%1$04d";
		return String.format(format, year);
	}

	/**
	 * Writes the form to preferences by field id (row index + 1); StoreSettings reads its values
	 * back from preferences, so this must finish before the upload starts. The upload only runs
	 * while the last connection check passed; otherwise the values stay local.
	 */
	private void saveinfo() {
		// Save To Shared Preferences
		Utils.SaveUserInformation(getApplicationContext(), "firstname", ((EditText) profileLinearLayout.findViewById(2)).getText().toString());
		Utils.SaveUserInformation(getApplicationContext(), "middlename", ((EditText) profileLinearLayout.findViewById(3)).getText().toString());
		Utils.SaveUserInformation(getApplicationContext(), "lastname", ((EditText) profileLinearLayout.findViewById(4)).getText().toString());
		Utils.SaveUserInformation(getApplicationContext(), "street", ((EditText) profileLinearLayout.findViewById(9)).getText().toString());
		Utils.SaveUserInformation(getApplicationContext(), "houseno", ((EditText) profileLinearLayout.findViewById(10)).getText().toString());
		Utils.SaveUserInformation(getApplicationContext(), "zipcode", ((EditText) profileLinearLayout.findViewById(11)).getText().toString());
		String cityStr = ((EditText) profileLinearLayout.findViewById(12)).getText().toString();
		Utils.SaveUserInformation(getApplicationContext(), "city", cityStr);

		// Check if city text is empty
		if (TextUtils.isEmpty(cityStr)) {
			Utils.SaveUserInformation(getApplicationContext(), "latitude", "");
			Utils.SaveUserInformation(getApplicationContext(), "longitude", "");
			Utils.SaveUserInformation(getApplicationContext(), "hasDefaultLocation", "");
		}

		Utils.SaveUserInformation(getApplicationContext(), "email", ((EditText) profileLinearLayout.findViewById(5)).getText().toString());
		Utils.SaveUserInformation(getApplicationContext(), "phoneno", ((EditText) profileLinearLayout.findViewById(6)).getText().toString());

		// Date of Birth
		String newYearOfBirth = formatYear(((EditText) profileLinearLayout.findViewById(7)).getText().toString());
		if (newYearOfBirth.equals("")) {
			newYearOfBirth = "2013";
		}
		Utils.SaveUserInformation(getApplicationContext(), "yearofbirth", newYearOfBirth);

		// Upload settings when connected
		if (validConnection) {
			Utils.createProgressDialog(this, R.string.dialog_save_message);
			new StoreSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The constructor takes the starting date, kept in the arguments; the picked date goes to field
	 * 7 of the activity. Static with a public no-argument constructor, so the framework can create
	 * it again when the activity is re-created while the picker shows.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		public DatePickerFragment() {
		}

		public DatePickerFragment(Date date) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("date", date);
			setArguments(arguments);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the given date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			c.setTime((Date) getArguments().getSerializable("date"));

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Create the date picker dialog
			return new android.app.DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Get date
			Calendar c = Calendar.getInstance();
			// The month from the picker is zero-based, matching Calendar.set.
			c.set(year, month, day);

			// Format date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate = sdf.format(c.getTime());

			// Set date to edit text, whose year saveinfo keeps
			MyProfileActivity activity = (MyProfileActivity) getActivity();
			((EditText) activity.profileLinearLayout.findViewById(7)).setText(formattedDate);

			// The birthday that the upload sends, stored at once like the gender, as dd-MM-yyyy
			activity.birthday = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
			Utils.SaveUserInformation(activity.getApplicationContext(), "birthday", activity.birthday);
		}
	}
}
