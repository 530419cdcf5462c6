/*
 * Shows the party's now-playing song, its playback controls and the song queue, and keeps them in
 * step with events on an Otto bus. The fragment registers in onStart and unregisters in onStop, so
 * its @Subscribe handlers run only between those calls. Queue updates drive the header, with the
 * first queued song treated as now playing; playback events drive the progress bar and play/pause
 * icon, and vote events tint the thumbs-down button. Clicks post request events back to the same
 * bus, and queue drags and swipes go to the adapter. Album art loads through Picasso into
 * AlbumTarget, whose bitmap feeds a Palette that picks the accent colour animated onto the text
 * and buttons.
 */
package com.bribetor.android.fragments;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.activities.setup.ManageAccountsActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.playback.PlayStateChanged;
import com.bribetor.android.core.events.playback.PlaybackProgressUpdate;
import com.bribetor.android.core.events.playback.SongPlaybackInitiated;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestDeleteSong;
import com.bribetor.android.core.events.request.RequestPlayStateChange;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.RequestVote;
import com.bribetor.android.core.events.request.StopDevicePlaybackRequest;
import com.bribetor.android.core.events.voting.VoteEvent;
import com.bribetor.android.core.listeners.AnimatorEndListener;
import com.bribetor.android.core.listeners.SimpleTarget;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.transform.CircularTransformation;
import com.bribetor.android.data.QueueListAdapter;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class PartyFragment extends Fragment implements View.OnClickListener {

    private final String TAG = getClass().getName();

    @BindView(R.id.no_songs_layout)
    View noSongsLayout;

    @BindView(R.id.queueLayout)
    RelativeLayout queueLayout;

    @BindView(R.id.queue)
    RecyclerView queueList;

    @BindView(R.id.thumbs_down_fab)
    FloatingActionButton thumbsDownFab;

    @BindView(R.id.play_pause_fab)
    FloatingActionButton playPauseFab;

    @BindView(R.id.fast_forward_fab)
    FloatingActionButton fastForwardFab;

    @BindView(R.id.now_playing_prof_pic)
    ImageView nowPlayingProfPic;

    @BindView(R.id.now_playing_image)
    KenBurnsView nowPlayingImage;

    @BindView(R.id.now_playing_song_name)
    TextView nowPlayingName;

    @BindView(R.id.now_playing_artist_name)
    TextView nowPlayingArtist;

    @BindView(R.id.up_next_text)
    TextView upNextText;

    @BindView(R.id.queueLoadingLayout)
    FrameLayout queueLoadingLayout;

    @BindView(R.id.now_playing_header)
    FrameLayout nowPlayingHeader;

    @BindView(R.id.playbackProgressBar)
    ProgressBar playbackProgressBar;

    @BindView(R.id.fragmentRoot)
    CoordinatorLayout fragmentRoot;

    /**
     * Fetched in onStart, so the click and undo handlers that post to it depend on the fragment
     * having been started.
     */
    private Bus bus;
    private QueueListAdapter queueAdapter;
    private CircularTransformation circularTransformation;
    /**
     * One AlbumTarget is reused for every album load. Its song field is overwritten before each
     * load, so a bitmap that arrives late is paired with whichever song was set last.
     */
    private AlbumTarget albumTarget;
    /**
     * Base tint for the thumbs-down button when the user has voted. It starts grey and is replaced
     * by the palette swatch or the green fallback; setVoted derives a darker shade from it.
     */
    private int thumbsDownFabColor;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Head of the most recent non-empty queue, and the song that skip requests name. It is null
     * until the first non-empty QueueUpdateEvent arrives.
     */
    private Song currentSong;
    private SharedPreferences sharedPrefs;

    @Override
    public void onStart() {
        super.onStart();
        // The bus comes from the application object, so everything that reads it from the same
        // application shares one bus instance.
        bus = ((QCastApplication) getActivity().getApplication()).getBus();
        // Paired with unregister in onStop; the handlers write to views bound in onCreateView.
        bus.register(PartyFragment.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        bus.unregister(PartyFragment.this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_party, container, false);
        // Binding has to come first, because every view field used below is filled by this call.
        ButterKnife.bind(this, view);

        albumTarget = new AlbumTarget();
        // The value passed is 56 dp converted to pixels, for example 112 on a screen with density
        // 2.0.
        circularTransformation = new CircularTransformation((int) (56 * getResources().getDisplayMetrics().density), true);
        // Grey is only the starting tint; it is replaced once an accent colour is chosen for the
        // playing song.
        thumbsDownFabColor = getResources().getColor(R.color.grey_500);
        thumbsDownFab.setOnClickListener(this);
        playPauseFab.setOnClickListener(this);
        fastForwardFab.setOnClickListener(this);

        // The action bar is adjusted and the header resized only when the fragment is attached and
        // the activity has a support action bar.
        if (isActive() && getActionBar() != null) {
            getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            getActionBar().setDisplayShowHomeEnabled(false);

            // The header is as tall as half the screen width, so a 1080 px wide screen gives a
            // 1080 × 540 header.
            int headerHeight = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(getActivity().getResources().getDisplayMetrics().widthPixels, headerHeight);

            nowPlayingHeader.setLayoutParams(headerParams);
        }

        // The adapter must exist before setupControls runs, because that method attaches it to the
        // RecyclerView.
        queueAdapter = new QueueListAdapter((QCastBaseActivity) getActivity());

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setupControls();

        // The activity must be a PartyActivity for this cast to work. If the party name preference
        // is missing, string concatenation renders the text as "Code: null".
        upNextText.setText("Code: "+ ((PartyActivity) getActivity()).getSharedPrefs().getString(getString(R.string.firebase_party_name), null));

        return view;
    }

    private void updateVoteDrawable(Song song) {
        // The user counts as having voted when their id is a key in the song's vote map. While the
        // fragment is not active, the button is shown as not voted.
        if (isActive() && song.getVotes().containsKey(QConstants.getUserId(getActivity()))) {
            setVoted(true);
        } else {
            setVoted(false);
        }
    }

    private void setVoted(boolean didVote) {
        if (didVote) {
            float[] hsv = new float[3];
            Color.colorToHSV(thumbsDownFabColor, hsv);
            // Lowers the HSV value channel by ten percent, for example from 0.80 to 0.72, which
            // keeps the hue and saturation.
            hsv[2] *= 0.90f;

            // Darken a copy so repeated calls don't keep darkening the base colour
            int votedColor = Color.HSVToColor(hsv);

            thumbsDownFab.setColorFilter(votedColor);
        } else {
            thumbsDownFab.clearColorFilter();
        }
    }

    /**
     * The header's tag holds the id of the song it shows. A repeated update for the same head song
     * therefore only refreshes the vote state and skips reloading the text and images.
     */
    private void updateNowPlaying(Song song) {
        updateVoteDrawable(song);
        // The tag is null on the first call, which forces a full refresh.
        if (nowPlayingHeader.getTag() == null || !nowPlayingHeader.getTag().equals(song.getId())) {
            nowPlayingHeader.setTag(song.getId());
            nowPlayingArtist.setText(song.getArtist());
            nowPlayingName.setText(song.getTitle());
            if (isActive()) {
                if (song.getGravatarUrl() != null) {
                    Picasso.with(getActivity()).load(song.getGravatarUrl()).config(Bitmap.Config.RGB_565).fit().transform(circularTransformation).into(nowPlayingProfPic);
                    nowPlayingProfPic.setVisibility(View.VISIBLE);
                } else {
                    nowPlayingProfPic.setVisibility(View.GONE);
                }
                if (song.getAlbumArtUrl() != null) {
                    // The target carries the song so that, after the colours are picked, the
                    // palette callback can refresh the vote state for that song.
                    albumTarget.song = song;
                    Picasso.with(getActivity()).load(song.getAlbumArtUrl()).config(Bitmap.Config.RGB_565).into(albumTarget);
                } else {
                    // Errors loading the placeholder, including out-of-memory, are swallowed so
                    // the fallback colours below are still applied.
                    try {
                        Picasso.with(getActivity()).load(R.drawable.album_placeholder_big).config(Bitmap.Config.RGB_565).fit().centerCrop().into(nowPlayingImage);
                    } catch (Exception | OutOfMemoryError ignored) {}
                    // With no album art there is no bitmap for Palette, so the green fallback and
                    // the hiding of the loading layout happen here instead of in
                    // updateAccentColors.
                    animateColors(getResources().getColor(R.color.green_500));
                    thumbsDownFabColor = getResources().getColor(R.color.green_800);
                    updateVoteDrawable(song);
                    hideQueueLoadingLayout();
                }
            }
        }
    }

    private void setupControls() {

        // Only the host gets the play/pause and skip buttons; host and guest each see their own
        // tutorial chain.
        if (QConstants.isHost(getActivity())) {
            playPauseFab.setVisibility(View.VISIBLE);
            fastForwardFab.setVisibility(View.VISIBLE);

            addTutorialSnackBar(true);
        } else {
            addTutorialSnackBar(false);
        }

        queueList.setHasFixedSize(true);
        queueList.setLayoutManager(new LinearLayoutManager(getActivity()));
        queueList.setAdapter(queueAdapter);

        // The flags given to SimpleCallback have no effect, because getMovementFlags is overridden
        // below.
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = 0;
                int swipeFlags = 0;

                // A position that no longer maps to a song yields a null song, and that gives no
                // movement flags at all.
                Song selectedSong = queueAdapter.getSongAt(viewHolder.getAdapterPosition());

                if (selectedSong != null) {
                    // The host may swipe any song. A guest may swipe only songs whose addedBy
                    // matches their own user id, compared without regard to case. Only the host
                    // may drag to reorder.
                    boolean canSwipe = QConstants.isHost(getActivity()) || selectedSong.getAddedBy().equalsIgnoreCase(QConstants.getUserId(getActivity()));

                    if (canSwipe) {
                        swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                    }

                    if (QConstants.isHost(getActivity())) {
                        dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    }
                }

                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The adapter's return value tells ItemTouchHelper whether the move was accepted.
                return queueAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Removal is left to the adapter; the undo snackbar appears only when a
                // RequestDeleteSong event later arrives on the bus.
                queueAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }
        });

        queueList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The adapter is told when a touch ends. Returning false leaves the event to the
                // RecyclerView and the touch helper, so scrolling and dragging still work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    queueAdapter.onTouchUp();
                }
                return false;
            }
        });

        mItemTouchHelper.attachToRecyclerView(queueList);
    }

    @Subscribe
    public void onSongPlaybackInitiated(SongPlaybackInitiated event) {
        if (event.isPlaying()) {
            // The bar spins as indeterminate until the first progress update switches it to
            // determinate mode.
            playbackProgressBar.setIndeterminate(true);
            playbackProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onPlaybackProgressUpdate(PlaybackProgressUpdate offlinePlaybackProgressUpdate) {
        playbackProgressBar.setIndeterminate(false);

        // Both long values are narrowed to int before they are used as the bar's maximum and
        // position.
        playbackProgressBar.setMax((int) offlinePlaybackProgressUpdate.getDuration());
        playbackProgressBar.setProgress((int) offlinePlaybackProgressUpdate.getCurrentPosition());
    }

    @Subscribe
    public void onStopDevicePlaybackRequest(StopDevicePlaybackRequest stopDevicePlaybackRequest) {
        // Only hides the bar; the max and progress values stay as they were until the next update.
        playbackProgressBar.setVisibility(View.GONE);
    }

    @Subscribe
    public void onPlayStateChanged(PlayStateChanged playStateChanged) {
        setIsPlaying(playStateChanged.isPlaying());
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent songQueueUpdate) {
        // An empty queue hides the now-playing controls and the loading overlay. Otherwise the
        // first element becomes the current song.
        if (songQueueUpdate.getQueue().size() == 0) {
            setNowPlayingHidden();
            hideQueueLoadingLayout();
        } else {
            currentSong = songQueueUpdate.getQueue().get(0);
            updateNowPlaying(currentSong);
            setNowPlayingShowing();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.thumbs_down_fab:
                bus.post(new RequestVote(VoteEvent.Source.Main_Player));
                break;
            case R.id.play_pause_fab:
                // The tag holds the last known play state. A missing tag counts as not playing, so
                // the first tap requests play. The tag is flipped here straight away and then
                // overwritten by setIsPlaying when PlayStateChanged arrives.
                if (Boolean.TRUE.equals(v.getTag(R.string.playing))) {
                    bus.post(new RequestPlayStateChange(false, RequestPlayStateChange.Source.Main_Player));
                    v.setTag(R.string.playing, false);
                } else {
                    bus.post(new RequestPlayStateChange(true, RequestPlayStateChange.Source.Main_Player));
                    v.setTag(R.string.playing, true);
                }
                break;
            case R.id.fast_forward_fab:
                // Sends currentSong, which stays null until a non-empty queue update has arrived.
                bus.post(new RequestSkip(currentSong, RequestSkip.Type.Skip, RequestSkip.Source.Main_Player));
                break;
            default:
                break;
        }
    }

    private void setIsPlaying(boolean playing) {
        // The icon and the tag are updated together so that onClick's next toggle reads the state
        // the icon shows.
        if (isActive()) {
            if (playing) {
                playPauseFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_pause_white));
                playPauseFab.setTag(R.string.playing, true);

            } else {
                playPauseFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_play_white));
                playPauseFab.setTag(R.string.playing, false);
            }
        }
    }

    @Subscribe
    public void onVoted(VoteEvent vote) {
        // The event's downvote flag sets the tint directly; the next updateVoteDrawable call
        // recomputes it from the song's vote map.
        setVoted(vote.didDownvote());
    }

    private void setNowPlayingHidden() {
        noSongsLayout.setVisibility(View.VISIBLE);
        queueLayout.setVisibility(View.GONE);
        // The controls are hidden for everyone here, while setNowPlayingShowing brings play/pause
        // and skip back for the host only.
        fastForwardFab.setVisibility(View.GONE);
        thumbsDownFab.setVisibility(View.GONE);
        playPauseFab.setVisibility(View.GONE);
    }

    private void setNowPlayingShowing() {
        noSongsLayout.setVisibility(View.GONE);
        queueLayout.setVisibility(View.VISIBLE);
        thumbsDownFab.setVisibility(View.VISIBLE);
        if (QConstants.isHost(getActivity())) {
            fastForwardFab.setVisibility(View.VISIBLE);
            playPauseFab.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onRequestDeleteSong(final RequestDeleteSong requestDeleteSong) {
        // The snackbar stays until it is dismissed. UNDO posts RequestAddSong with the deleted
        // song and its original priority.
        Snackbar.make(fragmentRoot, "Deleted " + requestDeleteSong.getSong().getTitle(), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.light_blue_a400))
                .setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bus.post(new RequestAddSong(requestDeleteSong.getSong(), requestDeleteSong.getSong().getPriority(), RequestAddSong.Source.Undo));
                    }
                }).show();
    }

    private void showSignInSnackbar(boolean isHost) {

        // The flag is saved before the snackbar is shown, so it appears at most once for these
        // preferences, even if it is dismissed without a tap.
        if (!sharedPrefs.getBoolean("signInSnackbarShown", false)) {
            sharedPrefs.edit().putBoolean("signInSnackbarShown", true).apply();

            int snackBarMessage;
            if (isHost) {
                snackBarMessage = R.string.party_tutorial_host_login;
            } else {
                snackBarMessage = R.string.party_tutorial_guest_login;
            }

            Snackbar.make(fragmentRoot, snackBarMessage, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(getResources().getColor(R.color.light_blue_a400))
                    .setAction("SIGN IN", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isActive()) {
                                Intent accountManagement = new Intent(getActivity(), ManageAccountsActivity.class);
                                accountManagement.setAction("com.bribetor.android.action.ACTION_GUEST_SIGN_IN");
                                startActivity(accountManagement);
                                getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                            }
                        }
                    })
                    .show();

        }
    }

    /**
     * The first time, a tutorial snackbar appears whose GOT IT action then opens the sign-in
     * snackbar; after that, the sign-in snackbar is shown directly. Host and guest use separate
     * keys, so someone who has been both sees both tutorials.
     */
    private void addTutorialSnackBar(boolean isHost) {
        if (isHost) {
            if (!sharedPrefs.getBoolean("has_seen_host_queue_reorder", false)) {
                sharedPrefs.edit().putBoolean("has_seen_host_queue_reorder", true).apply();
                Snackbar.make(fragmentRoot, R.string.party_tutorial_host_queue_management, Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.light_blue_a400))
                        .setAction("GOT IT", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSignInSnackbar(true);
                            }
                        })
                        .show();
            } else {
                showSignInSnackbar(true);
            }
        } else {
            if (!sharedPrefs.getBoolean("has_seen_guest_queue_swipe", false)) {
                sharedPrefs.edit().putBoolean("has_seen_guest_queue_swipe", true).apply();
                Snackbar.make(fragmentRoot, R.string.party_tutorial_guest_message, Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.light_blue_a400))
                        .setAction("GOT IT", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSignInSnackbar(false);
                            }
                        })
                        .show();
            } else {
                showSignInSnackbar(false);
            }
        }
    }

    private boolean isActive() {
        // All four conditions are checked because the activity and its resources cannot be relied
        // on while the fragment is detached, being removed or not added.
        return isAdded() && !isDetached() && !isRemoving() && getActivity() != null;
    }

    /**
     * Replaces the loading overlay with the queue, once the current song's colours are settled.
     */
    private void hideQueueLoadingLayout() {
        if (queueLoadingLayout != null) {
            queueLoadingLayout.setVisibility(View.GONE);
        }
        queueLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Palette generates asynchronously, so the callback checks isActive before touching views.
     * Either branch sets the button colours, the progress bar tint and, on Lollipop and later, the
     * recents task colour, using the swatch colour or green as the fallback.
     */
    private void updateAccentColors(final Bitmap bitmap, final Song song) {
        nowPlayingImage.buildDrawingCache();
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onGenerated(Palette palette) {
                if (isActive()) {

                    // Prefer the dark vibrant swatch, fall back to the vibrant one
                    Palette.Swatch swatch = palette.getDarkVibrantSwatch();
                    if (swatch == null) {
                        swatch = palette.getVibrantSwatch();
                        QLog.d(getTag(), "Palette: Couldn't find a vibrant swatch, looking for dark vibrant swatch.");
                    }

                    if (swatch != null) {
                        animateColors(swatch.getRgb());

                        thumbsDownFabColor = swatch.getRgb();
                        // A multiply of 0x000000 on the RGB channels with an add of the swatch
                        // colour turns every drawable pixel's RGB into the swatch colour, which
                        // tints the bar solidly.
                        playbackProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, swatch.getRgb()));
                        playbackProgressBar.getProgressDrawable().setColorFilter(new LightingColorFilter(0xFF000000, swatch.getRgb()));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (getActionBar() != null) {
                                // The recents entry gets the action bar title, the white launcher
                                // icon and the accent colour.
                                ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(
                                        (String) getActionBar().getTitle(),
                                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_white),
                                        swatch.getRgb());

                                getActivity().setTaskDescription(tDesc);
                            }
                        }
                    } else {
                        QLog.d(getTag(), "Palette: Couldn't find ANY swatches, reverting to default accent color.");

                        animateColors(getResources().getColor(R.color.green_500));

                        thumbsDownFabColor = getResources().getColor(R.color.green_800);
                        playbackProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.green_500)));
                        playbackProgressBar.getProgressDrawable().setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.green_500)));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (getActionBar() != null) {
                                ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(
                                        (String) getActionBar().getTitle(),
                                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_white),
                                        getResources().getColor(R.color.green_500));

                                getActivity().setTaskDescription(tDesc);
                            }
                        }
                    }
                    // The vote state is refreshed after thumbsDownFabColor changes, so a voted
                    // tint is darkened from the new base colour.
                    updateVoteDrawable(song);
                    hideQueueLoadingLayout();
                }
            }
        });
    }

    private void animateColors(int endColor) {
        // The animation starts from the text's current colour, so each new song's accent blends
        // from the previous one.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), upNextText.getCurrentTextColor(), endColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Rebuilt from the animated value on every frame and shared by all three buttons.
            ColorStateList colorStateList;

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                colorStateList = ColorStateList.valueOf((Integer) animator.getAnimatedValue());

                upNextText.setTextColor((Integer) animator.getAnimatedValue());

                thumbsDownFab.setBackgroundTintList(colorStateList);
                fastForwardFab.setBackgroundTintList(colorStateList);
                playPauseFab.setBackgroundTintList(colorStateList);
            }
        });
        colorAnimation.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the three buttons fade to fully opaque; if they are already opaque,
                // nothing visible changes.
                thumbsDownFab.animate().alpha(1).start();
                fastForwardFab.animate().alpha(1).start();
                playPauseFab.animate().alpha(1).start();
            }
        });
        colorAnimation.start();
    }

    private ActionBar getActionBar() {
        // This cast is why the fragment only works inside a PartyActivity.
        return ((PartyActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Receives album art from Picasso. It shows the bitmap and then passes it, with the song set
     * before the load, to updateAccentColors.
     */
    private class AlbumTarget extends SimpleTarget {

        public Song song;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

            try {
                // Display failures, including out-of-memory, are swallowed so that colour
                // extraction still runs on the loaded bitmap.
                nowPlayingImage.setImageBitmap(bitmap);
            } catch (Exception | OutOfMemoryError ignored) {}

            updateAccentColors(bitmap, song);
        }
    }
}
