/*
 * Shows a feedback screen with a single mail button. The button opens a chooser for a plain-text
 * mail with a fixed address and subject, and a body holding the user's full name and the app and
 * Android version. Each resume runs a connection check and sets the button's listener again.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton mailButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		header(getResources().getString(R.string.activity_feedback_title));
		footer(5);
		initViews();
		isfinish = true;
	}
	
	public void initViews()
	{
		mailButton = (ImageButton)findViewById(R.id.activity_feedback_mail_ib);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Passes false, unlike the favourites screen, which passes true before loading.
		ValidateConnection(false);
		setupViews();
	}
	
	public void setupViews()
	{
		mailButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		String body = Utils.getFullname(getApplicationContext()) + "\n";
		// The app version is written into this string, while the Android release is read from the
		// device.
		String version = "Versie a3.0.4 - Android " + Build.VERSION.RELEASE;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});//send mail to this address
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PLUX - feedback");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\nGroetjes, \n" +body + version +"\n\n\n");
		startActivity(Intent.createChooser(emailIntent, "Mail versturen"));
	}
}
