/*
 * Declares callbacks that set the status bar and action bar opacity from an alpha value.
 */
package com.bribetor.android.interfaces;

public interface BrowseInterface {
    public void setStatusBarOpacity(int alpha);
    public void setActionBarOpacity(int alpha);
}
