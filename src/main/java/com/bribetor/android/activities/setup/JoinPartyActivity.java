/*
 * Runs the launch screen where a user picks a nearby party to join, enters a party code, or starts
 * hosting one. On each resume it signs in anonymously to Firebase, shows any new broadcast
 * message, and blocks the app with an update dialog if the remote minimum version is above the
 * installed one. It then either rejoins a saved party or asks NearbyPartiesWorker for nearby
 * parties. The worker reports back through the PartyDiscoveryCallbacks methods, which fill the
 * list adapter and switch between loading wheels, the list, the empty panel and the
 * location-disabled panel. Joining takes two steps: the activity starts QCastService, then answers
 * its ServiceStartedEvent on the Otto bus with RequestJoinParty, and the JoinParty reply either
 * opens PartyActivity or stops the service.
 */
package com.bribetor.android.activities.setup;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.bribetor.android.R;
import com.bribetor.android.activities.extra.EulaActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.NearbyPartiesWorker;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.ServiceStartedEvent;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.request.RequestJoinParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.models.music.Party;
import com.bribetor.android.data.PartyListAdapter;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bus subscribers onServiceReady and onJoinEvent can only fire after the auth callback in
 * onResume has registered this object, and until onPause unregisters it.
 */
public class JoinPartyActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, NearbyPartiesWorker.PartyDiscoveryCallbacks {
    private final String TAG = getClass().getName();

    private PartyListAdapter partyListAdapter;
    /**
     * The party picked from the list, held until the service reports ready. It is cleared once its
     * join request is posted, so a later ServiceStartedEvent falls through to the saved-party
     * branch.
     */
    private Party mPartyToJoin;
    private NearbyPartiesWorker mNearbyPartiesWorker;
    /**
     * Created on first use by showProgressDialog and reused afterwards. It is dismissed in onPause
     * and when a join fails.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPrefs;
    /**
     * Assigned in onResume before registration, so subscriber callbacks always find it set.
     */
    private Bus bus;

    /**
     * All four wheels are hidden together by hideLoadingWheel, which checks only the first one's
     * visibility.
     */
    @BindView(R.id.loadingWheel1) ProgressBar loadingWheel1;
    @BindView(R.id.loadingWheel2) ProgressBar loadingWheel2;
    @BindView(R.id.loadingWheel3) ProgressBar loadingWheel3;
    @BindView(R.id.loadingWheel4) ProgressBar loadingWheel4;
    @BindView(R.id.parties_list) ListView partiesList;
    @BindView(R.id.noPartiesNearbyLayout) LinearLayout noPartiesNearbyLayout;
    @BindView(R.id.locationDisabledLayout) LinearLayout locationDisabledLayout;
    /**
     * Has no fixed action: onResolveLocationSettings or onPermissionsNeeded replaces its click
     * listener, depending on which problem the worker reported.
     */
    @BindView(R.id.allow_button) Button allowButton;
    @BindView(R.id.toolbar) Toolbar toolbar;

