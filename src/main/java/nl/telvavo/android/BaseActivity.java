package nl.telvavo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.imageloader.FileCache;
import nl.telvavo.android.imageloader.ImageLoader_Loader;
import nl.telvavo.android.utilities.AsyncTaskCompleteListener;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The base of every screen: the connection check that ends in onTaskComplete, the title bar and
 * tab bar, the state the screens share, and the tasks and sign-ins more than one screen starts.
 */
public class BaseActivity extends FragmentActivity implements AsyncTaskCompleteListener<Boolean> {

	/** The name of each service call, which servicetype holds while its connection check runs. */
	public enum MethodName {
		ADDUSER, GETCATEGORIES, GETCITIES, GETCUSTOMERCARDRETAILERS, GETCUSTOMERCARDS, GETFOLDERS, GETPRODUCT,
		GETPRODUCTS, GETPRODUCTSNEW, GETREVIEW, GETSTOCK, GETSTORE, GETSTORES, LOGINUSER, PASSWORDFORGOTTEN, REMOVECUSTOMERCARD,
		REMOVEEXCLUDEDCATEGORIES, REMOVEHISTORY, SAVEEXCLUDEDCATEGORIES, SETRETAILMODE, STORECUSTOMERCARDS;

		public String getMethodName() {
			return name();
		}
	}

	/** The screens of the tab bar, tab 1 to 5. */
	private static final Class<?>[] TABS = { DiscountFoldersActivity.class, ScanProductActivity.class,
			SearchProductCategoriesActivity.class, ShopActivity.class, MyPluxActivity.class };
	/** Where the Twitter sign-in page sends its verifier; WebviewActivity catches it there. */
	private static final String TWITTER_CALLBACK = "http://localhost/twitter-callback";

	public static AlertDialog alertDialog;
	public static ImageLoader_Loader imageLoader;
	/** The retailers, loaded by GetSites; null until then. */
	public static ArrayList<Sites> sitesArrayList;
	/** The number of products the last search found in all. */
	public static int totalcount;
	/** Requests a screen makes for a failed fetch before it reports the failure. */
	protected static final int MAX_ATTEMPTS = 3;
	public static Twitter twitter;
	public static RequestToken requestToken;
	/** The last map camera of any map screen; camlatitude 0 means none yet. */
	public static double camlatitude, camlongitude;
	public static float zoomLevel;

	/** The call the next onTaskComplete is for. */
	public String servicetype = "";
	public Dialog dialog;
	public double latitude = 52.09179, longitude = 5.11457;
	public Point markerScreenPosition;
	public DisplayMetrics displayMetrics;
	/** The weekday names, Monday first. */
	public String[] days;
	public FileCache fileCache;
	public GetSites getSites;
	/** isfinish: this screen closes when it opens a tab or, after a task, the main screen. */
	public boolean isfinish, islogin, ispost, isretriving;
	/** Read by header(): the buttons and texts it shows, and whether the title may wrap. */
	public boolean showsubmit, showsave, showadd, showedit, showdone, showfavourite, isbrowser, isfolder, isexpand;
	public ImageButton submitImageButton, addImageButton, editImageButton, doneImageButton, favoriteImageButton,
			backImageButton, forwardImageButton;
	public View saveButton;
	public TextView foldertitleTextView, folderdateTextView;
	/** The logo header() shows, when set. */
	public String logourl;
	/** The product the Facebook post is about. */
	public String productname, productdescription, productlink, productimage;
	private Session.StatusCallback statusCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DatabaseHelper.getInstance(getApplicationContext());
		if (imageLoader == null)
			imageLoader = new ImageLoader_Loader(getApplicationContext());
		fileCache = new FileCache(getApplicationContext());
		displayMetrics = getResources().getDisplayMetrics();
		days = getResources().getStringArray(R.array.date_array);
		if (sitesArrayList == null) {
			getSites = new GetSites();
			getSites.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkinternet();
	}

	/**
	 * Checks the connection in the background, with the progress dialog when showProgress is set,
	 * and gives the result to onTaskComplete on the UI thread. The dialog stays for the caller to
	 * remove.
	 */
	public void ValidateConnection(boolean showProgress) {
		if (showProgress)
			Utils.createProgressDialog(this);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return isOnline();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onTaskComplete(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onTaskComplete(Boolean result) {
	}

	private boolean isOnline() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** Warns, each time the screen shows, when there is no connection. */
	protected void checkinternet() {
		if (!isOnline())
			showNoInternetMessage();
	}

	public void showNoInternetMessage() {
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog)).setTitle(R.string.title)
				.setMessage(R.string.no_internet_message).setPositiveButton(R.string.ok, null).create();
		alertDialog.show();
	}

