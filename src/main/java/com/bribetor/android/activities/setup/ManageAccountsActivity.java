/*
 * Shows one card per music service (Google Play, Spotify, SoundCloud) and marks each with a check
 * once that service reports the user signed in; otherwise a click signs in or opens that service's
 * login activity. The intent action picks a mode (HOST, JOIN or VERIFY) stored in mLoginType, and
 * every sign-in call and launched login activity reuses it. In HOST mode an already-signed-in
 * service is used at once from onCreate, and any successful host sign-in hands its
 * StartPartyResponse to NewPartyActivity and finishes this screen. The cards are rebuilt on every
 * onResume, so returning from a login activity refreshes the checks, and one shared progress
 * dialog covers network requests.
 */
package com.bribetor.android.activities.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bribetor.android.R;
import com.bribetor.android.activities.extra.EulaActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.login.GoogleLoginActivity;
import com.bribetor.android.activities.login.SoundCloudLoginActivity;
import com.bribetor.android.activities.login.SpotifyLoginActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.SoundCloud;
import com.bribetor.android.core.api.Spotify;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ManageAccountsActivity extends AppCompatActivity {


    /**
     * Runtime class name, used only as the log tag.
     */
    private final String TAG = getClass().getName();

    @BindView(R.id.serviceListLayout)
    LinearLayout serviceListLayout;

    @BindView(R.id.check_fab)
    FloatingActionButton checkFab;

    /**
     * Set once in onCreate from the intent action and read later by the click handlers, the
     * sign-in callbacks and launchLoginActivity.
     */
    private QConstants.LoginType mLoginType;
    /**
     * Holds the dialog made by the latest showProgressDialog call; null until the first one.
     */
    ProgressDialog progressDialog;
    private List<String> mServices = new ArrayList<>();
    SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        ButterKnife.bind(this);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The accent colour at alpha 0 makes the action bar fully transparent while the up arrow
        // and menu stay visible.
        ColorDrawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.accent_green));
        actionBarBackground.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        mServices.addAll(QConstants.getSupportedServices(this));

        // Host mode checks the services in a fixed order (Play Music, then Spotify, then
        // SoundCloud) and uses the first that is already signed in. It passes a null card because
        // the cards are only built in onResume, which runs after onCreate. If no service is signed
        // in, the user picks from the list.
        if ("com.bribetor.android.action.ACTION_HOST_SIGN_IN".equals(getIntent().getAction())) {
            mLoginType = QConstants.LoginType.HOST;
            if (PlayMusic.userSignedIn()) {
                signInPlayMusic(null);
            } else if (Spotify.userSignedIn()) {
                signInSpotify(null);
            } else if(SoundCloud.userSignedIn()){
                startWithSoundCloud();
            }

        } else if ("com.bribetor.android.action.ACTION_GUEST_SIGN_IN".equals(getIntent().getAction())) {
            mLoginType = QConstants.LoginType.JOIN;
            // Only JOIN and VERIFY show the done button; HOST leaves it as the layout sets it.
            checkFab.setVisibility(View.VISIBLE);
        } else {
            mLoginType = QConstants.LoginType.VERIFY;
            checkFab.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.check_fab)
    public void onDoneClick(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared first because addServiceOptions always appends; without this each
        // resume would add a duplicate set of cards.
        serviceListLayout.removeAllViews();
        addServiceOptions();
    }

    private void addServiceOptions() {

        // Each card follows the same pattern. A signed-in service gets a check and no listener.
        // Otherwise the listener checks again at click time, since the state may have changed
        // after the card was built, and either reuses the session or opens the login activity.
        final View googleMusicView = addService("Google Play", R.drawable.google_play_music_icon);
        if(PlayMusic.userSignedIn()){
            QLog.d(TAG, "marking google signed in");
            markSignedIn(googleMusicView);
        } else {
            googleMusicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlayMusic.userSignedIn()) {
                        signInPlayMusic(googleMusicView);
                    } else {
                        launchLoginActivity(GoogleLoginActivity.class);
                    }
                }
            });
        }

        final View spotifyView = addService("Spotify", R.drawable.spotify);
        if (Spotify.userSignedIn()) {
            QLog.d(TAG, "marking spotify signed in");
            markSignedIn(spotifyView);
        } else {
            spotifyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Spotify.userSignedIn()) {
                        signInSpotify(spotifyView);
                    } else {
                        launchLoginActivity(SpotifyLoginActivity.class);
                    }
                }
            });
        }

        final View soundCloudView = addService("SoundCloud", R.drawable.soundcloud);
        if(SoundCloud.userSignedIn()){
            QLog.d(TAG, "marking soundcloud signed in");
            markSignedIn(soundCloudView);
        }
        else {
            soundCloudView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SoundCloud in HOST mode starts a party directly on click without a sign-in
                    // check. In other modes it opens the login activity, and only when not yet
                    // signed in.
                    if(mLoginType == QConstants.LoginType.HOST){
                        startWithSoundCloud();
                    } else if(!SoundCloud.userSignedIn()){
                        launchLoginActivity(SoundCloudLoginActivity.class);
                    }
                }
            });
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the window when a sign-in launches
        // another activity.
        hideProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen. EULA and settings open with a fade and then still fall
        // through to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_eula:
                Intent eulaIntent = new Intent(this, EulaActivity.class);
                startActivity(eulaIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.settings_menu_item:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private View addService(String name, int icon) {

        // Inflated with no parent, so the card gets no layout params from the list and explicit
        // ones are set below.
        CardView serviceItemView = (CardView) getLayoutInflater().inflate(R.layout.service_list_item, null);
        ImageView serviceImage = ButterKnife.findById(serviceItemView, R.id.serviceImage);
        // RGB_565 halves the bitmap memory compared with ARGB_8888, and fit() scales the icon to
        // the ImageView's measured size.
        Picasso.with(this).load(icon).config(Bitmap.Config.RGB_565).fit().into(serviceImage);
        TextView serviceName = ButterKnife.findById(serviceItemView, R.id.serviceName);
        serviceName.setText(name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Four density units: density 1.5 gives 6 px and density 2 gives 8 px.
        int margin = (int) (getResources().getDisplayMetrics().density * 4);
        lp.setMargins(margin, margin, margin, margin);
        serviceItemView.setLayoutParams(lp);
        serviceListLayout.addView(serviceItemView);

        return serviceItemView;
    }

    /**
     * Forwards the mode to the login activity as its action.
     */
    private void launchLoginActivity(Class loginClass){
        Intent serviceActivity = new Intent(this, loginClass);
        if(mLoginType == QConstants.LoginType.HOST){
            serviceActivity.setAction("com.bribetor.android.action.ACTION_HOST_SIGN_IN");
        } else if(mLoginType == QConstants.LoginType.JOIN){
            serviceActivity.setAction("com.bribetor.android.action.ACTION_GUEST_SIGN_IN");
        } else {
            serviceActivity.setAction("com.bribetor.android.action.SETTINGS_SIGN_IN");
        }
        startActivity(serviceActivity);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void showProgressDialog() {

        // A new dialog is created on every call. It can be cancelled with back but not by touching
        // outside.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Logging in");

        // Showing on a finishing activity, or one whose window token is gone, raises
        // BadTokenException; the try block catches the latter and only prints it.
        if (!isFinishing()) {
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideProgressDialog() {

        // The null check is needed because onPause and the error callbacks can run before any
        // dialog was created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void markSignedIn(View serviceCard) {

        // The view is null when sign-in starts from the host path in onCreate, so there is no card
        // to mark.
        if (serviceCard != null) {
            serviceCard.setOnClickListener(null);
            serviceCard.findViewById(R.id.checkMark).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Error and permission callbacks both fall back to GoogleLoginActivity; the supplied
     * permission intent itself is not started. On success the card is marked, and only HOST mode
     * goes on to a new party of type "google".
     */
    private void signInPlayMusic(final View view) {

        PlayMusic.signIn(mLoginType, new LoginListener() {
            @Override
            public void onStartNetworkRequest() {
                showProgressDialog();
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                launchLoginActivity(GoogleLoginActivity.class);
            }

            @Override
            public void onSuccess(StartPartyResponse response) {
                markSignedIn(view);
                hideProgressDialog();
                if (mLoginType == QConstants.LoginType.HOST) {
                    launchNewParty(response, "google");
                }
            }

            @Override
            public void onPermissionsIntent(Intent intent) {
                hideProgressDialog();
                launchLoginActivity(GoogleLoginActivity.class);
            }
        });
    }

    /**
     * Same flow as signInPlayMusic, but it passes this activity to Spotify.signIn and ignores the
     * permission callback.
     */
    private void signInSpotify(final View view) {

        Spotify.signIn(this, mLoginType, new LoginListener() {
            @Override
            public void onStartNetworkRequest() {
                showProgressDialog();
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                launchLoginActivity(SpotifyLoginActivity.class);
            }

            @Override
            public void onSuccess(StartPartyResponse response) {
                markSignedIn(view);
                hideProgressDialog();
                if (mLoginType == QConstants.LoginType.HOST) {
                    launchNewParty(response, "spotify");
                }
            }

            @Override
            public void onPermissionsIntent(Intent intent) {}
        });
    }

    private void startWithSoundCloud() {
        // Errors only hide the dialog and open no login screen. Success always launches a party,
        // whatever the mode.
        SoundCloud.startParty(mLoginType, new LoginListener() {
            @Override
            public void onStartNetworkRequest() {
                showProgressDialog();
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(StartPartyResponse response) {
                hideProgressDialog();
                launchNewParty(response, "soundcloud");
            }

            @Override
            public void onPermissionsIntent(Intent intent) {}
        });
    }

    /**
     * The response and a service type string ("google", "spotify" or "soundcloud") travel as
     * extras. finish() removes this screen so back from the party does not return here.
     */
    private void launchNewParty(StartPartyResponse response, String type) {
        Intent newPartyIntent = new Intent(this, NewPartyActivity.class);
        newPartyIntent.putExtra("startPartyResponse", response);
        newPartyIntent.putExtra("type", type);
        startActivity(newPartyIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }
}
