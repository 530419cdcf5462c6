/*
 * Shows the music services a host can start a party with, then sends the user to that service's
 * login screen or straight to party setup. onCreate adds one card per service with addService and
 * gives each card a click handler. If the service reports the user already signed in, the handler
 * tries a HOST sign-in: a progress dialog shows while the request runs, and success opens
 * NewPartyActivity through launchNewParty. Otherwise, or when that sign-in fails, the service's
 * login activity opens. Every forward route calls finish(), so pressing back does not return here.
 */
package com.bribetor.android.activities.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.extra.EulaActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.login.GoogleLoginActivity;
import com.bribetor.android.activities.login.SpotifyLoginActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.Spotify;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.squareup.picasso.Picasso;

public class ServiceSelectionActivity extends AppCompatActivity {

    /**
     * Set only by showProgressDialog and null until a sign-in request starts, hence the null check
     * in onPause.
     */
    ProgressDialog progressDialog;

    @BindView(R.id.serviceListLayout)
    LinearLayout serviceListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_selection);

        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ColorDrawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.accent_green));
        actionBarBackground.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        // Cards are appended in call order, so Google Play appears above Spotify.
        View googlePlayMusic = addService("Google Play", R.drawable.google_play_music_icon);
        googlePlayMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both an error and a permissions request fall back to GoogleLoginActivity, where
                // the user picks an account and any permission screen is handled.
                if (PlayMusic.userSignedIn()) {
                    PlayMusic.signIn(QConstants.LoginType.HOST, new LoginListener() {
                        @Override
                        public void onStartNetworkRequest() {
                            showProgressDialog();
                        }

                        @Override
                        public void onError(String message) {
                            launchGoogleLogin();
                        }

                        @Override
                        public void onSuccess(StartPartyResponse response) {
                            launchNewParty(response, "google");
                        }

                        @Override
                        public void onPermissionsIntent(Intent intent) {
                            launchGoogleLogin();
                        }
                    });
                } else {
                    launchGoogleLogin();
                }
            }
        });

        View spotify = addService("Spotify", R.drawable.spotify);
        spotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for Spotify: an error falls back to SpotifyLoginActivity, and
                // success passes the type "spotify" to NewPartyActivity.
                if (Spotify.userSignedIn()) {
                    Spotify.signIn(ServiceSelectionActivity.this, QConstants.LoginType.HOST, new LoginListener() {
                        @Override
                        public void onStartNetworkRequest() {
                            showProgressDialog();
                        }

                        @Override
                        public void onError(String message) {
                            launchSpotifyLogin();
                        }

                        @Override
                        public void onSuccess(StartPartyResponse response) {
                            launchNewParty(response, "spotify");
                        }

                        @Override
                        public void onPermissionsIntent(Intent intent) {
                        }
                    });
                } else {
                    launchSpotifyLogin();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu, which holds the EULA and settings entries,
        // visible.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_eula:
                Intent eulaIntent = new Intent(ServiceSelectionActivity.this, EulaActivity.class);
                startActivity(eulaIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                // EULA and settings leave this activity open and fall through to the super call
                // below; only home returns directly after finishing.
                break;
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(ServiceSelectionActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private View addService(String name, int icon) {
        // Inflating with a null parent drops the root's XML layout params, which is why params are
        // built and set explicitly below.
        CardView serviceItemView = (CardView) getLayoutInflater().inflate(R.layout.service_list_item, null);

        ImageView serviceImage = ButterKnife.findById(serviceItemView, R.id.serviceImage);
        // RGB_565 uses two bytes per pixel with no alpha channel; fit() scales the icon to the
        // ImageView's measured size.
        Picasso.with(this).load(icon).config(Bitmap.Config.RGB_565).fit().into(serviceImage);

        TextView serviceName = ButterKnife.findById(serviceItemView, R.id.serviceName);
        serviceName.setText(name);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Four density units: density 3.0 gives 12 pixels and density 2.75 gives 11.
        int margin = (int) (getResources().getDisplayMetrics().density * 4);

        lp.setMargins(margin, margin, margin, margin);

        serviceItemView.setLayoutParams(lp);

        serviceListLayout.addView(serviceItemView);

        return serviceItemView;
    }

    private void launchSpotifyLogin() {
        Intent serviceActivity = new Intent(ServiceSelectionActivity.this, SpotifyLoginActivity.class);
        // Host action: in GoogleLoginActivity, ACTION_HOST_SIGN_IN matches neither the guest nor
        // the settings action, so it leads to a HOST login.
        serviceActivity.setAction("com.bribetor.android.action.ACTION_HOST_SIGN_IN");
        startActivity(serviceActivity);
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void launchGoogleLogin() {
        Intent serviceActivity = new Intent(ServiceSelectionActivity.this, GoogleLoginActivity.class);
        serviceActivity.setAction("com.bribetor.android.action.ACTION_HOST_SIGN_IN");
        startActivity(serviceActivity);
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void showProgressDialog() {
        // Unlike GoogleLoginActivity.selectAccount, this calls show() directly on whatever thread
        // invokes onStartNetworkRequest.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Logging in");

        if (!isFinishing()) {
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same extra keys, "startPartyResponse" and "type", as GoogleLoginActivity.onSuccess,
     * so NewPartyActivity gets the same data whichever screen launches it.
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
