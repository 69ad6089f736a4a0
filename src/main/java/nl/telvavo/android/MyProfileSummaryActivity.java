/*
 * Builds a read-only summary of the stored user profile and opens MyProfileActivity2 when the edit
 * button is tapped. onCreate inflates the layout and looks up the two text views. onResume calls
 * setupViews, which reads each value again through Utils.RetrieveUserInformation, so changes made
 * on the edit screen show when the user comes back. Name parts are joined with spaces into the
 * title, and contact, address and birthday values fill a multi-line text block.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class MyProfileSummaryActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleTextView;
	// personal information
	private TextView textTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile_summary);
		showedit = true;
		header(getResources().getString(R.string.activity_profile_title));
		footer(5);
		initViews();
		isfinish = true;
	}

	/**
	 * This must run after setContentView so the ids resolve, and setupViews relies on both fields
	 * being set.
	 */
	public void initViews() {
		// personal information
		titleTextView = (TextView) findViewById(R.id.activity_my_profile_summary_title_tv);
		textTextView = (TextView) findViewById(R.id.activity_my_profile_summary_text_tv);
	}

	@Override
	public void onResume() {
		super.onResume();
		ValidateConnection(false);
		setupViews();
	}

	@SuppressWarnings("deprecation")
	public void setupViews() {
		// Setting the listener again on every resume replaces the earlier one, so taps are not
		// handled twice.
		editImageButton.setOnClickListener(this);
		StringBuilder titleString = new StringBuilder();
		// name
		String string = Utils
				.RetrieveUserInformation(MyProfileSummaryActivity.this,
						"firstname");
		// Empty parts are skipped, so there are no double spaces: "Jan", "" and "Smit" give "Jan
		// Smit". If only the last name is empty, a trailing space stays, as in "Jan ".
		if (!string.isEmpty()) {
			titleString.append(string + " ");
		}
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"middlename");
		if (!string.isEmpty()) {
			titleString.append(string + " ");
		}
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"lastname");
		if (!string.isEmpty()) {
			titleString.append(string);
		}
		titleTextView.setText(titleString.toString());

		// personal information
		StringBuilder informationString = new StringBuilder();
		// The platform line separator splits the block into lines, which is "\n" on Android.
		String lineSeperator = System.getProperty("line.separator");
		// email
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"email");
		if (!string.isEmpty()) {
			informationString.append(string + lineSeperator);
		}
		// phone number
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"phoneno");
		if (!string.isEmpty()) {
			informationString.append(string + lineSeperator);
		}
		// streetname + housenumber
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"street");
		// The house number is added only when the street is non-empty, and it is not checked
		// itself: street "Main" with an empty house number gives "Main " and then a line break.
		if (!string.isEmpty()) {
			informationString.append(string + " ");
			string = Utils.RetrieveUserInformation(
					MyProfileSummaryActivity.this, "houseno");
			informationString.append(string + lineSeperator);
		}
		// zipcode
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"zipcode");
		// Zipcode and city share one line, so "1000" and "Town" give "1000 Town". If the city is
		// empty, no line break follows the zipcode, and the birthday continues on the same line.
		if (!string.isEmpty()) {
			informationString.append(string + " ");
		}
		// city
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"city");
		if (!string.isEmpty()) {
			informationString.append(string + lineSeperator);
		}

		// dateofbirth
		string = Utils.RetrieveUserInformation(MyProfileSummaryActivity.this,
				"birthday");
		// The birthday comes last and gets no trailing separator, so the block never ends with an
		// empty line.
		if (!string.isEmpty()) {
			informationString.append(string);
		}

		textTextView.setText(informationString.toString());
	}

	@Override
	public void onClick(View v) {
		// Only editImageButton registers this listener, so the view is not checked.
		Intent intent = new Intent(this, MyProfileActivity2.class);
		startActivity(intent);
	}

}
