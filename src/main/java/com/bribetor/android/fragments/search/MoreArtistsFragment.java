package com.bribetor.android.fragments.search;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.content.ArtistCardView;

import java.util.List;

/**
 * Shows the full list of artist results for a search query as a grid of cards.
 */
public class MoreArtistsFragment extends Fragment {
    private static final String TAG = "ArtistsFragment";

    @BindView(R.id.search_artists_grid)
    GridLayout searchArtistsGrid;

    @BindView(R.id.main_scroll_view)
    ScrollView mainScrollView;

    private List<Artist> artistsResult;

    private String mService;

    private String query;


    /**
     * Keeps the "artists", "service" and "query" extras as arguments, read into fields in onCreate.
     * A missing "artists" entry leaves the list null and the grid empty.
     */
    public static MoreArtistsFragment newInstance(Bundle extras) {
        MoreArtistsFragment maf = new MoreArtistsFragment();
        maf.setArguments(extras);
        return maf;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 255 is the top of the 0–255 alpha range, so both bars are drawn fully opaque on this
        // screen.
        if(isActive()) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(255);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(255);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        artistsResult = (List<Artist>) getArguments().getSerializable("artists");
        mService = getArguments().getString("service");
        query = getArguments().getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_more_artists, container, false);
        ButterKnife.bind(this, rootView);

        // Hide the soft keyboard when the user touches the results
        mainScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches can arrive after the fragment leaves its activity. getActivity() would
                // then be null, so the keyboard is hidden only while the fragment is active.
                if(isActive()) {
                    InputMethodManager mgr = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
                return false;
            }
        });

        if(artistsResult != null) {
            for (Artist artist : artistsResult) {
                // Every card gets the same service string passed in through the extras.
                ArtistCardView artistView = new ArtistCardView(getActivity()).create(artist, mService);
                searchArtistsGrid.addView(artistView);
            }
        }

        // The title is set only when there is a query and the activity has a support action bar.
        // The subtitle is a fixed label. Set with each new view, so it comes back with this screen.
        if(query != null && getActionBar() != null){
            getActionBar().setTitle(query);
            getActionBar().setSubtitle("Artists");
            getActionBar().setDisplayShowTitleEnabled(true);
        }

        return rootView;
    }

    /**
     * Assumes the host is an AppCompatActivity. Otherwise this throws ClassCastException.
     */
    public ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }


    /**
     * True only while the fragment is added, not detached, not being removed, and still has an
     * activity.
     */
    public boolean isActive(){
        return (!(!isAdded() || isDetached() || isRemoving() || getActivity() == null));
    }

}
