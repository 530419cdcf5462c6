/*
 * Builds a grid card for one album. create inflates the album item layout into this card, fills in
 * the artist and title, sizes the card and its square art to one grid column, loads the cover with
 * Picasso and opens the album screen on click. The constructors add no children, so create must be
 * called after construction. Each call inflates the layout again.
 */
package com.bribetor.android.views.content;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bribetor.android.Navigation;
import com.bribetor.android.R;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.transform.RoundedTransformationTop;
import com.squareup.picasso.Picasso;

public class AlbumCardView extends CardView {

    /**
     * Top-corner radius of 2 dp, cast to whole pixels.
     */
    private RoundedTransformationTop roundedTransformationTop = new RoundedTransformationTop((int) (2 * getResources().getDisplayMetrics().density));
    public AlbumCardView(Context context) {
        super(context);
    }

    public AlbumCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlbumCardView create(final Album album, final String source) {
        inflate(getContext(), R.layout.album_list_item, this);
        setUseCompatPadding(false);
        setPreventCornerOverlap(false);
        // Get references to the views
        TextView artistName = ButterKnife.findById(this, R.id.album_artist_text);
        TextView albumTitle = ButterKnife.findById(this, R.id.album_name_text);
        final ImageView imageView = ButterKnife.findById(this, R.id.album_art);

        // Set the values
        artistName.setText(album.getArtist());
        albumTitle.setText(album.getName());
        // Selecting the title lets a marquee TextView scroll long names.
        albumTitle.setSelected(true);


        final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        int gridwidth = getResources().getInteger(R.integer.grid_width);
        // The screen width is integer-divided by the column count, then 12 dp is subtracted as a
        // float. For a 1080 px screen, 3 columns and density 3, this gives 360 - 36 = 324 px.
        int dimen = (int) (getResources().getDisplayMetrics().widthPixels / gridwidth - 12 * getResources().getDisplayMetrics().density);
        lp.width = dimen;
        final LinearLayout.LayoutParams albumArtLP = new LinearLayout.LayoutParams(dimen, dimen);
        // Density is cast to int first, so at density 1.5 each margin is 4 px.
        final int margin = 4 * (int) getResources().getDisplayMetrics().density;
        lp.rightMargin = margin;
        lp.leftMargin = margin;
        lp.topMargin = margin;
        lp.bottomMargin = margin;
        setLayoutParams(lp);

        imageView.setLayoutParams(albumArtLP);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptions options = null;
                // A shared-element transition is only built above API 21. Otherwise options stay
                // null and showAlbum receives null. The cast requires the card's context to be an
                // Activity.
                if(Build.VERSION.SDK_INT > 21) {
                    options = ActivityOptions.makeSceneTransitionAnimation((Activity) getContext(), imageView, getResources().getString(R.string.album_transition));
                }
                Navigation.showAlbum(getContext(), album, source, options);
            }
        });
        // Load errors thrown here, including OutOfMemoryError, are printed, and the card is still
        // returned.
        try {
            Picasso.with(getContext())
                .load(album.getAlbumArtUrl())
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.album_placeholder)
                .fit()
                .transform(roundedTransformationTop)
                .into(imageView);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        return this;
    }
}
