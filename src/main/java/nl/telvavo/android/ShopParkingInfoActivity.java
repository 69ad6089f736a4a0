/*
 * Shows the parking text passed in the parkinginfo extra, in bold, under a parking header;
 * onTaskComplete does nothing.
 */
package nl.telvavo.android;

import android.os.Bundle;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class ShopParkingInfoActivity extends BaseActivity {

	private TextView parkingTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_parking_info);
		header(getResources().getString(R.string.parking_title));
		footer(4);
		isfinish = true;
		findviewbyid();
		setup();
	}
	
	@Override
	public void onTaskComplete(Boolean result) {

	}
	
	private void findviewbyid() {
		parkingTextView = (TextView) findViewById(R.id.shop_parking_tv_description);
	}

	private void setup() {
		parkingTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		// getStringExtra returns null when the extra is absent, which leaves the view without
		// text.
		parkingTextView.setText(getIntent().getStringExtra("parkinginfo"));
	}
}
