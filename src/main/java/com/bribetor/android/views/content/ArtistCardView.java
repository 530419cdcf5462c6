/*
 * Builds a grid card for one artist. create inflates the artist item layout, sets the name, sizes
 * the photo to one grid column, loads it with Picasso and opens the artist screen on click. The
 * source string changes the layout: for "google" the photo is half as tall as it is wide, and for
 * any other source it is square, with a different placeholder in each case. create must be called
 * after construction, and source must not be null.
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
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.core.transform.RoundedTransformationTop;
import com.squareup.picasso.Picasso;

public class ArtistCardView extends CardView {

    /**
     * Top-corner radius of 2 dp, cast to whole pixels.
     */
    private RoundedTransformationTop roundedTransformationTop = new RoundedTransformationTop((int) (2 * getResources().getDisplayMetrics().density));

    public ArtistCardView(Context context) {
        super(context);
    }

    public ArtistCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtistCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public ArtistCardView create(final Artist artist, final String source) {
        inflate(getContext(), R.layout.artist_list_item, this);
        setUseCompatPadding(false);
        setPreventCornerOverlap(false);
        TextView artistName   = ButterKnife.findById(this, R.id.artist_text);
        final ImageView artistImage = ButterKnife.findById(this, R.id.artist_photo);

        artistName.setText(artist.getName());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptions options = null;
                // A scene transition with the photo as the shared element is only built above API
                // 21. Otherwise null options are passed. The cast requires the card's context to
                // be an Activity.
                if(Build.VERSION.SDK_INT > 21) {
                    options = ActivityOptions.makeSceneTransitionAnimation((Activity) getContext(), artistImage, getResources().getString(R.string.artist_transition));
                }
                Navigation.showArtist(getContext(), artist, source, options);
            }
        });

        int gridwidth = getResources().getInteger(R.integer.grid_width);
        // Same column formula as the album card. For a 1080 px screen, 3 columns and density 3,
        // the width is 324 px and a "google" photo is 162 px tall.
        int dimen = (int) (getResources().getDisplayMetrics().widthPixels / gridwidth - 12 * getResources().getDisplayMetrics().density);
        int imageHeight = dimen;
        // equals is called on source, so a null source throws here.
        if(source.equals("google")) {
            imageHeight = dimen / 2;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimen, imageHeight);

        artistImage.setLayoutParams(lp);

        // No width is set on these grid params, so the card's width stays at the GridLayout
        // default.
        GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams();
        final int margin = 4 * (int) getResources().getDisplayMetrics().density;
        lp2.rightMargin = margin;
        lp2.leftMargin = margin;
        lp2.bottomMargin = margin;
        lp2.topMargin = margin;
        setLayoutParams(lp2);

        try {
            // Both branches crop to fill the photo view and apply the same rounding; they differ
            // only in the placeholder drawable.
            if(source.equals("google")) {
                Picasso.with(getContext())
                        .load(artist.getArtistArtUrl())
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.artist_placeholder)
                        .fit()
                        .centerCrop()
                        .transform(roundedTransformationTop)
                        .into(artistImage);
            }
            else {
                Picasso.with(getContext())
                        .load(artist.getArtistArtUrl())
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.artist_placeholder_square)
                        .fit()
                        .centerCrop()
                        .transform(roundedTransformationTop)
                        .into(artistImage);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return this;
    }
}
