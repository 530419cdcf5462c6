/*
 * Shows one music service's playlists in a grid, picking the service from the source string passed
 * to newInstance. onCreateView binds the views, registers on the event bus and calls showContent.
 * showContent reads login flags from the default shared preferences and either shows a
 * tap-to-sign-in panel or starts an asynchronous request through loadPlaylists. The request
 * callback routes to showPlaylist or showErrorLayout, and both check isActive first because a
 * reply can arrive after the fragment has gone. Pull-to-refresh empties the API response cache and
 * runs showContent again, while the grid's first visible position is saved in onPause and restored
 * in onResume.
 */
package com.bribetor.android.fragments.browse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.setup.ManageAccountsActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.models.response.AllPlaylistsResponse;
import com.bribetor.android.data.playlists.AllPlaylistsAdapter;
import com.bribetor.android.views.QCastSwipeRefreshLayout;
import com.squareup.otto.Bus;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlaylistsForServiceFragment extends Fragment {
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Taken from the application in onCreateView; the registration made there is undone in
     * onDestroy.
     */
    private Bus bus;

    @BindView(R.id.playlsits_grid_view) GridView playlistsGridView;
    @BindView(R.id.swipeRefreshLayout) QCastSwipeRefreshLayout qCastSwipeRefreshLayout;
    @BindView(R.id.playlistLoadingLayout) View playlistLoadingLayout;
    @BindView(R.id.no_playlists_layout) View noPlaylistsLayout;
    @BindView(R.id.playlist_results_text) TextView playlistResultsText;
    @BindView(R.id.noPlaylistsImage) ImageView noPlaylistsImage;
    @BindView(R.id.playlistsErrorImage) ImageView playlistsErrorImage;

    /**
     * Read from the arguments on each onCreateView; showContent matches it against "google",
     * "spotify" or "soundcloud".
     */
    private String mSource;
    private SharedPreferences sharedPrefs;
    /**
     * The scroll position this fragment saves on pause and restores on resume.
     */
    private int index = 0;
    /**
     * The no-argument constructor is what the system uses when it recreates the fragment;
     * newInstance is the way to supply a source.
     */
    public PlaylistsForServiceFragment(){

    }

    public static PlaylistsForServiceFragment newInstance(String source) {
        PlaylistsForServiceFragment f = new PlaylistsForServiceFragment();
        // The source is kept in the arguments, so a fragment recreated by the system through the
        // empty constructor still has it.
        Bundle args = new Bundle();
        args.putString("source", source);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Precondition: the fragment was built through newInstance. With the bare constructor
        // getArguments() returns null and this line throws.
        mSource = getArguments().getString("source");
        View rootView = inflater.inflate(R.layout.fragment_service_playlists, container, false);
        // Binding has to come before the listener and showContent below, since both use the bound
        // views.
        ButterKnife.bind(this, rootView);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());

        // The cast requires the hosting application to be a QCastApplication.
        bus = ((QCastApplication) getActivity().getApplication()).getBus();
        bus.register(this);

        qCastSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        QLog.d(TAG, "onRefresh");

                        //clear cache and reload for this service
                        try {
                            // The cache is emptied before showContent runs, so the new request
                            // cannot be answered from a stored reply.
                            QCastAPIMgr.responseCache.evictAll();
                            // Removing the adapter clears the old grid items while the reload is
                            // in flight.
                            playlistsGridView.setAdapter(null);
                            showContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When eviction fails no request starts, so the spinner is stopped
                            // here; on success, showPlaylist or showErrorLayout stops it.
                            qCastSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        // The first load happens here, and again each time the view is recreated.
        showContent();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved while the grid still exists; because index starts at 0, the first resume scrolls
        // to the top.
        index = playlistsGridView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isActive()){
            // Posting defers setSelection to a later turn of the UI thread's queue instead of
            // running it in the middle of onResume.
            playlistsGridView.post(new Runnable() {
                @Override
                public void run() {
                    playlistsGridView.setSelection(index);
                }
            });

        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showSignIn(){
        // Reached when the chosen service's login flag is false: it stops the spinner and turns
        // the empty panel into a sign-in button.
        QLog.d(TAG, "not logged in");
        qCastSwipeRefreshLayout.setRefreshing(false);
        playlistLoadingLayout.setVisibility(View.GONE);
        playlistResultsText.setText("Tap to sign in and\naccess your playlists");

        noPlaylistsImage.setVisibility(View.VISIBLE);
        noPlaylistsLayout.setVisibility(View.VISIBLE);
        noPlaylistsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signIntent = new Intent(getActivity(), ManageAccountsActivity.class);
                // After the sign-in screen starts, the host activity is finished, so Back does not
                // return to this list.
                signIntent.setAction("com.bribetor.android.action.ACTION_GUEST_SIGN_IN");
                startActivity(signIntent);
                // The fade animations apply to the transition just started, so this call has to
                // follow startActivity.
                getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                getActivity().finish();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadPlaylists(final String user, final String type, final String loginType){
        // The user argument may be null when the username preference is missing and is passed on
        // unchanged; type is also handed to the adapter when results arrive.
        Call<AllPlaylistsResponse> call = QCastAPIMgr.QCastAPI.getAllUserPlayLists(user, type, loginType);
        // Retrofit runs the request in the background and on Android delivers these callbacks on
        // the main thread, so the view updates below happen there.
        call.enqueue(new Callback<AllPlaylistsResponse>() {
            @Override
            public void onResponse(Call<AllPlaylistsResponse> call, Response<AllPlaylistsResponse> response) {
                if (response.isSuccessful()) {
                    showPlaylist(response.body(), type);
                } else {
                    // A non-success status and a network failure (onFailure) lead to the same
                    // retry panel, which keeps the original arguments.
                    showErrorLayout(user, type, loginType);
                }
            }

            @Override
            public void onFailure(Call<AllPlaylistsResponse> call, Throwable t) {
                showErrorLayout(user, type, loginType);
            }
        });
    }

    private void showPlaylist(AllPlaylistsResponse response, String type){
            if(isActive()){
                qCastSwipeRefreshLayout.setRefreshing(false);
                playlistLoadingLayout.setVisibility(View.GONE);
                // The no-playlists layout keeps whatever click listener an earlier sign-in or error
                // state set on it.
                if(response.getPlaylistMetas().size()  > 0){
                    // A non-empty list replaces the grid's adapter; the order of items comes from
                    // the response.
                    AllPlaylistsAdapter allPlaylistsAdapter = new AllPlaylistsAdapter(getActivity(),
                            response.getPlaylistMetas(), type);
                    playlistsGridView.setAdapter(allPlaylistsAdapter);
                    playlistsGridView.setVisibility(View.VISIBLE);
                    noPlaylistsLayout.setVisibility(View.GONE);
                    noPlaylistsImage.setVisibility(View.GONE);
                }else{
                    // For example, a response with zero playlist entries hides the grid and shows
                    // the no-playlists text with the plain empty image, not the error image.
                    playlistsGridView.setVisibility(View.GONE);
                    noPlaylistsLayout.setVisibility(View.VISIBLE);
                    noPlaylistsImage.setVisibility(View.VISIBLE);
                    playlistsErrorImage.setVisibility(View.GONE);
                    playlistResultsText.setText(R.string.no_playlists);
                }
            }
    }

    /**
     * The three arguments are captured by the click listener, so a tap repeats exactly the same
     * request.
     */
    private void showErrorLayout(final String user, final String type, final String loginType){
        if(isActive()){
            qCastSwipeRefreshLayout.setRefreshing(false);
            playlistLoadingLayout.setVisibility(View.GONE);
            playlistsGridView.setVisibility(View.GONE);
            noPlaylistsLayout.setVisibility(View.VISIBLE);
            // Hidden again when a later load finds no playlists.
            playlistsErrorImage.setVisibility(View.VISIBLE);
            playlistResultsText.setText("Error fetching playlists.  Tap to retry");
            noPlaylistsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The loader shows at once; the panel stays visible and clickable until the
                    // next callback replaces it.
                    playlistLoadingLayout.setVisibility(View.VISIBLE);
                    loadPlaylists(user, type, loginType);
                }
            });
        }
    }

    private boolean isActive(){
        // Callbacks and posted runnables can arrive after the fragment is detached or removed, so
        // each UI update checks this first; a non-null activity is also needed for the adapter,
        // intents and preferences.
        return (isAdded() && !isDetached() && !isRemoving() && getActivity() != null);
    }

    private void showContent(){
        // An unknown or missing source leaves the layout in its inflated state and starts no load.
        if(isActive() && mSource != null){
            switch (mSource) {
                case "google":
                    // Google sends no login type; its username may be null and is passed as it is.
                    if(sharedPrefs.getBoolean("google_logged_in_gpsoauth", false)){
                        final String googleUsername = sharedPrefs.getString("google_username", null);
                        loadPlaylists(googleUsername, "google", null);
                    }else{
                        showSignIn();
                    }
                    break;
                case "spotify":
                    // Credential login is checked before Facebook login, so when both flags are
                    // true the request uses the stored username with "credentials" rather than the
                    // Facebook id with "fb".
                    if(sharedPrefs.getBoolean("spotify_logged_in", false)){
                        QLog.d(TAG, "using SPOTIFY_USERNAME");
                        final String spotifyUsername = sharedPrefs.getString("spotify username", null);
                        loadPlaylists(spotifyUsername, "spotify", "credentials");
                    }else if(sharedPrefs.getBoolean("spotify_facebook_logged_in", false)){
                        QLog.d(TAG, "using SPOTIFY_FBUID");
                        final String spotifyFBUserName = sharedPrefs.getString("spotify_fbuid", null);
                        loadPlaylists(spotifyFBUserName, "spotify", "fb");
                    }else{
                        showSignIn();
                    }
                    break;
                case "soundcloud":
                    // SoundCloud, like Google, sends a null login type.
                    if(sharedPrefs.getBoolean("soundcloud_logged_in", false)){
                        final String soundcloudUsername = sharedPrefs.getString("soundcloud username", null);
                        loadPlaylists(soundcloudUsername, "soundcloud", null);
                    }else{
                        showSignIn();
                    }
                    break;
            }
        }
    }
}
