/*
 * Runs the login screen, where the user can sign in with email and password, continue with
 * Facebook, continue without an account, register, or ask for a password reset. Click handlers set
 * servicetype and call ValidateConnection, and onTaskComplete then branches on that value to start
 * the matching background task, so servicetype must be set before each check. The LoginUser,
 * PasswordForgotten and LoginWithoutAccount tasks show a progress dialog, call WebServices off the
 * main thread, and in onPostExecute remove the dialog, save results through
 * Utils.SaveUserInformation and open the next screen. A popup dialog reuses the same click handler
 * and the same email and password fields as a second login entry point.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity2 extends BaseActivity implements View.OnClickListener, TextWatcher{
	private EditText emailEditText;
	private EditText passwordEditText;
	private ImageButton loginImageButton;
	private ImageButton gotaccImageButton;
	private TextView facebookTextView;	
	private TextView noAccTextView;
	private	TextView forgetPasswordTextView;
	private TextView createAccountTextView;
	private LoginUser loginUser;
	private	PasswordForgotten passwordForgotten;
    // Popup
	private TextView popuptitleTextView;
	private Button popuploginButton;
	private Button popupcloseButton;
	private Dialog dialog;
	/**
	 * Counts login attempts in this activity: LoginUser increments it on each attempt and
	 * PasswordForgotten resets it to zero, and a count of exactly three brings up the reset offer.
	 */
	private int passwordwrong;
	/**
	 * Selects the registration-specific no-internet message in onTaskComplete, and is cleared
	 * after every result so it applies to a single check.
	 */
	private boolean isfromregister;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		findviewbyid();
		setup();		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	     // Cancels the inherited getSites task only while it is running, so it does not keep
	     // working after the activity is gone.
	     if (getSites != null && getSites.getStatus() == AsyncTask.Status.RUNNING) {
	    	 getSites.cancel(true);
	     }
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			// The main login button and the popup's login button share this case, and both read
			// the activity's email and password fields, so the popup has no input of its own.
			case R.id.login_ib:
			case R.id.popup_login_btn_login:
				// The email format is checked locally before any network call, so a malformed
				// address shows an error dialog and never reaches the service.
				if (isValidEmail(emailEditText.getText().toString())) {
					servicetype = MethodName.LOGINUSER.getMethodName();
					ValidateConnection(true);
				}
				else {
					Utils.createDialog(this, getString(R.string.wrong_email_format), alertDialog);
				}
				break;
				
			case R.id.login_tv_forget_password:
				Intent intent = new Intent(getApplicationContext(), PasswordForgottenActivity.class);
				startActivity(intent);
				break;

			case R.id.login_tv_facebook:
				// Marks a Facebook login for inherited code; the Facebook setup itself runs in
				// onTaskComplete after the connection check.
				islogin = true;
				servicetype = "facebook";
				ValidateConnection(true);				
				break;

			case R.id.login_tv_register_acc:
				intent = new Intent(getApplicationContext(), RegisterActivity.class);
				startActivity(intent);
				break;

			case R.id.login_ib_gotacc:
				popupLogin();
				break;

			case R.id.login_tv_general_term:
								// Clears the shared static folder list before opening the web
								// view, and the generalterm extra asks it to show the general
								// terms.
								WebviewActivity.folders = null;
								intent = new Intent(getApplicationContext(), WebviewActivity.class);
								intent.putExtra("generalterm", true);
								startActivity(intent);
				break;
				
			case R.id.login_tv_noacc:
				// Anonymous login skips the connection check and starts its task directly.
				LoginWithoutAccount loginWithoutAccount = new LoginWithoutAccount();
				loginWithoutAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR   );
				break;

			case R.id.popup_login_btn_back:
				// Closes the popup built by popupLogin, the only place where dialog is assigned
				// and the only place this back button exists.
				dialog.dismiss();				
				break;
		}
	}	
	
	/**
	 * Requests an anonymous user id from the service; if the call throws, id stays empty, and
	 * onPostExecute treats the empty string as failure.
	 */
	private class LoginWithoutAccount extends AsyncTask<Void, Void, Void> {
		String id = "";
		@Override
		protected void onPreExecute() {			
			Utils.createProgressDialog(LoginActivity2.this);
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				isretriving = false;
				id = WebServices.loginWithoutAccount();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void params) {
			if (!id.equals(""))
			{
				Utils.removeProgressDialog();
				// Saves whatever the email field holds, which may be empty for an anonymous user,
				// then loads settings through the inherited GetApplicationSettings task.
				Utils.SaveUserInformation(getApplicationContext(), "email", emailEditText.getText().toString());
				GetApplicationSettings getApplicationSettings = new GetApplicationSettings();
				getApplicationSettings.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
			}
			else
			{
				Utils.removeProgressDialog();
				Utils.createDialog(LoginActivity2.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Uses the thin typeface set in setup while the password field is empty, and the default
		// typeface as soon as it contains text.
		if (s.length() == 0)
		{
			passwordEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			if (passwordEditText != null)
				passwordEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		}
		else
		{
			passwordEditText.setTypeface(null);
			if (passwordEditText != null)
				passwordEditText.setTypeface(null);
		}
	}	
	
	@Override
	public void onTaskComplete(Boolean result) {
		// A false result means the connection check failed; on success exactly one task is started
		// based on servicetype, and an unmatched value starts nothing.
		if (result)
		{
			if (servicetype.equals("facebook"))
			{
				// Stores the check flag before the inherited Facebook initialisation and connect
				// calls run.
				Utils.SaveUserInformation(getApplicationContext(), "check", "true");
				FacebookInitialize();
				ConnectFacebook();
			}
			else if (servicetype.equals(MethodName.LOGINUSER.getMethodName()))
			{
				loginUser = new LoginUser();
				loginUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR  );			
			}
			else if (servicetype.equals(MethodName.PASSWORDFORGOTTEN.getMethodName()))
			{
				passwordForgotten = new PasswordForgotten();
				passwordForgotten.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR  );			
			}			
		}
		else
		{
			// Removes any progress dialog that may still be showing before the no-internet message
			// appears.
			Utils.removeProgressDialog();
			if (isfromregister)
				Utils.createDialog(this, getString(R.string.no_internet_register_message), alertDialog);
			else
				showNoInternetMessage();
		}
		isfromregister = false;
	}	

	/**
	 * Asks the service to mail a reset for the address in the email field, identifying the device
	 * through getDeviceId_2.
	 */
	private class PasswordForgotten extends AsyncTask<Void, Void, Void> {
		private JSONObject result;
		@Override
		protected void onPreExecute() {			
			Utils.createProgressDialog(LoginActivity2.this);
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				result = WebServices.passwordForgotten(emailEditText.getText().toString(), getDeviceId_2());				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void params) {
			Utils.removeProgressDialog();
			// Resets the attempt counter so the three-failure offer can appear again after a reset
			// request.
			passwordwrong = 0;
			try {
				if (result != null)
				{
					// A Facebook account gets its own message and no mail; otherwise only Success
					// true confirms and stores needToChangePassword as "1", which LoginUser later
					// uses to open the change-password screen. A missing key throws JSONException,
					// which is only printed.
					boolean isFacebookUser = result.getBoolean("IsFacebookUser");
					if (isFacebookUser)
					{
						Utils.createDialog(LoginActivity2.this, getString(R.string.email_address_is_facebook_account), alertDialog);
					}
					else
					{
						if (result.getBoolean("Success") == true)
						{
							Utils.removeProgressDialog();
							Utils.createDialog(LoginActivity2.this, getString(R.string.email_is_sent), alertDialog);						
							Utils.SaveUserInformation(getApplicationContext(), "needToChangePassword", "1");
						}
					}
				}
				else
				{
					// A null result, from an exception or no response, is reported to the user as
					// an unknown email.
					Utils.removeProgressDialog();
					Utils.createDialog(LoginActivity2.this, getString(R.string.email_not_exists_message), alertDialog);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Signs in with the typed email and password, the device id and any stored Facebook user id;
	 * an id that is still empty after the call means failure.
	 */
	private class LoginUser extends AsyncTask<Void, Void, Void> {
		String id = "";
		@Override
		protected void onPreExecute() {			
			Utils.createProgressDialog(LoginActivity2.this);
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The attempt is counted before the call, so an attempt that throws still counts.
				passwordwrong++;
				id =WebServices.loginUser(getApplicationContext(), emailEditText.getText().toString(), passwordEditText.getText().toString(), "", getDeviceId_2(), Utils.RetrieveUserInformation(getApplicationContext(), "facebookUserId"));			
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void params) {
			if (id.equals(""))
			{
				Utils.removeProgressDialog();
				// Only the third failure offers a reset: attempts one, two and four show the
				// wrong-password dialog, while at attempt three the counter equals 3 and the reset
				// dialog appears.
				if (passwordwrong == 3)
				{	
					dialog();
				}
				else
					Utils.createDialog(LoginActivity2.this, getString(R.string.wrong_password), alertDialog);
			}
			else
			{
				
				// Save userid
				Utils.removeProgressDialog();
				// Closes the login popup if it was opened, since a successful login leaves this
				// screen.
				if (dialog != null)
				dialog.dismiss();
				Utils.SaveUserInformation(getApplicationContext(), "email", emailEditText.getText().toString());
				Utils.SaveUserInformation(getApplicationContext(), "password", passwordEditText.getText().toString());	
				Utils.SaveUserInformation(getApplicationContext(), "userid", id);
				Intent intent;
				// After a reset, MainActivity is started first and ChangePasswordActivity after
				// it, so the change-password screen opens above the main screen and receives the
				// old password.
				if (Utils.RetrieveUserInformation(getApplicationContext(), "needToChangePassword").equals("1"))
				{
					intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oldPassword", passwordEditText.getText().toString());
				}
				else
				{
					intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				startActivity(intent);
			}
		}
	}	
	
	/**
	 * Binds the activity's views; this must run after setContentView and before setup, which
	 * attaches listeners to these fields.
	 */
	private void findviewbyid(){
		facebookTextView = (TextView)findViewById(R.id.login_tv_facebook);
		gotaccImageButton = (ImageButton)findViewById(R.id.login_ib_gotacc);
		loginImageButton = (ImageButton)findViewById(R.id.login_ib);
		emailEditText = (EditText)findViewById(R.id.login_et_email);
		passwordEditText = (EditText)findViewById(R.id.login_et_password);				
		noAccTextView = (TextView)findViewById(R.id.login_tv_noacc);
		forgetPasswordTextView = (TextView)findViewById(R.id.login_tv_forget_password);		
		createAccountTextView = (TextView)findViewById(R.id.login_tv_register_acc);
	}	
	
	private void setup(){
		facebookTextView.setOnClickListener(this);
		gotaccImageButton.setOnClickListener(this);
		loginImageButton.setOnClickListener(this);
		noAccTextView.setOnClickListener(this);
		// Registers the activity as the password field's TextWatcher, which drives the typeface
		// switch in onTextChanged.
		passwordEditText.addTextChangedListener(this);
		forgetPasswordTextView.setOnClickListener(this);
		createAccountTextView.setOnClickListener(this);
		findViewById(R.id.login_tv_general_term).setOnClickListener(this);
		
		// Set custom font
		emailEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		passwordEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
	}
	
	/**
	 * Builds a new untitled popup each time it is opened, replacing the dialog field, then binds
	 * and styles its buttons, which send their clicks back to onClick.
	 */
	private void popupLogin(){
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_login);	       		
		// Makes the popup span the full width of the screen, with its height fitted to its
		// content.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();	    
		
		popupfindviewbyid();	
		popupsetup();
	}

	private void popupfindviewbyid(){
		popupcloseButton = (Button)dialog.findViewById(R.id.popup_login_btn_back);	
		popuploginButton = (Button)dialog.findViewById(R.id.popup_login_btn_login);
		popuptitleTextView = (TextView)dialog.findViewById(R.id.popup_login_tv_title);
	}
	
	private void popupsetup(){
		popupcloseButton.setOnClickListener(this);	
		popuploginButton.setOnClickListener(this);

		// Set custom font
		popupcloseButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		popuploginButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		popuptitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
	}	
	
	/**
	 * Offers a password reset after three failed logins. The button labelled no is the positive
	 * button and only closes the dialog, while the one labelled yes sets servicetype to the
	 * password-forgotten method and starts the connection check.
	 */
	private void dialog() {        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity2.this, android.R.style.Theme_Holo_Dialog)); 
        
        alertDialogBuilder.setTitle(R.string.password_forgotten)
                .setMessage(R.string.password_forgotten_message)
                .setPositiveButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();                                
                            }
                        })
                .setNegativeButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	dialog.cancel();
		                        servicetype = MethodName.PASSWORDFORGOTTEN.getMethodName(); 
		        				ValidateConnection(true);
                            }
                		});
        
        // This local variable hides the inherited alertDialog field, which stays unchanged.
        AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
    }	
	
	private boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
        	return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }	
}
