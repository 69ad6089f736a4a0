/*
 * Shows the privacy screen, whose button opens WebviewActivity on the privacy page. onCreate looks
 * up the views and sets a bold title font. onResume attaches the click listener.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {
	// linear layout for button
	private LinearLayout buttonLayout;

	// title
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		header(getResources().getString(R.string.activity_privacy_title));
		footer(5);
		initViews();
		isfinish = true;
	}

	public void initViews() {
		// button
		buttonLayout = (LinearLayout) findViewById(R.id.activity_privacy_here_ll);

		// title
		titleTextView = (TextView) findViewById(R.id.activity_privacy_title_tv);
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
	}

	@Override
	public void onResume() {
		super.onResume();
		ValidateConnection(false);
		setupViews();
	}

	public void setupViews() {
		buttonLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The static folders field on WebviewActivity is set to null before each launch from this
		// screen.
		WebviewActivity.folders = null;
		Intent intent = new Intent(getApplicationContext(),
				WebviewActivity.class);
		intent.putExtra("url", "http://www.webshop.example/privacy.aspx");
		// The title goes in as a string resource id (an int), not as resolved text.
		intent.putExtra("ARGUMENT_TITLE", R.string.activity_privacy_title);
		intent.putExtra("privacyabout", true);

		startActivity(intent);
	}

}
