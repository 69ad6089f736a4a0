/*
 * Changes the user's password. ChangePassword checks the input on the UI thread, then calls
 * WebServices.changePassword on a background thread. On success, LoginUser logs in again with the
 * new password and then shows the success dialog; on failure an error dialog is shown instead.
 * When the intent carries an "oldPassword" extra, that value is used as the old password. In that
 * case a successful change also stores "needToChangePassword" as "0" and returns to MainActivity.
 * Both the back key and the cancel button warn before typed input is discarded.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

	/*
	 * bold button to send the password change
	 */

	private TextView sendButton;

	/*
	 * bold button to cancel the password change
	 */

	private TextView cancelButton;

	/*
	 * edittext
	 */

	private EditText oldPasswordView;

	/*
	 * edittext
	 */

	private EditText newPasswordView;

	/*
	 * edittext
	 */

	private EditText newPasswordConfirmView;

	/*
	 * layout
	 */
	private LinearLayout oldPasswordLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);

		header(getResources().getString(R.string.change_password));
		isfinish = true;

		findviewbyid();

		setup();
	}

	/**
	 * find view by id
	 */

	private void findviewbyid() {
		sendButton = (TextView) findViewById(R.id.change_password_tv_send);
		sendButton.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));

		cancelButton = (TextView) findViewById(R.id.change_password_tv_cancel);
		cancelButton.setTypeface(Utils.createTypeface(getApplicationContext(),
				"bold"));

		oldPasswordView = (EditText) findViewById(R.id.change_password_et_old_password);

		newPasswordView = (EditText) findViewById(R.id.change_password_et_new_password);

		newPasswordConfirmView = (EditText) findViewById(R.id.change_password_et_new_password_confirm);

		oldPasswordLinearLayout = (LinearLayout) findViewById(R.id.change_password_ll_old_password);

	}

	/**
	 * setup
	 */

	private void setup() {
		// The old-password row is made visible only when no "oldPassword" extra was passed.
		// Otherwise ChangePassword.onPreExecute takes the old password from the extra.
		if (getIntent().getStringExtra("oldPassword") == null) {
			oldPasswordLinearLayout.setVisibility(View.VISIBLE);
		}

		sendButton.setOnClickListener(this);

		cancelButton.setOnClickListener(this);

	}

	/*
	 * press android back button
	 */

	@Override
	public void onBackPressed() {
		// Only the two new-password fields count as unsaved input here, whereas checkIsdirty also
		// looks at the old-password field.
		if (newPasswordView.length() > 0 || newPasswordConfirmView.length() > 0) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			alertDialogBuilder.setTitle(R.string.title);

			alertDialogBuilder.setMessage(R.string.activity_changepassword_submit_message);

			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK submits instead of leaving, so the activity stays open for the
							// validation, error or success dialogs that follow.
							submit();
						}
					});

			alertDialogBuilder.setNegativeButton("Annuleren",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Calls the superclass directly, so this override is not entered again
							// and the dialog does not reappear.
							ChangePasswordActivity.super.onBackPressed();
						}
					});

			alertDialogBuilder.show();

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * sends the web action to change the password; an error dialog is shown
	 * on failure
	 */

	private void submit() {

		ChangePassword changePassword = new ChangePassword();

		// THREAD_POOL_EXECUTOR lets the task run in parallel rather than queueing behind other
		// AsyncTasks on the default serial executor.
		changePassword.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * onclick to change password or cancel change password
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_password_tv_send:
			submit();
			break;
		case R.id.change_password_tv_cancel:
			checkIsdirty();
			break;

		default:
			break;
		}

	}

	/**
	 * finishes when all fields are empty, otherwise asks whether to save
	 */

	private void checkIsdirty() {

		// The activity closes without a prompt only when all three fields are empty.
		if (TextUtils.isEmpty(oldPasswordView.getText().toString())
				&& TextUtils
						.isEmpty(newPasswordView.getText().toString())
				&& TextUtils.isEmpty(newPasswordConfirmView.getText()
						.toString())) {

			finish();

		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

			// Setting Dialog Title
			alertDialogBuilder
					.setTitle(R.string.change_password)
					// Setting Dialog Message
					.setMessage(R.string.will_you_save_the_change)
					// Change the Positive button

					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Closes the prompt, then follows the same path as submit().
									dialog.cancel();
									ChangePassword changePassword = new ChangePassword();

									changePassword
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// Choosing no discards the typed passwords and closes the
									// activity.
									ChangePasswordActivity.this.finish();
								}
							});

			// Getting the AlertDialog from its builder
			AlertDialog alertDialog = alertDialogBuilder.create();

			// Show the AlertDialog
			alertDialog.show();
		}
	}

	/**
	 * change password success
	 */

	private void showDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

		// Setting Dialog Title
		alertDialogBuilder
				.setTitle(R.string.change_password)
				// Setting Dialog Message
				.setMessage(R.string.password_is_changed)
				// Change the Positive button
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								// Only in the flow where the old password came as an intent extra.
								// That flag is cleared and MainActivity is started with CLEAR_TOP,
								// which removes any activities above an existing MainActivity in
								// the task.
								if (!TextUtils.isEmpty(getIntent()
										.getStringExtra("oldPassword"))) {

									Utils.SaveUserInformation(
											getApplicationContext(),
											"needToChangePassword", "0");

									Intent intent = new Intent(
											getApplicationContext(),
											MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}

								ChangePasswordActivity.this.finish();
							}
						});
		// Getting the AlertDialog from its builder
		AlertDialog alertDialog = alertDialogBuilder.create();

		// Show the AlertDialog
		alertDialog.show();

	}


	/*
	 * login user
	 */

	private class LoginUser extends AsyncTask<Void, Void, Void> {

		/*
		 * login result
		 */

		String id = "";

		@Override
		protected void onPreExecute() {

			// The progress dialog opened here is removed in onPostExecute once the login call
			// returns.
			Utils.createProgressDialog(ChangePasswordActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// Logs in again with the stored email and the new password, so later calls use the
				// new credentials. Any exception is only printed and leaves id as "".
				id = WebServices.loginUser(getApplicationContext(), Utils
						.RetrieveUserInformation(getApplicationContext(),
								"email"), newPasswordView.getText()
						.toString(), "", getDeviceId_2(), Utils
						.RetrieveUserInformation(getApplicationContext(),
								"facebookUserId"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Utils.removeProgressDialog();
			// The success dialog is shown whatever the login outcome, because the password change
			// itself has already succeeded.
			showDialog();
		}

	}

	/*
	 * change password
	 */
	private class ChangePassword extends AsyncTask<Void, Void, Void> {

		/*
		 * parameter to show error
		 */
		private boolean showError;

		/*
		 * true if the input failed validation
		 */
		private boolean hasError;

		private boolean result;

		private String newPassword;

		private String oldPassword;

		@Override
		protected void onPreExecute() {

			showError = false;

			// A non-empty "oldPassword" extra takes precedence over the old-password field.
			if (!TextUtils.isEmpty(getIntent().getStringExtra("oldPassword"))) {
				oldPassword = getIntent().getStringExtra("oldPassword");
			} else {
				oldPassword = oldPasswordView.getText().toString();
			}
			newPassword = newPasswordView.getText().toString();
			String confirmPassword = newPasswordConfirmView.getText()
					.toString();

			// The match check runs before the length check. For example, "abc" typed into both
			// fields passes the match but has length 3, so the password_atleast_5 dialog is shown.
			if (!newPassword.equals(confirmPassword)) {

				Utils.createDialog(ChangePasswordActivity.this, getResources()
						.getString(R.string.password_not_same), BaseActivity.alertDialog);

				hasError = true;

			} else if (newPassword.length() < 5) {
				Utils.createDialog(ChangePasswordActivity.this, getResources()
						.getString(R.string.password_atleast_5), BaseActivity.alertDialog);

				hasError = true;

			}

			if (hasError) {
				// Cancelling in onPreExecute means AsyncTask calls onCancelled instead of
				// onPostExecute. This way no "not changed" dialog is stacked on top of the
				// validation dialog. hasError also guards the web call itself.
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			showError = false;

			try {

				if (!hasError) {

					// The call runs off the UI thread. The device id comes from getDeviceId_2.
					result = WebServices.changePassword(oldPassword,
							newPassword, getDeviceId_2());

				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception is treated the same as a false reply from the server.
				result = false;
			}

			if (result == false) {
				showError = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The onPostExecute parameter shadows the field named result, so this.result is needed
			// to read the server outcome. On success, LoginUser runs next and finishes with
			// showDialog.
			if (this.result) {
				LoginUser loginUser = new LoginUser();
				loginUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}

			if (showError) {
				// Shown only when the web call returned false or threw an exception.
				Utils.createDialog(ChangePasswordActivity.this, getResources()
						.getString(R.string.password_not_changed), BaseActivity.alertDialog);
			}

		}

	}

}