    /**
     * Runs the startup checks on every resume, because onPause clears the list and unregisters
     * from the bus.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check if Google Play Services is available.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS shows the Play Services error dialog, and cancelling that
        // dialog finishes the activity. The rest of onResume still runs either way.
        if (result != ConnectionResult.SUCCESS) {
            DialogInterface.OnCancelListener listener;

            listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };

            // Request code 3309 is shared with the location resolution, so a RESULT_OK from this
            // dialog also restarts discovery in onActivityResult.
            GoogleApiAvailability.getInstance().getErrorDialog(this, result,
                    3309, listener).show();
        }

        bus = ((QCastApplication) getApplication()).getBus();

        // The database base URL is read from shared preferences under the firebase_url resource
        // key.
        final Firebase firebaseRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null));
        final Firebase qcastInfo = firebaseRef.child("qcast-info");

        // Bus registration and the choice between rejoining and discovery both wait for anonymous
        // auth to succeed. On an auth error only a log line is written, so the loading wheels stay
        // visible.
        qcastInfo.authAnonymously(new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                Log.d(TAG, "onAuthenticated");

                qcastInfo.child("message").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String firebaseMessage = (String) dataSnapshot.getValue();
                            // The message is saved before it is shown, so each distinct text
                            // appears once. For example, if the prefs already hold "A" and the
                            // server sends "A" again, nothing is shown.
                            if (!firebaseMessage.equals(sharedPrefs.getString(getString(R.string.firebase_messsage), null))) {

                                sharedPrefs.edit().putString(getString(R.string.firebase_messsage), firebaseMessage).apply();

                                AlertDialog.Builder builder = new AlertDialog.Builder(JoinPartyActivity.this)
                                        .setTitle(R.string.qcast_app_name)
                                        .setMessage((CharSequence) dataSnapshot.getValue())
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                // The callback can arrive after the activity has started
                                // finishing, when showing a dialog is no longer possible.
                                if (!JoinPartyActivity.this.isFinishing()) {
                                    builder.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        Log.d(TAG, firebaseError.getMessage());
                    }
                });

                qcastInfo.child("minAppVersion").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Any failure in here is only printed, and then no version dialog appears.
                        // This includes a missing minAppVersion node, a non-numeric value or a
                        // package lookup error.
                        try {
                            QLog.d(TAG, "minAppVersion: " + dataSnapshot.getValue().toString());
                            double minAppVersion = versionValue(String.valueOf(dataSnapshot.getValue()));
                            String currentVersionTag = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            double currentVersion = -1;
                            // Counts dots by comparing lengths before and after removing them. For
                            // example, "1.2.3" has 5 characters and "123" has 3, so it has 2 dots.
                            int countOfDots = (currentVersionTag.length() - currentVersionTag.replace(".", "").length());
                            if (countOfDots > 1) {
                                // Keep only "major.minor" of versions like "1.2.3"
                                Pattern p = Pattern.compile("^(.*?[.].*?)[.].*");
                                Matcher m = p.matcher(currentVersionTag);
                                // The lazy groups stop at the second dot, so "1.2.3" gives group 1
                                // = "1.2" and currentVersion = 1002. A tag such as "1.4" skips the
                                // regex and gives 1004 directly.
                                if (m.matches()) {
                                    currentVersion = versionValue(m.group(1));
                                }
                            } else {
                                currentVersion = versionValue(currentVersionTag);
                            }
                            QLog.d(TAG, "currentVersion: " + currentVersion);
                            // For example, a server value of 1.3 against an installed "1.2.3"
                            // gives 1003 > 1002, so the update dialog appears. A server value of
                            // 1.2 does not trigger it, nor does 1.9 against an installed "1.10".
                            if (minAppVersion > currentVersion) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(JoinPartyActivity.this);
                                builder.setTitle(R.string.api_version_mismatch_title);
                                builder.setMessage(R.string.api_version_mismatch_message);
                                builder.setPositiveButton("Go to Play Store", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // The market scheme needs an installed store app. When
                                            // no activity handles it, the catch opens the store's
                                            // web page instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                        } catch(ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                        }
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });

                                // Back and outside touches cannot dismiss the dialog, so the user
                                // can only leave through one of its two buttons, and both finish
                                // the activity.
                                Dialog updateDialog = builder.setCancelable(false).create();
                                updateDialog.setCanceledOnTouchOutside(false);
                                if (!JoinPartyActivity.this.isFinishing()) {
                                    updateDialog.show();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        Log.d(TAG, firebaseError.getMessage());
                    }
                });

                try {
                    // Exceptions thrown while registering are ignored.
                    bus.register(JoinPartyActivity.this);
                    QLog.d(TAG, "registered bus");
                } catch (final Exception ignored) { }

                // Rejoins only when a party name is saved and the intent action is present and is
                // not "leave party action". A null action or the leave action falls through to
                // discovery instead.
                if (sharedPrefs.getString(getString(R.string.firebase_party_name), null) != null && getIntent().getAction() != null && !getIntent().getAction().equals("leave party action")) {
                    showProgressDialog("Joining " + sharedPrefs.getString(getString(R.string.party_title), null));

                    // Start QCastService
                    final Intent intent = new Intent(JoinPartyActivity.this, QCastService.class);
                    // The join itself is posted later by onServiceReady, once the service
                    // announces it has started.
                    startService(intent);

                    Log.d(TAG, "starting service");
                } else {
                    // Results arrive asynchronously through onNearbyPartiesFound and
                    // onNewPartyFound.
                    mNearbyPartiesWorker.requestNearbyParties();
                }
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.d(TAG, firebaseError.getMessage());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (partyListAdapter != null) {
            // Emptying the adapter means every resume rebuilds the list from a fresh discovery.
            partyListAdapter.clear();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Registration happens only after auth succeeds, so this object may not be registered yet,
        // and any exception from unregister is ignored.
        try {
            bus.unregister(this);
        } catch (final Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker stays null when onCreate finished early for a brought-to-front intent.
        if (mNearbyPartiesWorker != null) {
            mNearbyPartiesWorker.tearDown();
        }
    }

    /**
     * Arms the allow button to start the location-settings resolution with request code 3309. A
     * RESULT_OK in onActivityResult then restarts discovery, and a SendIntentException is
     * swallowed.
     */
    @Override
    public void onResolveLocationSettings(final Status status) {
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    status.startResolutionForResult(
                            JoinPartyActivity.this, 3309);
                } catch (IntentSender.SendIntentException e) {
                }
            }
        });
    }

    @Override
    public void onPermissionsNeeded() {
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outcome comes back through onRequestPermissionsResult.
                mNearbyPartiesWorker.requestPermissions();
            }
        });
    }

    @Override
    public void onNewPartyFound(Party party) {
        QLog.d(TAG, "onNewPartyFound");

        if (partyListAdapter != null) {
            partyListAdapter.addParty(party);
        }

        hideLoadingWheel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 254 is handled, and only the first grant result is checked. On a
        // denial the location-disabled panel is shown and the allow button is re-armed so the user
        // can ask again.
        if (requestCode == NearbyPartiesWorker.REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mNearbyPartiesWorker.startLocationUpdates();
            } else {
                onNearbyPartiesFound(false);
                onPermissionsNeeded();
            }
        }
    }

    /**
     * Does the setup that does not depend on the network. Firebase checks and discovery wait for
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT set, this instance finishes before any setup,
        // leaving sharedPrefs, the adapter and the worker null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        setContentView(R.layout.activity_join_party);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        locationDisabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationIntent);
                // The activity finishes itself after sending the user to the system location
                // settings.
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Push the toolbar below the translucent status bar
            RelativeLayout.LayoutParams toolbarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density * 56));
            toolbarLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toolbarLP.setMargins(0, (int) (getResources().getDisplayMetrics().density * 22), 0, 0);
            toolbar.setLayoutParams(toolbarLP);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher_white);
            // Sets the title, icon and colour shown for this task in the recent-apps screen.
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription((String) JoinPartyActivity.this.getTitle(),
                    icon,
                    getResources().getColor(R.color.grey_800));
            setTaskDescription(taskDesc);
        }

        ColorDrawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.accent_green));
        // Alpha 0 makes the accent-coloured action bar background fully transparent.
        actionBarBackground.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        partyListAdapter = new PartyListAdapter(this);
        // Created last because its callbacks touch views that ButterKnife.bind has already
        // assigned. This activity is passed in both argument positions.
        mNearbyPartiesWorker = new NearbyPartiesWorker(this, this);
    }

    @OnClick(R.id.new_party)
    public void newPartyClick(View v) {
        Intent manageAccountsIntent = new Intent(JoinPartyActivity.this, ManageAccountsActivity.class);
        manageAccountsIntent.setAction("com.bribetor.android.action.ACTION_HOST_SIGN_IN");
        startActivity(manageAccountsIntent);
        // Fades instead of using the default slide animation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    @OnClick(R.id.party_code_button)
    public void launchPartyCode(View v) {
        Intent intent = new Intent(JoinPartyActivity.this, PartyCodeActivity.class);
        startActivity(intent);
    }

    @Subscribe
    public void onServiceReady(final ServiceStartedEvent e) {
        Log.d(TAG, "onServiceReady");
        if (mPartyToJoin != null) {
            QLog.d(TAG, "joining mPartyToJoin");
            bus.post(new RequestJoinParty(mPartyToJoin.getFirebaseId(), mPartyToJoin.getTitle(), JoinParty.Source.Location));
            // Consumed here, so a repeated ServiceStartedEvent does not send a second Location
            // join.
            mPartyToJoin = null;
        } else if (sharedPrefs.getString(getString(R.string.firebase_party_name), null) != null && getIntent().getAction() != null && !getIntent().getAction().equals("leave party action")) {
            QLog.d(TAG, "re-joining saved party");
            bus.post(new RequestJoinParty(sharedPrefs.getString(getString(R.string.firebase_party_name), null), sharedPrefs.getString(getString(R.string.party_title), null), JoinParty.Source.Rejoin));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_eula:
                Intent eulaIntent = new Intent(JoinPartyActivity.this, EulaActivity.class);
                startActivity(eulaIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(JoinPartyActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }

        // Both handled cases still fall through to the superclass, so the return value comes from
        // there.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNearbyPartiesFound(boolean found) {
        QLog.d(TAG, "onNearbyParties");

        if (!found) {
            locationDisabledLayout.setVisibility(View.VISIBLE);
        } else {
            locationDisabledLayout.setVisibility(View.GONE);
            partiesList.setAdapter(partyListAdapter);
            partiesList.setOnItemClickListener(this);
            hideLoadingWheel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Parties without a Firebase id are ignored. A joinable one is stored in mPartyToJoin, and
        // the actual join waits for onServiceReady.
        if (!partyListAdapter.isEmpty()) {
            String partyChildName = partyListAdapter.getItem(position).getFirebaseId();
            if (partyChildName != null) {
                showProgressDialog("Joining " + partyListAdapter.getItem(position).getTitle());
                mPartyToJoin = partyListAdapter.getItem(position);

                // Start QCastService
                final Intent intent = new Intent(this, QCastService.class);
                startService(intent);

                Log.d(TAG, "starting service");
            }
        }
    }

    /**
     * Chooses between the empty panel and the list from the adapter count. After the first
     * onNewPartyFound the count is 1, so the list is shown; with a count of 0 the "no parties"
     * panel is shown instead.
     */
    public void hideLoadingWheel() {
        if (partyListAdapter.getCount() == 0) {
            noPartiesNearbyLayout.setVisibility(View.VISIBLE);
            partiesList.setVisibility(View.GONE);
        } else {
            noPartiesNearbyLayout.setVisibility(View.GONE);
            partiesList.setVisibility(View.VISIBLE);
        }

        // Because onNewPartyFound calls this for every party, the first wheel's visibility makes
        // the hiding happen only once.
        if (loadingWheel1.getVisibility() == View.VISIBLE) {
            loadingWheel1.setVisibility(View.GONE);
            loadingWheel2.setVisibility(View.GONE);
            loadingWheel3.setVisibility(View.GONE);
            loadingWheel4.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            // Shared by the Play Services error dialog and the location-settings resolution. Only
            // RESULT_OK triggers a new discovery.
            case 3309:
                if (resultCode == RESULT_OK) {
                    mNearbyPartiesWorker.requestNearbyParties();
                }
                break;
        }
    }

    @Subscribe
    public void onJoinEvent(final JoinParty event) {
        // On success it opens PartyActivity and finishes this screen, so back does not return to
        // the picker.
        if (event.isSuccessful()) {
            // Go directly to the PartyActivity
            final Intent intent = new Intent(JoinPartyActivity.this, PartyActivity.class);
            startActivity(intent);

            finish();
        } else {
            // Inform the QCastService to stop.
            bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(this, R.string.couldnt_join, Toast.LENGTH_SHORT).show();
            // Removing the saved name makes the next resume run discovery instead of retrying the
            // same rejoin; discovery also runs now, as onResume took the rejoin branch.
            sharedPrefs.edit().remove(getString(R.string.firebase_party_name)).apply();
            mNearbyPartiesWorker.requestNearbyParties();
        }
    }

    /**
     * Reuses one dialog and only changes its message. The show call runs on the UI thread because
     * it can be reached from the Firebase auth callback. Showing is skipped if the activity is
     * finishing or the dialog is already visible, and a BadTokenException is only printed.
     */
    private void showProgressDialog(final String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.setMessage(message);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !progressDialog.isShowing()) {
                    try { progressDialog.show(); } catch (WindowManager.BadTokenException e) { e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * A "major.minor" version as major * 1000 + minor, so that parts compare as whole numbers:
     * "1.10" gives 1010, above "1.9" at 1009 (as decimals, 1.10 would be below 1.9).
     */
    private static double versionValue(String version) {
        String[] parts = version.split("[.]");
        return Integer.parseInt(parts[0]) * 1000 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }
}
