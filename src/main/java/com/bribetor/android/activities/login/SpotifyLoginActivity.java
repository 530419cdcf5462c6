/*
 * Collects a Spotify username and password, or a Facebook session, and passes them to Spotify's
 * request methods, picking a verify, join or host flow from the launching intent's action. On
 * create it retries automatically with credentials saved in default shared preferences, or with a
 * current Facebook access token. Results come back through the LoginListener callbacks, which show
 * and dismiss a progress dialog, show errors, and either finish or open NewPartyActivity. Facebook
 * results reach the registered callback only because onActivityResult forwards them to the
 * CallbackManager built in onCreate.
 */
package com.bribetor.android.activities.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bribetor.android.R;
import com.bribetor.android.activities.setup.NewPartyActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.Spotify;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.security.RSA;

import java.util.Arrays;

public class SpotifyLoginActivity extends AppCompatActivity implements LoginListener{
    public static final int REQUEST_CODE = 647;

    @BindView(R.id.login_user)
    EditText userField;
    @BindView(R.id.login_password)
    EditText passwordField;
    @BindView(R.id.username_wrapper)
    TextInputLayout usernameWrapper;
    @BindView(R.id.password_wrapper)
    TextInputLayout passwordWrapper;

    /**
     * Replaced by a new dialog on each network request, and null-checked before dismissing because
     * no request may have started yet.
     */
    private ProgressDialog progressDialog;

    private final String TAG = getClass().getName();
    private CallbackManager mCallbackManager;

    @Override
    public void onStartNetworkRequest() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Logging in");
        // Showing a dialog for a finishing activity or a window that is gone raises
        // BadTokenException. The check and the catch both let the request continue without a
        // crash.
        if(!isFinishing()) {
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(String message) {
        // Every failure reported here, including a cancelled or failed Facebook login, appears
        // under the username field.
        usernameWrapper.setError(message);
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPermissionsIntent(Intent intent) {

    }

    @Override
    public void onSuccess(StartPartyResponse response) {
        // Settings and guest sign-in simply close this screen. Only the host flow opens
        // NewPartyActivity, and only when a response arrived. For example, SETTINGS_SIGN_IN leads
        // to finish, while any other action with a null response leaves the screen open.
        if(!(getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) && !(getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))) {
            if (response != null) {
                if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))
                    finish();
                else {
                    Intent newPartyIntent = new Intent(this, NewPartyActivity.class);
                    newPartyIntent.putExtra("startPartyResponse", response);
                    newPartyIntent.putExtra("type", "spotify");
                    startActivity(newPartyIntent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    // Finishing removes the login screen, so Back from the new party screen does
                    // not return here.
                    finish();
                }
            }
        }
        else
            finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the activity's window when the
        // screen goes to the background mid-request.
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @OnClick(R.id.facebook_login)
    public void onFacebookLoginClick(View view){
        // Without a current Facebook token a web login is started. Otherwise the existing token
        // goes straight to the login request.
        if(AccessToken.getCurrentAccessToken() == null) {
            LoginManager loginManager = LoginManager.getInstance();
            // WEB_ONLY runs the Facebook login in a web dialog rather than the installed Facebook
            // app.
            loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);

            // The callback is registered on each click before logging in, and its results arrive
            // through onActivityResult below.
            loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The action maps to a login type: SETTINGS_SIGN_IN gives VERIFY,
                    // ACTION_GUEST_SIGN_IN gives JOIN, and anything else gives HOST. The same
                    // mapping recurs in the else branch below and in onCreate.
                    if(getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN"))
                        Spotify.performFacebookLogin(QConstants.LoginType.VERIFY, SpotifyLoginActivity.this, loginResult.getAccessToken());
                    else if(getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))
                        Spotify.performFacebookLogin(QConstants.LoginType.JOIN, SpotifyLoginActivity.this, loginResult.getAccessToken());
                    else
                        Spotify.performFacebookLogin(QConstants.LoginType.HOST, SpotifyLoginActivity.this, loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    // A cancel goes through the listener's onError with the auth_error text, which
                    // also dismisses the progress dialog.
                    SpotifyLoginActivity.this.onError(getResources().getString(R.string.auth_error));
                }

                @Override
                public void onError(FacebookException error) {
                    SpotifyLoginActivity.this.onError(error.getMessage());
                }
            });

