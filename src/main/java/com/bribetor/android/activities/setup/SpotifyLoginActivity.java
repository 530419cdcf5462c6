/*
 * Signs the user in to Spotify with a username and password or through Facebook, in one of three
 * modes chosen by the launching intent's action: settings sign-in verifies, guest sign-in joins,
 * and any other action hosts. onCreate binds the views, picks which login card to show, and may
 * start a login at once from saved preferences; otherwise a button click or the keyboard's done
 * action starts one. Each request goes to Spotify's static methods with this activity as its
 * LoginListener. Those callbacks show and dismiss a progress dialog and report errors under the
 * username field. On success they either finish or open NewPartyActivity for a host.
 */
package com.bribetor.android.activities.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.bribetor.android.R;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.Spotify;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.security.RSA;

/**
 * This class is the activity for logging into Spotify when hosting, joining or verifying from settings
 */
public class SpotifyLoginActivity extends AppCompatActivity implements LoginListener {

    //1. Instance variables

    //Logging
    private final String TAG = getClass().getName();

    //UI
    private ProgressDialog progressDialog;
    /**
     * The generated view binder assigns these fields when ButterKnife.bind runs in onCreate, so
     * they must stay non-private and are null before that call.
     */
    @Bind(R.id.username_wrapper)
    TextInputLayout usernameWrapper;
    @Bind(R.id.password_wrapper)
    TextInputLayout passwordWrapper;
    @Bind(R.id.login_user)
    EditText userField;
    @Bind(R.id.login_password)
    EditText passwordField;
    @Bind(R.id.login_description)
    TextView loginDescription;
    @Bind(R.id.facebook_login_card)
    CardView facebookLoginCard;
    @Bind(R.id.device_password_card)
    CardView devicePasswordCard;

    //2. Activity lifecycle

