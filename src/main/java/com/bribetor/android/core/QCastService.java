/*
 * Keeps this device connected to one shared music party stored in a Firebase database, and carries
 * requests from the app's Otto bus to that data. The party's state, queue and metadata live under
 * three child paths keyed by a shortcode saved in shared preferences. A party is entered either by
 * starting one, where the host writes the state and party nodes, or by joining one, where the
 * state node is read. Either way, listeners are then attached that mirror the queue and the play
 * flag locally and post them back on the bus. Fused location from Google Play services either
 * finds a location once or keeps a GeoFire entry for a hosted party current. teardown undoes the
 * listeners, location updates and stored party keys.
 */
package com.bribetor.android.core;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.api.Spotify;
import com.bribetor.android.core.events.ErrorEvent;
import com.bribetor.android.core.events.ServiceStartedEvent;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.events.location.LocationUpdatesRequested;
import com.bribetor.android.core.events.location.ResolveLocationPermissions;
import com.bribetor.android.core.events.location.ResolveLocationSettings;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.parties.LocationFoundEvent;
import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.parties.QualityUpdate;
import com.bribetor.android.core.events.playback.PlayStateChanged;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.DevicePlaybackRequest;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestAddSongID;
import com.bribetor.android.core.events.request.RequestBulkAddSongs;
import com.bribetor.android.core.events.request.RequestDeleteSong;
import com.bribetor.android.core.events.request.RequestJoinParty;
import com.bribetor.android.core.events.request.RequestLocation;
import com.bribetor.android.core.events.request.RequestPlayNext;
import com.bribetor.android.core.events.request.RequestPlayStateChange;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.events.request.RequestVolumeChange;
import com.bribetor.android.core.events.request.RequestVote;
import com.bribetor.android.core.events.voting.VoteCountUpdate;
import com.bribetor.android.core.events.voting.VoteEvent;
import com.bribetor.android.core.listeners.ValueEventAdapter;
import com.bribetor.android.core.models.music.Party;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.music.State;
import com.bribetor.android.core.models.response.SongDetailsResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.playback.PlaybackService;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import fr.tkeunebr.gravatar.Gravatar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QCastService extends Service {

    private static final String TAG = "QCastService";

    private Bus bus;
    private EventTracker tracker;
    private SharedPreferences sharedPrefs;
    private GoogleApiClient mGoogleApiClient;
    private LocationListener locationListener;
    /**
     * The three references are built on demand by their getters and cached here. teardown sets
     * them back to null so that the next getter call rebuilds them from whatever party name is
     * stored then.
     */
    private Firebase stateRef;
    private Firebase partyRef;
    private Firebase queueRef;
    /**
     * Created in onCreate and set to null in teardown. The tracking location listener treats null
     * as the signal to stop its updates.
     */
    private GeoFire geoFire;
    /**
     * The instant request is used for a one-off fix and for the settings check. The periodic one
     * is used for host location tracking.
     */
    private LocationRequest instantLocationRequest, periodicLocationRequest;
    /**
     * Maps a user id to a gravatar URL. StateListener replaces the whole map, and QueueListener
     * reads it to attach pictures to songs, so a queue update that arrives before any state gives
     * null URLs.
     */
    private Map<String, String> gravatars = new HashMap<>();
    /**
     * Local mirror of the party queue, refilled in full by QueueListener. Other handlers treat
     * index 0 as the current song and index 1 as the next one.
     */
    private List<Song> queue = new LinkedList<>();
    /**
     * Starts as true, so producePlayStateChanged reports playing until StateListener reads the
     * real flag.
     */
    private boolean isPlaying = true;

    /**
     * Single instances created in the constructor, because removeEventListener in teardown needs
     * the same objects that were added.
     */
    private QueueListener mQueueListener;
    private StateListener mStateListener;

    /**
     * Resolves states/<party name> under the stored Firebase URL, and returns null while no party
     * name is stored. Once built, the cached reference is returned even if the stored name
     * changes, until teardown clears it.
     */
    public Firebase getStateRef() {
        if(stateRef == null) {
            String child = sharedPrefs.getString(getString(R.string.firebase_party_name), null);
            if(child != null) {
                stateRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null)).child("states").child(child);
            }
        }
        return stateRef;
    }

    /**
     * Same lazy lookup as getStateRef, but for queues/<party name>. QueueListener is attached to
     * the reference returned here.
     */
    public Firebase getQueueRef() {
        if(queueRef == null) {
            String child = sharedPrefs.getString(getString(R.string.firebase_party_name), null);
            if(child != null) {
                queueRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null)).child("queues").child(child);
            }
        }
        return queueRef;
    }

    /**
     * Same lazy lookup for parties/<party name>. It is read for the party title when joining and
     * removed when the host ends the party.
     */
    public Firebase getPartyRef() {
        if(partyRef == null) {
            String child = sharedPrefs.getString(getString(R.string.firebase_party_name), null);
            if(child != null) {
                partyRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null)).child("parties").child(child);
            }
        }
        return partyRef;
    }

    /**
     * The listeners are created here rather than in onCreate, so they exist before any handler can
     * attach or remove them.
     */
    public QCastService() {
        mQueueListener = new QueueListener();
        mStateListener = new StateListener();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences have to be loaded first, because the GeoFire root and every Firebase getter
        // read the stored URL from them.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        geoFire = new GeoFire( new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null)).child("geofire") );

        instantLocationRequest = new LocationRequest();
        // An interval of 0 asks for fixes as fast as they come; onRequestLocation takes only the
        // first one.
        instantLocationRequest.setInterval(0);
        instantLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        periodicLocationRequest = new LocationRequest();
        // 60 * 1000 = 60000 ms, so the host's GeoFire position is refreshed about once a minute.
        periodicLocationRequest.setInterval(60*1000);
        periodicLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        bus = ((QCastApplication) getApplication()).getBus();
        // Registering also makes Otto call the two @Produce methods for any subscriber that
        // registers later, giving it the latest queue and play state.
        bus.register(this);
        tracker = EventTracker.getInstance(this);
    }

    @Override
    public void onDestroy() {
        QLog.d(TAG, "onDestroy");
        // When the service was stopped through onRequestStopQCast, this runs teardown a second
        // time. The try blocks and null checks there absorb that second pass.
        teardown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QLog.d(TAG, "onStartCommand");
        // Posted on every start command. START_STICKY has the system restart the service after it
        // is killed.
        bus.post(new ServiceStartedEvent());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class QCastBinder extends Binder {
        /**
         * Hands bound clients this same instance, so they call its methods directly.
         */
        public QCastService getService() {
            return QCastService.this;
        }
    }
    private final IBinder mBinder = new QCastBinder();

    @Subscribe
    public void onRequestStopQCast(RequestStopQCast e) {
        Log.d(TAG, "StopQCastEvent");
        if (QConstants.isHost(this) && e.shouldEndParty()) {
            Log.d(TAG, "EndParty");
            if(getQueueRef() != null) {
                getQueueRef().removeValue();
            }
            if(getStateRef() != null) {
                getStateRef().removeValue();
            }
            if(getPartyRef() != null) {
                getPartyRef().removeValue();
            }
            // The GeoFire key is the party shortcode, the same key that onRequestStartParty used
            // with setLocation.
            geoFire.removeLocation(sharedPrefs.getString(getString(R.string.firebase_party_name), null));
        }
        teardown();

        // stopSelf leads to onDestroy, which calls teardown again. StopQCastEvent is posted after
        // this service has unregistered, so only other subscribers receive it.
        stopSelf();
        bus.post(new StopQCastEvent());
    }

    private void teardown() {
        Log.d(TAG, "teardown");
        try {
            // Unregistering comes first so that no request can arrive half way through teardown.
            // The empty catch covers the second call from onDestroy, when the service is no longer
            // registered.
            bus.unregister(this);
        } catch (Exception e){}
        try {
            // If no location was ever requested, the client and listener are still null. The
            // catches absorb the resulting exceptions.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
        } catch (Exception e){}
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e){}
        // Removes this user from the participant list, which sets the vote threshold in
        // onVoteCountUpdate. It runs before the stored party name is cleared, so the getter can
        // still resolve the node.
        if(getStateRef() != null) {
            getStateRef().child("participants").child(QConstants.getUserId(this)).removeValue();
        }

        // Listeners come off the cached fields directly, so a reference is never rebuilt only to
        // be detached.
        if(stateRef != null) {
            stateRef.removeEventListener(mStateListener);
            stateRef = null;
        }
        if(queueRef  != null) {
            queueRef.removeEventListener(mQueueListener);
            queueRef = null;
        }
        partyRef = null;
        geoFire = null;
        // Removing these keys makes all three getters return null until a new party is started or
        // joined. The cached "gravatar" and "isPlaying" values stay.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(getString(R.string.firebase_party_name));
        editor.remove(getString(R.string.party_title));
        editor.remove("type");
        editor.remove(QConstants.SUPPORTED_SERVICES_KEY);
        editor.remove("gaePartyId");
        editor.remove("hostId");
        editor.apply();
    }

    @Subscribe
    public void onVote(final RequestVote e) {
        // limitToFirst(1) yields at most one child, so the loop below runs at most once. An empty
        // queue produces no child, and then no vote and no event.
        getQueueRef().orderByPriority().limitToFirst(1).addListenerForSingleValueEvent(
                new ValueEventAdapter() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for(DataSnapshot d: dataSnapshot.getChildren()){
                            //first see if user has already voted on this song
                            boolean alreadyVoted = false;

                            // look for what the user voted before
                            for (DataSnapshot voter : d.child("votes").getChildren()) {
                                if (voter.getKey().equals(QConstants.getUserId(QCastService.this))) {
                                    QLog.d(TAG, "User had previously voted, remove vote");
                                    alreadyVoted = true;
                                    voter.getRef().removeValue();
                                    if (queue.size() > 0) {
                                        // The event carries the local queue head rather than the
                                        // snapshot child; the two match only while the local
                                        // mirror is up to date.
                                        bus.post(new VoteEvent(queue.get(0), false, e.getSource()));
                                    }
                                    break;
                                }
                            }

                            if(!alreadyVoted) {
                                QLog.d(TAG, "User had not previously voted, set downvote");
                                d.getRef().child("votes").child(QConstants.getUserId(QCastService.this)).
                                        setValue(sharedPrefs.getString("gravatar", null));
                                if (queue.size() > 0) {
                                    bus.post(new VoteEvent(queue.get(0), true, e.getSource()));
                                }
                            }
                            if (alreadyVoted) {
                                break;
                            }
                        }
                    }
                });
    }

    @Subscribe
    public void onSkipSong(final RequestSkip e) {
        if(getQueueRef() != null && QConstants.isHost(this)) {
            getQueueRef().orderByPriority().limitToFirst(1).addListenerForSingleValueEvent(
                    new ValueEventAdapter() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for(DataSnapshot d: dataSnapshot.getChildren()){
                                if (d.getKey().equals(e.getSong().getId())) {
                                    d.getRef().removeValue();
                                }
                            }
                        }
                    });
        }
    }

    @Subscribe
    public void onRequestStartParty(final RequestStartParty request) {

        QLog.d(TAG, "RequestStartParty");
        final StartPartyResponse party = request.getStartPartyResponse();

        if(party.getShortcode() == null) {
            QLog.d(TAG, "shortcode null");
            bus.post(new PartyCreated(
                    false,
                    request.trackLocation(),
                    request.getLocation(),
                    request.getPartyName(),
                    QConstants.getSupportedServices(this)));
            return;
        }

        sharedPrefs.edit().putString(getString(R.string.firebase_party_name), party.getShortcode()).apply();

        final Firebase allPartiesRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null)).child("parties");
        final Firebase allStatesRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null)).child("states");

        String appVersion = null;
        try {
            // If the package lookup fails, appVersion stays null and the state is written without
            // a version name.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        QLog.d(TAG, "services: " + party.getServices());
        final State newState = new State(party.getGaePartyId(),
                                   QConstants.getUserId(this),
                                   true,
                                   10,
                                   request.getType(),
                                   appVersion,
                                   sharedPrefs.getString(getString(R.string.playmusic_quality), getString(R.string.quality_high)),
                                   party.getServices()
                                   );
        final Party newParty = new Party(request.getPartyName());

        // The second argument is the priority, so each party node is ordered by the server's time
        // of creation.
        allPartiesRef.child(party.getShortcode()).setValue(newParty, ServerValue.TIMESTAMP);
        QLog.d(TAG, "creating party ref at " + party.getShortcode() +" with name " + request.getPartyName());
        // The stored keys, participant entry and listeners are set up only after the server
        // confirms the state write. On an error, only PartyCreated(false) is posted.
        allStatesRef.child(party.getShortcode()).setValue(newState, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError == null) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("gaePartyId", newState.getGaePartyId());
                    editor.putString("hostId", newState.getHostId());
                    editor.putString(getString(R.string.party_title), request.getPartyName());
                    editor.putString("type", request.getType());
                    editor.putBoolean("signInSnackbarShown", false);
                    editor.apply();

                    QCastService.this.addGravatar();
                    getStateRef().addValueEventListener(mStateListener);
                    getQueueRef().addValueEventListener(mQueueListener);
                    bus.post(new PartyCreated(true,
                            request.trackLocation(),
                            request.getLocation(),
                            request.getPartyName(),
                            QConstants.getSupportedServices(QCastService.this)));
                    // Each service signs in again only if the user is already signed in to it,
                    // with the JOIN login type. The results are only logged, by
                    // ServiceLoginListener.
                    if (PlayMusic.userSignedIn()) {
                        PlayMusic.signIn(QConstants.LoginType.JOIN, new ServiceLoginListener());
                    }
                    if (Spotify.userSignedIn()) {
                        Spotify.signIn(QCastService.this, QConstants.LoginType.JOIN, new ServiceLoginListener());
                    }

                } else {
                    bus.post(new PartyCreated(
                            false,
                            request.trackLocation(),
                            request.getLocation(),
                            request.getPartyName(),
                            QConstants.getSupportedServices(QCastService.this)));
                }
            }
        });

        // The GeoFire position is set even if the state write later fails, because this part does
        // not wait for the completion listener.
        if(request.getLocation() == null || geoFire == null) {
            return;
        }

        geoFire.setLocation(party.getShortcode(),  request.getLocation());
        // Without tracking, the party keeps the single position written just above.
        if (!request.trackLocation()) {
            return;
        }

        // Tracking needs both fine and coarse location granted. Missing either one silently skips
        // tracking, unlike onRequestLocation, which accepts either permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ||  ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        QLog.d(TAG, "Track location enabled");

        // This replaces any earlier client in the field, and teardown disconnects whichever client
        // is current.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location changedLocation) {
                                if (geoFire != null) {
                                    GeoLocation loc = new GeoLocation(changedLocation.getLatitude(), changedLocation.getLongitude());
                                    geoFire.setLocation(party.getShortcode(), loc);
                                } else if (mGoogleApiClient != null) {
                                    try {
                                        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
                                        mGoogleApiClient.disconnect();
                                    } catch (Exception e){}
                                }
                            }
                        };
                        // Updates are requested only while connected; otherwise no tracking
                        // listener is registered for this connection.
                        if (mGoogleApiClient.isConnected()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, periodicLocationRequest, locationListener);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                }).build();
        mGoogleApiClient.connect();
    }

    @Subscribe
    public void onRequestLocation(RequestLocation r) {
        QLog.d(TAG, "onRequestLocation");
        // The && means either permission is enough to go ahead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            bus.post(new ResolveLocationPermissions());
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                            if (currentLocation == null) {
                                bus.post(new LocationUpdatesRequested());
                                locationListener = new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location loc) {
                                        if (mGoogleApiClient.isConnected()) {
                                            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
                                            mGoogleApiClient.disconnect();
                                        }
                                        bus.post(new LocationFoundEvent(true).setLocation(loc));
                                    }
                                };
                                if (mGoogleApiClient.isConnected()) {
                                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, instantLocationRequest, locationListener);
                                }
                            } else {
                                bus.post(new LocationFoundEvent(true).setLocation(currentLocation));
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    }).addOnConnectionFailedListener(
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            bus.post(new LocationFoundEvent(false));
                        }
                    }).build();
            mGoogleApiClient.connect();

            // The settings check is made right after connect() is called, on the same client,
            // without waiting for onConnected.
            checkLocationSettings();
        }
    }

    @Subscribe
    public void onRequestJoinParty(final RequestJoinParty request) {
        final String partyChildName = request.getFirebaseId();
        QLog.d(TAG, "requested to join party: " + partyChildName);
        if (partyChildName != null) {
            String previousPartyName = sharedPrefs.getString(getString(R.string.firebase_party_name), null);
            // The sign-in snackbar flag is reset only when the party differs from the stored one,
            // so rejoining the same party does not show it again.
            if(previousPartyName == null || !previousPartyName.equals(partyChildName) ) {
                sharedPrefs.edit().putBoolean("signInSnackbarShown", false).apply();
            }

            sharedPrefs.edit().putString(getString(R.string.firebase_party_name), partyChildName).apply();
            QLog.d(TAG, "just wrote " + sharedPrefs.getString(getString(R.string.firebase_party_name), null));
            getStateRef().addListenerForSingleValueEvent(
            new ValueEventAdapter() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        QCastService.this.addGravatar();

                        State state = dataSnapshot.getValue(State.class);
                        sharedPrefs.edit().putString("hostId", state.getHostId()).apply();
                        sharedPrefs.edit().putString("gaePartyId", state.getGaePartyId()).apply();
                        sharedPrefs.edit().putString("type", state.getType()).apply();
                        getStateRef().addValueEventListener(mStateListener);
                        getQueueRef().addValueEventListener(mQueueListener);

                        // JoinParty(true) is posted only once the title is in preferences, whether
                        // it came from the request or from the party node, so subscribers can read
                        // it from there.
                        if (request.getPartyTitle() != null) {
                            sharedPrefs.edit().putString(getString(R.string.party_title), request.getPartyTitle()).apply();
                            bus.post(new JoinParty(true, request.getSource()));
                        } else {
                            getPartyRef().child("title").addListenerForSingleValueEvent(new ValueEventAdapter() {
                                @Override
                                public void onDataChange(DataSnapshot title) {
                                    // If the party node has no title, null is stored as the title.
                                    String partyTitle = (String) title.getValue();
                                    sharedPrefs.edit().putString(getString(R.string.party_title), partyTitle).apply();
                                    bus.post(new JoinParty(true, request.getSource()));
                                }
                            });
                        }
                        if (PlayMusic.userSignedIn()) {
                            PlayMusic.signIn(QConstants.LoginType.JOIN, new ServiceLoginListener());
                        }
                        if (Spotify.userSignedIn()) {
                            Spotify.signIn(QCastService.this, QConstants.LoginType.JOIN, new ServiceLoginListener());
                        }
                    } else {
                        bus.post(new JoinParty(false, request.getSource()));
                        QLog.d(TAG, "joinparty false, state did not exist " + sharedPrefs.getString(getString(R.string.firebase_party_name), null));
                    }
                }
                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    bus.post(new JoinParty(false, request.getSource()));
                    QLog.d(TAG, "joinparty false, firebase onCancelled");
                }
            });
        } else {
            QLog.d(TAG, "joinparty failed, partyChildName null");
            bus.post(new JoinParty(false, request.getSource()));
        }
    }

    @Subscribe
    public void onVoteCountUpdate(final VoteCountUpdate v) {
        if(getStateRef() != null) {
            getStateRef().child("participants").addListenerForSingleValueEvent(
            new ValueEventAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    QLog.d(TAG,"votes: " + v.getVoteCount() + " participants: " + dataSnapshot.getChildrenCount());
                    if (v.getVoteCount() > Math.floor(dataSnapshot.getChildrenCount() / 2)) {
                        QLog.d(TAG,"enough votes to skip");
                        // The skip names the local queue head, and onSkipSong then removes it only
                        // if it is still first in Firebase.
                        bus.post(new RequestSkip(queue.get(0), RequestSkip.Type.Voted_Out, RequestSkip.Source.Player_Internal));
                    }
                }
            });
        }
    }

    @Subscribe
    public void requestPlayStateChange(RequestPlayStateChange request) {
        if(getStateRef() != null && QConstants.isHost(this) ) {
            //can only play/pause when host
            getStateRef().child("playing").setValue(request.shouldResume());
        }
    }

    @Subscribe
    public void requestDevicePlayback(DevicePlaybackRequest request) {
        QLog.d(TAG, "got DevicePlaybackRequest");
        if(getStateRef() != null) {
            getStateRef().child("playback").addListenerForSingleValueEvent(new ValueEventAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getChildrenCount() == 0) {
                        QLog.d(TAG, "starting Playback Service");
                        Intent startPlaybackService = new Intent(QCastService.this, PlaybackService.class);
                        startService(startPlaybackService);
                    } else if (dataSnapshot.getChildrenCount() == 1) {
                        DataSnapshot child = dataSnapshot.getChildren().iterator().next();
                        if (child.getKey().equals(QConstants.getAndroidId(QCastService.this))) {
                            Intent startPlaybackService = new Intent(QCastService.this, PlaybackService.class);
                            startService(startPlaybackService);
                        } else {
                            Toast.makeText(QCastService.this, getResources().getString(R.string.already_playing), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(QCastService.this, getResources().getString(R.string.already_playing), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Produce
    public QueueUpdateEvent produceQueue() {
        return new QueueUpdateEvent(queue);
    }

    @Produce
    public PlayStateChanged producePlayStateChanged() {
        return new PlayStateChanged(isPlaying);
    }

    @Subscribe
    public void onRequestPlayNext(RequestPlayNext request) {
        if(getQueueRef() != null && queue.size() > 2) {
            Song song1 = queue.get(0);
            double priority1 = (double) song1.getPriority();
            Song song2 = queue.get(1);
            double priority2 = (double) song2.getPriority();
            getQueueRef().child(request.getSong().getId()).setPriority((priority1 + priority2) / 2.0d);
        }
    }

    @Subscribe
    public void onRequestVolumeChange(final RequestVolumeChange request) {
        if(QConstants.isHost(this) && getStateRef() != null) {
            getStateRef().child("volume").addListenerForSingleValueEvent(new ValueEventAdapter() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (getStateRef() != null) {
                        getStateRef().child("volume").setValue(request.getVolume() / 15d * 10d);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onRequestDeleteSong(RequestDeleteSong request) {
        getQueueRef().child(request.getSong().getId()).removeValue();
    }

    @Subscribe
    public void onRequestAddSong(RequestAddSong request) {
        final Song songToAdd = request.getSong();
        songToAdd.setAddedBy(QConstants.getUserId(getApplicationContext()));
        if (getQueueRef() != null && songToAdd.getId() != null) {
            if (request.getPriority() != null) {
                songToAdd.setPriority(request.getPriority());
            } else {
                songToAdd.setPriority(ServerValue.TIMESTAMP);
            }
            try {
                getQueueRef().child(songToAdd.getId()).setValue(songToAdd);
            } catch (Exception e) {
            }
        }
    }

    @Subscribe
    public void onRequestBulkAddSongs(RequestBulkAddSongs request) {
        double priority = System.currentTimeMillis();
        String uid = QConstants.getUserId(getApplicationContext());
        List<Song> songsToAdd = new ArrayList<>();
        for (Song s : request.getSongsToAdd()) {
            if (!queue.contains(s)) {
                s.setPriority(priority);
                s.setAddedBy(uid);
                songsToAdd.add(s);
                priority += 50;
            }
        }
        if (getQueueRef() != null) {
            try {
                // Songs already queued get only their priority written (a reorder), and the new
                // songs are written under their ids. Entries written or removed remotely since the
                // last QueueListener update stay as they are: a priority on a removed song is
                // ignored.
                for (Song s : queue)
                    getQueueRef().child(s.getId()).setPriority(s.getPriority());
                for (Song s : songsToAdd)
                    getQueueRef().child(s.getId()).setValue(s);
            }
            catch (Exception e) {}
        }
    }

    @Subscribe
    public void onRequestAddSongID(final RequestAddSongID request) {
        retrofit2.Call<SongDetailsResponse> call = QCastAPIMgr.QCastAPI.getSongDetails(request.getService(), sharedPrefs.getString("gaePartyId", null), request.getSongID());
        call.enqueue(new retrofit2.Callback<SongDetailsResponse>() {
            @Override
            public void onResponse(retrofit2.Call<SongDetailsResponse> call, retrofit2.Response<SongDetailsResponse> response) {
                if (response.isSuccessful() && response.body().getStatus().equalsIgnoreCase("ok")) {
                    bus.post(new RequestAddSong(response.body().getSong(), request.getSource()));
                } else {
                    bus.post(new ErrorEvent("Could not find song"));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<SongDetailsResponse> call, Throwable t) {
                bus.post(new ErrorEvent("Could not fetch song details"));
            }
        });
    }

    @Subscribe
    public void onQualityUpdate(QualityUpdate qualityUpdate) {
        if (getStateRef() != null) {
            getStateRef().child("quality").setValue(qualityUpdate.getValue());
        }
    }

    private void addGravatar() {
        // Marks this user "present" among the participants, which counts toward the vote
        // threshold. It then publishes the user's gravatar URL under gravatars, and StateListener
        // reads that map to put pictures on queued songs.
        if(getStateRef() != null) {
            getStateRef().child("participants").child(QConstants.getUserId(getApplicationContext())).setValue("present");

            String gravatar = sharedPrefs.getString("gravatar", null);
            // The URL is built once and cached in preferences. It uses the first Google account
            // name, or the user id when the device has no such account. onVote also writes the
            // cached URL as the vote value.
            if (gravatar == null) {
                AccountManager manager = AccountManager.get(this);
                Account[] accounts = manager.getAccountsByType("com.google");
                if(accounts.length > 0) {
                    gravatar = Gravatar.init().with(accounts[0].name).defaultImage(4).size(128).build();
                } else {
                    gravatar = Gravatar.init().with(QConstants.getUserId(this)).defaultImage(4).size(128).build();
                }

                sharedPrefs.edit().putString("gravatar", gravatar).apply();
            }
            getStateRef().child("gravatars").child(QConstants.getUserId(getApplicationContext())).setValue(gravatar);
        }
    }

    private void checkLocationSettings() {
        // Checks whether device settings can serve the instant request. Only RESOLUTION_REQUIRED
        // leads to an event, carrying the status so the UI can ask the user; every other code is
        // ignored.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(instantLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        bus.post(new ResolveLocationSettings(status));
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds the whole local queue from each snapshot. Entries that lack a value or a priority
     * are skipped. Each song takes the priority from the snapshot and a picture from the gravatars
     * map, and the refreshed list is posted.
     */
    private class QueueListener extends ValueEventAdapter {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            QCastService.this.queue.clear();
            for(DataSnapshot d: dataSnapshot.getChildren()){
                if(d.getValue() != null && d.getPriority() != null) {
                    Song s = d.getValue(Song.class);
                    s.setPriority(d.getPriority());
                    s.setGravatarUrl(gravatars.get(s.getAddedBy()));
                    QCastService.this.queue.add(s);
                }
            }
            bus.post(new QueueUpdateEvent(queue));
        }
    }

    /**
     * Applies the shared state each time it changes. A missing or unreadable node posts an
     * automatic stop that does not end the party. A guest leaves this way when the host deletes
     * the state node. Otherwise the play flag and supported services go to preferences,
     * PlayStateChanged is posted and the gravatars map is replaced.
     */
    private class StateListener extends ValueEventAdapter {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists()) {
                State partyState = dataSnapshot.getValue(State.class);
                if (partyState != null) {
                    QCastService.this.isPlaying = partyState.getPlaying();
                    sharedPrefs.edit().putBoolean("isPlaying", QCastService.this.isPlaying).apply();
                    sharedPrefs.edit().putStringSet(QConstants.SUPPORTED_SERVICES_KEY, partyState.getSupportedServices()).apply();
                    bus.post(new PlayStateChanged(QCastService.this.isPlaying));
                    gravatars = partyState.getGravatars();
                } else {
                    bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));
                }
            } else {
                bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));
            }
        }
    }

    /**
     * Receives the results of signing in again after starting or joining a party. Every callback
     * only logs, so sign-in results change no state here.
     */
    private class ServiceLoginListener implements LoginListener {

        ServiceLoginListener() {}

        @Override
        public void onStartNetworkRequest() {
            QLog.d("ServiceLoginListener", "onStartNetworkRequest");
        }

        @Override
        public void onError(String message) {
            QLog.d("ServiceLoginListener", "message: " + message);
        }

        @Override
        public void onSuccess(StartPartyResponse response) {
            QLog.d("ServiceLoginListener", "onSuccess");
        }

        @Override
        public void onPermissionsIntent(Intent intent) {
            QLog.d("ServiceLoginListener", "onPermissionsIntent");
        }
    }
}
