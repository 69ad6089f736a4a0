/*
 * Lets the user enter a membership card barcode either by scanning it with a ZBar camera fragment
 * or by typing it and confirming from the keyboard. Both paths store the value in the static
 * barcode field and then start RetailerListActivity. onCreate sets up the views and the scanner,
 * onResume and onPause start and stop scanning, and onDestroy clears part of the shared static
 * state.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrario.android.zbar.scanner.ZBarFragment;
import com.zalrario.android.zbar.scanner.ZBarScanner;

import nl.telvavo.android.entity.CustomerCardRetailer;
import nl.telvavo.android.entity.CustomerCards;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class MemberShipCardScannerActivity extends BaseActivity implements ZBarFragment.ResultListener, TextView.OnEditorActionListener{
	private ZBarScanner scanner;
	/**
	 * Public static, so the last scanned or typed code outlives this instance and other classes
	 * can read it until onDestroy resets it to empty.
	 */
	public static String barcode = "";
	public static String others = "";
	public static boolean isedit = false;
	private RelativeLayout scannerRelativeLayout;
	//Elements from xml
	private EditText searchEditText;
	private TextView descriptionTextView;
	private TextView membercardTitleTextView;

	public static CustomerCardRetailer customerCardRetailer;
	public static CustomerCards customerCards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_ship_card_scanner);
		header(getString(R.string.myplux));
		footer(5);
		isfinish =true;
		// Views must be looked up before setup runs, because setup calls methods on them and would
		// throw on null fields.
		findviewbyid();
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(scanner != null){
			scanner.startScanning();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(scanner != null){
			scanner.stopScanning();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared state so a later instance starts without a stale code, edit flag or
		// cards; others and customerCardRetailer are not reset here.
		barcode = "";
		isedit = false;
		customerCards = null;
		if(scanner != null)
			scanner.stopScanning();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Accepts the Done action, IME_NULL or any Enter key event; returning true consumes it.
		// Empty text is passed on as an empty barcode.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			barcode = searchEditText.getText().toString();
			Intent i = new Intent(getApplicationContext(), RetailerListActivity.class);
			startActivity(i);
			return true;
		}
		return false;
	}

	/**
	 * Called by ZBar with the scanned barcode.
	 */
	@Override
	public void onResult(String result) {
		// Same handoff as typed input: store the code, then open the retailer list.
		barcode = result;
		Intent i = new Intent(getApplicationContext(), RetailerListActivity.class);
		startActivity(i);
	}

	/**
	 * Find view by their IDs.
	 */
	private void findviewbyid() {
		searchEditText		= (EditText) findViewById(R.id.membership_scanner_et_search_2);
		descriptionTextView = (TextView) findViewById(R.id.membership_scanner_tv_description);

		scannerRelativeLayout = (RelativeLayout) findViewById(R.id.membership_scanner_ll_scanner);

		membercardTitleTextView		= (TextView) findViewById(R.id.scan_membership_header_tv_2);
	}

	/**
	 * Setup every need.
	 */
	private void setup() {
		descriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		membercardTitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		searchEditText.setOnEditorActionListener(this);
		initializeZBar();
	}

	private void initializeZBar(){
		// Find the ZBar view
		ZBarFragment fragment = (ZBarFragment)
				getSupportFragmentManager().findFragmentById(R.id.scan_fragment);
		// The layout must hold a ZBarFragment with id scan_fragment, or fragment is null and this
		// call throws.
		scanner = fragment.getScanner();
		// Configure the view: EAN-8, EAN-13, UPC-A, UPC-E, Code 128, Code 39, Interleaved 2 of 5, QR Code
		scanner.setModes(new int[] { 8, 13, 12, 9, 128, 39, 25, 64 });
		// The cast requires the scanner layout's parent to be a LinearLayout; its height is then
		// set to the screen width in pixels.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)scannerRelativeLayout.getLayoutParams();
		params.height = displayMetrics.widthPixels; //Square
		scannerRelativeLayout.setLayoutParams(params);
	}

}
