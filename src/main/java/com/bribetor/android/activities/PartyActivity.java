/*
 * Runs the party screen: it joins a cast session, mirrors the shared song queue and now-playing
 * state from server messages, and sends debounced search queries. Connection flows either straight
 * from an existing API client or through device discovery, then onDeviceConnected, connectToQCast,
 * onQCastConnected and joinParty, whose "joined" reply seeds host state and the queue. Incoming
 * messages are routed by name in messageReceived to handlers that update the fragments, the queue
 * adapter, the notification service and remote control. A party fragment and a search fragment
 * share one container, and the search fragment is shown through the back stack so that popping it
 * restores the party view.
 */
package com.bribetor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.data.Constants;
import com.bribetor.android.data.QueueAdapter;
import com.bribetor.android.data.Song;
import com.bribetor.android.fragments.PartyFragment;
import com.bribetor.android.fragments.SearchFragment;
import com.bribetor.android.interfaces.ChromecastDiscoveryListener;
import com.bribetor.android.interfaces.ConnectionListener;
import com.bribetor.android.interfaces.QCastMessageListener;
import com.bribetor.android.remote.NotificationService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartyActivity extends Activity implements ConnectionListener, QCastMessageListener, ChromecastDiscoveryListener{

    /**
     * Shares the fragment container with searchFragment; exactly one of the two is visible at a
     * time.
     */
    private PartyFragment partyFragment;
    /**
     * Obtained through QueueAdapter.getInstance, so the queue contents outlive this activity and
     * are emptied explicitly when leaving the party.
     */
    private QueueAdapter mQueueAdapter;
    private SearchFragment searchFragment;
    public static final String TAG="PartyActivity";

    private MenuItem searchMenuItem;
    private SearchView searchView;
    private Tracker mTracker;

    private boolean searchBackPressedOnce = false;
    /**
     * Armed once the queue reaches three songs and disarmed after the refill notification fires,
     * so the notification is sent at most once per fill-up.
     */
    private boolean canShowQueueRefillNotif = false;

    /**
     * Holds the pending debounced search task, or null when nothing is scheduled.
     */
    private TimerTask scheduledSearch;
    /**
     * Time of the most recent query text change, in milliseconds; handle compares it with the
     * current time to decide whether typing has paused.
     */
    private long lastInputTime = 0;
    private Timer searchScheduleTimer = new Timer();
    /**
     * Static and assigned in onCreate; onDeviceFound and handleStartParty read it, so they depend
     * on onCreate having run.
     */
    private static SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party);
        partyFragment=new PartyFragment();
        searchFragment=new SearchFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Both fragments are added to the same container in one transaction, and the search
        // fragment starts hidden, so later switches only toggle visibility instead of recreating
        // views.
        fragmentTransaction.add(R.id.fragment_container, partyFragment, "PartyFragment");
        fragmentTransaction.add(R.id.fragment_container, searchFragment, "SearchFragment");
        fragmentTransaction.hide(searchFragment);
        fragmentTransaction.show(partyFragment);
        fragmentTransaction.commit();
        getFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The back stack holds an entry only while search is showing, so returning
                        // to zero entries means search was dismissed and the search view must be
                        // reset.
                        if(getFragmentManager().getBackStackEntryCount() == 0) hideSearch();
                    }
                }
        );

        getActionBar().setTitle("Party");
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_launcher_white));
        getActionBar().setDisplayHomeAsUpEnabled(false);
        mQueueAdapter = QueueAdapter.getInstance(this);
        mQueueAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Example: the queue grows to 3 and the flag is armed; dropping to 2 does nothing;
                // dropping to 1 sends the notification and disarms it, and refilling to 2 will not
                // re-arm it.
                if(mQueueAdapter.getCount() >= 3) canShowQueueRefillNotif=true;
                if (canShowQueueRefillNotif && mQueueAdapter.getCount() <= 1 ) {
                    canShowQueueRefillNotif=false;
                    NotificationService.sendQueueRefillNotification(PartyActivity.this);
                }
            }
        });
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(QCastApplication.get(this));

        QCastApplication.get(this).addMessageListener(this);
        // With an existing API client the app can connect to the receiver at once; otherwise this
        // activity waits for discovery callbacks, ending in onDeviceFound.
        if(QCastApplication.get(this).getApiClient() != null) {
            QCastApplication.get(this).connectToQCast(this);
        }
        else {
            QCastApplication.get(this).addDiscoveryListener(this);
        }
        mTracker = QCastApplication.get(this).getTracker();
        mTracker.setScreenName("PartyActivity");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations in onCreate, so messages and discovery stop reaching this
        // screen once it is gone.
        QCastApplication.get(this).removeQCastListener(this);
        QCastApplication.get(this).removeDiscoveryListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // Runs on every resume: after 7 seconds the dialog appears if there is no client, or if
        // the client is neither connected nor connecting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GoogleApiClient client = QCastApplication.get(PartyActivity.this).getApiClient();
                if (client == null) showConnectionErrorDialog();
                else if (!client.isConnected() && !client.isConnecting())
                    showConnectionErrorDialog();
            }
        }, 7000);
    }

    private void showConnectionErrorDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.lost_connection_title);
        alertDialogBuilder.setMessage(R.string.lost_connection);
        alertDialogBuilder.setPositiveButton("Close",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                finish();
            }
        });
        Dialog alertDialog = alertDialogBuilder.create();
        // The dialog is skipped while the activity is finishing, since a dialog cannot be shown on
        // a window that is going away.
        if (!isFinishing())
            alertDialog.show();
        Log.d(TAG, "could not connect");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the cast volume in steps of 0.05. The event is still passed to the
        // superclass, so default key handling continues.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) QCastApplication.get(this).incrementVolume(.05);
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) QCastApplication.get(this).incrementVolume(-.05);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Hosts and guests get different menus; invalidateOptionsMenu elsewhere re-runs this
        // method after the host status changes.
        if(QCastApplication.get(this).isHost()) inflater.inflate(R.menu.party, menu);
        else inflater.inflate(R.menu.party_guest, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submit does not update lastInputTime, so within 300 ms of the last keystroke
                // it only reschedules the pending search; after that it searches immediately.
                handle(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query only hides the loading wheel and keeps the party view in place;
                // non-empty text switches to the search fragment straight away.
                if(s.isEmpty())
                    searchFragment.fadeOutLoadingWheel();
                else {
                    searchFragment.fadeInLoadingWheel();
                    showSearch();
                }
                lastInputTime = System.currentTimeMillis();
                handle(s);
                return false;
            }

            // Debounces typing: a query is only sent once input has paused for 300 ms
            private void handle(final String s) {
                Log.d("query", s + " empty:" + TextUtils.isEmpty(s));

                // onQueryTextChange sets lastInputTime just before calling this, so a direct call
                // always lands here and schedules itself. Example: keys at t=0 and t=100 ms; the
                // second cancels the first task and schedules for t=400, where the difference is
                // 300 and the search is sent.
                if ((System.currentTimeMillis() - lastInputTime) < 300) {
                    if (scheduledSearch != null) {
                        // Cancelling the old task keeps at most one search pending; purge drops
                        // cancelled tasks from the timer queue.
                        searchScheduleTimer.purge();
                        scheduledSearch.cancel();
                        scheduledSearch = null;
                    }
                    scheduledSearch = new TimerTask() {
                        @Override
                        public void run() {
                            final TimerTask task = this;
                            // handle is re-entered on the UI thread, which owns the search views,
                            // and re-checks the pause there. If newer input arrived in the
                            // meantime, that input already replaced this task, which then does
                            // nothing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (scheduledSearch != task) return;
                                    handle(s);
                                    if (scheduledSearch == task) scheduledSearch = null;
                                }
                            });
                        }
                    };
                    searchScheduleTimer.schedule(scheduledSearch, 300);

                } else {
                    if(!TextUtils.isEmpty(s))
                        search(s);
                    else {
                        searchScheduleTimer.purge();
                        try {
                            // A NullPointerException here only means no search was pending, and it
                            // is ignored.
                            scheduledSearch.cancel();
                            scheduledSearch=null;
                        } catch (NullPointerException e) { }
                        // handle runs on the UI thread, so the result text is set at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchFragment.setSearchResultText(Constants.ResultText.NO_QUERY);
                            }
                        });
                        searchFragment.clearResults();
                        searchFragment.fadeOutLoadingWheel();
                    }
                }
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                Log.d("PartyActivity", "expanding search");
                showSearch();
                // Expanding resets the two-step focus dismissal, so the first focus loss after
                // opening search does not close it.
                searchBackPressedOnce = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The return value decides whether the collapse goes ahead. While search is on the
                // back stack, backAction pops it and returns false to veto the collapse. The back
                // stack listener then calls hideSearch, which collapses again with an empty stack,
                // and this time the collapse is allowed.
                return backAction();
            }
        });

        // The search view's internal widgets are looked up through framework identifiers resolved
        // by name at runtime, so the query field, plate, magnifier and close button can be
        // restyled.
        int searchEditId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchEdit = (EditText) searchView.findViewById(searchEditId);
        searchEdit.setTextColor(Color.WHITE);
        searchEdit.setHighlightColor(Color.WHITE);
        searchEdit.setHint("Search");
        searchEdit.setHintTextColor(Color.WHITE);
        searchEdit.setBackgroundResource(R.drawable.rounded_rectangle_green_bright);
        searchEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        final int searchPlateId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_plate", null, null);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.rounded_rectangle_green_bright);
        final int searchIconId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_search));
        final int searchCloseId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView searchCloseIcon = (ImageView) searchView.findViewById(searchCloseId);
        // With dp at 0, the margin is 0 at any density, so the close icon gets no extra right
        // padding.
        int dp = 0;
        float d = getResources().getDisplayMetrics().density;
        int margin = (int)(dp * d);
        searchCloseIcon.setPadding(0,0, -margin, 0);
        searchCloseIcon.setImageResource(R.drawable.ic_action_cancel);
        searchEdit.setBackgroundResource(R.drawable.rounded_rectangle_green_bright);
        // On API 16 and above the field's own background is removed, leaving the rounded
        // background of the search plate behind the text.
        if(Build.VERSION.SDK_INT>15) {
            searchEdit.setBackground(null);
        }
        searchView.setIconified(true);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // The first focus loss only arms searchBackPressedOnce; a second loss while it is
                // armed goes back out of search.
                if (!focus && searchBackPressedOnce)
                    backAction();
                else if (!focus) searchBackPressedOnce = true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.leave_party_menu_item:
                // Leaving the party from the menu uses the same teardown as a "disconnected"
                // message from the receiver.
                handleDisconnected();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onQCastConnected() {
        joinParty();
    }

    private void joinParty() {
        // The join message identifies this device by its Android id; the receiver's answer arrives
        // as a "joined" message and is handled in handleJoined.
        JSONObject joinMessage = new JSONObject();
        try {
            joinMessage.put("action", "join");
            joinMessage.put("androidId", Constants.getAndroidId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QCastApplication.get(this).sendMessage(joinMessage);
    }

    @Override
    public void messageReceived(String message, JSONObject json) {
        try {
            // Message names are matched case-insensitively. The names are distinct, so at most one
            // handler runs for each message.
            if (message.equalsIgnoreCase("added"))
                handleAdded(json);
            if (message.equalsIgnoreCase("delete"))
                handleDelete(json);
            if (message.equalsIgnoreCase("insert"))
                handleInsert(json);
            if (message.equalsIgnoreCase("finished"))
                handleFinished(json);
            if (message.equalsIgnoreCase("started"))
                handleStarted(json);
            if (message.equalsIgnoreCase("joined"))
                handleJoined(json);
            if (message.equalsIgnoreCase("search-result"))
                searchFragment.handleSearchResult(json);
            if (message.equalsIgnoreCase("resumed"))
                handleResumed(json);
            if (message.equalsIgnoreCase("paused"))
                handlePaused(json);
            if (message.equalsIgnoreCase("start-party"))
                handleStartParty(json);
            if (message.equalsIgnoreCase("vote"))
                handleVote();
            if (message.equalsIgnoreCase("unvote"))
                handleUnVote();
            if (message.equalsIgnoreCase("disconnected"))
                handleDisconnected();

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void handleDisconnected() {
        // Listeners are removed first so that no further receiver callbacks reach this activity
        // while it tears down.
        QCastApplication.get(this).removeAllListeners();
        NotificationService.setFinish(this);
        // Only the host stops the QCast session; a guest just leaves.
        if(QCastApplication.get(this).isHost())
            QCastApplication.get(this).stopQCast();
        // The queue adapter is shared beyond this activity, so it is emptied here so that a later
        // party does not start with stale songs.
        mQueueAdapter.clearAll();
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        Toast.makeText(this, getString(R.string.disconnected_from_party) , Toast.LENGTH_LONG).show();
        finish();
    }

    private void handleVote() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("Joined")
                .build());
        // Posted to the UI thread so the fragment is updated there, whichever thread delivered the
        // message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A "vote" message sets the fragment's vote state to DOWNVOTE, and "unvote" below
                // sets it to NOVOTE.
                partyFragment.setCurrentVoteState(Constants.VoteState.DOWNVOTE);
            }
        });
    }

    private void handleUnVote() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("Joined")
                .build());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                partyFragment.setCurrentVoteState(Constants.VoteState.NOVOTE);
            }
        });
    }

    private void handleStartParty(JSONObject json) {
        // An "err" key means the party could not be started, so the login screen is opened. A
        // successful result comes back through onActivityResult, which joins the party again.
        if(json.has("err")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(loginIntent, REQUEST_CODE_START_PARTY);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else {
            // On success the host status is recorded in preferences, the notification service, the
            // application and the fragment, and the menu is rebuilt with the host items.
            sharedPrefs.edit().putBoolean("loggedin", true).apply();
            NotificationService.setIsHost(true);
            QCastApplication.get(this).setIsHost(true);
            partyFragment.setIsHost(true);
            invalidateOptionsMenu();
        }
    }

    private void handleAdded(JSONObject json) throws JSONException {
        JSONObject songJson = json.getJSONObject("song");
        Log.d(TAG, "added message: " + songJson.toString());
        Song song = Song.fromJSONObject(songJson);
        // Songs are de-duplicated by id against the shared queue, so repeated "added" messages do
        // not create duplicate rows.
        if(!QueueAdapter.containsSongId(song.songid))
            mQueueAdapter.add(song);

    }

    private void handleDelete(JSONObject json) throws JSONException {
        String id = json.getString("id");
        Log.d(TAG, "delete message: " + id);
        // A delete for an id that is not in the queue is ignored.
        if(QueueAdapter.containsSongId(id))
            mQueueAdapter.remove(id);


    }

    private void handleInsert(JSONObject json) throws JSONException {
        JSONObject jsonSong = json.getJSONObject("song");
        // The position comes from the message; an entry without "position" throws and the insert
        // is dropped.
        int position = json.getInt("position");
        Log.d(TAG, "insert message: " + jsonSong.toString());
        Song song = Song.fromJSONObject(jsonSong);
        if(!QueueAdapter.containsSongId(song.songid))
            mQueueAdapter.insertAtPosition(song, position);

    }

    private void handleFinished(JSONObject json) throws JSONException {
        Log.d(TAG, "finished message: " + json.toString());
        // Unlike delete, this removes the id without first checking that it is present.
        mQueueAdapter.remove(json.getString("id"));
        Log.d(TAG, "count "+mQueueAdapter.getCount());
        // The play bar is hidden and the notification finished only when the finished song leaves
        // the queue empty.
        if (mQueueAdapter.getCount() == 0) {
            partyFragment.setPlayBarHidden();
            NotificationService.setFinish(getApplicationContext());
        }
    }

    private void handleStarted(JSONObject json) throws JSONException {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("Started")
                .build());
        JSONObject song = json.getJSONObject("song");
        Log.d(TAG, "started message: " + song.toString());
        // The now-playing view reads the "song", "artist" and "image" keys directly from the
        // message, with 0 passed as the last argument. Remote control is then set up for the same
        // song and marked as playing.
        partyFragment.updateNowPlaying(getApplicationContext(), song.getString("song"), song.getString("artist"), song.getString("image"), 0);
        QCastApplication.get(this).setupRemoteControl(Song.fromJSONObject(song), this);
        QCastApplication.get(this).updateRemoteControl(true);
    }

    private void handleJoined(final JSONObject json) throws JSONException {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("Joined")
                .build());
        // Only the exact version string "1.0" is accepted. Any other value shows a dialog that
        // cannot be dismissed by tapping outside or by going back, and both of its buttons finish
        // the activity.
        if (!json.getString("apiVer").equals("1.0")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.api_version_mismatch_title);
            builder.setMessage(R.string.api_version_mismatch_message);
            builder.setPositiveButton("Go to Play Store", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String appPackageName = getPackageName();
                    try {
                        // Opens this app's store page; if no activity can handle that intent, the
                        // web store page for the same package is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    dialog.cancel();
                    finish();
                }
            });
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing())
                dialog.show();
        } else {
            // A missing or empty partyId means the party has no host yet, so the user is offered
            // the host role. Choosing No simply leaves them as a guest.
            if(TextUtils.isEmpty(json.optString("partyId", ""))){
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.host_dialog_title);
                builder.setMessage(R.string.no_host_yet);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setMeAsHost();
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                if (!isFinishing())
                    dialog.show();
            } else {
                // The "host" flag defaults to false when absent, so only an explicit true grants
                // host controls.
                if (json.optBoolean("host", false)) {
                    partyFragment.setIsHost(true);
                    NotificationService.setIsHost(true);
                    QCastApplication.get(this).setIsHost(true);
                    invalidateOptionsMenu();
                } else {
                    partyFragment.setIsHost(false);
                }
                // isNull is true both when "current" is missing and when it is JSON null. An empty
                // object is skipped as well, so the queue is loaded only when a song is currently
                // set.
                if (!json.isNull("current")) {
                    JSONObject currentSongJson = json.getJSONObject("current");
                    if (currentSongJson.length() > 0) {
                        Song currentSong = Song.fromJSONObject(currentSongJson);
                        partyFragment.updateNowPlaying(getApplicationContext(),currentSong.title,currentSong.artist,currentSong.albumArtUrl,0);
                        // "playing" defaults to true, so a message without it is treated as
                        // playback in progress, for both the fragment and the remote control.
                        partyFragment.setIsPlaying(json.optBoolean("playing", true));
                        NotificationService.setIsHost(json.optBoolean("host", false));
                        NotificationService.updateNowPlaying(getApplicationContext(), currentSong.artist, currentSong.title, currentSong.albumArtUrl, Constants.VoteState.NOVOTE);
                        QCastApplication.get(this).setupRemoteControl(currentSong, this);
                        if (json.optBoolean("playing", true)) {
                            QCastApplication.get(this).updateRemoteControl(true);
                            NotificationService.setResumed(getApplicationContext());
                        } else {
                            QCastApplication.get(this).updateRemoteControl(false);
                            NotificationService.setPaused(getApplicationContext());
                        }
                        // The queue array is read before anything is added. If it is missing, the
                        // exception leaves the now-playing state set but no queue loaded.
                        JSONArray queue = json.getJSONArray("queue");
                        // The current song is added first so that it heads the adapter, followed
                        // by the queued songs in server order. Ids already present are skipped, so
                        // rejoining does not duplicate entries.
                        if(!QueueAdapter.containsSongId(currentSong.songid))
                            mQueueAdapter.add(currentSong);
                        for (int i = 0; i < queue.length(); i++) {
                            JSONObject queuedSong = queue.getJSONObject(i);
                            // Queued entries are built from their "song", "artist", "id", "image"
                            // and "addedBy" keys; a missing key throws and stops loading the rest
                            // of the queue.
                            Song newSong = new Song(
                                    queuedSong.getString("song"),
                                    queuedSong.getString("artist"),
                                    queuedSong.getString("id"),
                                    queuedSong.getString("image"),
                                    queuedSong.getString("addedBy"));
                            if (!QueueAdapter.containsSongId(newSong.songid))
                                mQueueAdapter.add(newSong);
                        }
                    }
                }
            }
        }
    }


    private void handleResumed(JSONObject json) {
        // Only the fragment's play state changes here; the notification and remote control are not
        // updated by resume or pause messages.
        partyFragment.setIsPlaying(true);
    }

    private void handlePaused(JSONObject json) {
        partyFragment.setIsPlaying(false);
    }

    private void search(String terms) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "search");
            msg.put("terms", terms);
            QCastApplication.get(this).sendMessage(msg);
            // The fragment is marked as waiting; the answer comes back as a "search-result"
            // message and is passed straight to the search fragment.
            searchFragment.setWaitingForSearch(true);
            searchFragment.fadeInLoadingWheel();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    public void showSearch(){
        Log.d(TAG,"showSearch");
        // The isHidden check stops repeated calls, such as typing and then expanding the menu
        // item, from stacking more than one back stack entry.
        if(searchFragment.isHidden()) {
            Log.d(TAG,"search was not visible, showing..");
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.hide(partyFragment);
            fragmentTransaction.show(searchFragment);
            // Adding the transaction to the back stack lets the back key or backAction pop it and
            // bring back the party fragment.
            fragmentTransaction.addToBackStack("SearchFragment");
            fragmentTransaction.commit();
            // Executed at once so that isHidden reflects the change before the next call to this
            // method.
            getFragmentManager().executePendingTransactions();
        }
    }

    public void hideSearch(){
        if (searchView != null) {
            // Passing false clears the query without submitting it, so no search is sent. The
            // clearing still triggers onQueryTextChange with an empty string, which resets the
            // results.
            searchView.setQuery("", false);
            searchView.clearFocus();
            if (searchMenuItem != null) searchMenuItem.collapseActionView();
        }
        // This transaction is not added to the back stack, so hiding search does not leave an
        // entry that back would undo.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.hide(searchFragment);
        fragmentTransaction.show(partyFragment);
        fragmentTransaction.commit();
    }

    public void setSearchBackPressedOnce(boolean b){
        // Lets callers arm or reset the two-step focus-loss dismissal used by the search view's
        // focus listener.
        searchBackPressedOnce = b;
    }

    /**
     * Returns false when it popped the search entry and true when there was nothing to pop; the
     * collapse listener uses this value directly.
     */
    public boolean backAction() {
        boolean value = true;
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            value = false;
        }
        return value;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only a successful return from the start-party login counts. Joining again lets the
        // receiver reply with the new host state, while the application flag and menu are updated
        // immediately.
        if(requestCode == REQUEST_CODE_START_PARTY && resultCode == RESULT_OK) {
            joinParty();
            QCastApplication.get(this).setIsHost(true);
            invalidateOptionsMenu();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code shared by handleStartParty and setMeAsHost, and matched in onActivityResult.
     */
    private final static int REQUEST_CODE_START_PARTY = 42;

    /**
     * Starts the login flow and sets the notification host flag and menu right away. The
     * application-level host flag is set only when the login result comes back as successful.
     */
    public void setMeAsHost() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, REQUEST_CODE_START_PARTY);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        NotificationService.setIsHost(true);
        invalidateOptionsMenu();
    }

    @Override
    public void onDeviceFound(CastDevice device) {
        // Only the device saved under "lastDeviceID" is reconnected automatically. With nothing
        // saved, the id is null, the comparison is false and no connection is made.
        String deviceId = sharedPrefs.getString("lastDeviceID", null);
        Log.d(TAG, String.valueOf(deviceId));
        if(device.getDeviceId().equals(deviceId)) {
            Log.d(TAG,"found same device, connecting");
            QCastApplication.get(this).connect(device, this);
        }
    }

    @Override
    public void onMultipleDevicesFound() {

    }

    @Override
    public void onDeviceRemoved(CastDevice device) {

    }

    @Override
    public void onDeviceConnected() {
        Log.d(TAG, "onDeviceConnected");
        QCastApplication.get(this).connectToQCast(this);
    }
}
