/*
 * Screen where a host names a new party and starts it, talking to QCastService only through events
 * on the application's shared Otto bus. onCreate starts the service, and each ServiceStartedEvent
 * triggers a one-time RequestLocation and, once requestStartParty has prepared one, a
 * RequestStartParty. Location replies either store the fix and draw a static map, or ask this
 * screen to resolve permissions or settings. Those handlers build a warning dialog that is shown
 * on the next create attempt without a location. A PartyCreated reply moves on to playback
 * selection, and leaving without one posts RequestStopQCast from onDestroy.
 */
package com.bribetor.android.activities.setup;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.geofire.GeoLocation;
import com.bribetor.android.R;
import com.bribetor.android.activities.extra.EulaActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.ServiceStartedEvent;
import com.bribetor.android.core.events.location.ResolveLocationPermissions;
import com.bribetor.android.core.events.location.ResolveLocationSettings;
import com.bribetor.android.core.events.parties.LocationFoundEvent;
import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.request.RequestLocation;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class NewPartyActivity extends AppCompatActivity {

    @BindView(R.id.map_image) ImageView mapImage;
    @BindView(R.id.partyName) EditText partyName;
    @BindView(R.id.track_location) Switch trackLocation;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    /**
     * Party type read from the "type" intent extra in onCreate and passed unchanged into
     * RequestStartParty; null if the launching intent has no such extra.
     */
    private String type;
    private Bus bus;
    /**
     * Last successful fix from a LocationFoundEvent. It is never cleared, so once set, createParty
     * always skips the location warning.
     */
    private Location location;
    private final String TAG = this.getClass().getName();
    private ProgressDialog progressDialog;
    /**
     * Filled from the "startPartyResponse" intent extra only inside requestStartParty, so
     * onServiceStarted posts no start request until the user has confirmed creation.
     */
    private StartPartyResponse mPartyToStart;
    /**
     * Coordinates copied from location when the party is requested. They stay null when the user
     * continues without a location, and RequestStartParty then carries null.
     */
    private GeoLocation geo;
    /**
     * Set only by a successful PartyCreated, before finish(); onDestroy reads it to decide whether
     * to ask the service to stop.
     */
    private boolean mPartyCreated;
    /**
     * Lets onServiceStarted post RequestLocation only for the first ServiceStartedEvent this
     * instance receives.
     */
    private boolean locationRequested;
    /**
     * Built but not shown by the permission and settings handlers; createParty shows it when the
     * user tries to create without a location.
     */
    private Dialog locationWarningDialog;

    @Override
    public void onPause(){
        super.onPause();
        // Any showing progress dialog is dismissed whenever the screen leaves the foreground, so
        // no spinner is left behind on return.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // Paired with the registration in onResume, so bus events are handled only while the
        // screen is in the foreground.
        bus.unregister(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Without a created party, the service started in onCreate is told to stop automatically.
        // After success it is not told to stop, so the next screen can use it.
        if(mPartyCreated == false){
            bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));
        }
    }

    @Subscribe
    public void onCreateParty(PartyCreated p){
        // The dialog opened by requestStartParty is dismissed for both outcomes.
        if(progressDialog != null) progressDialog.dismiss();
        if(p.isSuccessful()){
            // Recorded before finish() so that onDestroy does not post RequestStopQCast.
            mPartyCreated = true;
            Intent playbackActivity = new Intent(this, PlaybackSelectionActivity.class);
            startActivity(playbackActivity);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            finish();

        } else {
            // On failure the user stays on this screen and sees the error on the name field, so
            // they can retry.
            partyName.setError("Error creating party");
        }
    }

    @OnClick(R.id.createPartyButton)
    public void createParty(View v) {
        // The name must be at least 4 characters and not only whitespace. For example, "abc" fails
        // on length, four spaces pass the length check but trim to empty, and " ab " passes both.
        if (partyName.getText().toString().length() >= 4 && !partyName.getText().toString().trim().isEmpty()) {

            // With a known location the request goes out at once; otherwise the user is warned
            // first.
            if(location != null){
               requestStartParty();
            }
            else {
                // A dialog already prepared by onRequestPermissionsResult or
                // onLocationSettingsResolution is preferred, because its Fix action retries that
                // specific resolution. Otherwise a generic dialog offers the system location
                // settings.
                if(locationWarningDialog != null){
                    locationWarningDialog.show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.qcast_app_name)
                            .setMessage(getResources().getString(R.string.new_party_no_location))
                            .setPositiveButton("Fix", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent locationIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                    startActivity(locationIntent);
                                }
                            })
                            .setNegativeButton("Continue Anyway", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continuing here starts the party with geo left null, because
                                    // location is still null.
                                    requestStartParty();
                                }
                            }).show();
                }

            }
        } else {
            partyName.setError("Enter at least 4 characters");
        }
    }

    /**
     * Shows the progress dialog, starts QCastService again and prepares mPartyToStart and geo. The
     * actual RequestStartParty is posted by onServiceStarted, which reads both fields, so they
     * must be set before that handler runs.
     */
    private void requestStartParty(){
        showProgressDialog();
        Intent intent = new Intent(this, QCastService.class);
        startService(intent);
        Log.d(TAG, "starting service");
        // If the launching intent has no startPartyResponse extra, this stays null and no start
        // request is ever posted.
        mPartyToStart = (StartPartyResponse) getIntent().getSerializableExtra("startPartyResponse");
        if(location != null) geo = new GeoLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onResume(){
        super.onResume();
        // The bus is fetched from the application on every resume, so this screen always uses the
        // application-wide instance.
        bus = ((QCastApplication)getApplication()).getBus();
        try{
            // An IllegalArgumentException from register is swallowed so that the resume still
            // completes.
            bus.register(this);
        } catch (IllegalArgumentException e){}
    }

    @Subscribe
    public void onResolveLocationPermissions(final ResolveLocationPermissions r){
        // Fine and coarse permissions are requested together under code 254, which
        // onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                254
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if(requestCode == 254){
            // An empty result (the request was interrupted) or a denied first entry, the
            // fine-location permission, counts as refusal. Only that first entry is checked.
            if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                // The dialog is built but not shown here; createParty shows it on the next attempt
                // without a location. Its Fix action asks for both permissions again under the
                // same code 254.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.qcast_app_name)
                        .setMessage(getResources().getString(R.string.new_party_no_location))
                        .setPositiveButton("Fix", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                        NewPartyActivity.this,
                                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                                        254
                                );
                            }
                        })
                        .setNegativeButton("Continue Anyway", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStartParty();
                            }
                        });
                locationWarningDialog = builder.create();

            }
            else{
                // Once permission is granted, a fresh RequestLocation is posted so a fix can now
                // be obtained.
                bus.post(new RequestLocation());
            }
        }
    }


    @Subscribe
    public void onLocationSettingsResolution(final ResolveLocationSettings resolveLocationSettings){
        // The resolution is launched immediately with request code 3309, whose success
        // onActivityResult answers with a new location request. A SendIntentException is
        // ignored, and the warning dialog below is prepared whether or not the launch worked.
        try {
            resolveLocationSettings.getStatus().
                    startResolutionForResult(NewPartyActivity.this, 3309);
        }
        catch (IntentSender.SendIntentException e){}
        // Same pattern as the permission case: Fix relaunches the resolution, Continue Anyway
        // starts without a location, and the dialog is shown only from createParty.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle( R.string.qcast_app_name )
                .setMessage(getResources().getString(R.string.new_party_no_location))
                .setPositiveButton("Fix", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            resolveLocationSettings.getStatus().
                                    startResolutionForResult( NewPartyActivity.this, 3309 );
                        } catch (IntentSender.SendIntentException e) {}

                    }
                })
                .setNegativeButton("Continue Anyway", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStartParty();
                    }
                });
        locationWarningDialog = builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Location was turned on through the settings resolution, so a fix is asked for again.
        if (requestCode == 3309 && resultCode == RESULT_OK) {
            bus.post(new RequestLocation());
        }
    }

    @Subscribe
    public void onLocation(LocationFoundEvent e){
        QLog.d(TAG, "LocationFound");
        if (e.isSuccess()){
            // The tracking switch becomes clickable only after a location has been found.
            trackLocation.setClickable(true);
            //Set location
            location = e.getLocation();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The static map scale doubles on screens wider than 640 px. A 1080 px wide display
            // gets scale=2, while a display exactly 640 px wide keeps scale=1.
            int scale = 1;
            if (metrics.widthPixels > 640){
                scale = 2;
            }
            StringBuilder mapUrl = new StringBuilder();
            // The map URL centers on the found coordinates and puts a marker there, at size
            // 384x300 and zoom 18. The style parameter is appended as a fixed string.
            mapUrl.append("https://maps.googleapis.com/maps/api/staticmap");
            mapUrl.append("?scale=").append(scale);
            mapUrl.append("&center=").append(e.getLocation().getLatitude()).append(",").append(e.getLocation().getLongitude());
            mapUrl.append("&size=384x300&zoom=18&markers=").append(e.getLocation().getLatitude()).append(",").append(e.getLocation().getLongitude());
            mapUrl.append("&style=feature:all%7Celement:all%7Cinvert_lightness:true%7Csaturation:-80%7Clightness:30%7Cgamma:0.5%7Chue:0x3d433a");
            QLog.d(TAG, mapUrl.toString());

            // RGB_565 uses 2 bytes per pixel instead of 4. fit() waits until mapImage is measured,
            // then the image is resized and center-cropped to it.
            Picasso.with(this)
                    .load(mapUrl.toString())
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(mapImage);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started as soon as the screen is created. onServiceStarted reacts to its
        // ServiceStartedEvent by requesting the first location.
        Intent intent = new Intent(this, QCastService.class);
        startService(intent);
        Log.d(TAG, "starting service");

        setContentView(R.layout.activity_new_party);
        ButterKnife.bind(this);

        // A translucent status bar is set from KitKat on. The recents-screen label, icon and color
        // are set from Lollipop on, where TaskDescription exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher_white);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription((String) getTitle(), icon, getResources().getColor(R.color.grey_800));
            setTaskDescription(taskDesc);
        }
        progressBar.getIndeterminateDrawable().setColorFilter(-1, PorterDuff.Mode.SRC_IN);

        type = getIntent().getStringExtra("type");

        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.accent_green));
        // Alpha 0 makes the action bar background fully transparent.
        cd.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(cd);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        partyName.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action runs the same validation and start path as the create
                // button. Any other action returns false and is left to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createParty(v);
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Subscribe
    public void onServiceStarted(ServiceStartedEvent e){
        if(locationRequested == false){
            bus.post(new RequestLocation());
            locationRequested = true;
        }
        // The start request is posted only after requestStartParty has filled mPartyToStart. The
        // party name is read at this moment and sent together with geo, type and the tracking
        // switch state.
        if(mPartyToStart != null){
            bus.post(new RequestStartParty(mPartyToStart,partyName.getText().toString(), geo, type, trackLocation.isChecked()));
            mPartyToStart = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // Up finishes the screen and consumes the event. The EULA and settings items open
            // their screens with a fade, then fall through to the superclass.
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_eula:
                Intent eulaIntent = new Intent(this, EulaActivity.class );
                startActivity(eulaIntent);
                overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
                break;
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressDialog(){
        // Each call replaces the field with a new dialog. The back key cancels it, but touches
        // outside it do not.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Starting party");
        // The dialog is shown through runOnUiThread and skipped while the activity is finishing. A
        // BadTokenException, thrown when the window is no longer valid, is caught and logged.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (!NewPartyActivity.this.isFinishing())
                    try {
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
        });
    }
}