            loginManager.logInWithReadPermissions(SpotifyLoginActivity.this, Arrays.asList("public_profile"));
        }
        else{
            if(getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN"))
                Spotify.performFacebookLogin(QConstants.LoginType.VERIFY, SpotifyLoginActivity.this, AccessToken.getCurrentAccessToken());
            else if(getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))
                Spotify.performFacebookLogin(QConstants.LoginType.JOIN, SpotifyLoginActivity.this, AccessToken.getCurrentAccessToken());
            else
                Spotify.performFacebookLogin(QConstants.LoginType.HOST, SpotifyLoginActivity.this, AccessToken.getCurrentAccessToken());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the Facebook callback registered in onFacebookLoginClick would
        // never fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify_login);
        ButterKnife.bind(this);

        // Must exist before any click, since the Facebook callback registers against it and
        // onActivityResult forwards to it.
        mCallbackManager = CallbackManager.Factory.create();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ColorDrawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.accent_green));
        // Alpha 0 leaves the green action bar fully transparent while keeping the up arrow.
        actionBarBackground.setAlpha(0);

        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        // Log in again automatically with stored credentials or an existing Facebook session
        if(sharedPrefs.getBoolean("spotify_logged_in", false)){
            // A stored password login takes priority over Facebook. The saved plain username,
            // encrypted username and encrypted password are replayed, and any missing key yields
            // null.
            if(getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN"))
                Spotify.makeVerifyRequest(sharedPrefs.getString("spotify username_plain", null), sharedPrefs.getString("spotify username", null), sharedPrefs.getString("spotify_password", null), this);
            else if(getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))
                Spotify.makeJoinRequest(sharedPrefs.getString("spotify username_plain", null), sharedPrefs.getString("spotify username", null), sharedPrefs.getString("spotify_password", null), this);
            else
                Spotify.makeLoginRequest(sharedPrefs.getString("spotify username_plain", null), sharedPrefs.getString("spotify username", null), sharedPrefs.getString("spotify_password", null), this);
        }
        else if(sharedPrefs.getBoolean("spotify_facebook_logged_in", false) && AccessToken.getCurrentAccessToken() != null){
            // Reached only when no password login is stored and the Facebook SDK still holds a
            // token.
            if(getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN"))
                Spotify.performFacebookLogin(QConstants.LoginType.VERIFY, SpotifyLoginActivity.this, AccessToken.getCurrentAccessToken());
            else if(getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))
                Spotify.performFacebookLogin(QConstants.LoginType.JOIN, SpotifyLoginActivity.this, AccessToken.getCurrentAccessToken());
            else
                Spotify.performFacebookLogin(QConstants.LoginType.HOST, SpotifyLoginActivity.this, AccessToken.getCurrentAccessToken());
        }


        // Pressing Done on the keyboard submits just like the login button. Returning false leaves
        // the action unconsumed, so default handling still runs.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginClick(v);
                }
                return false;
            }
        });
    }

    @OnClick(R.id.login_button)
    public void onLoginClick(View view){
        // These checks only mark errors and do not return. The request below has its own guard, so
        // an empty field still blocks it.
        if(userField.getText().toString().trim().isEmpty())
            usernameWrapper.setError("Enter a valid username");

        if(passwordField.getText().toString().trim().isEmpty())
            passwordWrapper.setError("Enter a valid password");

        // The limit counts untrimmed characters. A 201-character password shows an error and sends
        // only the SpotifyPasswordLengthError event, while 200 characters pass.
        if(passwordField.getText().toString().length() > 200) {
            Spotify.sendEvent("Login", "SpotifyPasswordLengthError");
            passwordWrapper.setError("Password exceeds length requirement");
        }
        else if(!userField.getText().toString().trim().isEmpty() && !passwordField.getText().toString().trim().isEmpty()){
            // The username is sent both as typed and RSA-encrypted in Base64; the password is sent
            // only encrypted.
            String usernamePlain = userField.getText().toString();
            String usernameEnc = null;
            String passwordEnc = null;

            try {
                usernameEnc = RSA.encryptBytesBase64(this, usernamePlain);
                passwordEnc = RSA.encryptBytesBase64(this, passwordField.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN"))
                Spotify.makeVerifyRequest(usernamePlain, usernameEnc, passwordEnc, this);
            else if(getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN"))
                Spotify.makeJoinRequest(usernamePlain, usernameEnc, passwordEnc, this);
            else
                Spotify.makeLoginRequest(usernamePlain, usernameEnc, passwordEnc, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the up arrow) closes the screen; every other item goes to the default handling.
        boolean ret = false;
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
