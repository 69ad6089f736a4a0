/*
 * Shows a server-provided HTML update message and controls whether the user may leave it. onCreate
 * takes the HTML, the closable flag, and the message id and date from the intent. Each onResume
 * starts CheckUpdateMessage, which fetches the current update message or falls back to a cached
 * copy, then on the UI thread replaces mayBeClosed with the response's MayBeClosed value. The back
 * key and the back button close the screen only while mayBeClosed is true, and closing stores the
 * message id and date as the last ones seen.
 */
package nl.telvavo.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessageActivity extends Activity {
    /**
     * Defaults to false, so without the extra or a server response saying otherwise the screen
     * cannot be left.
     */
    public boolean mayBeClosed;
    private Button backButton;
    private String message;
    private String messageId;
    private String messageDate;
    private WebView updateWebview;

    public static final String ARGUMENT_MESSAGE = "message";
    public static final String ARGUMENT_MAYBECLOSED = "mayBeClosed";
    public static final String ARGUMENT_MESSAGEID = "messageId";
    public static final String ARGUMENT_MESSAGEDATE = "messageDate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_message);

        if (this.getIntent().hasExtra(ARGUMENT_MESSAGE)) {
            message = this.getIntent().getStringExtra(ARGUMENT_MESSAGE);
        }

        if (this.getIntent().hasExtra(ARGUMENT_MAYBECLOSED)) {
            mayBeClosed = this.getIntent().getBooleanExtra(ARGUMENT_MAYBECLOSED, true);
        }

        if(this.getIntent().hasExtra(ARGUMENT_MESSAGEID)) {
            messageId = this.getIntent().getStringExtra(ARGUMENT_MESSAGEID);
        }

        if(this.getIntent().hasExtra(ARGUMENT_MESSAGEDATE)) {
            messageDate = this.getIntent().getStringExtra(ARGUMENT_MESSAGEDATE);
        }

        updateWebview = ((WebView) findViewById(R.id.activity_update_message_webview));
        if (message != null) {
            // The message is rendered as raw HTML; with no message extra the WebView stays blank.
            updateWebview.loadData(message, "text/html", "UTF-8");
        }

        backButton = (Button) findViewById(R.id.activity_update_message_back);
        backButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the back key, the button closes only while the server allows it.
                if (mayBeClosed) {
                    back();
                }
            }
        });

        updateButtonStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        new CheckUpdateMessage().execute();
    }

    @Override
    public void onBackPressed() {
        if (mayBeClosed) {
            back();
        }
    }

    public void back() {
        // Finishes through the superclass, bypassing this class's own onBackPressed check, then
        // stores the id and date, either of which may be null if its extra was absent.
        super.onBackPressed();
        Utils.SaveUserInformation(getApplicationContext(), "lastUpdateMessageId", messageId);
        Utils.SaveUserInformation(getApplicationContext(), "lastUpdateMessageDate", messageDate);
    }

    /**
     * Only ever shows the button: if a later response sets mayBeClosed to false, a visible button
     * stays visible but its click does nothing.
     */
    public void updateButtonStatus() {
        if (backButton != null && mayBeClosed) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    protected class CheckUpdateMessage extends AsyncTask<Void, Void, Void> {
        JSONObject response;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // fall back to the cached message when the server gives no response
            response = WebServices.getUpdateMessage();
            // A fresh response is cached as a JSON string under "UpdateMessage"; with no response,
            // a non-empty cached string is parsed instead, and a malformed one leaves response
            // null.
            if (response != null) {
                Utils.SaveUserInformation(getApplicationContext(), "UpdateMessage", response.toString());
            }
            else if (Utils.RetrieveUserInformation(getApplicationContext(), "UpdateMessage") != null && !"".equals(Utils.RetrieveUserInformation(getApplicationContext(), "UpdateMessage"))) {
                try {
                    response = new JSONObject(Utils.RetrieveUserInformation(getApplicationContext(), "UpdateMessage"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (response != null) {
                try {
                    // getBoolean throws when "MayBeClosed" is missing or not a boolean, which
                    // leaves mayBeClosed unchanged; onPostExecute runs on the UI thread, so
                    // touching the button here is allowed.
                    mayBeClosed = response.getBoolean("MayBeClosed");
                    updateButtonStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
