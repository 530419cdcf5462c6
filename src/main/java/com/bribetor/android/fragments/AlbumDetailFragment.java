/*
 * Shows one album's details and its track list, with an add button on each track that sends the
 * track to the queue. onCreate reads the Album stored by newInstance, registers this fragment as a
 * message listener on the application object and sends a "get-album" request keyed by albumId.
 * onCreateView fills the header from that Album and stores the inflater and list layout that the
 * row builders need. When an "album-result" message arrives, messageReceived builds rows with
 * addSingleSong for one song or addSong for several; these replace the loading wheel and count
 * rows in numSongs. onDetach removes the listener again.
 */
package com.bribetor.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.activities.PartyActivity;
import com.bribetor.android.data.Album;
import com.bribetor.android.data.QueueAdapter;
import com.bribetor.android.data.Song;
import com.bribetor.android.interfaces.QCastMessageListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailFragment extends Fragment implements QCastMessageListener {
	
	private ImageView albumArt;
	private TextView albumName;
	private TextView albumArtist;
	
	private LinearLayout songsListLayout;
	
	private ProgressBar songsLoadingWheel;
	
	/**
	 * Number of rows added so far; in addSong, zero marks the first row, which removes the loading
	 * wheel and selects the top background.
	 */
	private int numSongs = 0;
	
	private Album album;
	
	private LayoutInflater layoutInflater;
	
	/**
	 * The album goes into the argument bundle under "album", the key onCreate reads it back from;
	 * the Album must therefore be Serializable.
	 */
	static AlbumDetailFragment newInstance(Album album) {
		AlbumDetailFragment adf = new AlbumDetailFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("album", album);
		adf.setArguments(args);
		
		return adf;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with addMessageListener in onCreate, so the application stops delivering messages
		// to a fragment that is no longer attached.
		QCastApplication.get(getActivity()).removeQCastListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		album = (Album) getArguments().getSerializable("album");
		// The listener is registered before the request is sent, so the "album-result" reply can
		// reach messageReceived.
		QCastApplication.get(getActivity()).addMessageListener(this);
		
		JSONObject json = new JSONObject();
		try {
			json.put("action", "get-album");
			json.put("albumId", album.albumId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		QCastApplication.get(getActivity()).sendMessage(json);
	}
	
	public void addSong(Song s) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		View rootView = layoutInflater.inflate(R.layout.fragment_album_detail, container, false);
		albumArt = (ImageView) rootView.findViewById(R.id.album_art);
		// The art is made square at the screen width in pixels, e.g. 1080 x 1080 on a display 1080
		// pixels wide.
		albumArt.setLayoutParams(new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().widthPixels));
		albumName = (TextView) rootView.findViewById(R.id.album_name_text);
		albumArtist = (TextView) rootView.findViewById(R.id.album_artist_text);
		songsListLayout = (LinearLayout) rootView.findViewById(R.id.song_list_layout);
		songsLoadingWheel = (ProgressBar) rootView.findViewById(R.id.songsLoadingWheel);
		// Touching the list hides the soft keyboard and sets a flag on the host, which must be a
		// PartyActivity or the cast throws; returning false leaves the touch to the list's other
		// handling.
		songsListLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				((PartyActivity) getActivity()).setSearchBackPressedOnce(true);
				return false;
			}
		});
		Ion.with(albumArt).load(album.albumArtUrl);
		albumName.setText(album.albumName);
		albumArtist.setText(album.albumArtist);
		
		return rootView;
	}

	/**
	 * Appends one row of a multi-song result; totalNumSongs is the size of the whole result, and
	 * numSongs is this row's index.
	 */
	public void addSong(final Song s, int totalNumSongs) {
		if (numSongs == 0) {
			songsListLayout.removeView(songsLoadingWheel);
		}
		// The row is inflated with no parent and is attached to the list by addView at the end.
		View songView = layoutInflater.inflate(R.layout.album_song_list_item, null);
		
		ImageView addButton = (ImageView) songView.findViewById(R.id.add_button);
		TextView songName = (TextView) songView.findViewById(R.id.list_song_name);
		
		songName.setText(s.title);
		
		// A song already in the queue gets a tick with no background and no click handler, so this
		// row cannot add it again.
		if (QueueAdapter.containsSongId(s.songid)) {
			addButton.setImageResource(R.drawable.ic_action_tick);
			addButton.setBackgroundResource(0);
			addButton.setOnClickListener(null);
		} else {
			addButton.setImageResource(R.drawable.ic_action_add);
			if (numSongs == 0) {
				addButton.setBackgroundResource(R.drawable.add_button_background_top);
			} else if (numSongs < totalNumSongs - 1) {
				addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
			} else {
				addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
			}
			
			addButton.setBackgroundResource(R.drawable.add_button_background_single);
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click sends the song's JSON with action "add", then switches the button to
					// the same tick state as a queued song and drops the listener, so a second tap
					// sends nothing.
					JSONObject json = s.toJSONObject();
					try {
						json.put("action", "add");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					QCastApplication.get(getActivity()).sendMessage(json);
					((ImageView) v).setImageResource(R.drawable.ic_action_tick);
					v.setBackgroundResource(0);
					v.setOnClickListener(null);
				}
				
			});
		}
		songsListLayout.addView(songView);
		numSongs++;
	}
	
	/**
	 * Builds the only row of a one-song result: it removes the wheel unconditionally and uses the
	 * single-row background.
	 */
	public void addSingleSong(final Song s) {
	
		songsListLayout.removeView(songsLoadingWheel);
		
		View songView = layoutInflater.inflate(R.layout.album_song_list_item, null);
		
		ImageView addButton = (ImageView) songView.findViewById(R.id.add_button);
		TextView songName = (TextView) songView.findViewById(R.id.list_song_name);
		
		songName.setText(s.title);
		
		if (QueueAdapter.containsSongId(s.songid)) {
			addButton.setImageResource(R.drawable.ic_action_tick);
			addButton.setBackgroundResource(0);
			addButton.setOnClickListener(null);
		} else {
			addButton.setImageResource(R.drawable.ic_action_add);
			addButton.setBackgroundResource(R.drawable.add_button_background_single);
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					JSONObject json = s.toJSONObject();
					try {
						json.put("action", "add");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					QCastApplication.get(getActivity()).sendMessage(json);
					((ImageView) v).setImageResource(R.drawable.ic_action_tick);
					v.setBackgroundResource(0);
					v.setOnClickListener(null);
				}
				
			});
		}
		songsListLayout.addView(songView);
		numSongs++;
	}

	@Override
	public void messageReceived(String type, JSONObject json) {
		try {
			// Other message types are ignored, and an empty "songs" array adds no rows, so the
			// loading wheel stays.
			if (type.equalsIgnoreCase("album-result")) {
				JSONArray songsResult = json.getJSONArray("songs");
				// Example: one song goes to addSingleSong, while three songs call addSong three
				// times with a total of 3.
				if (songsResult.length() == 1) {
					addSingleSong(Song.fromJSONObject(songsResult.getJSONObject(0)));
				}
				if (songsResult.length() > 1) {
					for (int i = 0; i < songsResult.length(); i++) {
						addSong(Song.fromJSONObject(songsResult.getJSONObject(i)), songsResult.length());
					}
				}
			}
		} catch (JSONException ex) {
			// A malformed result stops the loop; rows already added stay in the list.
			ex.printStackTrace();
		}
	}
	
	
}
