/*
 * Shows search results from a JSON object as three sections: songs in a list, and artists and
 * albums in two-column grids. A caller sets the waiting flag, then passes each result to
 * handleSearchResult, which clears the old rows, adds a capped number of items through addSong,
 * addArtist and addAlbum, wires "MORE" buttons and finally fades out the loading overlay. The
 * three counters are shared state: clearing resets them, and each add uses and advances one to
 * choose corners, backgrounds and margins. onCreateView must run before any of this, since it
 * binds every view, the inflater and the animations.
 */
package com.bribetor.android.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.activities.PartyActivity;
import com.bribetor.android.data.Album;
import com.bribetor.android.data.Artist;
import com.bribetor.android.data.Constants;
import com.bribetor.android.data.QueueAdapter;
import com.bribetor.android.data.Song;
import com.bribetor.android.transform.RoundedTransformationBottomLeft;
import com.bribetor.android.transform.RoundedTransformationLeft;
import com.bribetor.android.transform.RoundedTransformationTop;
import com.bribetor.android.transform.RoundedTransformationTopLeft;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Log tag used by setSearchResultText.
     */
    private static final String TAG = "SearchFragment";

    private ScrollView mainScrollView;

    private LinearLayout searchSongs;
    private LinearLayout searchArtists;
    private LinearLayout searchAlbums;

    private LinearLayout searchSongsList;

    private TextView songsMoreButton;
    private TextView artistsMoreButton;
    private TextView albumsMoreButton;

    private GridLayout searchArtistsGrid;
    private GridLayout searchAlbumsGrid;

    private LinearLayout noResultsLayout;
    private TextView searchResultText;

    private FrameLayout loadingLayout;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;

    private ProgressBar songsLoadingWheel;
    private ProgressBar artistsLoadingWheel;
    private ProgressBar albumsLoadingWheel;

    /**
     * Gate for handleSearchResult: results are drawn only while this is true. Nothing in this
     * class sets it back to false, so the caller controls it.
     */
    private boolean waitingForSearch = false;

    /**
     * Kept from onCreateView and used by the three add methods to inflate rows, so those methods
     * need the view to have been created first.
     */
    private LayoutInflater layoutInflater;

    /**
     * Image shapes for album and artist art, built in onCreateView with radii in pixels taken from
     * dp values.
     */
    RoundedTransformationTop roundedTransformationTop;
    RoundedTransformationTopLeft roundedTransformationTopLeft;
    RoundedTransformationBottomLeft roundedTransformationBottomLeft;
    RoundedTransformationLeft roundedTransformationLeft;

    /**
     * Items added since the last clearResults, per section. They choose row position styling: the
     * first, last or only song, and the left or right grid column for artists and albums.
     */
    int numArtists = 0;
    int numAlbums = 0;
    int numSongs = 0;

    public void setWaitingForSearch(boolean set) {
        waitingForSearch = set;
    }

    /**
     * Touches views directly, so it must run on the UI thread; every call in this class is wrapped
     * in runOnUiThread. NONE shows the results scroll view and hides the message. NO_QUERY and
     * NO_RESULTS hide the results and show the message with the matching string. Any other value
     * leaves the views as they are.
     */
    public void setSearchResultText(Constants.ResultText result) {
        Log.d(TAG, "setSearchResultText: " + result.toString());
        if(result == Constants.ResultText.NONE) {
            mainScrollView.setVisibility(View.VISIBLE);
            searchResultText.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
        }
        else if(result == Constants.ResultText.NO_QUERY) {
            mainScrollView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
            searchResultText.setText(R.string.search_no_query);
            searchResultText.setVisibility(View.VISIBLE);
        }
        else if(result == Constants.ResultText.NO_RESULTS) {
            mainScrollView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
            searchResultText.setText(R.string.search_no_results);
            searchResultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only while the fragment is attached to an activity and not being removed or detached.
     * Every getActivity() call in the UI-posting paths is guarded by this, so late results do
     * nothing instead of reaching a missing activity.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Empties all three sections and hides them, hides their "MORE" buttons and drops their
     * listeners, resets the counters and shows each section's spinner again. The spinners stay up
     * until the first add in a section hides them. Nothing is done if the fragment is not active.
     */
    public void clearResults() {
        if(isFragmentUIActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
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

                    numArtists = 0;
                    numAlbums = 0;
                    numSongs = 0;

                    albumsLoadingWheel.setVisibility(View.VISIBLE);
                    songsLoadingWheel.setVisibility(View.VISIBLE);
                    artistsLoadingWheel.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Clears the old results first, even when waitingForSearch is false, and only then draws the
     * new ones. The JSON must hold "songs", "artists" and "albums" arrays. A missing key throws
     * JSONException, which is only printed, so sections filled before the failure stay on screen.
     */
    public void handleSearchResult(JSONObject result) {
        clearResults();
        if (waitingForSearch) {
            if(isFragmentUIActive()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the message state so the scroll view is shown before rows are
                        // added; a later branch may switch it to NO_RESULTS.
                        setSearchResultText(Constants.ResultText.NONE);
                    }
                });
            }

            try {
                final JSONArray songsResult = result.getJSONArray("songs");
                if(songsResult.length() > 0 && isFragmentUIActive()) {
                    // Shows at most five songs. Example: 8 songs give 5 rows and a "3 MORE"
                    // button. totalNum is passed to addSong so it can style the first and last
                    // rows.
                    int maxSongs = 5;
                    int totalNum = Math.min(maxSongs, songsResult.length());
                    for(int i = 0; i < totalNum; ++i) {
                        Song song = Song.fromJSONObject(songsResult.getJSONObject(i));
                        addSong(song, totalNum);
                    }

                    if (songsResult.length() > maxSongs) {
                        songsMoreButton.setVisibility(View.VISIBLE);
                        songsMoreButton.setText((songsResult.length() - maxSongs) + " MORE");
                        songsMoreButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The list fragment receives the whole array, including the
                                    // five songs already shown.
                                    MoreSongsFragment moreSongsFragment = MoreSongsFragment.newInstance(songsResult);
                                    // The same push pattern is used by every "MORE" button and
                                    // item tap: add the new fragment to fragment_container, hide
                                    // this one and record the change on the back stack so Back
                                    // shows the search again. executePendingTransactions applies
                                    // it at once rather than later on the main loop.
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.add(R.id.fragment_container, moreSongsFragment, "SearchFragment");
                                    transaction.hide(SearchFragment.this);
                                    transaction.show(moreSongsFragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                    getFragmentManager().executePendingTransactions();
                                    hideKeyboard(v);
                                }
                            }
                        );
                    }
                    searchSongs.setVisibility(View.VISIBLE);

                } else if(isFragmentUIActive() && result.getJSONArray("artists").length() == 0 && result.getJSONArray("albums").length() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSearchResultText(Constants.ResultText.NO_RESULTS);
                        }
                    });
                }

                final JSONArray artistsResult = result.getJSONArray("artists");
                if(artistsResult.length() > 0 && isFragmentUIActive()) {
                    // Artists and albums show at most four items each, which fills two rows of two
                    // columns. Example: 6 artists give 4 tiles and a "2 MORE" button.
                    int maxArtists = 4;
                    int totalNum = artistsResult.length();
                    for(int i = 0; i < Math.min(maxArtists, totalNum); ++i) {
                        Artist artist = Artist.fromJSONObject(artistsResult.getJSONObject(i));
                        addArtist(artist);
                    }

                    if (artistsResult.length() > maxArtists) {
                        artistsMoreButton.setVisibility(View.VISIBLE);
                        artistsMoreButton.setText((artistsResult.length() - maxArtists) + " MORE");
                        artistsMoreButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MoreArtistsFragment moreArtistsFragment = MoreArtistsFragment.newInstance(artistsResult);
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.add(R.id.fragment_container, moreArtistsFragment, "ArtistsFragment");
                                    transaction.hide(SearchFragment.this);
                                    transaction.show(moreArtistsFragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                    getFragmentManager().executePendingTransactions();
                                    hideKeyboard(v);
                                }
                            }
                        );
                    }
                    searchArtists.setVisibility(View.VISIBLE);
                } else if(isFragmentUIActive() && songsResult.length() == 0 && result.getJSONArray("albums").length() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSearchResultText(Constants.ResultText.NO_RESULTS);
                        }
                    });
                }

                // Albums follow the same pattern as artists: a cap of four, a "MORE" button for
                // the rest, and NO_RESULTS only when all three arrays are empty.
                final JSONArray albumsResult = result.getJSONArray("albums");
                if(albumsResult.length() > 0 && isFragmentUIActive()) {
                    int maxAlbums = 4;
                    int totalNum = albumsResult.length();
                    for(int i = 0; i < Math.min(maxAlbums, totalNum); ++i) {
                        Album album = Album.fromJSONObject(albumsResult.getJSONObject(i));
                        addAlbum(album);
                    }

                    if (albumsResult.length() > maxAlbums) {
                        albumsMoreButton.setVisibility(View.VISIBLE);
                        albumsMoreButton.setText((albumsResult.length() - maxAlbums) + " MORE");
                        albumsMoreButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MoreAlbumsFragment moreAlbumsFragment = MoreAlbumsFragment.newInstance(albumsResult);
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.add(R.id.fragment_container, moreAlbumsFragment, "AlbumsFragment");
                                    transaction.hide(SearchFragment.this);
                                    transaction.show(moreAlbumsFragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                    getFragmentManager().executePendingTransactions();
                                    hideKeyboard(v);
                                }
                            }
                        );
                    }
                    searchAlbums.setVisibility(View.VISIBLE);
                } else if(isFragmentUIActive() && songsResult.length() == 0 && artistsResult.length() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSearchResultText(Constants.ResultText.NO_RESULTS);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after the try block, so the overlay fades even when parsing fails part way.
            fadeOutLoadingWheel();
        }
    }

    /**
     * Hides the soft keyboard for the window holding v and tells the host activity that search is
     * being left. The cast means this fragment may only be hosted by PartyActivity; any other host
     * throws ClassCastException.
     */
    private void hideKeyboard(View v) {
        InputMethodManager mgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        ((PartyActivity) getActivity()).setSearchBackPressedOnce(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Turns off response caching for the default Ion instance, which every image load below
        // uses.
        Ion.getDefault(getActivity()).configure().getResponseCache().setCaching(false);

        layoutInflater = inflater;

        // Converts dp radii to whole pixels. Example: at density 2.0 the top radius is 4 px and
        // the other three are 12 px. The casts truncate, so at density 1.5 the 2 dp radius becomes
        // 3 px.
        roundedTransformationTop = new RoundedTransformationTop((int)(2 * getResources().getDisplayMetrics().density));
        roundedTransformationTopLeft = new RoundedTransformationTopLeft((int)(6 * getResources().getDisplayMetrics().density));
        roundedTransformationBottomLeft = new RoundedTransformationBottomLeft((int)(6 * getResources().getDisplayMetrics().density));
        roundedTransformationLeft = new RoundedTransformationLeft((int)(6 * getResources().getDisplayMetrics().density));

        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        mainScrollView = (ScrollView) rootView.findViewById(R.id.main_scroll_view);
        // Any touch on the results hides the keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        mainScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        searchSongs = (LinearLayout) rootView.findViewById(R.id.search_songs);
        searchArtists = (LinearLayout) rootView.findViewById(R.id.search_artists);
        searchAlbums = (LinearLayout) rootView.findViewById(R.id.search_albums);

        searchSongsList = (LinearLayout) rootView.findViewById(R.id.search_songs_list);

        songsMoreButton = (TextView) rootView.findViewById(R.id.songs_more_button);
        artistsMoreButton = (TextView) rootView.findViewById(R.id.artists_more_button);
        albumsMoreButton = (TextView) rootView.findViewById(R.id.albums_more_button);

        searchArtistsGrid = (GridLayout) rootView.findViewById(R.id.search_artists_grid);
        searchAlbumsGrid = (GridLayout) rootView.findViewById(R.id.search_albums_grid);

        loadingLayout = (FrameLayout) rootView.findViewById(R.id.searchLoadingLayout);

        searchResultText = (TextView) rootView.findViewById(R.id.search_results_text);

        noResultsLayout = (LinearLayout) rootView.findViewById(R.id.no_results_layout);

        songsLoadingWheel = (ProgressBar) rootView.findViewById(R.id.songsLoadingWheel);
        artistsLoadingWheel = (ProgressBar) rootView.findViewById(R.id.artistsLoadingWheel);
        albumsLoadingWheel = (ProgressBar) rootView.findViewById(R.id.albumsLoadingWheel);

        // The fade-in makes the overlay visible as soon as it starts, and the fade-out makes it
        // GONE only when it ends. The visibility checks in fadeInLoadingWheel and
        // fadeOutLoadingWheel rely on this.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        fadeIn.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                    @Override public void onAnimationEnd(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                }
        );

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationRepeat(Animation animation) {}
                }
        );

        return rootView;
    }

    /**
     * Builds one song row and appends it on the UI thread. numSongs is this row's index and
     * totalNum the number of rows in the batch. Together they pick the add-button background and
     * the rounded corners of the art: only row, top, bottom or plain middle. Example with totalNum
     * 3: index 0 is top, 1 is plain and 2 is bottom.
     */
    public void addSong(final Song song, final int totalNum) {
        final View songView = layoutInflater.inflate(R.layout.song_list_item, null);
        TextView songName = (TextView)songView.findViewById(R.id.list_song_name);
        TextView songArtist = (TextView)songView.findViewById(R.id.list_artist_name);
        final ImageView albumImage = (ImageView)songView.findViewById(R.id.album_image);
        final ImageView addButton = (ImageView)songView.findViewById(R.id.add_button);

        songName.setText(song.title);
        songArtist.setText(song.artist);
        // Fixes the art to 60 dp square, for example 180 px at density 3.
        albumImage.setLayoutParams(new RelativeLayout.LayoutParams((int)(60 * getResources().getDisplayMetrics().density),
                (int)(60 * getResources().getDisplayMetrics().density)));

        // Songs already in the queue get a tick with no background and no listener, so they cannot
        // be added twice. Their art is still rounded by position below.
        if(QueueAdapter.containsSongId(song.songid)) {
            addButton.setImageResource(R.drawable.ic_action_tick);
            addButton.setBackgroundResource(0);
            addButton.setOnClickListener(null);
        } else {
            addButton.setImageResource(R.drawable.ic_action_add);
            // The only-row test must come first, because with totalNum 1 index 0 would also match
            // the top case.
            if(totalNum == 1 && numSongs == 0) {
                addButton.setBackgroundResource(R.drawable.add_button_background_single);
            } else if(numSongs == 0) {
                addButton.setBackgroundResource(R.drawable.add_button_background_top);
            } else if(numSongs == totalNum - 1) {
                addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
            } else {
                addButton.setBackgroundResource(R.drawable.add_button_background);
            }
            addButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the song's JSON with action "add" through the application. The
                            // button then turns into a tick and drops its listener, so later taps
                            // send nothing more.
                            JSONObject message = song.toJSONObject();
                            try {
                                message.put("action", "add");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            QCastApplication.get(getActivity()).sendMessage(message);
                            ((ImageView)v).setImageResource(R.drawable.ic_action_tick);
                            v.setBackgroundResource(0);
                            v.setOnClickListener(null);
                            hideKeyboard(v);
                        }
                    }
            );
        }

        // Called on the UI thread, runOnUiThread runs this block at once, so it sees the same
        // numSongs as the background choice above. numSongs is increased after the block, whether
        // or not the row was added.
        if(isFragmentUIActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songsLoadingWheel.setVisibility(View.GONE);

                    if (totalNum == 1 && numSongs == 0) {
                        Ion.with(albumImage)
                                .transform(roundedTransformationLeft)
                                .load(song.albumArtUrl);
                    } else if (numSongs == 0) {
                        Ion.with(albumImage)
                                .transform(roundedTransformationTopLeft)
                                .load(song.albumArtUrl);
                    } else if (numSongs == totalNum - 1) {
                        Ion.with(albumImage)
                                .transform(roundedTransformationBottomLeft)
                                .load(song.albumArtUrl);
                    } else {
                        Ion.with(albumImage)
                                .load(song.albumArtUrl);
                    }
                    searchSongsList.addView(songView);
                }
            });
        }
        numSongs++;
    }

    /**
     * Builds one artist tile whose tap opens ArtistDetailFragment over the search, and appends it
     * to the grid on the UI thread. numArtists is increased only when the fragment is active.
     */
    public void addArtist(final Artist artist) {
        final View artistView = layoutInflater.inflate(R.layout.artist_list_item, null);
        TextView artistName = (TextView)artistView.findViewById(R.id.artist_text);
        final ImageView artistImage = (ImageView)artistView.findViewById(R.id.artist_photo);

        artistName.setText(artist.artistName);

        artistView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArtistDetailFragment artistDetailFragment = ArtistDetailFragment.newInstance(artist);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, artistDetailFragment, "ArtistDetailFragment");
                    transaction.hide(SearchFragment.this);
                    transaction.show(artistDetailFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    getFragmentManager().executePendingTransactions();
                    hideKeyboard(v);
                }
            }
        );
        
        if(isFragmentUIActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    artistsLoadingWheel.setVisibility(View.GONE);
                    // Each tile takes half the screen width minus 12 dp, with an image twice as
                    // wide as it is high. Example: 1080 px at density 3 gives 540 - 36 = 504 px
                    // wide and 252 px high.
                    final int imageWidth = (int) ((getResources().getDisplayMetrics().widthPixels / 2) - (12 * getResources().getDisplayMetrics().density));
                    final int imageHeight = imageWidth / 2;
                    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                    artistImage.setLayoutParams(imageLayoutParams);
                    GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();

                    // Even indexes fall in the left column and get a right margin; odd indexes get
                    // a left margin, forming a gap between the columns. At density 1.5 the margin is
                    // 6 px.
                    if(numArtists % 2 == 0) {
                        rlp.rightMargin = (int) (getResources().getDisplayMetrics().density * 4);
                    } else {
                        rlp.leftMargin = (int) (getResources().getDisplayMetrics().density * 4);
                    }
                    // Only the first two tiles, the top row, get an 8 dp bottom margin, which
                    // separates the two rows.
                    if(numArtists < 2) {
                        rlp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
                    }

                    artistView.setLayoutParams(rlp);
                    Ion.with(artistImage)
                            .transform(roundedTransformationTop)
                            .load(artist.artistArtUrl);
                    searchArtistsGrid.addView(artistView);
                }
            });
            numArtists++;
        }
    }
    
    /**
     * Builds one album tile whose tap opens AlbumDetailFragment, and appends it to the grid with
     * the same column margins as artists. numAlbums is likewise increased only when the fragment
     * is active.
     */
    public void addAlbum(final Album album) {
        final View albumView = layoutInflater.inflate(R.layout.album_list_item, null);
        TextView artistName = (TextView)albumView.findViewById(R.id.album_artist_text);
        TextView albumTitle = (TextView)albumView.findViewById(R.id.album_name_text);
        final ImageView albumArt = (ImageView)albumView.findViewById(R.id.album_art);

        artistName.setText(album.albumArtist);
        albumTitle.setText(album.albumName);

        albumView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlbumDetailFragment albumDetailFragment = AlbumDetailFragment.newInstance(album);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.fragment_container, albumDetailFragment, "AlbumDetailFragment");
                        transaction.hide(SearchFragment.this);
                        transaction.show(albumDetailFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        getFragmentManager().executePendingTransactions();
                        hideKeyboard(v);
                    }
                }
        );

        if(isFragmentUIActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumsLoadingWheel.setVisibility(View.GONE);
                    
                    GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();

                    // Tile width is half the screen minus 12 dp, and the art is a square of that
                    // width. Example: 720 px at density 2 gives 360 - 24 = 336 px.
                    rlp.width = (int) ((getResources().getDisplayMetrics().widthPixels / 2) - (12 * getResources().getDisplayMetrics().density));
                    LinearLayout.LayoutParams albumArtLayoutParams = new LinearLayout.LayoutParams(rlp.width, rlp.width);

                    if(numAlbums % 2 == 0) {
                        rlp.rightMargin = (int) (getResources().getDisplayMetrics().density * 4);
                    } else {
                        rlp.leftMargin = (int) (getResources().getDisplayMetrics().density * 4);
                    }
                    if(numAlbums < 2) {
                        rlp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
                    }

                    albumView.setLayoutParams(rlp);
                    albumArt.setLayoutParams(albumArtLayoutParams);
                    Ion.with(albumArt)
                            .transform(roundedTransformationTop)
                            .load(album.albumArtUrl);
                    searchAlbumsGrid.addView(albumView);
                }
            });
            numAlbums++;
        }
    }

    /**
     * Starts the fade-in only when the overlay is not already visible. clearAnimation stops a
     * fade-out still in progress before the new animation starts.
     */
    public void fadeInLoadingWheel() {
        if(loadingLayout.getVisibility() != View.VISIBLE && isFragmentUIActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.clearAnimation();
                    loadingLayout.startAnimation(fadeIn);
                }
            });
        }
    }

    /**
     * Starts the fade-out only when the overlay is visible. The overlay becomes GONE at the end of
     * the animation, which then allows the next fade-in.
     */
    public void fadeOutLoadingWheel() {
        if(loadingLayout.getVisibility() == View.VISIBLE && isFragmentUIActive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.clearAnimation();
                    loadingLayout.startAnimation(fadeOut);
                }
            });
        }
    }
}
