/*
 * Lists every album passed in its arguments as cards in a scrollable grid, under an action bar
 * titled with the given query and subtitled "Albums". onCreateView reads the arguments, inflates
 * and binds the layout, adds one card per album and sets the title. onResume then makes the bars
 * fully opaque. Nothing is fetched or cached, so each view creation rebuilds the grid from the
 * arguments.
 */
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
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.interfaces.BrowseInterface;
import com.bribetor.android.views.content.AlbumCardView;

import java.util.List;

public class MoreAlbumsFragment
        extends Fragment {

    private static final String TAG = "AlbumsFragment";

    @BindView(R.id.search_albums_grid)
    GridLayout searchAlbumsGrid;

    @BindView(R.id.main_scroll_view)
    ScrollView mainScrollView;

    private String query;
    private List<Album> albumsResult;
    private String mService;

    private LayoutInflater layoutInflater;

    private View rootView;

    /**
     * The extras are kept via setArguments and read into fields in onCreateView, so they survive
     * the system recreating the fragment.
     */
    public static MoreAlbumsFragment newInstance(Bundle extras) {
        MoreAlbumsFragment maf = new MoreAlbumsFragment();
        maf.setArguments(extras);
        return maf;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bars are set to full opacity, 255, every time this screen resumes.
        if (isActive()) {
            ((BrowseInterface) getActivity()).setActionBarOpacity(255);
            ((BrowseInterface) getActivity()).setStatusBarOpacity(255);
        }

        // rootView is assigned in onCreateView, which the fragment lifecycle runs before onResume.
        rootView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        // The arguments are read on each onCreateView, so a rebuilt view shows the same albums.
        // The "albums" entry is cast unchecked to List<Album>.
        query = getArguments().getString("query");
        albumsResult = (List<Album>) getArguments().getSerializable("albums");
        mService = getArguments().getString("service");

        rootView = layoutInflater.inflate(R.layout.fragment_more_albums, container, false);

        ButterKnife.bind(this, rootView);

        // Touching the list hides the soft keyboard. Returning false lets the scroll view still
        // handle the touch.
        mainScrollView.setOnTouchListener(new View.OnTouchListener() {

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

        if (albumsResult != null) {

            // Every album is added, with no cap; a null list leaves the grid empty.
            for (Album album : albumsResult) {
                View albumView =
                        new AlbumCardView(getActivity())
                                .create(
                                        album,
                                        mService);
                searchAlbumsGrid.addView(albumView);
            }

        }

        // Without a query, the action bar keeps whatever title and subtitle it already had.
        if (query != null && getActionBar() != null) {

            QLog.d(TAG, "query: " + query);

            getActionBar().setTitle(query);
            getActionBar().setSubtitle("Albums");
            getActionBar().setDisplayShowTitleEnabled(true);

        }


        return rootView;
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isActive() {
        return isAdded() && !isDetached() && !isRemoving() && getActivity() != null;
    }


}
