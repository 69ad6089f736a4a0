/*
 * Shows the about screen: a version label, an optional shopping-mode line, and a button that opens
 * the about web page. onCreate inflates the layout and binds the views once. onResume rebuilds the
 * label on every return to the foreground, so a site id stored in the meantime appears without
 * recreating the activity. The button's click goes to onClick, which launches WebviewActivity.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private TextView buttonTextView;

	private TextView versionTextView;

	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		footer(5);

		initViews();

		isfinish = true;

	}

	/**
	 * find view by id
	 */

	public void initViews() {
		buttonTextView = (TextView) findViewById(R.id.activity_about_button_tv);
		buttonTextView.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));

		versionTextView = (TextView) findViewById(R.id.activity_about_version_tv);

		titleTextView = (TextView) findViewById(R.id.activity_about_text_title);
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));

	}

	@Override
	public void onResume() {
		super.onResume();
		ValidateConnection(false);
		setupViews();

	}

	/**
	 * setup views
	 */

	public void setupViews() {
		// The listener is attached on each resume; doing it again only replaces this same
		// listener.
		buttonTextView.setOnClickListener(this);

		StringBuilder versionStringBuilder = new StringBuilder();

		versionStringBuilder.append("Versie: a3.0.4");

		String siteid = Utils.RetrieveUserInformation(getApplicationContext(),
				"siteid");

		// The shopping-mode line is added only when a non-empty "siteid" is stored.
		if (!siteid.equals("")) {

			String title = "\nWinkelmode";

			String text = " is actief voor ";

			// Compares site ids case-insensitively and takes the first match. If the list is null
			// or nothing matches, the line ends at " is actief voor " with no abbreviation.
			if (sitesArrayList != null) {
				for (Sites tempsite : sitesArrayList) {
					if (tempsite.getId().equalsIgnoreCase(siteid)) {

						text = text + tempsite.getAbbreviation();

						break;
					}

				}
			}

			if (!text.isEmpty()) {
				title = title + text;
			}

			versionStringBuilder.append(title);

		}
		versionTextView.setText(versionStringBuilder.toString());

	}

	/**
	 * opens the about page in the web view
	 */

	@Override
	public void onClick(View v) {
		WebviewActivity.folders = null;
		Intent intent = new Intent(getApplicationContext(),
				WebviewActivity.class);
		intent.putExtra("url", "http://www.shop-app.example/about.aspx");
		// Passes the title as an int resource id, not a resolved string, together with the URL and
		// the "privacyabout" flag.
		intent.putExtra("ARGUMENT_TITLE", R.string.activity_about_title);
		intent.putExtra("privacyabout", true);
		startActivity(intent);
	}
}
