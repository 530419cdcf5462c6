/*
 * Shows a playlist as a card with its name and four album art tiles. Unlike the album and artist
 * cards, every constructor inflates the layout and collects the four tile views through create.
 * bind then fills in the name and art of a given playlist. A click opens the playlist only when
 * the card's context is a PlaylistActivity.
 */
package com.bribetor.android.views.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.music.PlaylistActivity;
import com.bribetor.android.core.models.music.PlaylistMeta;
import com.bribetor.android.core.transform.RoundedTransformationTopLeft;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PlaylistCardView extends CardView {

    /**
     * Holds the four tile views in layout order, added by create; bind indexes into it from 0 to
     * 3.
     */
    private List<ImageView> albumArtImageViews = new ArrayList<ImageView>();

    private TextView playlistName;
    private RoundedTransformationTopLeft roundedTransformationTopLeft = new RoundedTransformationTopLeft((int) (2 * getResources().getDisplayMetrics().density));
    public PlaylistCardView(Context context) {
        super(context);
        create();
    }

    public PlaylistCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public PlaylistCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create();
    }

    public PlaylistCardView bind(final PlaylistMeta playlist, final String type) {
        playlistName.setText(playlist.getName());
        try {
            // Loads the first min(4, n) art URLs into the tiles, starting at tile 0, so a playlist
            // with more than four entries shows only its first four.
            for(int index = 0; index < Math.min(4, playlist.getAlbumArt().size()); index++) {
                Picasso.with(getContext())
                        .load(playlist.getAlbumArt().get(index))
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .transform(roundedTransformationTopLeft)
                        .into(albumArtImageViews.get(index));
            }
            // With 1 to 3 URLs, the remaining tiles repeat the last URL; with 2 URLs, tiles 2 and
            // 3 both load URL 1. With no URLs no tile is loaded.
            if(playlist.getAlbumArt().size() < 4 && playlist.getAlbumArt().size() > 0) {
                for(int index = playlist.getAlbumArt().size(); index < 4; index++) {
                    Picasso.with(getContext())
                            .load(playlist.getAlbumArt().get(playlist.getAlbumArt().size() - 1))
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .transform(roundedTransformationTopLeft)
                            .into(albumArtImageViews.get(index));
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // Load errors, including OutOfMemoryError, are printed, and the click listener is
            // still set.
            e.printStackTrace();
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check makes a click do nothing when the card is hosted by any
                // other context.
                if(getContext() instanceof PlaylistActivity) {
                    ((PlaylistActivity)getContext()).showPlaylist(playlist, type);
                }
            }
        });
        return this;
    }

    private PlaylistCardView create() {
        inflate(getContext(), R.layout.playlist_list_item, this);
        setPreventCornerOverlap(false);
        // Elevation of 6 dp, converted to pixels with the display density.
        this.setCardElevation(6 * getResources().getDisplayMetrics().density);
        playlistName      = ButterKnife.findById(this, R.id.playlist_text);
        LinearLayout playlistImageLayout = ButterKnife.findById(this, R.id.playlist_image_layout);
        ImageView albumPhoto1 = ButterKnife.findById(this, R.id.album_photo1);
        ImageView albumPhoto2 = ButterKnife.findById(this, R.id.album_photo2);
        ImageView albumPhoto3 = ButterKnife.findById(this, R.id.album_photo3);
        ImageView albumPhoto4 = ButterKnife.findById(this, R.id.album_photo4);
        albumArtImageViews.add(albumPhoto1);
        albumArtImageViews.add(albumPhoto2);
        albumArtImageViews.add(albumPhoto3);
        albumArtImageViews.add(albumPhoto4);

        int gridwidth = getResources().getInteger(R.integer.grid_width);
        // Same column-width formula as the other cards. It sizes the whole square block of tiles,
        // not each tile.
        int dimen = (int) (getResources().getDisplayMetrics().widthPixels / gridwidth - 12 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimen, dimen);
        playlistImageLayout.setLayoutParams(lp);
        return this;
    }

}
