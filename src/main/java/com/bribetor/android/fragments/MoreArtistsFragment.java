/*
 * Shows artists handed over as a JSON array string in the fragment arguments, as a grid of cards
 * with name and rounded photo. onCreate parses the array, and onCreateView inflates the layout and
 * passes each parsed artist to addArtist. addArtist builds a card, sizes its photo from the screen
 * width and appends it to the grid. Tapping a card places an artist detail fragment, carrying that
 * artist, over this one; touching the scroll area hides the soft keyboard.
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
import com.bribetor.android.data.Artist;
import com.bribetor.android.transform.RoundedTransformationTop;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreArtistsFragment extends Fragment {
	private static final String TAG = "ArtistsFragment";
	
	/**
	 * Number of cards appended so far; its parity decides whether the next card gets a left or a
	 * right margin.
	 */
	private int numArtists = 0;
	private GridLayout searchArtistsGrid;
	/**
	 * Saved in onCreateView for use by addArtist, so cards can only be built after the view has
	 * been created.
	 */
	private LayoutInflater layoutInflater;
	private RoundedTransformationTop roundedTransformationTop;
	private JSONArray artistsResult;
	
	static MoreArtistsFragment newInstance(JSONArray artists) {
		MoreArtistsFragment maf = new MoreArtistsFragment();
		
		Bundle args = new Bundle();
		// Stored as the array's string form because a Bundle has no slot for a JSONArray; onCreate
		// turns it back into an array.
		args.putString("artists", artists.toString());
		maf.setArguments(args);
		
		return maf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// On a parse failure artistsResult stays null, and the grid is left empty.
			artistsResult = new JSONArray(getArguments().getString("artists"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutInflater = inflater;
		
		// Inflate the layout for this fragment
		View rootView = layoutInflater.inflate(R.layout.fragment_more_artists,
				container, false);
		
		searchArtistsGrid = (GridLayout) rootView.findViewById(R.id.search_artists_grid);
		
		// Radius is 2dp in pixels, for example 6 px at density 3, and is reused for every photo.
		roundedTransformationTop = new RoundedTransformationTop(
				(int) (2. * getResources().getDisplayMetrics().density));
		
		ScrollView mainScrollView = (ScrollView) rootView.findViewById(R.id.main_scroll_view);
		mainScrollView.setOnTouchListener(new OnTouchListener() {
	    	// Setting on Touch Listener for handling the touch inside ScrollView
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        // Hide the soft keyboard
	        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        	
	        	// Update the search back pressed state of the party activity
	        	((PartyActivity) getActivity()).setSearchBackPressedOnce(true);
	        	// False keeps the touch unconsumed so scrolling still works after the keyboard is
	        	// hidden.
	        	return false;
	        }
	    });
		
		if (artistsResult != null) {
			for (int i = 0; i < artistsResult.length(); i++) {
				try {
					// A bad entry only logs its exception; the loop carries on with the next
					// artist.
					addArtist(Artist.fromJSONObject(artistsResult.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return rootView;
	}
	
	public void addArtist(final Artist artist) {
		final View artistView = layoutInflater.inflate(R.layout.artist_list_item,
				null);
		TextView artistName = (TextView) artistView.findViewById(R.id.artist_text);
		final ImageView artistImage = (ImageView) artistView.findViewById(R.id.artist_photo);
		
		artistName.setText(artist.artistName);
		// The photo is fetched asynchronously by Ion, and the shared transformation rounds it.
		Ion.with(artistImage)
		  .transform(roundedTransformationTop)
		  .load(artist.artistArtUrl);
		
		artistView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch to the artist detail fragment on top
				ArtistDetailFragment artistDetailFragment = new ArtistDetailFragment();
				// Add bundle arguments to the fragment
				Bundle args = new Bundle();
				// The whole Artist object goes into the detail fragment's arguments as a
				// Serializable.
				args.putSerializable("artist", artist);
				artistDetailFragment.setArguments(args);
	    		// Switch the fragments
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(R.id.fragment_container, artistDetailFragment, "ArtistDetailFragment");
				transaction.hide(MoreArtistsFragment.this);
				transaction.show(artistDetailFragment);
				// Back pops this transaction, removing the detail fragment and making this grid
				// visible again.
				transaction.addToBackStack(null);
				transaction.commit();
				// Applies the commit now rather than waiting for the main loop.
				getFragmentManager().executePendingTransactions();
			}
		});

		getActivity().runOnUiThread(new Runnable() {
			// Stuff that updates the UI
			public void run() {
				// At 1080 px wide and density 3 this is 540 - 36 = 504 px; integer division halves
				// the width before the 12dp is subtracted.
				int imageWidth = (int) ((float) (getResources().getDisplayMetrics().widthPixels / 2) - 12.f * getResources().getDisplayMetrics().density);
				// Photos are half as tall as they are wide, for example 504 by 252 px.
				int imageHeight = imageWidth/2;
				LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(imageWidth, imageHeight);
				artistImage.setLayoutParams(imageLP);
				
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams();				
				// Index 0, 2, ... takes a 4dp right margin and index 1, 3, ... a 4dp left margin,
				// so each even-odd pair sits 8dp apart.
				if (numArtists % 2 == 0) {
					lp.rightMargin = (int) (getResources().getDisplayMetrics().density * 4);
				}
				else {
					lp.leftMargin = (int) (getResources().getDisplayMetrics().density * 4);
				}
				lp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
				artistView.setLayoutParams(lp);
				searchArtistsGrid.addView(artistView);
			}
		});
		
		// Read inside the runnable, which runs immediately on the UI thread, so the card uses its
		// index before this increment.
		numArtists += 1;
	}
}
