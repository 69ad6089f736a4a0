/*
 * Registers a new account from an email, password, confirmation and terms checkbox, then signs the
 * new user in. Submit checks the form locally, sets servicetype to ADDUSER and calls
 * ValidateConnection(true). onTaskComplete then runs a chain of tasks: UserExists stops the chain
 * if the email is already registered, AddUser creates the account, and LoginUser signs in. After a
 * successful login, LoginUser saves the email, password and user id to user settings and starts
 * StoreSettings. isfromregister selects the register-specific no-internet message for a failed
 * check that began from submit. The terms link opens WebviewActivity.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailEditText;
    private EditText passwordEditText, passwordConfirmEditText;
    /**
     * isfromregister is set by submit and cleared at the end of every onTaskComplete.
     */
    private boolean ispopup, isfromregister;
    private int passwordwrong;
    private Dialog dialog;
    private ImageButton registerImageButton;
    private CheckBox termagreeCheckBox;
    private TextView generaltermTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        isfinish = true;
        findviewbyid();
        setup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the inherited getSites task if it is still running when the screen is destroyed.
        if (getSites != null && getSites.getStatus() == AsyncTask.Status.RUNNING)
            getSites.cancel(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_submit_ib:
                // Checks run in order, and only the first failure's dialog is shown: empty email,
                // email format, password length, password match, then terms ticked.
                if (!emailEditText.getText().toString().equals("")) {
                    if (isValidEmail(emailEditText.getText().toString())) {
                        // More than 4 characters is required: "abcd" fails and "abcde" passes.
                        if (passwordEditText.length() > 4) {
                            if (passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())) {
                                isfromregister = true;
                                if (termagreeCheckBox.isChecked()) {
                                    // servicetype tells onTaskComplete which flow the connection
                                    // check belongs to.
                                    servicetype = MethodName.ADDUSER.getMethodName();
                                    ValidateConnection(true);
                                } else
                                    Utils.createDialog(this, getString(R.string.check_box_ticked), alertDialog);
                            } else
                                Utils.createDialog(this, getString(R.string.password_not_equal), alertDialog);
                        } else
                            Utils.createDialog(this, getString(R.string.password_atleast_5), alertDialog);
                    } else
                        Utils.createDialog(this, getString(R.string.wrong_email_format), alertDialog);
                } else
                    Utils.createDialog(this, getString(R.string.activity_create_account_email_not_valid), alertDialog);
                break;
            case R.id.register_tv_general_term:
                // Clears the static folders field before opening the terms page.
                WebviewActivity.folders = null;
                Intent generaltemIntent = new Intent(getApplicationContext(), WebviewActivity.class);
                generaltemIntent.putExtra("generalterm", true);
                // Passes the string resource id, an int, not the resolved text.
                generaltemIntent.putExtra("ARGUMENT_TITLE", R.string.activity_register_terms_title);
                startActivity(generaltemIntent);
                break;
        }
    }

    @Override
    public void onTaskComplete(Boolean result) {
        if (result) {
            // Only the ADDUSER service type starts a task here; any other type does nothing on
            // success.
            if (servicetype.equals(MethodName.ADDUSER.getMethodName()))
                new UserExists().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (isfromregister)
            Utils.createDialog(this, getString(R.string.no_internet_register_message), alertDialog);
        else
            showNoInternetMessage();
        // Clearing the flag makes later failed checks show the generic no-internet message.
        isfromregister = false;
    }

    private void findviewbyid() {
        emailEditText = (EditText) findViewById(R.id.login_et_email);
        passwordEditText = (EditText) findViewById(R.id.login_et_password);
        passwordConfirmEditText = (EditText) findViewById(R.id.login_et_password_confirm);
        registerImageButton = (ImageButton) findViewById(R.id.activity_register_submit_ib);
        termagreeCheckBox = (CheckBox) findViewById(R.id.login_cb_agree);
        generaltermTextView = (TextView) findViewById(R.id.register_tv_general_term);
    }

    private void setup() {
        registerImageButton.setOnClickListener(this);
        generaltermTextView.setOnClickListener(this);
        emailEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
        passwordEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
        passwordConfirmEditText.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
        // The checked state is added first, because the empty state set matches every state and
        // the first matching entry wins.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(R.drawable.ic_checked));
        states.addState(new int[]{}, getResources().getDrawable(R.drawable.ic_uncheck));
        termagreeCheckBox.setButtonDrawable(states);
    }

    private void dialog() {
        // Asks whether the password was forgotten. The positive button is labelled no and only
        // closes the dialog. The negative button is labelled yes, sets servicetype to
        // PASSWORDFORGOTTEN and checks the connection.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
        alertDialogBuilder.setTitle(R.string.password_forgotten)
                .setMessage(R.string.password_forgotten_message)
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        servicetype = MethodName.PASSWORDFORGOTTEN.getMethodName();
                        ValidateConnection(true);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * null gives false; otherwise the whole text must match Android's EMAIL_ADDRESS pattern.
     */
    private boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Creates the account, then starts LoginUser on success.
     */
    private class AddUser extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false if the call throws, which leads to the register-failed dialog.
         */
        boolean success;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (ispopup)
                    success = WebServices.addUser(emailEditText.getText().toString(), passwordEditText.getText().toString(), "", getDeviceId_2());
                else
                    success = WebServices.addUser(emailEditText.getText().toString(), passwordEditText.getText().toString(), "", getDeviceId_2());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removes the progress dialog before either outcome.
            Utils.removeProgressDialog();
            if (!success)
                Utils.createDialog(RegisterActivity.this, getString(R.string.register_failed), alertDialog);
            else
                new LoginUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class LoginUser extends AsyncTask<Void, Void, Void> {
        /**
         * Starts empty; it stays empty when the login call throws.
         */
        String id = "";

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the progress dialog shows before the network
            // call starts.
            Utils.createProgressDialog(RegisterActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the stored "facebookUserId" setting along with the typed credentials.
                id = WebServices.loginUser(getApplicationContext(), emailEditText.getText().toString(), passwordEditText.getText().toString(), "", getDeviceId_2(), Utils.RetrieveUserInformation(getApplicationContext(), "facebookUserId"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.removeProgressDialog();
            if (dialog != null)
                dialog.dismiss();
            // A failed login leaves id empty: the new account is not signed in.
            if (id.equals(""))
                Utils.createDialog(RegisterActivity.this, getString(R.string.web_service_error), alertDialog);
            else {
                // The credentials and user id are saved only after a successful login.
                Utils.SaveUserInformation(getApplicationContext(), "email", emailEditText.getText().toString());
                Utils.SaveUserInformation(getApplicationContext(), "password", passwordEditText.getText().toString());
                Utils.SaveUserInformation(getApplicationContext(), "userid", id);
                new StoreSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Checks whether the email is already registered before creating an account.
     */
    private class UserExists extends AsyncTask<Void, Void, Void> {
        private boolean result;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this throws, result stays false and registration continues to AddUser.
                result = WebServices.userExists(getApplicationContext(), emailEditText.getText().toString(), getDeviceId_2());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An existing email ends the chain with a message. Otherwise the account is created
            // next.
            if (this.result) {
                Utils.removeProgressDialog();
                Utils.createDialog(RegisterActivity.this, getString(R.string.email_invalid_message), alertDialog);
            } else
                new AddUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
