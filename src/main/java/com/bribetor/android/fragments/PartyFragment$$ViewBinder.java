/*
 * Looks up every view that PartyFragment's layout must contain, stores each one in the matching
 * field of the fragment, and returns an Unbinder that clears those same fields. bind has to run
 * before the fragment reads any of these fields. Every lookup goes through findRequiredView, so a
 * layout that lacks any listed id makes binding throw instead of leaving a field null. The
 * returned Unbinder works once: a second unbind call throws.
 */
package com.bribetor.android.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

/**
 * The type bound T extends PartyFragment lets one binder serve PartyFragment and any subclass,
 * writing straight into its package-visible fields.
 */
public class PartyFragment$$ViewBinder<T extends PartyFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder captures the target up front and is returned at the end; it only touches the
    // fields later, when unbind is called.
    InnerUnbinder unbinder = createUnbinder(target);
    View view;
    // noSongsLayout is declared as a plain View, so it is assigned directly; every other field
    // goes through castView, which casts to the field's declared type and throws with the quoted
    // description if the view is of another type.
    view = finder.findRequiredView(source, R.id.no_songs_layout, "field 'noSongsLayout'");
    target.noSongsLayout = view;
    view = finder.findRequiredView(source, R.id.queueLayout, "field 'queueLayout'");
    target.queueLayout = finder.castView(view, R.id.queueLayout, "field 'queueLayout'");
    view = finder.findRequiredView(source, R.id.queue, "field 'queueList'");
    target.queueList = finder.castView(view, R.id.queue, "field 'queueList'");
    view = finder.findRequiredView(source, R.id.thumbs_down_fab, "field 'thumbsDownFab'");
    target.thumbsDownFab = finder.castView(view, R.id.thumbs_down_fab, "field 'thumbsDownFab'");
    view = finder.findRequiredView(source, R.id.play_pause_fab, "field 'playPauseFab'");
    target.playPauseFab = finder.castView(view, R.id.play_pause_fab, "field 'playPauseFab'");
    view = finder.findRequiredView(source, R.id.fast_forward_fab, "field 'fastForwardFab'");
    target.fastForwardFab = finder.castView(view, R.id.fast_forward_fab, "field 'fastForwardFab'");
    view = finder.findRequiredView(source, R.id.now_playing_prof_pic, "field 'nowPlayingProfPic'");
    target.nowPlayingProfPic = finder.castView(view, R.id.now_playing_prof_pic, "field 'nowPlayingProfPic'");
    view = finder.findRequiredView(source, R.id.now_playing_image, "field 'nowPlayingImage'");
    target.nowPlayingImage = finder.castView(view, R.id.now_playing_image, "field 'nowPlayingImage'");
    view = finder.findRequiredView(source, R.id.now_playing_song_name, "field 'nowPlayingName'");
    target.nowPlayingName = finder.castView(view, R.id.now_playing_song_name, "field 'nowPlayingName'");
    view = finder.findRequiredView(source, R.id.now_playing_artist_name, "field 'nowPlayingArtist'");
    target.nowPlayingArtist = finder.castView(view, R.id.now_playing_artist_name, "field 'nowPlayingArtist'");
    view = finder.findRequiredView(source, R.id.up_next_text, "field 'upNextText'");
    target.upNextText = finder.castView(view, R.id.up_next_text, "field 'upNextText'");
    view = finder.findRequiredView(source, R.id.queueLoadingLayout, "field 'queueLoadingLayout'");
    target.queueLoadingLayout = finder.castView(view, R.id.queueLoadingLayout, "field 'queueLoadingLayout'");
    view = finder.findRequiredView(source, R.id.now_playing_header, "field 'nowPlayingHeader'");
    target.nowPlayingHeader = finder.castView(view, R.id.now_playing_header, "field 'nowPlayingHeader'");
    view = finder.findRequiredView(source, R.id.playbackProgressBar, "field 'playbackProgressBar'");
    target.playbackProgressBar = finder.castView(view, R.id.playbackProgressBar, "field 'playbackProgressBar'");
    view = finder.findRequiredView(source, R.id.fragmentRoot, "field 'fragmentRoot'");
    target.fragmentRoot = finder.castView(view, R.id.fragmentRoot, "field 'fragmentRoot'");
    return unbinder;
  }

  /**
   * A protected factory, so a subclass binder can return an InnerUnbinder subclass that clears
   * extra fields of its own.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends PartyFragment> implements Unbinder {
    /**
     * Nulled after the first unbind; the null value is what marks the bindings as already cleared.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // This check makes unbind one-shot: the first call clears the fields and drops the target,
      // and any later call throws instead of running again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the same fifteen fields that bind assigned, so the fragment stops holding references
     * to views from a view tree it no longer uses.
     */
    protected void unbind(T target) {
      target.noSongsLayout = null;
      target.queueLayout = null;
      target.queueList = null;
      target.thumbsDownFab = null;
      target.playPauseFab = null;
      target.fastForwardFab = null;
      target.nowPlayingProfPic = null;
      target.nowPlayingImage = null;
      target.nowPlayingName = null;
      target.nowPlayingArtist = null;
      target.upNextText = null;
      target.queueLoadingLayout = null;
      target.nowPlayingHeader = null;
      target.playbackProgressBar = null;
      target.fragmentRoot = null;
    }
  }
}
