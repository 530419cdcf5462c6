/*
 * Shows one artist: a header photo sized to the screen, up to five songs and up to four album
 * cards, each section with a button that leads to the full list. onCreate reads the artist and
 * service from the arguments and starts an asynchronous Retrofit request, with this fragment as
 * the callback. onResponse passes a successful body to handleSearchResult, which caches it in
 * lastResult, fills the album grid and registers on the Otto bus. Song rows are built only when a
 * QueueUpdateEvent then arrives, so each row can show whether its song is already queued.
 * Scrolling over the photo fades in the activity's action bar and status bar, and the opacity
 * reached is reapplied on resume.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.Navigation;
import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.ArtistResponse;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.NotifyingParallaxScrollView;
import com.bribetor.android.views.content.AlbumCardView;
import com.bribetor.android.views.content.SongItemView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArtistDetailFragment
        extends Fragment
        implements NotifyingParallaxScrollView.OnScrollChangedListener, Callback<ArtistResponse> {

    public static final String TAG = "ArtistDetailFragment";

    private Bus bus;

    @BindView(R.id.main_scroll_view)
    NotifyingParallaxScrollView notifyingParallaxScrollView;

    @BindView(R.id.search_songs_list)
    LinearLayout searchSongsList;
    @BindView(R.id.search_albums_grid)
    GridLayout searchAlbumsGrid;

    @BindView(R.id.artist_photo)
    ImageView artistPhoto;

    @BindView(R.id.songs_more_button)
    TextView songsMoreButton;
    @BindView(R.id.albums_more_button)
    TextView albumsMoreButton;

    @BindView(R.id.songsLoadingWheel)
    ProgressBar songsLoadingWheel;
    @BindView(R.id.albumsLoadingWheel)
    ProgressBar albumsLoadingWheel;

    @BindView(R.id.songs_header_card)
    CardView songsHeaderCard;
    @BindView(R.id.songs_card)
    CardView songsCard;
    @BindView(R.id.albums_header_card)
    CardView albumsHeaderCard;

    /**
     * Holds the last response shown. onCreateView replays it when the view is rebuilt after the
     * data has arrived, so the sections fill again without a new request.
     */
    private ArtistResponse lastResult = null;
    private Artist artist;

    /**
     * Bar opacity from 0 to 255, kept so that onResume can restore the faded state.
     */
    private int lastOpacity = 0;
    private String mService;
    /**
     * Starts empty, so a queue event that comes before any result adds no rows. It is replaced by
     * the response's song list when that list has entries.
     */
    private List<Song> mSongs = new ArrayList<>();

    /**
     * The extras are kept as the fragment's arguments, so they are restored after the system
     * recreates the fragment; "artist" and "service" must both be present or later code throws on
     * null.
     */
    public static ArtistDetailFragment newInstance(Bundle extras) {
        ArtistDetailFragment adf = new ArtistDetailFragment();
        adf.setArguments(extras);
        return adf;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isActive guards the cast of getActivity(), which returns null once the fragment is
        // detached.
        if (isActive()) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(lastOpacity);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(lastOpacity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fragment may not be registered here: no result may have arrived yet, or
        // onQueueUpdate may already have unregistered it. Otto throws when asked to unregister an
        // unknown subscriber, so the exception is swallowed.
        try {
            bus.unregister(this);
        } catch (Exception ignored) {}
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {

        // Rows are appended for at most the first five songs. With 8 songs, indexes 0 to 4 get
        // rows and the other 3 are counted by the more button. Each row is marked by whether the
        // event's queue already contains that song.
        for (int iSong = 0; iSong < Math.min(mSongs.size(), 5); iSong++) {
            SongItemView songView =
                    new SongItemView(getActivity())
                            .create(
                                    mSongs.get(iSong),
                                    e.getQueue().contains(mSongs.get(iSong)),
                                    RequestAddSong.Source.Artist_Detail);
            searchSongsList.addView(songView);
        }

        // Unregistering at once means rows are added for one event only. A later queue change
        // would otherwise append a second set of rows below the first.
        bus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // artist and mService are read here because onCreateView, the photo load and the click
        // handlers all use them.
        artist = (Artist) getArguments().getSerializable("artist");
        mService = getArguments().getString("service");

        final SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        bus = ((QCastApplication)(getActivity().getApplication())).getBus();

        // With no artist, no request is made and neither section is ever filled.
        if (artist != null) {
            Call<ArtistResponse> call = QCastAPIMgr.QCastAPI.getArtist(
                    mService,
                    sharedPrefs.getString("gaePartyId", null),
                    artist.getId()
            );

            call.enqueue(this);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_artist_detail, container,
                false);

        ButterKnife.bind(this, rootView);

        notifyingParallaxScrollView.setOnScrollChangedListener(this);

        // The photo spans the screen width. For the "google" service it is half as tall, otherwise
        // it is square: a 1080 px screen gives 1080x540 or 1080x1080.
        int artistWidth = getResources().getDisplayMetrics().widthPixels;
        int artistHeight = artistWidth;

        if (mService.equals("google"))
            artistHeight = artistWidth / 2;

        FrameLayout.LayoutParams artistImageParams = new FrameLayout.LayoutParams(artistWidth,
                artistHeight);

        artistPhoto.setLayoutParams(artistImageParams);

        // Touching the scroll view hides the soft keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        notifyingParallaxScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (isActive()) {
                    InputMethodManager mgr =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                return false;
            }
        });

        // Turning off corner-overlap prevention and compat padding stops CardView from adding its
        // own inner padding to these three cards.
        songsHeaderCard.setPreventCornerOverlap(false);
        songsHeaderCard.setUseCompatPadding(false);

        songsCard.setPreventCornerOverlap(false);
        songsCard.setUseCompatPadding(false);

        albumsHeaderCard.setPreventCornerOverlap(false);
        albumsHeaderCard.setUseCompatPadding(false);

        if (isActive() && getActionBar() != null) {

            // Any exception or out-of-memory error while starting the image load is swallowed, so
            // the screen still opens without the photo.
            try {

                // The error drawable matches the shape chosen above: a wide placeholder for the
                // half-height photo, a square one otherwise. RGB_565 uses two bytes per pixel
                // instead of four, and fit with centerCrop scales the image to the view's measured
                // size.
                if (mService.equals("google")) {
                    Picasso.with(getActivity())
                            .load(artist.getArtistArtUrl())
                            .config(Bitmap.Config.RGB_565)
                            .error(R.drawable.artist_placeholder_big)
                            .fit()
                            .centerCrop()
                            .into(artistPhoto);
                } else {
                    Picasso.with(getActivity())
                            .load(artist.getArtistArtUrl())
                            .config(Bitmap.Config.RGB_565)
                            .error(R.drawable.artist_placeholder_square_big)
                            .fit()
                            .centerCrop()
                            .into(artistPhoto);
                }

            } catch (Exception | OutOfMemoryError ignored) {}

            getActionBar().setTitle(artist.getName());

            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);

            getActionBar().setLogo(R.drawable.nothing);
            getActionBar().setIcon(R.drawable.nothing);

        }

        // Replays a cached result into the freshly bound views, which would otherwise show only
        // their layout defaults.
        if (lastResult != null) {
            handleSearchResult(lastResult);
        }

        return rootView;

    }

    /**
     * Fills the album grid and sets up both more buttons from a response. Each loading wheel is
     * hidden once its list is known, even when that list is null or empty. The song rows
     * themselves are not added here.
     */
    private void handleSearchResult(final ArtistResponse artistResponse) {

        QLog.d(TAG, "handleSearchResult");

        lastResult = artistResponse;

        final ArrayList<Song> songsResult = artistResponse.getSongs();
        if (songsResult != null) {

            if (songsResult.size() > 0) {
                hideSongLoadingWheel();

                mSongs = songsResult;

                // The button counts the songs beyond the five shown, so 12 songs gives "7 MORE".
                // The click handler passes the full list, including the first five.
                if (songsResult.size() > 5) {
                    songsMoreButton.setVisibility(View.VISIBLE);
                    songsMoreButton.setText(songsResult.size() - 5 + " MORE");
                    songsMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {

                            if (isActive()) {
                                Navigation.showMoreSongs(getActivity(), songsResult, artist.getName());
                            }

                        }
                    });
                }
            } else {
                hideSongLoadingWheel();
            }

        } else {
            hideSongLoadingWheel();
        }

        final ArrayList<Album> albumsResult = artistResponse.getAlbums();
        if (albumsResult != null) {

            if (albumsResult.size() > 0) {
                hideAlbumLoadingWheel();

                // Up to four album cards go in the grid. With 6 albums, cards 0 to 3 are added and
                // the button below reads "2 MORE".
                for (int iAlbum = 0; iAlbum < Math.min(4, albumsResult.size()); iAlbum++) {
                    View albumView =
                            new AlbumCardView(getActivity())
                                    .create(
                                            albumsResult.get(iAlbum),
                                            mService);
                    searchAlbumsGrid.addView(albumView);
                }

                if (albumsResult.size() > 4) {
                    albumsMoreButton.setVisibility(View.VISIBLE);
                    albumsMoreButton.setText(albumsResult.size() - 4 + " MORE");
                    albumsMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {

                            if (isActive()) {
                                Navigation.showMoreAlbums(getActivity(), albumsResult, artist.getName(), mService);
                            }

                        }
                    });
                }
            } else {
                hideAlbumLoadingWheel();
                // Only an empty album list hides its header card; an empty song list leaves the
                // songs header in place.
                albumsHeaderCard.setVisibility(View.GONE);
            }

        } else {
            hideAlbumLoadingWheel();
        }

        // Registering last means onQueueUpdate can run only after mSongs has been set from this
        // response.
        bus.register(this);

    }

    @Override
    public void onScrollChanged(NotifyingParallaxScrollView npsv, int l, int t, int oldl, int oldt) {

        int artistImageHeight = artistPhoto.getHeight();

        // Opacity rises linearly with the scroll offset until the photo has scrolled past. With a
        // 540 px photo, t = 270 gives (int)127.5 = 127, and any t above 540 gives 255. abs turns a
        // negative offset into a positive opacity.
        if (t > artistImageHeight) {
            lastOpacity = 255;
        } else {
            lastOpacity = (int) Math.abs((255 * ((float) t / artistImageHeight)));
        }

        if (isActive()) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(lastOpacity);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(lastOpacity);
        }

    }

    private void hideSongLoadingWheel() {

        // The null check covers calls made before the views are bound, such as a failure callback
        // that arrives before onCreateView.
        if (songsLoadingWheel != null) {

            if (songsLoadingWheel.getVisibility() == View.VISIBLE) {
                songsLoadingWheel.setVisibility(View.GONE);
            }

        }

    }

    private void hideAlbumLoadingWheel() {

        if (albumsLoadingWheel != null) {

            if (albumsLoadingWheel.getVisibility() == View.VISIBLE) {
                albumsLoadingWheel.setVisibility(View.GONE);
            }

        }

    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isActive() {
        // All four conditions must hold before the code touches the activity. A non-null
        // getActivity() alone is not enough while the fragment is being removed.
        return isAdded() && !isDetached() && !isRemoving() && getActivity() != null;
    }

    @Override
    public void onResponse(Call<ArtistResponse> call, Response<ArtistResponse> response) {

        // Unsuccessful HTTP responses, and results that arrive when the fragment is no longer
        // active, are dropped without hiding the wheels.
        if (response.isSuccessful() && isActive()) {
            handleSearchResult(response.body());
        }

    }

    @Override
    public void onFailure(Call<ArtistResponse> call, Throwable t) {
        // A network or conversion failure only hides both wheels. The lists stay empty and the
        // request is not retried.
        hideSongLoadingWheel();
        hideAlbumLoadingWheel();
    }


}
