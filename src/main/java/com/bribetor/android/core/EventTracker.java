/*
 * Turns app events posted on the application's Otto bus into Mixpanel analytics events. A single
 * instance, created on first request, registers itself on the bus when constructed. Each
 * subscribed handler builds a JSON property set that starts from the party code saved in default
 * shared preferences, adds song details and event fields, and sends one named event. If building
 * the JSON throws, the handler sends nothing, and unregister detaches from the bus while ignoring
 * any error.
 */
package com.bribetor.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.bribetor.android.R;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestDeleteSong;
import com.bribetor.android.core.events.request.RequestPlayNext;
import com.bribetor.android.core.events.request.RequestPlayStateChange;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.events.voting.VoteEvent;
import com.bribetor.android.core.models.music.Song;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {


    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static EventTracker instance = null;

    private static final String PROD_TOKEN = "YOUR_MIXPANEL_PROD_TOKEN";
    private static final String DEV_TOKEN = "YOUR_MIXPANEL_DEV_TOKEN";

    private Bus bus;
    private MixpanelAPI mixpanel;
    private Resources res;
    private SharedPreferences sharedPrefs;

    /**
     * Only the first call's context is used: it supplies the bus from the application object and
     * the resources and preferences; later contexts are ignored.
     */
    public static EventTracker getInstance(Context context) {
        if (instance == null) {
            Bus bus = ((QCastApplication) context.getApplicationContext()).getBus();
            instance = new EventTracker(context, bus);
        }
        return instance;
    }

    private EventTracker(Context context, Bus bus) {
        this.bus = bus;
        // Registering here means the tracker starts receiving bus events as soon as it is created.
        this.bus.register(this);

        this.mixpanel = MixpanelAPI.getInstance(context, PROD_TOKEN);

        this.res = context.getResources();
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Any exception, such as unregistering when not registered, is swallowed.
     */
    public void unregister() {
        try {
            this.bus.unregister(this);
        } catch (Exception e) {}
    }

    /**
     * The preference key is the string resource firebase_party_name; when no code is saved the
     * value is null, and org.json's put with a null value leaves the key out.
     */
    private JSONObject getBaseProps() throws JSONException {
        JSONObject baseProperties = new JSONObject();
        baseProperties.put("Party Code", sharedPrefs.getString(res.getString(R.string.firebase_party_name), null));
        return baseProperties;
    }

    /**
     * A null song yields just the base properties, so events without a song are still tracked.
     */
    private JSONObject getBasePropsWithSong(Song s) throws JSONException {
        JSONObject basePropertiesWithSong = getBaseProps();
        if (s != null) {
            basePropertiesWithSong.put("Song ID", s.getId());
            basePropertiesWithSong.put("Title", s.getTitle());
            basePropertiesWithSong.put("Artist", s.getArtist());
            basePropertiesWithSong.put("Album", s.getAlbum());
            basePropertiesWithSong.put("Service", s.getSource());
        }
        return basePropertiesWithSong;
    }

    // Bus events
    @Subscribe
    public void onRequestStopParty(RequestStopQCast evt) {
        // Records a "Leave Party" event with where the request came from and whether the whole
        // party should end.
        try {
            JSONObject properties = getBaseProps();

            properties.put("Source", evt.getSource());
            properties.put("End Party", evt.shouldEndParty());

            mixpanel.track("Leave Party", properties);
        } catch (JSONException e) {}
    }

    @Subscribe
     public void onVote(VoteEvent evt) {
        try {
            JSONObject properties = getBasePropsWithSong(evt.getSong());

            properties.put("Source", evt.getSource());

            // didDownvote true is sent as "Vote" and false as "Unvote", with the song's details in
            // both cases.
            if (evt.didDownvote()) {
                mixpanel.track("Vote", properties);
            } else {
                mixpanel.track("Unvote", properties);
            }
        } catch (JSONException e) {}
    }

    @Subscribe
    public void onSkip(RequestSkip evt) {
        try {
            JSONObject properties = getBasePropsWithSong(evt.getSong());

            properties.put("Source", evt.getSource());

            // The skip type picks the event name; any type not listed here sends nothing.
            switch (evt.getType()) {
                case Finish:
                    mixpanel.track("Song Finished", properties);
                    break;
                case Voted_Out:
                    mixpanel.track("Song Voted Out", properties);
                    break;
                case Skip:
                    mixpanel.track("Skip", properties);
                    break;
            }
        } catch (JSONException e) {}
    }

    @Subscribe
    public void onPartyCreated(PartyCreated evt) {
        try {
            JSONObject properties = getBaseProps();

            // Every supported service name is copied into a JSON array in the order given.
            JSONArray services = new JSONArray();
            for (String service : evt.getSupportedServices()) {
                services.put(service);
            }
            properties.put("Services", services);

            properties.put("Name", evt.getName());

            // Latitude and longitude are added only when the event carries a location.
            if (evt.getLocation() != null) {
                properties.put("Lat", evt.getLocation().latitude);
                properties.put("Lng", evt.getLocation().longitude);
            }
            properties.put("Track Location", evt.isLocationTrackingEnabled());

            // Success and failure share the same properties and differ only in event name.
            if (evt.isSuccessful()) {
                mixpanel.track("Create Party", properties);
            } else {
                mixpanel.track("Create Party Failure", properties);
            }

        } catch (JSONException e) {}
    }

    @Subscribe
    public void onPartyJoin(JoinParty evt) {
        try {
            JSONObject properties = getBaseProps();

            // "Exists" is taken from whether the join succeeded.
            properties.put("Exists", evt.isSuccessful());
            properties.put("Source", evt.getSource());

            mixpanel.track("Join Party", properties);
        } catch (JSONException e) {}
    }

    @Subscribe
    public void onAddSong(RequestAddSong evt) {
        try {
            JSONObject properties = getBasePropsWithSong(evt.getSong());

            properties.put("Source", evt.getSource());

            mixpanel.track("Add Song", properties);
        } catch (JSONException e) {}
    }

    @Subscribe
    public void onDeleteSong(RequestDeleteSong evt) {
        try {
            JSONObject properties = getBasePropsWithSong(evt.getSong());

            properties.put("Source", evt.getSource());

            mixpanel.track("Delete Song", properties);
        } catch (JSONException e) {}
    }

    @Subscribe
    public void onRequestPlayStateChange(RequestPlayStateChange evt) {
        try {
            JSONObject properties = getBaseProps();

            properties.put("Source", evt.getSource());

            // Pause wins if both flags are set; if neither is set, no event is sent.
            if (evt.shouldPause()) {
                mixpanel.track("Pause", properties);
            } else if (evt.shouldResume()) {
                mixpanel.track("Play", properties);
            }

        } catch (JSONException e) {}
    }

    @Subscribe
    public void onPlayNext(RequestPlayNext evt) {
        try {
            JSONObject properties = getBasePropsWithSong(evt.getSong());

            // Records the song's previous queue position alongside its details, with no source
            // field.
            properties.put("Song Position", evt.getOldPosition());

            mixpanel.track("Play Next", properties);

        } catch (JSONException e) { }
    }
}
