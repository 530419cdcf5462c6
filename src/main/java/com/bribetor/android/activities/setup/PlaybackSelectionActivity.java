/*
 * Lets the user choose where party audio plays: on this phone, through the web party link, or on a
 * Cast receiver found on the local network. onCreate registers a MediaRouter callback that scans
 * for Cast routes and feeds found devices into the list adapter on the UI thread. It also
 * registers a connectivity receiver that swaps the list for a Wi-Fi-disabled panel. Tapping a
 * device shows a progress dialog, builds a GoogleApiClient and connects. onConnected then launches
 * the receiver app with the stored app id, and on success sends an open-party message and moves to
 * PartyActivity. Each playback choice posts a stop request on the application bus, opens
 * PartyActivity with a fade and finishes this screen so back does not return here.
 */
package com.bribetor.android.activities.setup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.bribetor.android.R;
import com.bribetor.android.activities.extra.EulaActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.request.DevicePlaybackRequest;
import com.bribetor.android.core.events.request.StopDevicePlaybackRequest;
import com.bribetor.android.core.events.request.StopDummyPlaybackRequest;
import com.bribetor.android.data.DeviceAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackSelectionActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks,
        Cast.MessageReceivedCallback {
    /**
     * Uses the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getName();
    /**
     * These views are filled by ButterKnife.bind in onCreate and stay null before that call and
     * after unbinding.
     */
    @BindView(R.id.devices_list)
    ListView devicesList;
    @BindView(R.id.emptyLoadingLayout)
    LinearLayout emptyLoadingLayout;
    @BindView(R.id.wifiDisabledLayout)
    LinearLayout wifiDisabledLayout;
    @BindView(R.id.party_url_link)
    TextView partyURLLink;
    /**
     * Created lazily on the first device tap and reused afterwards. It is dismissed in onPause,
     * after a successful launch, or when the launch fails.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreate. It is shown in the link text and shared as plain text by
     * onPartyShareClick.
     */
    private String partyURL;
    /**
     * Replaced on every connect call. onConnected, its result callback and the disconnect listener
     * all read whichever client is current.
     */
    private GoogleApiClient mApiClient;
    /**
     * Taken from a successful launch result and passed to stopApplication when the receiver app
     * disconnects.
     */
    private String sessionId;
    private SharedPreferences sharedPrefs;
    private QCastMediaRouteCallback mQCastMediaRouteCallback;
    private QCastConnectionListener mQCastConnectionListener;

    private MediaRouter mMediaRouter;
    /**
     * Holds the CastDevice entries shown in devicesList. Adds and removes always run on the UI
     * thread.
     */
    private DeviceAdapter adapter = new DeviceAdapter(this);
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private BroadcastReceiver mBroadcastReciever;
    private WifiManager wifi;

    /**
     * The dialog object is kept for reuse. Dismissing it here stops it from outliving the visible
     * window when another screen starts.
     */
    @Override
    public void onPause() {
        super.onPause();
        QLog.d(TAG, "onPause");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Undoes both registrations made in onCreate, so neither the receiver nor the route callback
     * keeps referring to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        QLog.d(TAG, "onDestroy");
        unregisterReceiver(mBroadcastReciever);
        mMediaRouter.removeCallback(mQCastMediaRouteCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_selection);
        ButterKnife.bind(this);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The party name appended to the base URL comes from the same preference key that supplies
        // the partyId later sent to the receiver.
        partyURL = QConstants.getPartyUrlSimple(this, sharedPrefs) + sharedPrefs.getString(getString(R.string.firebase_party_name), null);
        partyURLLink.setText(partyURL);

        mQCastMediaRouteCallback = new QCastMediaRouteCallback();
        mQCastConnectionListener = new QCastConnectionListener();

        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.CATEGORY_CAST)
                .build();
        // CALLBACK_FLAG_PERFORM_ACTIVE_SCAN makes the router actively discover Cast-category
        // routes while this callback is registered. That discovery is what fills the list through
        // onRouteAdded.
        mMediaRouter.addCallback(mediaRouteSelector, mQCastMediaRouteCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener(this);
        // While the adapter is empty, the loading layout is shown in place of the list.
        devicesList.setEmptyView(emptyLoadingLayout);

        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mBroadcastReciever = new WifiReceiver();
        // WifiReceiver switches between the device list and the Wi-Fi-disabled panel on each
        // connectivity change.
        registerReceiver(mBroadcastReciever, intentFilter);

        // Tapping the disabled panel opens the system Wi-Fi settings. The receiver updates the
        // panels once connectivity changes.
        wifiDisabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ColorDrawable actionBarColor = new ColorDrawable(getResources().getColor(R.color.accent_green));
        actionBarColor.setAlpha(0); //fully transparent by default
        getSupportActionBar().setBackgroundDrawable(actionBarColor);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Home finishes the activity and returns true. The EULA and settings items open their screen
     * with a fade, then break and return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_eula: // eula pressed
                Intent eulaIntent = new Intent(this, EulaActivity.class);
                startActivity(eulaIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once the client built in connect reaches the connected state. It registers this
     * activity for messages on the custom namespace, then launches the receiver app whose id is
     * stored under cast_app_id. On success it records the session id, switches to PartyActivity
     * and sends an open-party message carrying the stored party name. On failure it shows a toast,
     * logs the status and dismisses the dialog so another device can be picked.
     */
    @Override
    public void onConnected(Bundle bundle) {
        QLog.d(TAG, "mApiClient onConnected");
        // A failure to register is printed and ignored, so the launch below still runs.
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, "urn:x-cast:com.bribetor",
                    this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mApiClient != null) {
                Cast.CastApi.launchApplication(mApiClient,
                        sharedPrefs.getString(getString(R.string.cast_app_id), null))
                        .setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(
                                            Cast.ApplicationConnectionResult result) {
                                        // Also requires the client to still be connected, because
                                        // the result arrives asynchronously.
                                        if (result.getStatus().isSuccess() && mApiClient.isConnected()) {
                                            sessionId = result.getSessionId();
                                            // onQCastConnected calls finish, but the activity is
                                            // only destroyed later, so the message below is still
                                            // sent on the same client.
                                            onQCastConnected();

                                            JSONObject message = new JSONObject();
                                            try {
                                                message.put("action", "open-party");
                                                message.put("partyId", sharedPrefs.getString(getString(R.string.firebase_party_name), null));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            Cast.CastApi.sendMessage(mApiClient, "urn:x-cast:com.bribetor",
                                                    message.toString());
                                            QLog.d(TAG, "cast sendMessage");
                                        } else {
                                            Toast.makeText(PlaybackSelectionActivity.this,
                                                    getString(R.string.cast_error),
                                                    Toast.LENGTH_LONG).show();
                                            QLog.d(TAG, result.getStatus().getStatusMessage() + result.getStatus().toString());
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }
                                });
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Has an empty body, so a suspended connection leaves the dialog and client as they are.
     */
    @Override
    public void onConnectionSuspended(int value) {

    }

    /**
     * Has an empty body, so messages from the receiver on the namespace are ignored.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String s, String message) {

    }

    /**
     * Posts the add to the UI thread, so the adapter and list change only there.
     */
    private void onDeviceFound(final CastDevice d, final String n) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(d);
            }
        });
    }

    /**
     * Mirrors onDeviceFound. DeviceAdapter's remove decides which entry matches the device.
     */
    public void onDeviceRemoved(final CastDevice d) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.remove(d);
            }
        });
    }

    /**
     * Builds a fresh client for the chosen device. Cast app events go to mQCastConnectionListener
     * and connection callbacks go to this activity. The connect call is asynchronous, and success
     * arrives in onConnected.
     */
    public void connect(CastDevice castDevice) {
        QLog.d(TAG, "connect");
        // The client of an earlier tap is let go before it is replaced.
        if (mApiClient != null) mApiClient.disconnect();
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                .builder(castDevice, mQCastConnectionListener);

        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(this)
                .build();

        mApiClient.connect();
    }

    /**
     * Posts StopDummyPlaybackRequest before DevicePlaybackRequest on the application bus, then
     * leaves for PartyActivity.
     */
    @OnClick(R.id.thisDeviceCard)
    public void onDevicePlaybackClick(View view) {
        QLog.d(TAG, "Device Playback clicked");
        ((QCastApplication) getApplication()).getBus().post(new StopDummyPlaybackRequest());
        ((QCastApplication) getApplication()).getBus().post(new DevicePlaybackRequest());

        Intent partyIntent = new Intent(PlaybackSelectionActivity.this, PartyActivity.class);
        startActivity(partyIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        finish();
    }


    /**
     * Stops device playback, because listening now goes through the web link, then leaves for
     * PartyActivity.
     */
    @OnClick(R.id.listen_web_layout)
    public void onPartyURLClick(View view) {
        ((QCastApplication) getApplication()).getBus().post(new StopDevicePlaybackRequest());

        Intent partyIntent = new Intent(PlaybackSelectionActivity.this, PartyActivity.class);
        startActivity(partyIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        finish();
    }

    /**
     * Offers partyURL as plain text through a chooser. Unlike the other choices, this leaves the
     * activity open.
     */
    @OnClick(R.id.listenWebShare)
    public void onPartyShareClick(View view) {
        Intent shareURL = new Intent();
        shareURL.setAction(Intent.ACTION_SEND);
        shareURL.setType("text/plain");
        shareURL.putExtra(Intent.EXTRA_TEXT, partyURL);
        startActivity(Intent.createChooser(shareURL, "Share via"));
    }

    /**
     * Does nothing while the adapter is empty. Otherwise it stops device playback first, because
     * audio is about to move to the selected Cast device.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!adapter.isEmpty()) {
            ((QCastApplication) getApplication()).getBus().post(new StopDevicePlaybackRequest());

            CastDevice selectedDevice = (CastDevice) adapter.getItem(position);
            connectToDevice(selectedDevice);
        }
    }

    private void connectToDevice(CastDevice selectedDevice) {
        // The dialog is configured only once, and each tap changes only its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Back can cancel the dialog but a touch outside cannot. Cancelling only hides the
            // dialog, and the connection attempt carries on.
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage("Connecting to " + selectedDevice.getFriendlyName());
        // Showing is skipped while finishing, and a BadTokenException from a missing window is
        // caught. In both cases connect still runs.
        if (!this.isFinishing()) {
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
        connect(selectedDevice);
    }

    /**
     * Called from the launch result callback only after success. It dismisses the dialog before
     * finishing so the dialog is not left attached to a finishing window.
     */
    public void onQCastConnected() {
        Intent partyIntent = new Intent(PlaybackSelectionActivity.this, PartyActivity.class);
        startActivity(partyIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        finish();
    }

    /**
     * Turns router route events into adapter changes on the UI thread.
     */
    private class QCastMediaRouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            QLog.d(TAG, "onRouteAdded");
            CastDevice d = CastDevice.getFromBundle(route.getExtras());
            // The route's extras carry no CastDevice, so the route is logged and left out of the
            // list.
            if (d == null) {
                QLog.d(TAG, "device is null, not a chromecast or some other" +
                        " error has occurred");
                super.onRouteAdded(router, route);
                return;
            }

            onDeviceFound(d, route.getDescription());
            super.onRouteAdded(router, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            QLog.d(TAG, "onRouteRemoved");
            // The device is decoded from the route's extras the same way as in onRouteAdded.
            CastDevice d = CastDevice.getFromBundle(route.getExtras());

            onDeviceRemoved(d);
            super.onRouteRemoved(router, route);
        }
    }

    /**
     * Handles the receiver app disconnecting. A status code of 0 disconnects the client. The stop
     * call then runs only if the client is still connected, so for 0 it is skipped. For any other
     * code it stops the app for the stored sessionId.
     */
    private class QCastConnectionListener extends Cast.Listener {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            QLog.d(TAG, "application disconnected " + statusCode);
            if (statusCode == 0) {
                mApiClient.disconnect();
            }

            if (mApiClient != null && mApiClient.isConnected()) {
                Cast.CastApi.stopApplication(mApiClient, sessionId);
            }
        }
    }

    /**
     * Checks only whether Wi-Fi is enabled, not whether it is connected. When disabled, the panel
     * is shown and the list and loading layout are hidden. When enabled, the panel is hidden and
     * the list is made visible again, with the loading layout only while no device is listed.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!wifi.isWifiEnabled()) {
                wifiDisabledLayout.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                emptyLoadingLayout.setVisibility(View.GONE);
            } else {
                wifiDisabledLayout.setVisibility(View.GONE);
                devicesList.setVisibility(View.VISIBLE);
                emptyLoadingLayout.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
