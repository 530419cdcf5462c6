/*
 * Turns app events posted on an Otto bus into Google Analytics event hits, sending one hit per
 * received event with a fixed category (Party, Votes or Queue) and action name. getInstance builds
 * one shared instance and registers it on the bus, so its subscriber methods start receiving
 * events. unregister detaches it and clears the shared instance, so the next getInstance call
 * builds a new one from fresh arguments. Vote, party-creation and party-join handlers choose
 * between two action names from a flag on the event; no other event data reaches the hit.
 */
package com.bribetor.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.events.parties.EndParty;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.request.DevicePlaybackRequest;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestPlayNext;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.voting.VoteEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class AnalyticsTracker
{
    /**
     * Shared across callers and reset to null by unregister.
     */
    private static AnalyticsTracker instance = null;

    private SharedPreferences sharedPrefs;
    private Tracker tracker;
    private Bus bus;

    private AnalyticsTracker()
    {
    }

    public static AnalyticsTracker getInstance(Context c, Tracker tracker, Bus bus)
    {
        // Lazy singleton with no locking. Only the first call's context, tracker and bus are kept;
        // later arguments are ignored until unregister, after which a new instance is made.
        if (instance == null)
            instance = new AnalyticsTracker(c, tracker, bus);

        return instance;
    }

    private AnalyticsTracker(Context c, Tracker tracker, Bus bus)
    {
        // The tracker is stored before the bus registration below, so any event delivered once
        // registered finds it set.
        this.tracker = tracker;
        this.bus = bus;
        // From here on, the bus calls every @Subscribe method of this object when a matching event
        // is posted.
        bus.register(this);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public void unregister()
    {
        // Otto throws if this object is not currently registered; that is discarded so the
        // instance is still cleared.
        try
        {
            bus.unregister(this);
        }
        catch (Exception ex)
        {
        }
        // Clearing this makes the next getInstance call construct and register a new tracker.
        instance = null;
    }

    @Subscribe
    public void onStopQCast(StopQCastEvent e)
    {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Party")
                .setAction("Leave")
                .build());
    }

    @Subscribe
    public void onEnd(EndParty e)
    {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Party")
                .setAction("End")
                .build());
    }

    @Subscribe
    public void onVote(VoteEvent e)
    {
        // Every vote that is not a downvote, whatever its other fields, is reported as Unvote.
        if (e.didDownvote())
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Votes")
                    .setAction("Downvote")
                    .build());
        }
        else
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Votes")
                    .setAction("Unvote")
                    .build());
        }
    }

    @Subscribe
    public void onSkip(RequestSkip r)
    {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Queue")
                .setAction("Skip")
                .build());
    }

    @Subscribe
    public void onPartyCreated(PartyCreated p)
    {
        // A failed creation still sends a hit, under the separate Create-Fail action.
        if (p.isSuccessful())
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Party")
                    .setAction("Create")
                    .build());
        }
        else
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Party")
                    .setAction("Create-Fail")
                    .build());
        }
    }

    @Subscribe
    public void onPartyJoin(JoinParty j)
    {
        // Join outcomes are split the same way, into Join and Join-Fail.
        if (j.isSuccessful())
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Party")
                    .setAction("Join")
                    .build());
        }
        else
        {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Party")
                    .setAction("Join-Fail")
                    .build());
        }
    }

    @Subscribe
    public void onDevicePlaybackRequest(DevicePlaybackRequest d)
    {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Party")
                .setAction("DevicePlayback")
                .build());
    }

    @Subscribe
    public void onAddSong(RequestAddSong r)
    {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Queue")
                .setAction("AddSong")
                .build());
    }

    @Subscribe
    public void onPlayNext(RequestPlayNext r)
    {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Queue")
                .setAction("PlayNext")
                .build());
    }
}
