/*
 * Shows one playlist with a parallax block of up to four cover images, a header with the name,
 * song count and add-all button, and the songs through PlaylistTrackAdapter. onCreate reads the
 * PlaylistMeta and type from the arguments, picks a user and login type from default shared
 * preferences, and starts an asynchronous Retrofit request. onCreateView builds the headers that
 * the response handler later fills. Scrolling fades the host's action and status bars as the
 * covers leave view, and onPause makes them opaque again. The host must be an AppCompatActivity
 * and a QCastBaseActivity that implements BrowseInterface.
 */
package com.bribetor.android.fragments.browse;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.request.RequestBulkAddSongs;
import com.bribetor.android.core.models.music.PlaylistMeta;
import com.bribetor.android.core.models.response.PlaylistResponse;
import com.bribetor.android.data.playlists.PlaylistTrackAdapter;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.NotifyingParallaxListView;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlaylistFragment extends Fragment implements NotifyingParallaxListView.OnScrollChangedListener {

    private final String TAG = getClass().getName();
    private PlaylistMeta playlistMeta;
    /**
     * Kept so onScrollChanged can read the cover block's height.
     */
    private View parallaxHeader;

    @BindView(R.id.songListView)
    NotifyingParallaxListView songListView;
    @BindView(R.id.playlistLoadingLayout)
    View playlistLoadingLayout;
    @BindView(R.id.playlistErrorLayout)
    View playlistErrorLayout;

    private PlaylistTrackAdapter playlistTrackAdapter;
    /**
     * Set in onCreateView and filled by the load callback. It stays null if the response arrives
     * before the view exists.
     */
    private TextView mNumSongsText;
    private TextView mAddAllButton;

    /**
     * Stores the playlist as a Serializable and the type as a string under the keys onCreate reads
     * back. Arguments are kept when the system re-creates the fragment.
     */
    public static PlaylistFragment newInstance(PlaylistMeta playlistMeta, String type) {
        PlaylistFragment pf = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable("playlist", playlistMeta);
        args.putString("type", type);
        pf.setArguments(args);
        return pf;
    }

    public void hideLoadingLayout() {
        playlistLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Bars go back to fully opaque as the screen leaves, since onScrollChanged may have left them
     * partly transparent.
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(255);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(255);
        }
        super.onPause();
    }

    /**
     * Requests the songs of playlistMeta's id. The callback runs later, so every branch checks
     * isActive before touching views or the activity.
     */
    private void loadPlaylist(final String user, final String type, final String loginType) {
        Call<PlaylistResponse> call = QCastAPIMgr.QCastAPI.getPlaylistDetails(user, playlistMeta.getId(), type, loginType);
        call.enqueue(new Callback<PlaylistResponse>() {
            @Override
            public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                // An unsuccessful response and a network failure both end in the error layout.
                // Success hides it and hides the loading layout.
                if (response.isSuccessful()) {
                    if (isActive()) {
                        hideLoadingLayout();
                        final PlaylistResponse playlistResponse = response.body();
                        playlistErrorLayout.setVisibility(View.GONE);
                        // A reload replaces the adapter, so the old one leaves the bus first.
                        if (playlistTrackAdapter != null) {
                            ((QCastApplication) getActivity().getApplication()).getBus().unregister(playlistTrackAdapter);
                        }
                        // The song list goes to the adapter as is. A null list shows as empty
                        // because the adapter's count treats null as zero.
                        playlistTrackAdapter = new PlaylistTrackAdapter((QCastBaseActivity) getActivity(), playlistResponse.getPlaylist().getSongs());
                        songListView.setAdapter(playlistTrackAdapter);
                        // The count text is built only when the header view exists and the
                        // playlist has a song list.
                        if (mNumSongsText != null && playlistResponse.getPlaylist().getSongs() != null) {
                            // With 1 song this gives "1 song", and with 0 or 12 it gives "0 songs"
                            // or "12 songs". ", local songs omitted" is appended when the playlist
                            // reports local tracks.
                            String s = playlistResponse.getPlaylist().getSongs().size() + " song";
                            if (playlistResponse.getPlaylist().getSongs().size() != 1) {
                                s += "s";
                            }

                            if (playlistResponse.getPlaylist().containsLocal()) {
                                s += ", local songs omitted";
                            }

                            mNumSongsText.setText(s);
                            mAddAllButton.setVisibility(View.VISIBLE);
                            mAddAllButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bus bus = ((QCastApplication) getActivity().getApplication()).getBus();
                                    // Posts every song in one bulk request, then requests the
                                    // playlist again with the same user, type and login type.
                                    bus.post(new RequestBulkAddSongs(playlistResponse.getPlaylist().getSongs()));

                                    loadPlaylist(user, type, loginType);
                                }
                            });
                        }
                    }
                } else {
                    if (isActive()) {
                        hideLoadingLayout();
                        playlistErrorLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                if (isActive()) {
                    hideLoadingLayout();
                    playlistErrorLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only if arguments were set, as newInstance does. The playlist
        // may still be null if that key was never stored.
        playlistMeta = (PlaylistMeta) getArguments().getSerializable("playlist");
        if (isActive() && playlistMeta != null && getActionBar() != null) {
            getActionBar().setTitle(playlistMeta.getName());
            getActionBar().setSubtitle("Playlist");
            getActionBar().setDisplayShowTitleEnabled(true);
        }

        if (isActive()) {
            // The type argument decides which stored account is sent. For one type, the first true
            // logged-in flag wins, and only the branch reading the fbuid preference switches the
            // login type to "fb". With neither flag set, or an unknown type, user stays null and
            // the request is still sent.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A missing type becomes an empty string, so equals is never called on null.
            String type = getArguments().getString("type", "");
            String user = null;
            String loginType = "credentials";
            if (type.equals("google")) {
                user = sharedPrefs.getString("google_username", null);
            } else if (type.equals("spotify") && sharedPrefs.getBoolean("spotify_logged_in", false)) {
                user = sharedPrefs.getString("spotify username", null);
            } else if (type.equals("spotify") && sharedPrefs.getBoolean("spotify_facebook_logged_in", false)) {
                user = sharedPrefs.getString("spotify_fbuid", null);
                loginType = "fb";
            } else if (type.equals("soundcloud")) {
                user = sharedPrefs.getString("soundcloud username", null);
            }

            loadPlaylist(user, type, loginType);
        }
    }

    @Override
    public void onDestroy() {
        // The adapter registered itself on the application bus; it leaves it with the screen.
        if (playlistTrackAdapter != null) {
            ((QCastApplication) getActivity().getApplication()).getBus().unregister(playlistTrackAdapter);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        ButterKnife.bind(this, rootView);

        // The fragment listens to its own list so scrolling drives bar opacity.
        songListView.setOnScrollChangedListener(this);

        // The cover block is added before the plain header. While the top of the list is visible,
        // it is child 0 and the plain header is child 1, the view that onScrollChanged measures.
        parallaxHeader = View.inflate(getActivity(), R.layout.playlist_parallax_header, null);
        songListView.addParallaxedHeaderView(parallaxHeader);

        List<ImageView> albumArtImageViews = new ArrayList<>();
        albumArtImageViews.add(ButterKnife.findById(parallaxHeader, R.id.album1));
        albumArtImageViews.add(ButterKnife.findById(parallaxHeader, R.id.album2));
        albumArtImageViews.add(ButterKnife.findById(parallaxHeader, R.id.album3));
        albumArtImageViews.add(ButterKnife.findById(parallaxHeader, R.id.album4));
        // Each cover tile is a square half the screen width wide, so a 1080-pixel-wide screen
        // gives 540-by-540 tiles. One LayoutParams object is shared by all four views.
        int dimen = getResources().getDisplayMetrics().widthPixels / 2;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimen, dimen);
        for (int i = 0; i < 4; ++i) {
            albumArtImageViews.get(i).setLayoutParams(lp);
        }

        try {
            // Loads the first min(4, n) covers, one per slot. Any exception or out-of-memory error
            // while starting the loads is caught below.
            for (int i = 0; i < Math.min(4, playlistMeta.getAlbumArt().size()); ++i) {
                Picasso.with(getActivity())
                        .load(playlistMeta.getAlbumArt().get(i))
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(albumArtImageViews.get(i));
            }

            // Fill the remaining slots with the last available cover
            if (playlistMeta.getAlbumArt().size() < 4 && playlistMeta.getAlbumArt().size() > 0) {
                // With 2 covers, slots 2 and 3 both repeat cover index 1. With 4 or more covers,
                // or none, this loop does not run.
                for (int i = playlistMeta.getAlbumArt().size(); i < 4; ++i) {
                    Picasso.with(getActivity())
                            .load(playlistMeta.getAlbumArt().get(playlistMeta.getAlbumArt().size() - 1))
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(albumArtImageViews.get(i));
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        // This header holds the count text and add-all button that the load callback fills later.
        View header = View.inflate(getActivity(), R.layout.playlist_header, null);
        TextView title = ButterKnife.findById(header, R.id.playlist_name);
        mNumSongsText = ButterKnife.findById(header, R.id.playlist_songs);
        mAddAllButton = ButterKnife.findById(header, R.id.add_all);
        title.setText(playlistMeta.getName());
        songListView.addHeaderView(header);
        return rootView;
    }

    /**
     * The cast fails unless the host is an AppCompatActivity. The result may be null when the
     * activity has no action bar, which onCreate checks.
     */
    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Opacity rises as the header below the covers moves up over the cover block's height, and it
     * is applied only while the fragment is active.
     */
    @Override
    public void onScrollChanged(NotifyingParallaxListView who, int l, int t, int oldl, int oldt) {
        int albumHeight = 0;
        int lastOpacity;
        if (parallaxHeader != null) {
            albumHeight = parallaxHeader.getHeight();
        }
        // Once the first row is off screen, or the second child is missing or above the top edge,
        // the covers are gone and the bars become fully opaque.
        if (who.getFirstVisiblePosition() >= 1) {
            lastOpacity = 255;
        } else {
            View v = who.getChildAt(1);
            if (v == null) {
                lastOpacity = 255;
            } else {
                int vTop = v.getTop();
                if (vTop < 0) {
                    lastOpacity = 255;
                } else {
                    // For example, with a 600-pixel cover block and the header's top at 150,
                    // opacity is 255 × (600 − 150) / 600 = 191. A top of 600 gives 0, and a top of
                    // 0 gives 255.
                    lastOpacity = (int) (255f * ((float) albumHeight - vTop) / (float) albumHeight);
                }
            }
        }

        if (isActive()) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(lastOpacity);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(lastOpacity);
        }
    }

    /**
     * True only while the fragment is attached to a live activity and is not being detached or
     * removed. Async callbacks and lifecycle code test it before using the activity or views.
     */
    public boolean isActive() {
        return isAdded() && !isDetached() && !isRemoving() && getActivity() != null;
    }
}
