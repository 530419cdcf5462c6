/*
 * Runs a music search across every supported service, showing each service's results on its own
 * tab. Query text arrives from the action-bar search view or from a search intent and goes to
 * handleSearch, which waits 500 ms for typing to pause before the shared runnable sends one API
 * request per service. Each request's callback is a per-service SearchListener that routes the
 * response to that service's fragment, which the pager adapter records in mSearchFragments when it
 * creates or restores the page. mQuery is shared by all of them: it is the query being sent, and it
 * decides which responses are still current.
 */
package com.bribetor.android.activities.music;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.models.response.SearchResponse;
import com.bribetor.android.fragments.search.SearchFragment;
import com.bribetor.android.interfaces.BrowseInterface;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class SearchActivity extends QCastBaseActivity implements BrowseInterface {
    /**
     * Holds the runtime class name, so log lines are tagged with the actual class, including any
     * subclass.
     */
    public final String TAG = getClass().getName();

    @BindView(R.id.viewPager) ViewPager viewPager;
    @BindView(R.id.sliding_tabs) TabLayout tabLayout;

    /**
     * Debounce delay in milliseconds: a search is sent only after the text has stayed unchanged
     * this long.
     */
    private static final int SEARCH_INTERVAL = 500;

    private ColorDrawable actionBarColor;
    private ColorDrawable statusBarColor;

    /**
     * Service identifiers in tab order; the pager position indexes this list and the other maps
     * are keyed by its entries.
     */
    private List<String> mServices = new ArrayList<>();
    private Map<String, SearchFragment> mSearchFragments = new HashMap<>();
    private Map<String, SearchListener> mSearchListeners = new HashMap<>();
    private MenuItemImpl searchMenuItem;
    /**
     * Latest non-empty query, or null after the text is cleared; responses for any other query are
     * ignored.
     */
    private String mQuery;

    private Handler mHandler = new Handler();
    /**
     * Reads mQuery when it runs, not when it is posted, so the request always carries the latest
     * text.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            QLog.d(TAG, "Running search runnable");
            for (String service : mServices) {
                Call<SearchResponse> call
                        = QCastAPIMgr.QCastAPI.search(
                        service,
                        getSharedPrefs().getString("gaePartyId", null),
                        mQuery);
                // Each service's callback was created in onCreate, so every service in mServices
                // has a listener here.
                call.enqueue(mSearchListeners.get(service));
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any debounced search still pending, so it cannot fire after the activity is
        // destroyed.
        mHandler.removeCallbacks(mSearchRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        // Must come before the adapter and listeners are built, since both size and key themselves
        // from this list.
        mServices.addAll(QConstants.getSupportedServices(this));

        for(String service : mServices) {
            mSearchListeners.put(service, new SearchListener(service));
        }

        viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        // Keeps every service's page alive rather than only its neighbours, so fragments that are
        // off screen still receive results and loading-state updates.
        viewPager.setOffscreenPageLimit(mServices.size());

        if(mServices.size() > 0) {
            // Tabs are linked only when there is at least one service; with none, the pager has no
            // pages to label.
            tabLayout.setupWithViewPager(viewPager);
        }

        if(mQuery != null) getSupportActionBar().setTitle(mQuery);
        getSupportActionBar().setElevation(0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if(Build.VERSION.SDK_INT >= 21) {
            ActivityManager.TaskDescription taskDesc =
                    new ActivityManager.TaskDescription((String)getSupportActionBar().getTitle(),
                            BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher_white),
                            getResources().getColor(R.color.green_500));
            setTaskDescription(taskDesc);
        }

        actionBarColor = new ColorDrawable(getResources().getColor(R.color.green_500));
        statusBarColor = new ColorDrawable(getResources().getColor(R.color.green_700));

        // Handles a search intent that started the activity; later intents arrive through
        // onNewIntent.
        handleIntent(getIntent());
    }


    @Subscribe
    public void onStopQCast(StopQCastEvent e) {
        exitParty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(0, 0);
                break;

            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent calls see the new search rather than the
        // one that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents, such as those sent by the search view's submit through
        // SearchManager, carry a query; all others are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            QLog.d(TAG, "query: " + query);

            handleSearch(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.search, menu);

        searchMenuItem = (MenuItemImpl) menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        // Collapsing the search field closes the whole screen without animation, since the
        // activity exists only to show the search.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        finish();
                        overridePendingTransition(0, 0);
                        return true;
                    }
                });

        // Submit and text change both go through handleSearch, so duplicate text is dropped and
        // requests are debounced in the same way; submit also hides the keyboard.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                handleSearch(s);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                handleSearch(s);
                return true;
            }
        });

        // Opens the search field at once, so the user can type as soon as the screen appears.
        searchMenuItem.expandActionView();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(searchMenuItem != null) {
            // Removes focus from the search field when the activity returns, so the keyboard does
            // not pop up again by itself.
            searchMenuItem.getActionView().clearFocus();
        }
    }

    /**
     * Entry point for every query change. Empty text cancels the pending search and resets every
     * tab. New text restarts the 500 ms timer. Text equal to mQuery is ignored. Example: typing
     * "r", "ro", "roc" less than 500 ms apart sends one request per service, for "roc".
     */
    public void handleSearch(String s) {
        QLog.d("query", s + " empty:" + TextUtils.isEmpty(s));
        if(TextUtils.isEmpty(s)) {
            // Forget the last query so typing it again searches anew
            mQuery = null;
            mHandler.removeCallbacks(mSearchRunnable);

            for(SearchFragment searchFragment : mSearchFragments.values()) {
                searchFragment.setSearchResultText(QConstants.ResultText.NO_QUERY);
                searchFragment.clearResults();
                searchFragment.fadeOutLoadingWheel();
            }
        } else if(!s.equals(mQuery)) {
            mQuery = s;

            mHandler.removeCallbacks(mSearchRunnable);
            // Removing the pending run first means only the last of several quick changes is sent.
            mHandler.postDelayed(mSearchRunnable, SEARCH_INTERVAL);

            for(SearchFragment searchFragment : mSearchFragments.values()) {
                // Shows the spinner straight away, before the delayed request has even been sent.
                searchFragment.fadeInLoadingWheel();
            }
        }
    }


    @Override
    public void setActionBarOpacity(int alpha) {
        actionBarColor.setAlpha(alpha);
        getSupportActionBar().setBackgroundDrawable(actionBarColor);
    }

    @Override
    public void setStatusBarOpacity(int alpha) {
        statusBarColor.setAlpha(alpha);

        // Status bar color can only be set from API 21 on; below that, only the drawable's alpha
        // is stored.
        if(Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(statusBarColor.getColor());
    }


    public void hideKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        if(searchMenuItem != null) {
            searchMenuItem.getActionView().clearFocus();
        }
    }


    /**
     * Each instance is bound to one service, so responses and failures update only that service's
     * tab.
     */
    private class SearchListener implements retrofit2.Callback<SearchResponse> {
        private String mService;

        public SearchListener(String serviceName) {
            super();

            mService = serviceName;
        }

        @Override
        public void onResponse(Call<SearchResponse> call,
                               Response<SearchResponse> response) {
            if(response.isSuccessful()) {
                // A response whose echoed query differs from the current mQuery is stale, for
                // example "ro" arriving after "roc" was sent, and is dropped.
                if(response.body().getQuery().equals(mQuery)
                        && mSearchFragments.get(mService) != null) {
                    mSearchFragments.get(mService).handleSearchResult(response.body());
                }
            } else {
                if(response.code() == 502) {
                    // Bad gateway, retry the search with the requested title
                    call.clone().enqueue(this);
                } else if(call.request().url().queryParameter("title").equals(mQuery)) {
                    // Like a response, an error for a query other than mQuery is stale and dropped.
                    mSearchFragments.get(mService).setSearchResultText(QConstants.ResultText.NO_RESULTS);
                    mSearchFragments.get(mService).fadeOutLoadingWheel();
                }
            }
        }

        @Override
        public void onFailure(Call<SearchResponse> call, Throwable t) {
            if(call.request().url().queryParameter("title").equals(mQuery)) {
                mSearchFragments.get(mService).setSearchResultText(QConstants.ResultText.NETWORK_ERROR);
                mSearchFragments.get(mService).fadeOutLoadingWheel();
            }
        }
    }

    public class SearchPagerAdapter extends FragmentPagerAdapter {
        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per service, in the order of mServices.
            return mServices.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each new fragment is recorded under its service key, so search callbacks can reach
            // it.
            SearchFragment searchFragment = SearchFragment.newInstance(mServices.get(position));
            mSearchFragments.put(mServices.get(position), searchFragment);
            return searchFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated screen gets its pages back from the fragment manager without getItem,
            // so each page is recorded here as well.
            SearchFragment searchFragment = (SearchFragment) super.instantiateItem(container, position);
            mSearchFragments.put(mServices.get(position), searchFragment);
            return searchFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab label is the display name that QConstants.serviceNames maps the service
            // identifier to.
            return QConstants.serviceNames.get(mServices.get(position));
        }

    }
}
