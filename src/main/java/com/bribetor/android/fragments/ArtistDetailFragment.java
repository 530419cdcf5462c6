/*
 * Shows an artist page: a header photo and name, up to five songs as rows with add buttons, and up
 * to four album tiles, with "MORE" buttons that open longer lists. onCreate builds four
 * corner-rounding transforms, reads the Artist stored by newInstance, registers as a message
 * listener and sends a "get-artist" request; onCreateView fills the header and stores the views
 * and inflater. messageReceived handles the "artist-result" reply by feeding addSong and addAlbum,
 * which use numSongs and numAlbums to choose row shapes and tile margins. Tapping an album or a
 * MORE button adds another fragment to R.id.fragment_container, hides this one, and records the
 * change on the back stack. onDetach removes the listener.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.activities.PartyActivity;
import com.bribetor.android.data.Album;
import com.bribetor.android.data.Artist;
import com.bribetor.android.data.QueueAdapter;
import com.bribetor.android.data.Song;
import com.bribetor.android.interfaces.QCastMessageListener;
import com.bribetor.android.transform.RoundedTransformationBottomLeft;
import com.bribetor.android.transform.RoundedTransformationLeft;
import com.bribetor.android.transform.RoundedTransformationTop;
import com.bribetor.android.transform.RoundedTransformationTopLeft;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistDetailFragment extends Fragment implements QCastMessageListener {
	private ImageView artistPhoto;
	private TextView artistName;
	
	private GridLayout searchAlbumsGrid;
	private LinearLayout searchSongsList;
	
	private TextView songsMoreButton;
	private TextView albumsMoreButton;
	
	private ProgressBar songsLoadingWheel;
	private ProgressBar albumsLoadingWheel;
	
	/**
	 * Items added so far: addSong compares numSongs with totalNum to choose a row shape, and
	 * addAlbum uses the parity of numAlbums to choose a side margin.
	 */
	private int numAlbums = 0;
	private int numSongs = 0;
	
	private Artist artist;
	
	/**
	 * Built once in onCreate and reused for every image load that needs rounded corners.
	 */
	private RoundedTransformationTop roundedTransformationTop;
	private RoundedTransformationTopLeft roundedTransformationTopLeft;
	private RoundedTransformationBottomLeft roundedTransformationBottomLeft;
	private RoundedTransformationLeft roundedTransformationLeft;
	
	private LayoutInflater layoutInflater;
	
	static ArtistDetailFragment newInstance(Artist artist) {
		ArtistDetailFragment adf = new ArtistDetailFragment();
		
		Bundle args = new Bundle();
		// Stored under "artist", the key onCreate reads back; the Artist must be Serializable.
		args.putSerializable("artist", artist);
		adf.setArguments(args);
		
		return adf;
	}
	
	public static final String TAG = "ArtistDetailFragment";
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
		QCastApplication.get(getActivity()).removeQCastListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The corner radius is 2 dp converted to pixels and truncated, e.g. density 2.625 gives
		// (int) 5.25 = 5 px.
		roundedTransformationTop = new RoundedTransformationTop(
				(int) (2 * getResources().getDisplayMetrics().density));
		
		roundedTransformationTopLeft = new RoundedTransformationTopLeft(
				(int) (2 * getResources().getDisplayMetrics().density));
		
		roundedTransformationBottomLeft= new RoundedTransformationBottomLeft(
				(int) (2 * getResources().getDisplayMetrics().density));
		
		roundedTransformationLeft = new RoundedTransformationLeft(
				(int) (2 * getResources().getDisplayMetrics().density));
		
		artist = (Artist) getArguments().getSerializable("artist");
		// The listener is registered before the request goes out, so the "artist-result" reply can
		// reach messageReceived.
		QCastApplication.get(getActivity()).addMessageListener(this);
		
		JSONObject json = new JSONObject();
		try {
			json.put("action", "get-artist");
			json.put("artistId", artist.artistId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		QCastApplication.get(getActivity()).sendMessage(json);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		layoutInflater = inflater;
		View rootView = layoutInflater.inflate(R.layout.fragment_artist_detail, container, false);
		searchSongsList = (LinearLayout) rootView.findViewById(R.id.search_songs_list);
		searchAlbumsGrid = (GridLayout) rootView.findViewById(R.id.search_albums_grid);
		artistPhoto = (ImageView) rootView.findViewById(R.id.artist_photo);
		artistName = (TextView) rootView.findViewById(R.id.artist_name);
		songsMoreButton = (TextView) rootView.findViewById(R.id.songs_more_button);
		albumsMoreButton = (TextView) rootView.findViewById(R.id.albums_more_button);
		// The photo spans the screen width and is half as tall, e.g. 1080 x 540 pixels.
		FrameLayout.LayoutParams artistImageParams = new FrameLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels, 
				getResources().getDisplayMetrics().widthPixels / 2);
		artistPhoto.setLayoutParams(artistImageParams);
		
		songsLoadingWheel = (ProgressBar) rootView.findViewById(R.id.songsLoadingWheel);
		albumsLoadingWheel = (ProgressBar) rootView.findViewById(R.id.albumsLoadingWheel);
		
		ScrollView mainScrollView = (ScrollView) rootView.findViewById(R.id.main_scroll_view);
		// Any touch on the scroll view hides the keyboard and sets the PartyActivity flag;
		// returning false lets scrolling continue.
		mainScrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				((PartyActivity) getActivity()).setSearchBackPressedOnce(true);
				return false;
			}
		});
		
		Ion.with(artistPhoto).load(artist.artistArtUrl);
		artistName.setText(artist.artistName);
		
		return rootView;
	}

	@Override
	public void messageReceived(String type, JSONObject json) {
		try {
			// Songs and albums come from the same reply; if reading "albums" throws, the song rows
			// already added remain and the exception is only printed.
			if (type.equalsIgnoreCase("artist-result")) {
				final JSONArray songsResult = json.getJSONArray("songs");
				if (songsResult.length() > 0) {
					// Only the first five songs are shown, and totalNum is the number of rows shown,
					// so the fifth row gets the bottom shape.
					for (int i = 0; i < Math.min(5, songsResult.length()); i++) {
						addSong(Song.fromJSONObject(songsResult.getJSONObject(i)), Math.min(5, songsResult.length()));
					}
					if (songsResult.length() > 5) {
						songsMoreButton.setVisibility(View.VISIBLE);
						// The label shows how many songs are hidden: 8 songs give five rows and "3
						// MORE".
						songsMoreButton.setText((songsResult.length() - 5) + " MORE");
						songsMoreButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								MoreSongsFragment moreSongsFragment = new MoreSongsFragment();
								Bundle args = new Bundle();
								// MoreSongsFragment receives the whole array, including the five
								// songs already shown, as a JSON string under "songs".
								args.putString("songs", songsResult.toString());
								moreSongsFragment.setArguments(args);
								// The new fragment is added over this one rather than replacing
								// it, so this fragment stays attached with its views and listener;
								// the back stack entry lets Back undo both the add and the hide,
								// and executePendingTransactions runs the transaction at once.
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.add(R.id.fragment_container, moreSongsFragment, "SearchFragment");
								transaction.hide(ArtistDetailFragment.this);
								transaction.show(moreSongsFragment);
								transaction.addToBackStack(null);
								transaction.commit();
								getFragmentManager().executePendingTransactions();
							}
						});
					}
				}
				final JSONArray albumsResult = json.getJSONArray("albums");
				if (albumsResult.length() > 0) {
					// At most four album tiles are shown: 6 albums give four tiles and "2 MORE".
					for (int i = 0; i < Math.min(4, albumsResult.length()); i++) {
						addAlbum(Album.fromJSONObject(albumsResult.getJSONObject(i)));
					}
					if (albumsResult.length() > 4) {
						albumsMoreButton.setVisibility(View.VISIBLE);
						albumsMoreButton.setText((albumsResult.length() - 4) + " MORE");
						albumsMoreButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								MoreAlbumsFragment moreAlbumsFragment = new MoreAlbumsFragment();
								Bundle args = new Bundle();
								// MoreAlbumsFragment receives the full album array as a JSON
								// string under "albums".
								args.putString("albums", albumsResult.toString());
								moreAlbumsFragment.setArguments(args);
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.add(R.id.fragment_container, moreAlbumsFragment, "AlbumsFragment");
								transaction.hide(ArtistDetailFragment.this);
								transaction.show(moreAlbumsFragment);
								transaction.addToBackStack(null);
								transaction.commit();
								getFragmentManager().executePendingTransactions();
							}
						});
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * totalNum is the number of rows in this batch; numSongs is the index of the row being added.
	 */
	public void addSong(final Song song, int totalNum) {
		// Only the first row finds the wheel visible and hides it.
		if (songsLoadingWheel.getVisibility() == View.VISIBLE) {
			songsLoadingWheel.setVisibility(View.GONE);
		}
		View songView = layoutInflater.inflate(R.layout.song_list_item, null);
		
		TextView songName = (TextView) songView.findViewById(R.id.list_song_name);
		TextView songArtist = (TextView) songView.findViewById(R.id.list_artist_name);
		ImageView albumImage = (ImageView) songView.findViewById(R.id.album_image);
		ImageView addButton = (ImageView) songView.findViewById(R.id.add_button);
		
		songName.setText(song.title);
		songArtist.setText(song.artist);
		
		// A single song has both left corners of the art rounded, the first of several only the
		// top-left one.
		if (totalNum == 1 && numSongs == 0) {
			Ion.with(albumImage).transform(roundedTransformationLeft).load(song.albumArtUrl);
		} else if (numSongs == 0) {
			Ion.with(albumImage).transform(roundedTransformationTopLeft).load(song.albumArtUrl);
		} else if (numSongs == totalNum - 1) {
			Ion.with(albumImage).transform(roundedTransformationBottomLeft).load(song.albumArtUrl);
		} else {
			Ion.with(albumImage).load(song.albumArtUrl);
		}
		
		if (QueueAdapter.containsSongId(song.songid)) {
			addButton.setImageResource(R.drawable.ic_action_tick);
			addButton.setBackgroundResource(0);
			addButton.setOnClickListener(null);
		} else {
			// The button background follows the same position rules as the art: single, top,
			// bottom, or the plain middle background.
			if (totalNum == 1 && numSongs == 0) {
				addButton.setBackgroundResource(R.drawable.add_button_background_single);
			} else if (numSongs == 0) {
				addButton.setBackgroundResource(R.drawable.add_button_background_top);
			} else if (numSongs == totalNum - 1) {
				addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
			} else {
				addButton.setBackgroundResource(R.drawable.add_button_background);
			}
			addButton.setImageResource(R.drawable.ic_action_add);
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click queues the song with action "add", then shows the tick and drops the
					// listener, so the song is sent only once from this row.
					JSONObject json = song.toJSONObject();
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
		
		searchSongsList.addView(songView);
		numSongs++;
	}
	
	/**
	 * Adds one album tile to the grid; tapping the tile opens an AlbumDetailFragment for that
	 * album over this fragment.
	 */
	public void addAlbum(final Album album) {
		
		if (albumsLoadingWheel.getVisibility() == View.VISIBLE) {
			albumsLoadingWheel.setVisibility(View.GONE);
		}
		
		View albumView = layoutInflater.inflate(R.layout.album_list_item, null);
		TextView artistName = ((TextView) albumView.findViewById(R.id.album_artist_text));
		TextView albumTitle = ((TextView) albumView.findViewById(R.id.album_name_text));
		ImageView albumArt = ((ImageView) albumView.findViewById(R.id.album_art));
		
		artistName.setText(album.albumArtist);
		albumTitle.setText(album.albumName);
		
		Ion.with(albumArt).transform(roundedTransformationTop).load(album.albumArtUrl);
		
		albumView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// AlbumDetailFragment.newInstance has package access, so it can be called here
				// only because both classes share a package.
				AlbumDetailFragment albumDetailFragment = AlbumDetailFragment.newInstance(album);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(R.id.fragment_container, albumDetailFragment, "AlbumDetailFragment");
				transaction.hide(ArtistDetailFragment.this);
				transaction.show(albumDetailFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				getFragmentManager().executePendingTransactions();
			}
		});
		
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		// The tile width is half the screen minus 12 dp: at 1080 px and density 3, that is 540 -
		// 36 = 504 px, and the art is set square at that width.
		lp.width = (int) (getResources().getDisplayMetrics().widthPixels / 2 - 12 * getResources().getDisplayMetrics().density);
		LinearLayout.LayoutParams albumArtLP = new LinearLayout.LayoutParams(lp.width, lp.width);
		// Even-indexed tiles (0, 2) get a 4 dp right margin and odd ones a 4 dp left margin, so
		// the margins of tiles 0 and 1 face each other.
		if (numAlbums % 2 == 0) {
			lp.rightMargin = (int) (getResources().getDisplayMetrics().density * 4);
		} else {
			lp.leftMargin = (int) (getResources().getDisplayMetrics().density * 4);
		}
		// Every tile gets an 8 dp bottom margin, whatever its index.
		lp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
		
		albumArt.setLayoutParams(albumArtLP);
		
		albumView.setLayoutParams(lp);
		
		searchAlbumsGrid.addView(albumView);
		// The count rises after the tile is added, so the next tile's parity flips and its margin
		// goes on the other side.
		numAlbums++;
	}
	
	
}
