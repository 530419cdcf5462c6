/*
 * Lists the songs passed in the arguments, each marked by whether it is already in the queue.
 * onCreate reads the "songs" and "query" arguments, and onCreateView binds the views, styles the
 * card and sets the action bar title. Rows appear only when a QueueUpdateEvent arrives over the
 * application bus between onStart, which registers, and the handler's own unregister. Until such
 * an event is posted, the list stays empty.
 */
package com.bribetor.android.fragments.search;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.content.SongItemView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MoreSongsFragment extends Fragment {
    /**
     * getClass().getName() gives the runtime class's full name, so a subclass logs under its own
     * name.
     */
    private final String TAG = getClass().getName();

    private Bus bus;

    @BindView(R.id.song_list_layout)
    LinearLayout songsListLayout;
    @BindView(R.id.songs_card)
    CardView songsCard;
    private String query;

    /**
     * onCreate replaces this list with the "songs" argument. If that argument is missing, the list
     * becomes null.
     */
    private List<Song> mSongs = new ArrayList<>();


    public static MoreSongsFragment newInstance(Bundle extras) {
        MoreSongsFragment msf = new MoreSongsFragment();
        msf.setArguments(extras);

        return msf;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The activity must implement BrowseInterface, or the cast throws ClassCastException.
        if(isActive()) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(255);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(255);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Fetched on each start from the application, which must be a QCastApplication;
        // registering here means updates can arrive only after onStart.
        bus = ((QCastApplication)getActivity().getApplication()).getBus();
        bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // May already be unregistered after the first queue update
        try {
            bus.unregister(this);
        } catch(Exception ignored){}
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {
        QLog.d(TAG, "onQueueUpdate " + e.getQueue().size());
        // Cleared before the active check, so a detached fragment is left with an empty list
        // rather than stale rows.
        songsListLayout.removeAllViews();
        if(isActive()) {

            SongItemView songView;

            // Each row's queued flag comes from the queue's contains; e.g. with two songs shown
            // and only the second in the queue, only the second row is marked.
            for (Song s : mSongs) {
                songView = new SongItemView(getActivity()).create(s, e.getQueue().contains(s), RequestAddSong.Source.More_Songs);
                songsListLayout.addView(songView);
            }
        }
        // Unregisters after the first update, so later queue changes do not refresh these rows
        // until onStart registers again.
        bus.unregister(this);
    }



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mSongs = (List<Song>) getArguments().getSerializable("songs");
        query = getArguments().getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_more_songs, container, false);
        ButterKnife.bind(this, rootView);

        // Both false, so the card adds no inner padding for rounded corners or compat shadows and
        // content sits flush with its edges.
        songsCard.setPreventCornerOverlap(false);
        songsCard.setUseCompatPadding(false);

        // Hide the soft keyboard when the user touches the list
        songsListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(isActive()) {
                    InputMethodManager mgr = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so the list still receives it for
                // scrolling and clicks.
                return false;
            }
        });

        // Sets the title only while active, with a query and an available support action bar.
        // Set with each new view, so it comes back with this screen.
        if(isActive() && query != null && getActionBar() != null){
               getActionBar().setTitle(query);
               getActionBar().setSubtitle("Songs");
               getActionBar().setDisplayShowTitleEnabled(true);
        }

        return rootView;
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }


    /**
     * True only while added, not detached, not being removed and with an activity; it guards the
     * activity casts in onResume, the touch listener and onCreateView.
     */
    public boolean isActive(){
        return (!(!isAdded() || isDetached() || isRemoving() || getActivity() == null));
    }

}
