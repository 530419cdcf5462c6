/*
 * Shows one tab per supported service, each page a PlaylistsForServiceFragment for that service
 * key. onCreateView binds the views, refills mServices from QConstants and only then sets the
 * pager adapter, whose count, pages and titles all read that list. onStart sets the host's status
 * bar to fully opaque, so the host activity must implement BrowseInterface.
 */
package com.bribetor.android.fragments.browse;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.interfaces.BrowseInterface;

import java.util.ArrayList;
import java.util.List;

public class AllPlaylistsFragment extends Fragment {
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;
    private final String TAG = getClass().getName();
    /**
     * Holds service keys in tab order. It is shared with the inner pager adapter, which reads it
     * on every call.
     */
    private List<String> mServices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_playlists, container, false);
        ButterKnife.bind(this, rootView);

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Services are added before the adapter is set, because the adapter's count and titles
        // read this list. It is emptied first, as the view may be created again for this fragment.
        mServices.clear();
        mServices.addAll(QConstants.getSupportedServices(getActivity()));
        viewPager.setAdapter(new PlaylistPagerAdapter(getChildFragmentManager()));
        // An off-screen limit equal to the number of services keeps every page alive once created.
        // For example, 3 services give a limit of 3.
        viewPager.setOffscreenPageLimit(mServices.size());
        // Tabs are linked to the pager only when at least one service exists.
        if (mServices.size() > 0) {
            tabLayout.setupWithViewPager(viewPager);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            ((BrowseInterface) getActivity()).setStatusBarOpacity(255);
        }
    }

    /**
     * An inner, non-static class, so it reads the enclosing fragment's mServices.
     * FragmentPagerAdapter calls getItem only when the child fragment manager has no fragment for
     * that position yet.
     */
    public class PlaylistPagerAdapter extends FragmentPagerAdapter {
        public PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mServices.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PlaylistsForServiceFragment.newInstance(mServices.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is looked up in serviceNames by service key. A key missing from that
            // map gives a null title.
            return QConstants.serviceNames.get(mServices.get(position));
        }
    }
}
