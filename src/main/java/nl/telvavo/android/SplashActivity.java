/*
 * Starts ValidateConnection on create and routes on from the result passed to onTaskComplete. With
 * a connection, a stored access token runs GetApplicationSettings and no token runs
 * LoginWithoutAccount. Without one, it opens LoginActivity2 when there is no token and
 * MainActivity otherwise, then finishes. The settings task is created with the activity and is
 * cancelled on destroy if still running.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class SplashActivity extends BaseActivity {

	/** WEBSERVICE **/
	private GetApplicationSettings getApplicationSettings = new GetApplicationSettings();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		isfinish = true;
		ValidateConnection(false);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// An AsyncTask instance can run only once, so this field serves one execution per
		// activity; cancel(true) also interrupts its worker thread.
		if (getApplicationSettings.getStatus() == AsyncTask.Status.RUNNING) {
			getApplicationSettings.cancel(true);
		}
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			/** if logged in before **/
			if (!TextUtils.isEmpty(Utils.RetrieveUserInformation(getApplicationContext(), "accessToken"))) {
				getApplicationSettings.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
			LoginWithoutAccount loginWithoutAccount = new LoginWithoutAccount();
			loginWithoutAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Intent intent;
			if (TextUtils.isEmpty(Utils.RetrieveUserInformation(getApplicationContext(), "accessToken")))
				intent = new Intent(getApplicationContext(), LoginActivity2.class);
			else {
				intent = new Intent(getApplicationContext(), MainActivity.class);
			}
			startActivity(intent);
			finish();
		}
	}
}
