/*
 * Builds a reservation form for one product at one store, fills it from the stored user profile,
 * validates it, and sends it to a web service in the background. setup inflates one row per entry
 * of the reservation string array into the profile layout. Each text field gets its row index as
 * its view id, so onClick can read values back by FormFields index. Submitting checks the quantity
 * and contact details and then calls ValidateConnection(true). onTaskComplete, on a true result,
 * starts SaveProductReservation, whose onPostExecute shows a success dialog that finishes the
 * activity, or a failure dialog.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class ProductReservationActivity extends BaseActivity implements View.OnClickListener
{			
	private SaveProductReservation saveProductReservation;

	private TextView productnameTextView, atTextView, storenameTextView, myreservationTextView;
	private Spinner daySpinner;
	private ImageView storelogoImageView;
	private LinearLayout profileLinearLayout;
	/**
	 * Copied from the text fields on submit and read later by SaveProductReservation on a
	 * background thread; gender comes from the Mr/Mrs toggle instead of a text field.
	 */
	private String quantity, firstname, middlename, lastname, email, phoneno, gender, desc;
	/**
	 * Chooses how setup fills the rows: when true, no profile data is pre-filled.
	 */
	private boolean isRetailerVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_reservation);
		
		showsubmit = true;						// submit button is shown
		header(getString(R.string.reservation_title));
		isfinish = true;
		
		// a non-empty siteid means this is the retailer version
		if (! Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals(""))
			isRetailerVersion = true;
		
		// Must run before setup, which dereferences every view found here.
		findviewbyid();
		setup();
	}

	private void findviewbyid() 
	{
		profileLinearLayout = (LinearLayout) findViewById(R.id.product_reservation_ll_user_detail);
		productnameTextView = (TextView) findViewById(R.id.product_reservation_tv_product_name);
		atTextView = (TextView) findViewById(R.id.product_reservation_tv_at);
		storenameTextView = (TextView) findViewById(R.id.product_reservation_tv_store_name);
		storelogoImageView = (ImageView) findViewById(R.id.product_reservation_iv_storelogo);
	}

	private void setup() 
	{
		productnameTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		atTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		storenameTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		
		productnameTextView.setText(getIntent().getStringExtra("productname"));
		storenameTextView.setText(getIntent().getStringExtra("storename"));
		imageLoader.DisplayImage(getIntent().getStringExtra("storelogourl"), storelogoImageView);
		
		// submitImageButton is inherited and may be null, so the listener is attached only when
		// the button exists.
		if (submitImageButton != null)
			submitImageButton.setOnClickListener(this);
		
		// looping and creating layout for each item of user profile
		for (int i = 0; i < getResources().getStringArray(R.array.reservation_array).length; i++) {
			// Rows are added in string-array order, so the array's order must match the FormFields
			// values for the index-based lookups in onClick to hit the right field.
			final LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_reservation_item, null);
			final TextView titleTextView = (TextView) linearLayout.findViewById(R.id.product_reservation_item_tv_title);
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			titleTextView.setText(getResources().getStringArray(R.array.reservation_array)[i]);
			final EditText valueEditText = (EditText) linearLayout.findViewById(R.id.product_reservation_item_et_value);
			
			// The title row replaces its text field with a Mr/Mrs toggle and never gets id 1, so
			// no text field answers to FormFields.TITLE.
			if (i == FormFields.TITLE.getValue()) 
			{
				((LinearLayout)linearLayout.findViewById(R.id.product_reservation_item_ll_title_call)).setVisibility(View.VISIBLE);
				valueEditText.setVisibility(View.GONE);
				
				TextView mrTextView = (TextView) linearLayout.findViewById(R.id.product_reservation_item_tv_mr);
				TextView mrsTextView = (TextView) linearLayout.findViewById(R.id.product_reservation_item_tv_mrs);
				TextView orTextView = (TextView) linearLayout.findViewById(R.id.product_reservation_item_tv_or);
				
				// Fixed ids let onClick tell the two labels apart and find the other one through
				// profileLinearLayout; they sit outside the 0..7 range used by the text fields.
				mrTextView.setId(21);
				mrsTextView.setId(22);
				
				mrTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				mrsTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				orTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				
				mrTextView.setOnClickListener(this);
				mrsTextView.setOnClickListener(this);

				
				
				// Any stored gender other than the Mrs string, including an empty one, preselects
				// Mr.
				if (Utils.RetrieveUserInformation(getApplicationContext(), "gender").equals(getString(R.string.mrs))) {
					mrsTextView.setTextColor(getResources().getColor(R.color.blue));
					gender = getString(R.string.mrs);
				}
				else {
					mrTextView.setTextColor(getResources().getColor(R.color.blue));
					gender = getString(R.string.mr);
				}
			}
			else {
				valueEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
				// The row index becomes the view id, e.g. the email row at index 5 is later read
				// with findViewById(5).
				valueEditText.setId(i);
			
				// Retailer rows start empty apart from quantity 1; only input types are set.
				if (isRetailerVersion) {		// retailer
					if (i == FormFields.QUANTITY.getValue()) 
					{
						valueEditText.setText("1");
						valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					else if (i == FormFields.EMAIL.getValue())
						valueEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					else if (i == FormFields.PHONE.getValue())
						valueEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				}
				else {							// shopper
					
					// Shopper rows are pre-filled from the stored profile.
					if (i == FormFields.QUANTITY.getValue()) 
					{
						valueEditText.setText("1");
						valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					else if (i == FormFields.FIRSTNAME.getValue())
						valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "firstname"));
					else if (i == FormFields.MIDDLENAME.getValue())
						valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "middlename"));
					else if (i == FormFields.LASTNAME.getValue())
						valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "lastname"));
					else if (i == FormFields.EMAIL.getValue()) 
					{
						valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "email"));
						
						// With a stored user id the email is locked, so a logged-in shopper
						// submits the stored address.
						if (Utils.getUserId(this) != CommonStrings.USER_ID_NONE) {
							linearLayout.setEnabled(false);
							valueEditText.setEnabled(false);
						}
						valueEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					}
					else if (i == FormFields.PHONE.getValue()) 
					{
						valueEditText.setText(Utils.RetrieveUserInformation(getApplicationContext(), "phoneno"));
						valueEditText.setInputType(InputType.TYPE_CLASS_PHONE);
					} 
				}
			}
			profileLinearLayout.addView(linearLayout);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case 90:
			daySpinner.performClick();		// to show dropdown list
			break;
			
		case 21:			// Mr
			((TextView)v).setTextColor(getResources().getColor(R.color.blue));
			((TextView)profileLinearLayout.findViewById(22)).setTextColor(getResources().getColor(R.color.silver));
			this.gender = getString(R.string.mr);
			break;
			
		case 22:			// Mrs
			((TextView)profileLinearLayout.findViewById(21)).setTextColor(getResources().getColor(R.color.silver));
			((TextView)v).setTextColor(getResources().getColor(R.color.blue));
			this.gender = getString(R.string.mrs);
			break;
		
		case R.id.header_ib_submit:
			// Only the exact text "0" is rejected here. An empty quantity passes, Integer.parseInt
			// then throws in doInBackground, the catch leaves result false, and the failure dialog
			// shows.
			if (((EditText)profileLinearLayout.findViewById(FormFields.QUANTITY.getValue())).getText().toString().equals("0"))
				Utils.createDialog(this, getString(R.string.quantity_incorrect_message), alertDialog);
			else 
			{
				this.quantity = ((EditText)profileLinearLayout.findViewById(FormFields.QUANTITY.getValue())).getText().toString();
				this.firstname = ((EditText)profileLinearLayout.findViewById(FormFields.FIRSTNAME.getValue())).getText().toString();
				this.middlename = ((EditText)profileLinearLayout.findViewById(FormFields.MIDDLENAME.getValue())).getText().toString();
				this.lastname = ((EditText)profileLinearLayout.findViewById(FormFields.LASTNAME.getValue())).getText().toString();
				this.email = ((EditText)profileLinearLayout.findViewById(FormFields.EMAIL.getValue())).getText().toString();
				this.phoneno = ((EditText)profileLinearLayout.findViewById(FormFields.PHONE.getValue())).getText().toString();
				this.desc = ((EditText)profileLinearLayout.findViewById(FormFields.REMARK.getValue())).getText().toString();
				
				// Blocks only when the phone is under 10 characters and the email is invalid. A
				// phone of 1 to 9 characters gets the phone message, and an empty phone gets the
				// email message. A phone of 10 or more characters passes whatever the email holds.
				if (phoneno.length() < 10 && !Utils.isValidEmail(email)) {
					if (phoneno.length() < 10 && phoneno.length() > 0)
						Utils.createDialog(this, getResources().getString(R.string.invalid_phone_number), alertDialog);
					else
						Utils.createDialog(this, getResources().getString(R.string.invalid_email_address), alertDialog);
				}
				else
					ValidateConnection(true);
			}
			break;
		}
	}

	/**
	 * On a false result the progress dialog is removed here, because no task will run to remove
	 * it.
	 */
	@Override
	public void onTaskComplete(Boolean result) 
	{
		if (result) {
			saveProductReservation = new SaveProductReservation();
			// The thread-pool executor runs the task in parallel rather than on the default serial
			// executor.
			saveProductReservation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}
	
	/**
	 * Sends the copied form values to WebServices and reports the outcome on the UI thread.
	 */
	private class SaveProductReservation extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Stays false when any exception is caught, so a failed parse or call shows the failure
		 * dialog.
		 */
		private boolean result;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Date d = new Date();
				// Local time with no zone offset or milliseconds.
				String dateReformatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
				
				// A missing productid or storeid extra is sent as 0.
				result = WebServices.saveProductReservation(getIntent().getIntExtra("productid", 0), getIntent().getIntExtra("storeid", 0), Integer.parseInt(quantity), gender, firstname, middlename, lastname, dateReformatted, email, phoneno, desc);
			}
			catch (Exception ex) { ex.printStackTrace(); }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params)
		{
			if (result) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ProductReservationActivity.this, android.R.style.Theme_Holo_Dialog));
				
				// set dialog message
				alertDialogBuilder.setTitle(R.string.title)
				.setMessage(getString(R.string.reservation_message))
				.setCancelable(false)
				.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// if this button is clicked, close current activity
						dialog.cancel();
						// The dialog is not cancelable, so this OK button is the only way out, and
						// it closes the activity after a successful reservation.
						finish();
					}
				});
				
				// create alert dialog
				alertDialog = alertDialogBuilder.create();
				// show it
				if (! alertDialog.isShowing())
					alertDialog.show();
			}
			else
				Utils.createDialog(ProductReservationActivity.this, getString(R.string.reservation_failed_message), alertDialog);
			
			// Runs on both outcomes, ending the progress shown during submission.
			Utils.removeProgressDialog();
		}
	}
	
	/**
	 * Row positions in the reservation string array, which double as the text fields' view ids.
	 */
	private enum FormFields
	{
		QUANTITY(0),
		TITLE(1),
		FIRSTNAME(2),
		MIDDLENAME(3),
		LASTNAME(4),
		EMAIL(5),
		PHONE(6),
		REMARK(7);
		
		private final int value;
		FormFields(int value) {
			this.value = value;
		}
		public int getValue() { return value; }
	};
}
