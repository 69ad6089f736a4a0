/*
 * Handles a password reset request for an email address. Tapping send shows a progress dialog and
 * checks the address format locally. It then chains two background tasks: UserExists asks the web
 * service whether the address is known, and only if so does it start PasswordForgotten, which
 * requests the reset. An invalid or unknown address shows the same message. On success a
 * confirmation dialog closes the screen, and a "needToChangePassword" flag is stored. Both tasks
 * read the email field again on their worker threads.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordForgottenActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView forgetPasswordTitle;
	private EditText emailAddress;
	private TextView cancelButton;
	private TextView sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		header(getResources().getString(R.string.hint_password));
		isfinish = true;
		// findviewbyid must run before setup, which dereferences every view it assigns.
		findviewbyid();
		setup();
	}

	private void findviewbyid() {
		forgetPasswordTitle = (TextView) findViewById(R.id.forget_password_tv_title);
		emailAddress = (EditText) findViewById(R.id.forget_password_tv_email);
		cancelButton = (TextView) findViewById(R.id.forget_password_tv_cancel);
		sendButton = (TextView) findViewById(R.id.forget_password_tv_send);
	}

	private void setup() {
		forgetPasswordTitle.setTypeface(Utils.createTypeface(
				getApplicationContext(), "bold"));
		cancelButton.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
		sendButton.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));
		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the cancel and send views register this listener.
		switch (v.getId()) {
		case R.id.forget_password_tv_cancel:
			finish();
			break;
		case R.id.forget_password_tv_send:
			// The progress dialog appears before validation, so the invalid branch has to remove
			// it again.
			Utils.createProgressDialog(PasswordForgottenActivity.this);
			if (Utils.isValidEmail(emailAddress.getText().toString())) {
				UserExists userExists = new UserExists();
				// THREAD_POOL_EXECUTOR runs the task in parallel, not on the default serial
				// executor.
				userExists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Utils.removeProgressDialog();
				Utils.createDialog(PasswordForgottenActivity.this,
						getString(R.string.email_not_exists_message),
						alertDialog);
			}
			break;
		}
	}

	/**
	 * Tapping the positive button cancels the dialog and finishes the activity, which returns to
	 * the previous screen.
	 */
	private void showDialog() {
		@SuppressWarnings({ "deprecation" })
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

		// set title, message and button
		alertDialogBuilder.setTitle(R.string.password_forgotten)
				.setMessage(R.string.email_is_sent)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, close
								dialog.cancel();
								finish();
							}
						});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * result starts false, so an exception in the web call sends onPostExecute to the not-exists
	 * branch.
	 */
	private class UserExists extends AsyncTask<Void, Void, Void> {
		private boolean result;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				result = WebServices.userExists(getApplicationContext(),
						emailAddress.getText().toString(), getDeviceId_2());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// When the chain continues, the progress dialog stays up;
			// PasswordForgotten.onPostExecute removes it.
			if (!result) {
				Utils.removeProgressDialog();
				Utils.createDialog(PasswordForgottenActivity.this,
						getString(R.string.email_not_exists_message),
						alertDialog);
			} else {
				PasswordForgotten passwordForgotten = new PasswordForgotten();
				passwordForgotten.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	private class PasswordForgotten extends AsyncTask<Void, Void, Void> {

		/**
		 * This stays null if the call throws, which leads to the not-exists message.
		 */
		private JSONObject result;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				result = WebServices.passwordForgotten(emailAddress.getText()
						.toString(), getDeviceId_2());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// The dialog is removed first, so every outcome clears it, including a JSONException.
			Utils.removeProgressDialog();
			try {
				if (result != null) {
					// getBoolean throws JSONException when the key is missing or not a boolean.
					// That exception is caught below, and no message is shown.
					boolean isFacebookUser = result
							.getBoolean("IsFacebookUser");
					if (isFacebookUser) {
						Utils.createDialog(
								PasswordForgottenActivity.this,
								getString(R.string.email_address_is_facebook_account),
								alertDialog);
					} else {
						// When Success is false, nothing is shown, and the user stays on the form.
						if (result.getBoolean("Success")) {
							// show does not block, so the flag is saved before the user taps the
							// dialog's button.
							showDialog();
							// remember that the password has to be changed
							Utils.SaveUserInformation(
									PasswordForgottenActivity.this
											.getApplicationContext(),
									"needToChangePassword", "1");
						}
					}
				} else {
					// A null result means the request threw, and it is reported as an unknown
					// address.
					Utils.createDialog(PasswordForgottenActivity.this,
							getString(R.string.email_not_exists_message),
							alertDialog);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