    @Override
    public void onPause() {
        // The dialog is null until the first network request starts, and is dismissed here so it
        // is not left showing once the activity leaves the foreground.
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts the process to log in to Facebook
     */
    @OnClick(R.id.facebook_login)
    public void onFacebookLoginClick(View view) {
        // Without an active session, a new one is created, made active and opened for read. The
        // Facebook login itself runs only from the status callback, and only once the session
        // reports open. SUPPRESS_SSO stops the SDK from using the installed Facebook app's single
        // sign-on.
        if (Session.getActiveSession() == null) {
            Session session = new Session(this);
            Session.setActiveSession(session);
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            openRequest.setCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        // The action maps to a login type: settings sign-in gives VERIFY, guest
                        // sign-in gives JOIN, and any other action gives HOST. The same mapping
                        // recurs in onCreate and onLoginClick.
                        if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
                            Spotify.performFacebookLogin(QConstants.LoginType.VERIFY, SpotifyLoginActivity.this);
                        } else if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
                            Spotify.performFacebookLogin(QConstants.LoginType.JOIN, SpotifyLoginActivity.this);
                        } else {
                            Spotify.performFacebookLogin(QConstants.LoginType.HOST, SpotifyLoginActivity.this);
                        }
                    }
                }
            });
            session.openForRead(openRequest);
        } else {
            // When a session is already active, the Facebook login starts at once without checking
            // whether that session is open.
            if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
                Spotify.performFacebookLogin(QConstants.LoginType.VERIFY, SpotifyLoginActivity.this);
            } else if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
                Spotify.performFacebookLogin(QConstants.LoginType.JOIN, SpotifyLoginActivity.this);
            } else {
                Spotify.performFacebookLogin(QConstants.LoginType.HOST, SpotifyLoginActivity.this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the login screen the SDK launched to the active session, which is
        // how the status callback learns the outcome. The session is dereferenced directly, so one
        // must be active whenever a result arrives.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Called when this activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify_login);
        ButterKnife.bind(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //Set toolbar details
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar keeps the accent colour but at alpha 0, so it draws fully transparent.
        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.accent_green));
        cd.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(cd);
        //Decide if user should see Facebook Sign in or password sign in
        if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_HOST_SIGN_IN")) {
            loginDescription.setText(getString(R.string.spotify_login_description_host));
            devicePasswordCard.setVisibility(View.VISIBLE);
        } else {
            loginDescription.setText(getString(R.string.spotify_login_description_guest));
            facebookLoginCard.setVisibility(View.VISIBLE);
        }
        //Log in automatically with saved credentials or an existing Facebook session
        if (sharedPrefs.getBoolean("spotify_logged_in", false)) {
            if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
                Spotify.makeVerifyRequest(
                        sharedPrefs.getString("spotify username_plain", null),
                        sharedPrefs.getString("spotify username", null),
                        sharedPrefs.getString("spotify_password", null), this);
            } else if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
                Spotify.makeJoinRequest(
                        sharedPrefs.getString("spotify username_plain", null),
                        sharedPrefs.getString("spotify username", null),
                        sharedPrefs.getString("spotify_password", null), this);
            } else {
                Spotify.makeLoginRequest(
                        sharedPrefs.getString("spotify username_plain", null),
                        sharedPrefs.getString("spotify username", null),
                        sharedPrefs.getString("spotify_password", null), this);
            }
        } else if (sharedPrefs.getBoolean("spotify_facebook_logged_in", false)
                && Session.getActiveSession() != null) {
            if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
                Spotify.performFacebookLogin(QConstants.LoginType.VERIFY, this);
            } else if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
                Spotify.performFacebookLogin(QConstants.LoginType.JOIN, this);
            } else {
                Spotify.performFacebookLogin(QConstants.LoginType.HOST, this);
            }
        }
        //Submit form when done is pressed
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    onLoginClick(textView);
                }
                return false;
            }
        });
    }

    /**
     * Checks to see if password and username are valid and then tries to log in.
     * Sends an event if there is a password length problem.
     */
    @OnClick(R.id.login_button)
    public void onLoginClick(View view) {
        // An empty check only sets an error and does not stop the checks below it. A request is
        // sent only when both fields are non-blank and the password is at most 200 characters.
        if (userField.getText().toString().trim().isEmpty()) {
            usernameWrapper.setError("Enter a valid username");
        }
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordWrapper.setError("Enter a valid password");
        }
        // The limit counts untrimmed characters and is checked before the blank test. For example,
        // a 250-character password with a blank username logs the length event and shows both
        // errors, and nothing is sent.
        if (passwordField.getText().toString().length() > 200) {
            Spotify.sendEvent("Login", "SpotifyPasswordLengthError");
            passwordWrapper.setError("Password exceeds length requirement");
        } else if (!userField.getText().toString().trim().isEmpty() &&
                !passwordField.getText().toString().trim().isEmpty()){
            String usernamePlainText = userField.getText().toString();
            String username = null;
            String password = null;
            // Both values go through RSA.encryptBytesBase64, while the plain username is also
            // passed on as typed. If encryption throws, the trace is printed and any value not yet
            // assigned stays null for the request below.
            try {
                username = RSA.encryptBytesBase64(this, usernamePlainText);
                password = RSA.encryptBytesBase64(this, passwordField.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
                Spotify.makeVerifyRequest(usernamePlainText, username, password, this);
            } else if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")){
                Spotify.makeJoinRequest(usernamePlainText, username, password, this);
            } else {
                Spotify.makeLoginRequest(usernamePlainText, username, password, this);
            }
        }
    }

    /**
     * Called when user chooses an item from action bar
     * @param item menu item selected
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    //3. LoginListener methods

    @Override
    public void onStartNetworkRequest() {
        // A new dialog replaces the field on every request, so only the latest one can be
        // dismissed later. It is shown only while the activity is not finishing, and a
        // BadTokenException from a window that is already gone is caught and printed rather than
        // propagated.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Logging in");
        if (!this.isFinishing()){
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPermissionsIntent(Intent permissionIntent) {
    }

    @Override
    public void onError(String error) {
        // The error is shown under the username field whichever input caused it.
        usernameWrapper.setError(error);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(StartPartyResponse response) {
        // For settings and guest sign-in the response is not read; the activity finishes and
        // control returns to whatever started it.
        if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")
                || getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
            finish();
        } else {
            // In the host flow a null response leaves this screen open, with its dialog showing
            // until the dialog is cancelled or the activity pauses.
            if (response != null) {
                if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
                    finish();
                } else {
                    // The response travels as the startPartyResponse extra, with type set to
                    // spotify. A fade replaces the default transition, and this activity finishes
                    // so that back does not return to the login form.
                    Intent intentPartyScreen = new Intent(this, NewPartyActivity.class);
                    intentPartyScreen.putExtra("startPartyResponse", response);
                    //Tell the party screen which login type was used
                    intentPartyScreen.putExtra("type", "spotify");
                    startActivity(intentPartyScreen);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();
                }
            }
        }
    }
}