	/** Returns to the main screen, closing the screens above it. */
	public void GoBackToMain() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	/**
	 * Takes the saved position (of the chosen city or the last fix) into latitude and longitude.
	 * Without one and without a location provider it offers to choose a city and returns false.
	 */
	public boolean fillcitywithmessage() {
		String savedLatitude = Utils.RetrieveUserInformation(this, "latitude");
		String savedLongitude = Utils.RetrieveUserInformation(this, "longitude");
		if (savedLatitude.length() > 0 && savedLongitude.length() > 0) {
			latitude = Double.parseDouble(savedLatitude);
			longitude = Double.parseDouble(savedLongitude);
			return true;
		}
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return true;
		alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog)).setTitle(R.string.title)
				.setMessage(R.string.msg_ask_want_to_select_a_city).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Declining keeps the fallback position, so the question is not asked again.
						Utils.SaveUserInformation(getApplicationContext(), "latitude", String.valueOf(52.09179));
						Utils.SaveUserInformation(getApplicationContext(), "longitude", String.valueOf(5.11457));
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(getApplicationContext(), ProfileCityActivity.class).putExtra("getgeolocation", "true"));
					}
				}).create();
		alertDialog.show();
		return false;
	}

	public String getDeviceId_2() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Fills the title bar of the screen's layout; the show and is flags pick its buttons. */
	public void header(String title) {
		TextView titleTextView = (TextView) findViewById(R.id.header_tv_title);
		titleTextView.setText(title);
		titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		titleTextView.setSingleLine(!isexpand);
		ImageView logoImageView = (ImageView) headerView(R.id.header_iv_logo, !Utils.isEmptyString(logourl));
		if (!Utils.isEmptyString(logourl))
			imageLoader.DisplayImage(logourl, logoImageView);
		backImageButton = (ImageButton) headerView(R.id.header_ib_back, isbrowser);
		forwardImageButton = (ImageButton) headerView(R.id.header_ib_forward, isbrowser);
		favoriteImageButton = (ImageButton) headerView(R.id.header_ib_favorite, showfavourite);
		submitImageButton = (ImageButton) headerView(R.id.header_ib_submit, showsubmit);
		addImageButton = (ImageButton) headerView(R.id.header_ib_add, showadd);
		editImageButton = (ImageButton) headerView(R.id.header_ib_edit, showedit);
		doneImageButton = (ImageButton) headerView(R.id.header_ib_done, showdone);
		saveButton = headerView(R.id.header_btn_save, showsave);
		foldertitleTextView = (TextView) headerView(R.id.header_tv_folder_title, isfolder);
		folderdateTextView = (TextView) headerView(R.id.header_tv_folder_date, isfolder);
	}

	private View headerView(int id, boolean shown) {
		View view = findViewById(id);
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * Wires the tab bar of the screen's layout and marks tab "from" (1 to 5). The folders and
	 * account tabs, which the main screen keeps for members, are off for others.
	 */
	public void footer(int from) {
		int[] ids = { R.id.footer_ib_folders, R.id.footer_ib_scan, R.id.footer_ib_search, R.id.footer_ib_shops, R.id.footer_ib_account };
		for (int i = 0; i < ids.length; i++) {
			final Class<?> screen = TABS[i];
			View tab = findViewById(ids[i]);
			tab.setSelected(i + 1 == from);
			tab.setEnabled((i != 0 && i != 4) || Utils.getUserId(this) != CommonStrings.USER_ID_NONE);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (screen.isInstance(BaseActivity.this))
						return;
					Intent intent = new Intent(getApplicationContext(), screen);
					if (screen == DiscountFoldersActivity.class)
						intent.putExtra("reload", true);
					startActivity(intent);
					if (isfinish)
						finish();
				}
			});
		}
	}

	/** The image in file, or null; for the shop markers. */
	public Bitmap decodeFile(File file) {
		return ImageLoader_Loader.decodeFile(file, ImageLoader_Loader.SIZE);
	}

	/** Downloads url into file and decodes it, or gives null. */
	public Bitmap getBitmap(File file, String url) {
		return ImageLoader_Loader.getBitmap(file, url, ImageLoader_Loader.SIZE);
	}

	/** Opens the main screen and, with isfinish, closes this one. */
	private void openMain() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (isfinish)
			finish();
	}

	private String pref(String key) {
		return Utils.RetrieveUserInformation(getApplicationContext(), key);
	}

	/**
	 * Prepares the Facebook sign-in: on Facebook's answer the progress dialog goes and, with
	 * ispost, the product (productname, ...) is posted on the user's wall.
	 */
	public void FacebookInitialize() {
		statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Utils.removeProgressDialog();
				if (session.isOpened() && islogin)
					Utils.SaveUserInformation(getApplicationContext(), "facebooktoken", session.getAccessToken());
				if (session.isOpened() && ispost) {
					ispost = false;
					Bundle post = new Bundle();
					post.putString("name", productname);
					post.putString("description", productdescription);
					post.putString("link", productlink);
					post.putString("picture", productimage);
					new Request(session, "me/feed", post, HttpMethod.POST).executeAsync();
				}
			}
		};
	}

	public void ConnectFacebook() {
		Session.openActiveSession(this, true, statusCallback);
	}

	public void DisconnectFacebook() {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
	}

	/** Asks Twitter for a request token, then opens its sign-in page in WebviewActivity. */
	public void ConnectTwitter() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					twitter = new TwitterFactory().getInstance();
					requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK);
					return requestToken.getAuthorizationURL();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String url) {
				Utils.removeProgressDialog();
				if (url == null) {
					Utils.createDialog(BaseActivity.this, getString(R.string.web_service_error), alertDialog);
					return;
				}
				WebviewActivity.folders = null;
				startActivity(new Intent(getApplicationContext(), WebviewActivity.class).putExtra("istwitter", true).putExtra("url", url));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Loads the retailers into sitesArrayList. */
	public class GetSites extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				sitesArrayList = WebServices.getSites();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Fetches the application settings, opens the main screen and, over it, an update message the
	 * user has not closed before; then, with isfinish, closes this screen.
	 */
	public class GetApplicationSettings extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return WebServices.getApplicationSettings();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject settings) {
			startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			JSONObject message = settings == null ? null : settings.optJSONObject("UpdateMessage");
			if (message != null && !message.optString("MessageId").equals(pref("lastUpdateMessageId"))) {
				Intent intent = new Intent(getApplicationContext(), UpdateMessageActivity.class);
				intent.putExtra(UpdateMessageActivity.ARGUMENT_MESSAGE, message.optString("Message"));
				intent.putExtra(UpdateMessageActivity.ARGUMENT_MAYBECLOSED, message.optBoolean("MayBeClosed"));
				intent.putExtra(UpdateMessageActivity.ARGUMENT_MESSAGEID, message.optString("MessageId"));
				intent.putExtra(UpdateMessageActivity.ARGUMENT_MESSAGEDATE, message.optString("MessageDate"));
				startActivity(intent);
			}
			if (isfinish)
				finish();
		}
	}

	/**
	 * Starts a guest session, then GetApplicationSettings. When none can be had, the login screen
	 * opens instead.
	 */
	public class LoginWithoutAccount extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				return WebServices.loginWithoutAccount();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String id) {
			if (!TextUtils.isEmpty(id)) {
				new GetApplicationSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				startActivity(new Intent(getApplicationContext(), LoginActivity2.class));
				if (isfinish)
					finish();
			}
		}
	}

	/** Uploads the stored profile, then opens the main screen. */
	public class StoreSettings extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The service takes "Male" or "Female"; the stored gender is the shown salutation.
				String gender = pref("gender").equals(getString(R.string.mrs)) ? "Female" : "Male";
				String yearofbirth = pref("yearofbirth");
				if (yearofbirth.equals(""))
					yearofbirth = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
				WebServices.storeSettingsV3(gender, pref("firstname"), pref("middlename"), pref("lastname"), pref("street"),
						pref("houseno"), pref("zipcode"), pref("city"), pref("email"), pref("phoneno"), yearofbirth, "", "", "",
						pref("birthday"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.removeProgressDialog();
			openMain();
		}
	}

	/**
	 * Sends the stored store (prefs "siteid" and "storeid"; siteid "" leaves retail mode) to the
	 * service, then opens the main screen so every screen starts again in the new mode.
	 */
	public class SetRetailMode extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Utils.createProgressDialog(BaseActivity.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return WebServices.setRetailMode(pref("siteid"), pref("storeid"));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Utils.removeProgressDialog();
			if (result)
				openMain();
			else
				Utils.createDialog(BaseActivity.this, getString(R.string.web_service_error), alertDialog);
		}
	}

	/** Tweets message with the stored Twitter account, then removes the progress dialog. */
	public class PostToTwitter extends AsyncTask<Void, Void, Boolean> {
		private String message;

		public PostToTwitter(String message) {
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				new TwitterFactory().getInstance(new AccessToken(pref("oauth_token"), pref("oauth_token_secret"))).updateStatus(message);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Utils.removeProgressDialog();
			if (!result)
				Utils.createDialog(BaseActivity.this, getString(R.string.web_service_error), alertDialog);
		}
	}
}
