/*
 * Shows web content in one WebView for several modes chosen by intent flags: a store website, a
 * product page, the terms or privacy pages, a Twitter sign-in page, or a flyer (folder) whose
 * header follows how deep the user has browsed. onCreate runs setup, which picks the mode, fills
 * the header and footer and installs a WebViewClient for folder pages. onTaskComplete then loads
 * the URL for the mode, reading the static stores and folders, which setup also reads and
 * onTaskComplete clears afterwards. In folder mode, a tapped link with an ItemNo query runs
 * GetProducts, which opens a product search or chains to GetProductDetail for a single match. In
 * Twitter mode, the OAuth callback URL starts GetTweeterData, which saves the token and user name
 * and closes the activity.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import nl.telvavo.android.database.DatabaseHelper;
import nl.telvavo.android.entity.Folders;
import nl.telvavo.android.entity.Products;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class WebviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it; holds the URL of the first folder page that finished
     * loading, and null means no page has finished yet.
     */
    private static String folderBaseUrl;
    public static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    /**
     * Static handoff of the store to show; setup reads it, and onTaskComplete sets it to null
     * after choosing what to load, so each value drives one load.
     */
    public static Stores stores;
    /**
     * Static folder to show; when stores is null and this is set, onTaskComplete loads its web URL
     * once.
     */
    public static Folders folders;
    /** The store of a store page, handed on when the page is re-created. */
    private Stores store;
    private WebView folderWebView;
    private LinearLayout footerLinearLayout;
    /**
     * ItemNo value of the last tapped folder link, which GetProducts uses as its search term.
     */
    private String ids;
    /**
     * Keeps onTaskComplete from loading the folder or first store flyer again when it runs more
     * than once.
     */
    private Boolean loaded = false;
    private String verifier;
    /**
     * Set when a folder link loads normally; onPageFinished turns it into one more level of
     * position.
     */
    private Boolean loading = false;
    /**
     * Row count reported by the last GetProducts; it decides whether a search list or a detail
     * page opens.
     */
    private int rowcount = 0;
    /**
     * How many pages deep the folder view is from its first page; 0 shows the folder title, date
     * and favourite button.
     */
    private int position = 0;
    private Calendar calendar = Calendar.getInstance();
    private ArrayList<Products> productsArrayList = new ArrayList<Products>();
    /**
     * Day and full month name in the default locale, e.g. "05 March".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
    /**
     * Mode set once in setup from the intent flags; later code compares it against these fixed
     * strings.
     */
    private String browserType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        isfinish = true;
        // setup needs the views found first, and restoring saved state afterwards brings back the
        // WebView history.
        findviewbyid();
        setup();
        if (savedInstanceState != null) {
            folderWebView.restoreState(savedInstanceState);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The same key may hold a String or a string resource id; getString gives null for an
            // int and getInt gives -1 for a String, so only the matching branch sets the header.
            String title = extras.getString(ARGUMENT_TITLE);
            if (!TextUtils.isEmpty(title)) {
                header(title);
            }
            int titleId = extras.getInt(ARGUMENT_TITLE, -1);
            if (titleId != -1) {
                header(getString(titleId));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The favourite toggle is stored per folder id from the intent: selecting inserts the row,
        // deselecting deletes it and logs the delete result.
        if (showfavourite && v == favoriteImageButton) {
            favoriteImageButton.setSelected(!favoriteImageButton.isSelected());
            if (favoriteImageButton.isSelected()) {
                DatabaseHelper.InsertFolder(getIntent().getStringExtra("id"));
            } else {
                Log.e("delete", "" + DatabaseHelper.DeleteFolder(getIntent().getStringExtra("id")));
            }
        }
        // Back and forward step through the WebView history; in folder mode position follows each
        // step so updateHeader can show or hide the folder details.
        switch (v.getId()) {
            case R.id.header_ib_back:
                if (folderWebView.canGoBack()) {
                    folderWebView.goBack();
                    if (browserType.equals("folder")) {
                        position--;
                        updateHeader();
                    }
                }
                break;
            case R.id.header_ib_forward:
                if (folderWebView.canGoForward()) {
                    folderWebView.goForward();
                    if (browserType.equals("folder")) {
                        position++;
                        updateHeader();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with an empty product list and a zero count, so a new search does not
        // count products from an earlier one.
        productsArrayList = new ArrayList<Products>();
        rowcount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static fields lets the next instance start with no store and learn the base
        // URL again from its first finished page. A store page that is re-created hands its store
        // on to the new instance.
        stores = isChangingConfigurations() ? store : null;
        folderBaseUrl = null;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and leaves the activity only when none is left; folder
        // mode also moves position one step back.
        if (folderWebView.canGoBack()) {
            folderWebView.goBack();
            if (browserType.equals("folder")) {
                position--;
                updateHeader();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTaskComplete(Boolean result) {
        if (result) {
            // Neither static set means a product, terms or Twitter page driven by the intent; only
            // folders set means that folder's page; otherwise stores decides between its website
            // and its first flyer.
            if (stores == null && folders == null) {
                if (getIntent().getBooleanExtra("isproduct", false)) {
                    // Product links keep loading inside this WebView.
                    folderWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return false;
                        }
                    });

                    folderWebView.loadUrl(getIntent().getStringExtra("url"));
                } else if (getIntent().getBooleanExtra("generalterm", false)) {
                    // The terms page is laid out in one column and opens zoomed out to 30 percent.
                    folderWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    folderWebView.loadUrl("http://www.flyers.example/appcontent/voorwaarden.aspx");
                    folderWebView.setInitialScale(30);
                } else {
                    folderWebView.setWebViewClient(new WebViewClient() {

                        // Catches the Twitter OAuth callback and takes the verifier from its query
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Boolean handled = true;
                            try {
                                if (url.contains("oauth_verifier=")) {
                                    final URL content = new URL(url);
                                    String data[] = content.getQuery().split("&");
                                    // The verifier is read from the second '&'-separated query
                                    // part, so oauth_verifier must be the second parameter; e.g.
                                    // "oauth_token=a&oauth_verifier=b" gives "b".
                                    verifier = data[1].replace("oauth_verifier=", "");
                                    new GetTweeterData().execute();
                                } else {
                                    // A URL without a verifier loads normally in the WebView.
                                    handled = false;
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                handled = false;
                            }
                            return handled;
                        }
                    });
                    folderWebView.loadUrl(getIntent().getStringExtra("url"));
                }
            } else if (stores == null && folders != null) {
                if (!loaded) {
                    loaded = true;
                    folderWebView.loadUrl(folders.getWeburl());
                }
            } else {
                if (getIntent().getBooleanExtra("isstore", false)) {
                    String url = stores.getWebsite();
                    if (!stores.getWebsite().contains("http")) {
                        url = "http://" + stores.getWebsite();
                    }
                    folderWebView.loadUrl(url);
                } else {
                    if (!loaded) {
                        loaded = true;
                        folderWebView.loadUrl(stores.getFoldersArrayList().get(0).getWeburl());
                    }
                }
            }
        } else {
            // With a false result nothing loads; the user sees the no-internet message and the
            // progress dialog is removed.
            showNoInternetMessage();
            Utils.removeProgressDialog();
        }
        // Cleared after every call, success or not, so a later call with folders null takes the
        // intent-driven branch.
        stores = null;
    }

    /**
     * Runs the twitter4j token exchange and user lookup off the main thread, then saves the
     * results in onPostExecute on the main thread.
     */
    private class GetTweeterData extends AsyncTask<Void, Void, Void> {
        private AccessToken accessToken;
        private String username;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure here is printed and leaves accessToken null, which onPostExecute
                // reports.
                accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                long userID = accessToken.getUserId();
                User user = twitter.showUser(userID);
                username = user.getName();
            } catch (Exception e) {
                e.printStackTrace();
                accessToken = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            Utils.removeProgressDialog();
            if (accessToken == null) {
                Utils.createDialog(WebviewActivity.this, getString(R.string.web_service_error), alertDialog);
                return;
            }
            // The secret, token and display name are saved under the keys "oauth_token_secret",
            // "oauth_token" and "twittername".
            Utils.SaveUserInformation(getApplicationContext(), "oauth_token_secret", accessToken.getTokenSecret());
            Utils.SaveUserInformation(getApplicationContext(), "oauth_token", accessToken.getToken());
            Utils.SaveUserInformation(getApplicationContext(), "twittername", username);
            // When that screen's layout exists, its view with id 16 shows the saved Twitter name.
            if (MyPluxActivity.facebooktwitterLinearLayout != null) {
                ((TextView) MyPluxActivity.facebooktwitterLinearLayout.findViewById(16)).setText(Utils.RetrieveUserInformation(
                        getApplicationContext(), "twittername"));
                MyPluxActivity.facebooktwitterLinearLayout.findViewById(16).setVisibility(View.VISIBLE);
            }
            // The activity closes once the account data is saved.
            finish();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving and restoring the WebView state keeps its back and forward history when the
        // activity is re-created.
        folderWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        folderWebView.restoreState(savedInstanceState);
    }

    private void findviewbyid() {
        footerLinearLayout = (LinearLayout) findViewById(R.id.webview_ll_footer);
        folderWebView = (WebView) findViewById(R.id.webview_wv);
    }

    /**
     * Acts only in folder mode: position 0 shows the folder title, date and favourite button,
     * deeper pages hide them and mark the header as a browser; e.g. one followed link gives 1 and
     * hides them, then back gives 0 and shows them.
     */
    private void updateHeader() {
        if (browserType.equals("folder")) {
            if (position > 0) {
                isbrowser = true;
                isfolder = false;
                showfavourite = false;
                header("");
                favoriteImageButton.setVisibility(View.INVISIBLE);
                foldertitleTextView.setVisibility(View.INVISIBLE);
                folderdateTextView.setVisibility(View.INVISIBLE);
            } else {
                isbrowser = false;
                isfolder = true;
                showfavourite = true;
                header("");
                favoriteImageButton.setVisibility(View.VISIBLE);
                foldertitleTextView.setVisibility(View.VISIBLE);
                folderdateTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Boolean compareToBaseUrl(String url) {
        if (folderBaseUrl != null && folderBaseUrl.length() > 0) {
            if (url != null && url.length() > 0) {
                int baseSlashIndex = folderBaseUrl.lastIndexOf("/");
                int urlSlashIndex = url.lastIndexOf("/");
                int basePageIndex = folderBaseUrl.toLowerCase().lastIndexOf("page");
                int urlPageIndex = url.toLowerCase().lastIndexOf("page");
                if (baseSlashIndex != -1 && urlSlashIndex != -1) {
                    String basePrefix = folderBaseUrl.substring(0, baseSlashIndex).toLowerCase();
                    String urlPrefix = url.substring(0, urlSlashIndex).toLowerCase();
                    if (basePrefix.equals(urlPrefix)) {
                        return true;
                    }
                }
                if (basePageIndex != -1 && urlPageIndex != -1) {
                    String basePrefix = folderBaseUrl.substring(0, basePageIndex).toLowerCase();
                    String urlPrefix = url.substring(0, urlPageIndex).toLowerCase();
                    if (basePrefix.equals(urlPrefix)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setup() {
        folderWebView.getSettings().setJavaScriptEnabled(true);
        folderWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        folderWebView.getSettings().setBuiltInZoomControls(true);
        folderWebView.getSettings().setUseWideViewPort(true);
        folderWebView.getSettings().setLoadWithOverviewMode(true);
        // The flags are checked in a fixed order, so when several are set the first of
        // privacyabout, generalterm, isproduct, isstore and istwitter wins; with none set the mode
        // is folder.
        if (getIntent().getBooleanExtra("privacyabout", false)) {
            browserType = "privacyabout";
            footerLinearLayout.setVisibility(View.GONE);
        } else if (getIntent().getBooleanExtra("generalterm", false)) {
            browserType = "term";
            footerLinearLayout.setVisibility(View.GONE);
        } else if (getIntent().getBooleanExtra("isproduct", false)) {
            browserType = "product";
            // The footer takes the "from" extra, or 3 when it is absent.
            footer(getIntent().getIntExtra("from", 3));
            isbrowser = true;
            header("");
            backImageButton.setOnClickListener(this);
            forwardImageButton.setOnClickListener(this);
        } else if (getIntent().getBooleanExtra("isstore", false)) {
            browserType = "store";
            // The store is kept in an instance field because onTaskComplete clears the static
            // stores.
            store = stores;
            header(stores.getName());
            footer(getIntent().getIntExtra("from", 3));
        } else if (getIntent().getBooleanExtra("istwitter", false)) {
            browserType = "twitter";
            footerLinearLayout.setVisibility(View.GONE);
        } else {
            browserType = "folder";
            isfolder = true;
            showfavourite = true;
            header("");
            backImageButton.setOnClickListener(this);
            forwardImageButton.setOnClickListener(this);
            favoriteImageButton.setOnClickListener(this);
            // Title and end date come from the first folder of stores when it is set, else from
            // the folderTitle and folderDate extras.
            if (stores != null) {
                foldertitleTextView.setText(stores.getFoldersArrayList().get(0).getTitle());
                String enddate = stores.getFoldersArrayList().get(0).getEnddate();
                // Takes the text between the last "(" and the last ")", e.g. "Date(1700000000000)"
                // gives 1700000000000 milliseconds since the epoch; text that is not a plain long
                // makes parseLong throw.
                String millis = enddate.substring(enddate.lastIndexOf("(") + 1, enddate.lastIndexOf(")"));
                Date date = new Date(Long.parseLong(millis));
                calendar.setTime(date);
                String day = "";
                // days is indexed Monday as 0 up to Saturday as 5; the only day left, Sunday,
                // takes index 6.
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    day = days[0];
                } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    day = days[1];
                } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    day = days[2];
                } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    day = days[3];
                } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    day = days[4];
                } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    day = days[5];
                } else {
                    day = days[6];
                }
                folderdateTextView.setText(getString(R.string.flyer_content) + " " + day + " " + simpleDateFormat.format(date));
            } else {
                if (getIntent().getStringExtra("folderTitle") != null) {
                    foldertitleTextView.setText(getIntent().getStringExtra("folderTitle"));
                    if (getIntent().getStringExtra("folderDate") != null) {
                        // Same parsing as for the store's end date, applied to the folderDate
                        // extra.
                        String millis = getIntent().getStringExtra("folderDate").substring(getIntent().getStringExtra("folderDate").lastIndexOf("(") + 1,
                                getIntent().getStringExtra("folderDate").lastIndexOf(")"));
                        Date date = new Date(Long.parseLong(millis));
                        calendar.setTime(date);
                        String day = "";
                        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            day = days[0];
                        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                            day = days[1];
                        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                            day = days[2];
                        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                            day = days[3];
                        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                            day = days[4];
                        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            day = days[5];
                        } else {
                            day = days[6];
                        }
                        folderdateTextView.setText(getString(R.string.flyer_content) + " " + day + " " + simpleDateFormat.format(date));
                    }
                }
            }
            footer(1);
            // The favourite button starts selected when this folder id is already saved.
            if (DatabaseHelper.IsFavouriteFolder(getIntent().getStringExtra("id"))) {
                favoriteImageButton.setSelected(true);
            }
        }

        if (browserType.equals("folder")) {
            folderWebView.setWebViewClient(new WebViewClient() {

                // Links carrying an ItemNo open the matching products instead of navigating
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Boolean handled = true;
                    Uri uri = Uri.parse(url);
                    // The ItemNo query parameter marks a product link; e.g. "...?ItemNo=123"
                    // searches products for "123" and the WebView stays on its current page.
                    ids = uri.getQueryParameter("ItemNo");
                    if (ids != null && !ids.equals("")) {
                        ValidateConnection(true);
                        new GetProducts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Other links load normally and set loading, so their finished page counts
                        // as one level deeper.
                        loading = true;
                        handled = false;
                    }
                    return handled;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The first finished page becomes the base at position 0; later finishes raise
                    // position only after a followed link set loading, so other finishes leave it
                    // unchanged.
                    if (folderBaseUrl == null) {
                        folderBaseUrl = folderWebView.getUrl();
                        position = 0;
                    } else if (loading) {
                        position++;
                        loading = false;
                    }
                    updateHeader();
                }
            });
        }

        ValidateConnection(false);
    }

    private class GetProducts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Passes productsArrayList, which GetProductDetail later reads, with ids as the
                // search term; an exception is printed and leaves rowcount at its previous value.
                rowcount = WebServices.getProductsNew(productsArrayList, 1, 0, ids, "ViewCountD", new JSONArray(), new JSONArray(),
                        getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // More than one match opens the search list with ids as keyword, exactly one chains to
            // GetProductDetail, and zero does nothing further.
            if (rowcount > 1) {
                Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
                intent.putExtra("keyword", ids);
                // The search screen's static categories are cleared before it starts.
                SearchProductsActivity.productCategories = null;
                intent.putExtra("isjump", true);
                intent.putExtra("from", 1);
                startActivity(intent);
            } else if (rowcount == 1) {
                new GetProductDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class GetProductDetail extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (productsArrayList != null && productsArrayList.size() != 0) {
                    // Fetches the detail of the last product in the list, parsing its id and site
                    // id as ints, into ProductDetailActivity's static productDetail; a non-numeric
                    // id throws, which is caught and printed.
                    ProductDetailActivity.productDetail = WebServices.getProduct(Integer.parseInt(productsArrayList.get(productsArrayList.size() - 1)
                            .getId()), Integer.parseInt(productsArrayList.get(productsArrayList.size() - 1).getSiteid()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            Utils.removeProgressDialog();
            // With products present the detail screen opens with the last product's id; an empty
            // list shows the web service error dialog.
            if (productsArrayList != null && productsArrayList.size() != 0) {
                ProductDetailActivity.isscanned = false;
                Intent intent = new Intent(getApplicationContext(), ProductDetailActivity.class);
                intent.putExtra("productid", productsArrayList.get(productsArrayList.size() - 1).getId());
                intent.putExtra("from", 1);
                startActivity(intent);
            } else {
                Utils.createDialog(WebviewActivity.this, getResources().getString(R.string.web_service_error), alertDialog);
            }
        }
    }
}
