/*
 * Takes a typed value and hands it back to the previous screen through the static field
 * MemberShipCardScannerActivity.others. The text is stored and the screen finished either by the
 * header's done button, whose listener is set in setup, or by the keyboard's Done action; both
 * paths store the same text, an empty string if nothing was typed.
 */
package nl.telvavo.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class SelfDefineStoreActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText valueEditText;
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_define_store);
		showdone = true;
		header(getResources().getString(R.string.activity_profile_title));
		footer(5);
		isfinish = true;
		findviewbyid();
		setup();
	}

	@Override
	public void onClick(View v) {

		MemberShipCardScannerActivity.others = valueEditText.getText()
				.toString();
		finish();
	}

	private void findviewbyid() {
		valueEditText = (EditText) findViewById(R.id.self_define_store_et_value);
		titleTextView = (TextView) findViewById(R.id.self_define_store_tv_title);
	}

	private void setup() {
		doneImageButton.setOnClickListener(this);

		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
		valueEditText.setTypeface(Utils.createTypeface(getApplicationContext(),
				"thin"));
		valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					MemberShipCardScannerActivity.others = valueEditText
							.getText().toString();
					finish();
				}
				// Returning false lets the editor also run its default handling of the action.
				return false;
			}
		});

	}
}
