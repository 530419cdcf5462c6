/*
 * Shows one service's search results in three sections, songs, artists and albums, plus a loading
 * overlay and a message area for no query, no results or a network error. A caller passes each
 * SearchResponse to handleSearchResult, which stores it and, when the fragment is attached,
 * rebuilds the sections; onCreateView replays the stored response so a recreated view shows the
 * last results again. Each section shows a capped number of items and, when more exist, a "N MORE"
 * button that opens the full list through Navigation. Between onStart and onStop the fragment
 * listens on the application's bus for queue updates, which mark song rows already queued. Methods
 * touching views check isActive first.
 */
package com.bribetor.android.fragments.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bribetor.android.Navigation;
import com.bribetor.android.R;
import com.bribetor.android.activities.music.SearchActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.SearchResponse;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.content.AlbumCardView;
import com.bribetor.android.views.content.ArtistCardView;
import com.bribetor.android.views.content.SongItemView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchFragment extends Fragment {

    private final String TAG = getClass().getName();

    @BindView(R.id.search_songs)
    LinearLayout searchSongs;
    @BindView(R.id.songs_card)
    CardView songsCard;
    @BindView(R.id.songs_header_card)
    CardView songsHeaderCard;
    @BindView(R.id.albums_header_card)
    CardView albumsHeaderCard;
    @BindView(R.id.artists_header_card)
    CardView artistsHeaderCard;
    @BindView(R.id.search_artists)
    LinearLayout searchArtists;
    @BindView(R.id.search_albums)
    LinearLayout searchAlbums;
    @BindView(R.id.search_songs_list)
    LinearLayout searchSongsList;
    @BindView(R.id.songs_more_button)
    TextView songsMoreButton;

    @BindView(R.id.artists_more_button)
    TextView artistsMoreButton;
    @BindView(R.id.albums_more_button)
    TextView albumsMoreButton;

    @BindView(R.id.searchLoadingLayout)
    FrameLayout loadingLayout;
    @BindView(R.id.main_scroll_view)
    ScrollView mainScrollView;

    @BindView(R.id.search_results_text)
    TextView searchResultText;

    @BindView(R.id.no_results_layout)
    LinearLayout noResultsLayout;
    @BindView(R.id.search_artists_grid)
    GridLayout searchArtistsGrid;
    @BindView(R.id.search_albums_grid)
    GridLayout searchAlbumsGrid;

    @BindView(R.id.songsLoadingWheel)
    ProgressBar songsLoadingWheel;
    @BindView(R.id.albumsLoadingWheel)
    ProgressBar albumsLoadingWheel;
    @BindView(R.id.artistsLoadingWheel)
    ProgressBar artistsLoadingWheel;


    @BindView(R.id.results_container)
    LinearLayout resultsContainer;
    @BindView(R.id.tip_card)
    View tipCard;


    /**
     * Caps artist and album cards per section; songs use a fixed cap of 5 instead.
     */
    @BindInt(R.integer.num_search_items)
    int numSearchItems;

    /**
     * Replaced whole on each queue update and read only while building song rows, so rows built
     * before an update keep their old queued flag.
     */
    private Set<Song> queue = new HashSet<>();
    private Bus bus;
    /**
     * Taken from the arguments in onCreateView; passed to the card views and navigation, and only
     * the "google" value enables the tutorial tip.
     */
    private String mService;
    /**
     * Stored even when the fragment is inactive, so results arriving without a view appear at the
     * next onCreateView.
     */
    private SearchResponse lastSearch = null;

    /**
     * Assigned in onCreateView; the dismiss handler depends on that having run.
     */
    private SharedPreferences sharedPrefs;

    /**
     * The service is kept in the arguments, so a fragment recreated by the system from saved state
     * still has it.
     */
    public static SearchFragment newInstance(String service) {
        SearchFragment searchFrag = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("service", service);
        searchFrag.setArguments(args);
        return searchFrag;
    }

    /**
     * Removes the tip from its container and stores false under the flag onCreateView reads, so
     * the tip stays hidden in later views too.
     */
    @OnClick(R.id.tutorial_dismiss_text)
    public void tutorialDismissClicked(View v) {
        resultsContainer.removeView(tipCard);
        sharedPrefs.edit().putBoolean("show_share_intent_tutorial", false).apply();
    }

    /**
     * NONE shows the results scroll view and hides the message; the three other handled states
     * hide results and show the matching text. Any other status value changes nothing.
     */
    public void setSearchResultText(QConstants.ResultText status) {
        if (status == QConstants.ResultText.NONE) {
            mainScrollView.setVisibility(View.VISIBLE);
            searchResultText.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
        } else if (status == QConstants.ResultText.NO_QUERY) {
            mainScrollView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
            searchResultText.setText(R.string.search_no_query);
            searchResultText.setVisibility(View.VISIBLE);
        } else if (status == QConstants.ResultText.NO_RESULTS) {
            mainScrollView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
            searchResultText.setText(R.string.search_no_results);
            searchResultText.setVisibility(View.VISIBLE);
        } else if (status == QConstants.ResultText.NETWORK_ERROR) {
            mainScrollView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
            searchResultText.setText(R.string.connection_error);
            searchResultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns all three sections to a loading state: child rows removed, sections and MORE buttons
     * hidden, wheels shown. Clearing the MORE listeners stops a stale tap from opening the
     * previous search's full list.
     */
    public void clearResults() {
        if (isActive()) {
            searchSongsList.removeAllViews();
            searchAlbumsGrid.removeAllViews();
            searchArtistsGrid.removeAllViews();
            searchSongs.setVisibility(View.GONE);
            searchArtists.setVisibility(View.GONE);
            searchAlbums.setVisibility(View.GONE);
            songsMoreButton.setVisibility(View.GONE);
            songsMoreButton.setOnClickListener(null);
            albumsMoreButton.setVisibility(View.GONE);
            albumsMoreButton.setOnClickListener(null);
            artistsMoreButton.setVisibility(View.GONE);
            artistsMoreButton.setOnClickListener(null);
            // Wheels are shown again here and hidden below only for sections that get results, but
            // those sections stay hidden, so an empty section's wheel is never seen.
            albumsLoadingWheel.setVisibility(View.VISIBLE);
            songsLoadingWheel.setVisibility(View.VISIBLE);
            artistsLoadingWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears, repopulates each non-empty section, picks the message state, then fades the overlay
     * out. When inactive it only records the response for a later onCreateView.
     */
    public void handleSearchResult(final SearchResponse searchResponse) {
        lastSearch = searchResponse;
        if (isActive()) {
            clearResults();
            // Scrolls back to the top so a new result set is not shown mid-scroll.
            mainScrollView.fullScroll(ScrollView.FOCUS_UP);
            // Results view is shown first; the all-empty check near the end may switch it to the
            // no-results message.
            setSearchResultText(QConstants.ResultText.NONE);
            final ArrayList<Song> songsResult = searchResponse.getSongs();
            if (songsResult.size() > 0) {
                songsLoadingWheel.setVisibility(View.GONE);
                // For example, 8 songs give 5 rows here and a "3 MORE" button below.
                int count = Math.min(5, songsResult.size());
                for (int i = 0; i < count; i++) {
                    // The queued flag comes from set membership, so it depends on Song's equality
                    // and hashing.
                    SongItemView songItem = new SongItemView(getActivity()).create(songsResult.get(i),
                            queue.contains(songsResult.get(i)), RequestAddSong.Source.Search_Main);
                    searchSongsList.addView(songItem);
                }
                if (songsResult.size() > 5) {
                    songsMoreButton.setVisibility(View.VISIBLE);
                    songsMoreButton.setText(songsResult.size() - 5 + " MORE");
                    // The listener captures this response's full list and query; clearResults
                    // removes it before the next search fills the section.
                    songsMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap may arrive after the fragment is removed, when getActivity
                            // could be null.
                            if (isActive()) {
                                Navigation.showMoreSongs(getActivity(), songsResult, searchResponse.getQuery());
                            }
                        }
                    });
                }
                searchSongs.setVisibility(View.VISIBLE);
            }

            final ArrayList<Artist> artistsResult = searchResponse.getArtists();
            if (artistsResult.size() > 0) {
                artistsLoadingWheel.setVisibility(View.GONE);
                int count = Math.min(numSearchItems, artistsResult.size());
                for (int i = 0; i < count; i++) {
                    ArtistCardView artistItem = new ArtistCardView(getActivity()).create(artistsResult.get(i), mService);
                    searchArtistsGrid.addView(artistItem);
                }
                // The "MORE" count is the hidden items. For example, 10 artists with numSearchItems
                // 4 give "6 MORE".
                if (artistsResult.size() > numSearchItems) {
                    artistsMoreButton.setVisibility(View.VISIBLE);
                    artistsMoreButton.setText(artistsResult.size() - numSearchItems + " MORE");
                    artistsMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isActive()) {
                                Navigation.showMoreArtists(getActivity(), artistsResult, searchResponse.getQuery(), mService);
                            }
                        }
                    });
                }
                searchArtists.setVisibility(View.VISIBLE);
            }
            final ArrayList<Album> albumsResult = searchResponse.getAlbums();
            // The album branch also rechecks isActive before touching views.
            if (albumsResult.size() > 0 && isActive()) {
                albumsLoadingWheel.setVisibility(View.GONE);
                int count = Math.min(numSearchItems, albumsResult.size());
                for (int i = 0; i < count; i++) {
                    AlbumCardView albumItem = new AlbumCardView(getActivity()).create(albumsResult.get(i), mService);
                    searchAlbumsGrid.addView(albumItem);
                }
                if (albumsResult.size() > numSearchItems) {
                    albumsMoreButton.setVisibility(View.VISIBLE);
                    albumsMoreButton.setText(albumsResult.size() - numSearchItems + " MORE");
                    albumsMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isActive()) {
                                Navigation.showMoreAlbums(getActivity(), albumsResult, searchResponse.getQuery(), mService);
                            }
                        }
                    });
                }
                searchAlbums.setVisibility(View.VISIBLE);
            }
            // NO_RESULTS is set only when all three lists are empty, replacing the NONE state set
            // above.
            if (songsResult.size() == 0 && albumsResult.size() == 0 && artistsResult.size() == 0 && isActive()) {
                setSearchResultText(QConstants.ResultText.NO_RESULTS);
            }
            // The overlay fades out even when nothing was found.
            fadeOutLoadingWheel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments set by newInstance; the service is reread on every view creation.
        mService = getArguments().getString("service");
        View rootView = inflater.inflate(R.layout.fragment_search_for_service, container, false);
        // Binding must come before any use of the view fields below, including the replay of
        // lastSearch.
        ButterKnife.bind(this, rootView);

        // Returning false from the touch listener lets the scroll view still handle the same
        // touch.
        mainScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isActive()) {
                    ((SearchActivity) getActivity()).hideKeyboard();
                }
                return false;
            }
        });

        songsCard.setUseCompatPadding(false);
        songsCard.setPreventCornerOverlap(false);
        songsHeaderCard.setUseCompatPadding(false);
        songsHeaderCard.setPreventCornerOverlap(false);
        artistsHeaderCard.setUseCompatPadding(false);
        artistsHeaderCard.setPreventCornerOverlap(false);
        albumsHeaderCard.setUseCompatPadding(false);
        albumsHeaderCard.setPreventCornerOverlap(false);


        // Replays the stored response into the new views, since the previous view tree and its
        // rows were discarded.
        if (lastSearch != null) {
            handleSearchResult(lastSearch);
        }

        //check for tutorial
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean displayTutorial = sharedPrefs.getBoolean("show_share_intent_tutorial", true);
        // The tip shows only for the "google" service and only until dismissed, as the stored flag
        // defaults to true.
        if (displayTutorial && "google".equals(mService)) {
            tipCard.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also assumes the host implements BrowseInterface; the null check covers a host without a
        // support action bar.
        if (isActive() && getActionBar() != null) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(255);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(255);
            getActionBar().setTitle("Search");
            getActionBar().setSubtitle(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus is fetched on each start and registered here, paired with unregister in onStop,
        // so queue updates arrive only while started.
        bus = ((QCastApplication) getActivity().getApplication()).getBus();
        bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        bus.unregister(this);
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {
        // The event's collection is copied into a new set, so later changes to it do not reach
        // this fragment.
        queue = new HashSet<>(e.getQueue());
    }


    /**
     * Any running view animation is cleared first so the overlay animates to full opacity from its
     * current state.
     */
    public void fadeInLoadingWheel() {
        if (isActive()) {
            loadingLayout.clearAnimation();
            loadingLayout.animate().alpha(1).start();
        }
    }

    /**
     * Counterpart of fadeInLoadingWheel, animating the overlay to transparent.
     */
    public void fadeOutLoadingWheel() {
        if (isActive()) {
            loadingLayout.clearAnimation();
            loadingLayout.animate().alpha(0).start();
        }
    }

    /**
     * Assumes an AppCompatActivity host; the result may be null, which onResume checks.
     */
    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * True only when added, not detached, not being removed and holding an activity.
     */
    public boolean isActive() {
        return isAdded() && !isDetached() && !isRemoving() && getActivity() != null;
    }

}
