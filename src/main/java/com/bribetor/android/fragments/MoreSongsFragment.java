/*
 * Shows a list of songs passed in as a JSON array string. onCreate parses the array and wraps it
 * in a SongsAdapter, and onCreateView attaches that adapter to the list view. Touching the list
 * hides the soft keyboard and sets a flag on the host activity.
 */
package com.bribetor.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.bribetor.android.R;
import com.bribetor.android.activities.PartyActivity;
import com.bribetor.android.data.SongsAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreSongsFragment extends Fragment {
	private static final String TAG = "SongsFragment";
	
	private SongsAdapter mSongsAdapter;
	
	static MoreSongsFragment newInstance(JSONArray songs) {
		MoreSongsFragment msf = new MoreSongsFragment();
		
		Bundle args = new Bundle();
		// A Bundle cannot carry a JSONArray itself, so its string form is stored and parsed back
		// in onCreate.
		args.putString("songs", songs.toString());
		msf.setArguments(args);
		
		return msf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			JSONArray songJson = new JSONArray(getArguments().getString("songs"));
			// The adapter is built in onCreate, before the list view exists; on a parse error it
			// stays null.
			mSongsAdapter = new SongsAdapter(getActivity(), songJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_more_songs, container,
				false);
		
		ListView songsList = (ListView) rootView.findViewById(R.id.more_songs_listview);
		songsList.setOnTouchListener(new OnTouchListener() {
	    	// Setting on Touch Listener for handling the touch inside the ListView
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        // Hide the soft keyboard
	        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	// Runs for every touch event on the list, so the keyboard is hidden as soon as the
	        	// user starts scrolling.
	        	mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        	
	        	// Update the search back pressed state of the party activity
	        	((PartyActivity) getActivity()).setSearchBackPressedOnce(true);
	        	// Returning false lets the ListView keep handling the touch for scrolling and item
	        	// taps.
	        	return false;
	        }
	    });
		// If parsing failed, the adapter is null and the list shows no rows.
		songsList.setAdapter(mSongsAdapter);

		return rootView;
	}
}
