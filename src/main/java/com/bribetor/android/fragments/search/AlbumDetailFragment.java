/*
 * Shows one album's art and track list and lets the user add single tracks, or the whole album, to
 * a shared queue through an event bus. onCreateView reads the album and service from the
 * arguments, binds views and shows a loading wheel; the first QueueUpdateEvent after that fetches
 * the album through the API, with this fragment as the callback. onResponse rebuilds the list and
 * marks tracks already in the queue. onScrollChanged fades the action and status bars in as the
 * art scrolls away, and lastOpacity carries that value across pauses. The fragment is registered
 * on the bus only between onStart and onStop.
 */
package com.bribetor.android.fragments.search;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestBulkAddSongs;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.AlbumResponse;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.NotifyingParallaxScrollView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AlbumDetailFragment extends Fragment implements NotifyingParallaxScrollView.OnScrollChangedListener, Callback<AlbumResponse> {
    private final String TAG = this.getClass().getName();

    @BindView(R.id.albumDetailScrollView) NotifyingParallaxScrollView parallaxScrollView;
    @BindView(R.id.album_art) ImageView albumArt;
    @BindView(R.id.song_list_layout) LinearLayout songsListLayout;
    @BindView(R.id.songsLoadingWheel) ProgressBar songsLoadingWheel;
    @BindView(R.id.songs_card) CardView songsCard;
    private Bus bus;
    private String mService;
    private SharedPreferences sharedPrefs;
    private Album album;
    private LayoutInflater layoutInflater;
    /**
     * Songs now in the shared queue; replaced whole on each queue update and read by addSong to
     * choose the tick or the add icon.
     */
    private Set<Song> queue = new HashSet<>();

    /**
     * Rows added since the list was last rebuilt; gives each row its number and marks the first
     * row.
     */
    private int numSongs = 0;
    /**
     * Last bar opacity, from 0 to 255, reapplied in onResume so the bars match the scroll position
     * after returning.
     */
    private int lastOpacity = 0;
    /**
     * Keeps repeated queue updates from issuing the album request again.
     */
    private boolean requested = false;

    /**
     * The bundle must hold an Album under "album" and the service name under "service". It is
     * kept as the fragment's arguments, so a recreated fragment still has them.
     */
    public static  AlbumDetailFragment newInstance(Bundle bundle){
        AlbumDetailFragment frag = new AlbumDetailFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must implement BrowseInterface, as the cast fails otherwise.
        if (isActive()) {
            ((BrowseInterface)getActivity()).setActionBarOpacity(lastOpacity);
            ((BrowseInterface)getActivity()).setStatusBarOpacity(lastOpacity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bus is stored here so onStop unregisters the same instance.
        bus = ((QCastApplication)getActivity().getApplication()).getBus();
        bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        bus.unregister(this);
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {
        // The copy is taken even when the fragment is inactive, so the next rebuild still marks
        // queued songs correctly.
        queue = new HashSet<>(e.getQueue());
        // Only the first update while attached after each new view starts the album request.
        // Later refreshes come from the add-all button.
        if (isActive() && !requested) {
            requested = true;
            // Stored because the add-all handler, created only after a response to this request,
            // reuses it.
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Call<AlbumResponse> call = QCastAPIMgr.QCastAPI.getAlbum(mService, sharedPrefs.getString("gaePartyId", null), album.getId());
            call.enqueue(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for addSong, which inflates rows later from the network callback.
        layoutInflater = inflater;
        // Read from the arguments, so a recreated fragment reloads the same album.
        album = (Album) getArguments().getSerializable("album");
        mService = getArguments().getString("service");
        View view = layoutInflater.inflate(R.layout.fragment_album_detail, container, false);
        ButterKnife.bind(this, view);
        // A new view starts with the loading wheel, so the next queue update requests the album
        // again.
        requested = false;

        // Scroll events drive the bar fade in onScrollChanged.
        parallaxScrollView.setOnScrollChangedListener(this);

        //Make album art image fit the screen
        albumArt.setLayoutParams(new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().widthPixels));

        //Hide the keyboard if the user touches the song list
        songsListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isActive()) {
                    InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false lets the touch carry on to the rows, so add buttons still
                // receive taps.
                return false;
            }
        });

        songsCard.setPreventCornerOverlap(false);
        songsCard.setUseCompatPadding(false);

        //Try to load the album art using Picasso
        try {
            // RGB_565 uses half the memory per pixel of ARGB_8888; the catch includes
            // OutOfMemoryError so a failure thrown while starting the load is only printed.
            Picasso.with(getActivity()).load(album.getAlbumArtUrl())
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.album_placeholder_big)
                    .fit()
                    .into(albumArt);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        //Set up the ActionBar
        if (isActive() && getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setLogo(R.drawable.nothing);
            getActionBar().setIcon(R.drawable.nothing);
            ((BrowseInterface)getActivity()).setActionBarOpacity(0);
            ((BrowseInterface)getActivity()).setStatusBarOpacity(0);
            // With no album in the arguments, the title and subtitle are left as they were.
            if (album != null) {
                getActionBar().setTitle(album.getName());
                getActionBar().setSubtitle(album.getArtist());
            }
        }

        // The animation is set before the view is returned, so it runs when the card is first
        // drawn.
        slideInSongsCard();

        return view;
    }

    /**
     * Appends one row for song, where totalNumSongs is the size of the whole result list; it uses
     * layoutInflater from onCreateView and runs on the UI thread from onResponse.
     */
    private void addSong(final Song song, int totalNumSongs) {
        //remove the loading wheel
        if (numSongs == 0) {
            // numSongs is 0 only for the first row after a rebuild; removeView does nothing if
            // removeAllViews in onResponse already took the wheel out.
            songsListLayout.removeView(songsLoadingWheel);
        }

        View songListItem = layoutInflater.inflate(R.layout.album_song_list_item, null);

        final ImageView addButton = ButterKnife.findById(songListItem, R.id.add_button);
        TextView songTitle = ButterKnife.findById(songListItem, R.id.list_song_name);
        TextView songNumber = ButterKnife.findById(songListItem, R.id.list_song_number);
        songTitle.setText(song.getTitle());
        songTitle.setSelected(true);
        // Rows are numbered from 1: the third song added shows 3, since numSongs is 2 at that
        // point.
        songNumber.setText(Integer.toString(numSongs + 1));

        // Matching depends on Song's equals and hashCode, as queue is a HashSet.
        if (queue.contains(song)) {
            //Song was already requested
            addButton.setImageResource(R.drawable.ic_action_tick);
            addButton.setBackgroundResource(0);
            // With no listener, a song already queued cannot be requested again from this row.
            addButton.setOnClickListener(null);
        } else {
            //Song not currently requested, let the user request
            addButton.setImageResource(R.drawable.ic_action_add);
            if (numSongs == 0) {
                //Top item
                addButton.setBackgroundResource(R.drawable.add_button_background_top);
            } else if (numSongs == 1) {
                addButton.setBackgroundResource(R.drawable.add_button_background_single);
            } else if (numSongs < totalNumSongs - 1) {
                //Not the last item
                addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
            } else {
                //Last item
                addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
            }
            addButton.setBackgroundResource(R.drawable.add_button_background_single);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isActive()) {
                        // The row switches to the tick before the post, and the post is still made
                        // if the fragment has become inactive.
                        addButton.setOnClickListener(null);
                        addButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
                    }
                    bus.post(new RequestAddSong(song, RequestAddSong.Source.Album_Detail));
                }
            });
        }

        songsListLayout.addView(songListItem);
        numSongs ++;
    }

    @Override
    public void onScrollChanged(NotifyingParallaxScrollView scrollView, int x, int y, int oldx, int oldy) {
        int headerOpacity;
        int heightAlbumDisplayed = albumArt.getHeight();
        // Past the art's height the bars are fully opaque; below it the fade is linear, e.g. art
        // 1080 px high and y 540 give (int)(255 * 0.5) = 127.
        if (y > heightAlbumDisplayed) {
            headerOpacity = 255;
        } else {
            // abs keeps the opacity positive if y is ever negative.
            headerOpacity = (int) Math.abs(255 * ((float) y / heightAlbumDisplayed));
        }

        lastOpacity = headerOpacity;
        if (isActive()) {
            ((BrowseInterface)getActivity()).setActionBarOpacity(headerOpacity);
            ((BrowseInterface)getActivity()).setStatusBarOpacity(headerOpacity);
        }
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    public boolean isActive() {
        // Checked before each use of the activity, since callbacks and listeners can fire after
        // the fragment has left it.
        return isAdded() && !isDetached() && !isRemoving() && getActivity() != null;
    }

    public void slideInSongsCard() {
        // Y starts 1000 times the card's own height below its place and ends at 0, so the card
        // slides up into position over 500 ms, slowing as it arrives.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1000.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500);
        songsCard.setAnimation(animation);
    }

    @Override
    public void onResponse(Call<AlbumResponse> call, Response<AlbumResponse> response) {
        // A successful response that arrives after the fragment has left is dropped; an
        // unsuccessful one still goes to onFailure.
        if (response.isSuccessful() && isActive()) {
            final ArrayList<Song> songsResult = response.body().getSongs();

            // This also takes out the loading wheel along with any rows from an earlier response.
            songsListLayout.removeAllViews();
            //The list is rebuilt from scratch, so numbering restarts
            numSongs = 0;

            // The header row holds the song count and the add-all button and always sits above the
            // song rows.
            View add = View.inflate(getActivity(), R.layout.album_header, null);

            TextView albumSongs = ButterKnife.findById(add, R.id.album_songs);
            TextView addAll = ButterKnife.findById(add, R.id.add_all);

            albumSongs.setText(songsResult.size() + " songs");

            songsListLayout.addView(add);

            // Posts every song from this response, then fetches the album again so the list is
            // rebuilt against the queue as it stands when that response arrives.
            addAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bus.post(new RequestBulkAddSongs(songsResult));

                    Call<AlbumResponse> updateCall = QCastAPIMgr.QCastAPI.getAlbum(mService, sharedPrefs.getString("gaePartyId", null), album.getId());
                    updateCall.enqueue(AlbumDetailFragment.this);
                }
            });

            for (Song song : songsResult) {
                addSong(song, songsResult.size());
            }
        } else if (!response.isSuccessful()) {
            // Wrapping the response in HttpException sends HTTP errors down the same path as
            // network failures.
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<AlbumResponse> call, Throwable t) {
        if (isActive()) {
            // Hiding the wheel leaves the card empty, and nothing here retries the request.
            songsLoadingWheel.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
        }
    }
}
