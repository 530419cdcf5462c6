/*
 * Shows albums handed over as a JSON array string in the fragment arguments, as a grid of cards
 * with artist, title and rounded cover art. newInstance stores the array and onCreate parses it
 * back. onCreateView inflates the layout and passes each parsed album to addAlbum, which builds a
 * card, sizes it from the screen width and appends it to the grid. Tapping a card stacks an album
 * detail fragment over this one, and touching the scroll area hides the soft keyboard.
 */
package com.bribetor.android.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.R;
import com.bribetor.android.activities.PartyActivity;
import com.bribetor.android.data.Album;
import com.bribetor.android.transform.RoundedTransformationTop;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreAlbumsFragment extends Fragment {
	private static final String TAG = "AlbumsFragment";
	
	/**
	 * Count of cards added so far; its parity picks which side of the next card gets the spacing
	 * margin.
	 */
	private int numAlbums = 0;
	private GridLayout searchAlbumsGrid;
	/**
	 * Kept from onCreateView so addAlbum can inflate cards, which means addAlbum depends on
	 * onCreateView having run first.
	 */
	private LayoutInflater layoutInflater;
	private RoundedTransformationTop roundedTransformationTop;
	private JSONArray albumsResult;
	
	static MoreAlbumsFragment newInstance(JSONArray albums) {
		MoreAlbumsFragment maf = new MoreAlbumsFragment();
		
		Bundle args = new Bundle();
		// A Bundle cannot hold a JSONArray directly, so the array travels as its string form and
		// onCreate parses it back.
		args.putString("albums", albums.toString());
		maf.setArguments(args);
		
		return maf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the string fails to parse, albumsResult stays null and onCreateView adds no cards.
		try {
			albumsResult = new JSONArray(getArguments().getString("albums"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutInflater = inflater;
		
		// Inflate the layout for this fragment
		View rootView = layoutInflater.inflate(R.layout.fragment_more_albums,
				container, false);
		
		searchAlbumsGrid = (GridLayout) rootView.findViewById(R.id.search_albums_grid);
		
		// Corner radius is 2dp converted to pixels, for example 6 px at density 3; one instance is
		// shared by every card's image load.
		roundedTransformationTop = new RoundedTransformationTop(
				(int) (2. * getResources().getDisplayMetrics().density));
		
		ScrollView mainScrollView = (ScrollView) rootView.findViewById(R.id.main_scroll_view);
		mainScrollView.setOnTouchListener(new OnTouchListener() {
	    	// Setting on Touch Listener for handling the touch inside ScrollView
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        // Hide the soft keyboard
	        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	// This runs on every touch event, not just the first press, so the keyboard is
	        	// hidden and the flag is set repeatedly while dragging.
	        	mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        	
	        	// Update the search back pressed state of the party activity
	        	((PartyActivity) getActivity()).setSearchBackPressedOnce(true);
	        	// Returning false leaves the event unconsumed, so the ScrollView still scrolls.
	        	return false;
	        }
	    });
		
		if (albumsResult != null) {
			for (int i = 0; i < albumsResult.length(); i++) {
				try {
					// A malformed entry is logged and skipped, and the remaining albums are still
					// added.
					addAlbum(Album.fromJSONObject(albumsResult.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return rootView;
	}
	
	public void addAlbum(final Album album) {
		// Inflated without a parent, so the XML root's layout params are not applied; they are set
		// explicitly below.
		final View albumView = layoutInflater.inflate(R.layout.album_list_item,
				null);
		TextView artistName = (TextView) albumView.findViewById(R.id.album_artist_text);
		TextView albumTitle = (TextView) albumView.findViewById(R.id.album_name_text);
		final ImageView albumArt = (ImageView) albumView.findViewById(R.id.album_art);
		
		artistName.setText(album.albumArtist);
		albumTitle.setText(album.albumName);
		// Ion loads the cover into the view asynchronously and rounds it with the shared
		// transformation.
		Ion.with(albumArt)
		  .transform(roundedTransformationTop)
		  .load(album.albumArtUrl);
		
		albumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch to the album detail fragment on top
           		AlbumDetailFragment albumDetailFragment = AlbumDetailFragment.newInstance(album);
    			FragmentTransaction transaction = getFragmentManager().beginTransaction();
    			transaction.add(R.id.fragment_container, albumDetailFragment, "AlbumDetailFragment");
    			transaction.hide(MoreAlbumsFragment.this);
    			transaction.show(albumDetailFragment);
    			// Because of the back stack entry, Back reverses the add and hide, removing the
    			// detail fragment and showing this grid again.
    			transaction.addToBackStack(null);
    			transaction.commit();
    			// Forces the commit to take effect immediately instead of on a later main-loop
    			// pass.
    			getFragmentManager().executePendingTransactions();
			}
		});

		// When called on the UI thread this runs at once, so numAlbums still holds this card's
		// index when read inside.
		getActivity().runOnUiThread(new Runnable() {
			// Stuff that updates the UI
			public void run() {
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
				// Half the screen width minus 12dp, in pixels. At 1080 px and density 3 this is
				// 540 - 36 = 504, and the cover below becomes a 504 by 504 square.
				lp.width = (int) ((float) (getResources().getDisplayMetrics().widthPixels / 2) - 12.f * getResources().getDisplayMetrics().density);
				LinearLayout.LayoutParams albumArtLP = new LinearLayout.LayoutParams(lp.width, lp.width);
				
				// Even indexes (0, 2, ...) get a 4dp right margin and odd ones a 4dp left margin,
				// leaving an 8dp gap between each even card and the odd card after it.
				if (numAlbums % 2 == 0) {
					lp.rightMargin = (int) (getResources().getDisplayMetrics().density * 4);
				}
				else {
					lp.leftMargin = (int) (getResources().getDisplayMetrics().density * 4);
				}
				lp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
				albumArt.setLayoutParams(albumArtLP);
				albumView.setLayoutParams(lp);
				searchAlbumsGrid.addView(albumView);
			}
		});
		
		// Incremented after posting, so the next card takes the opposite margin side.
		numAlbums += 1;
	}
}
