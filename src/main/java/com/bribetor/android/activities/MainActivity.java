/*
 * Discovers Cast devices and lets the user connect one of them to QCast. QCastApplication reports
 * devices through discovery callbacks, which post to the UI thread and update DeviceAdapter; the
 * loading wheel and the empty layout swap as the list fills and empties. Tapping a device shows a
 * progress dialog and starts a chain of calls. connect leads to onDeviceConnected, which saves the
 * device ID under "lastDeviceID" and calls connectToQCast. That leads to onQCastConnected, which
 * opens PartyActivity and finishes this screen. A tutorial panel stays hidden once dismissed,
 * through the "show_tutorial" preference.
 */
package com.bribetor.android.activities;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.CastDevice;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.interfaces.ChromecastDiscoveryListener;
import com.bribetor.android.interfaces.ConnectionListener;

import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends Activity implements ChromecastDiscoveryListener,
        AdapterView.OnItemClickListener, ConnectionListener {

    private static final String TAG = "MainActivity";

    private LinearLayout emptyLoadingLayout;
    private LinearLayout tutorialLayout;
    private TextView tutorialDismissText;
    private ProgressBar loadingWheel;

    /**
     * Records whether the wheel was last asked to show, so DeviceAdapter.add hides it only once
     * per show.
     */
    private boolean loadingWheelShowing = true;

    private ProgressDialog progressDialog;
    /**
     * Created with the activity, before onCreate runs, so the list and the discovery callbacks
     * share this one instance.
     */
    private DeviceAdapter adapter = new DeviceAdapter();
    private ListView devicesList;

    /**
     * Set on each tap and saved in onDeviceConnected, so it holds the device from the most recent
     * tap.
     */
    private String mSelectedCastDeviceID;

    /**
     * Static and reassigned in each onCreate.
     */
    private static SharedPreferences sharedPrefs;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration in onCreate, so discovery stops calling into this screen.
        QCastApplication.get(this).removeDiscoveryListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        devicesList = (ListView) findViewById(R.id.devices_list);
        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener(this);

        sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(QCastApplication.get(this));

        boolean displayTutorial = sharedPrefs.getBoolean("show_tutorial", true);

        loadingWheel = (ProgressBar) findViewById(R.id.loadingWheel);
        emptyLoadingLayout = (LinearLayout) findViewById(R.id.emptyLoadingLayout);

        tutorialLayout = (LinearLayout) findViewById(R.id.tutorial_layout);
        tutorialDismissText = (TextView) findViewById(R.id.tutorial_dismiss_text);

        tutorialLayout.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });

        // The default is true, so the tutorial shows until the user dismisses it once.
        if (!displayTutorial) {
            tutorialLayout.setVisibility(View.GONE);
        }

        tutorialDismissText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation slideOutAnimation;
                // Slides the panel right by one full screen width, e.g. 1080 pixels on a display
                // 1080 pixels wide, over 300 ms. setFillAfter keeps it in the end position after
                // the slide.
                slideOutAnimation = new TranslateAnimation(0,
                        getResources().getDisplayMetrics().widthPixels, 0, 0);
                slideOutAnimation.setInterpolator(MainActivity.this, android.R.anim.accelerate_interpolator);
                slideOutAnimation.setDuration(300);
                slideOutAnimation.setFillAfter(true);
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the slide, the panel is scaled toward zero height and set GONE, so
                        // the list below takes its space.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(tutorialLayout, "scaleY", 0f);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.setDuration(300);
                        anim.start();
                        tutorialLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                tutorialLayout.startAnimation(slideOutAnimation);

                // Saved when the text is tapped, so the next onCreate hides the panel at once,
                // even if the animation never finished.
                sharedPrefs.edit().putBoolean("show_tutorial", false).apply();
            }
        });

        // Runs before any device is found. Whether the wheel actually appears depends on the empty
        // layout's visibility at this point.
        showLoadingWheel();

        final ActionBar ab = getActionBar();
        ab.setIcon(R.drawable.ic_launcher_white);

        // From here on, until onDestroy, QCastApplication calls onDeviceFound and onDeviceRemoved
        // on this activity.
        QCastApplication.get(this).addDiscoveryListener(this);

        QCastApplication.get(this).setupAudioManager(this);

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // This is only a prompt and the rest of setup runs either way. "Settings" opens the system
        // Wi-Fi screen.
        if (!wifi.isWifiEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.enable_wifi_dialog_message);
            builder.setTitle(R.string.enable_wifi_dialog_title);

            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();
        }

        Tracker t = QCastApplication.get(this).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_eula:
                Intent eulaIntent = new Intent(this, EulaActivity.class);
                startActivity(eulaIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        // Both handled items still fall through to the superclass call, and its return value is
        // passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeviceFound(final CastDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked before add, because add changes isEmpty. The first device hides the
                // empty layout.
                if (adapter.isEmpty()) {
                    emptyLoadingLayout.setVisibility(View.GONE);
                }
                adapter.add(device);
            }
        });
    }

    @Override
    public void onMultipleDevicesFound() {

    }

    @Override
    public void onDeviceRemoved(final CastDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.remove(device);

                // When the last device goes, the empty layout shows again; adapter.remove has
                // already done the same when its list ends empty.
                if (adapter.isEmpty()) {
                    emptyLoadingLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty adapter still shows one placeholder row whose item is null, so a tap on it must
        // not start a connection.
        if (!adapter.isEmpty()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Connecting to "
                    + ((CastDevice) adapter.getItem(position)).getFriendlyName());
            progressDialog.show();
            // Passing this as the listener makes onDeviceConnected and then onQCastConnected come
            // back to this activity.
            QCastApplication.get(this).connect((CastDevice) adapter.getItem(position), this);
            mSelectedCastDeviceID = ((CastDevice) adapter.getItem(position)).getDeviceId();
        }
    }

    @Override
    public void onDeviceConnected() {
        // This is the second step: the Cast device link is up, so the QCast session is joined
        // next, again with this activity as the listener.
        QCastApplication.get(this).connectToQCast(this);
        sharedPrefs.edit().putString("lastDeviceID", mSelectedCastDeviceID).apply();
    }

    @Override
    public void onQCastConnected() {
        Intent i = new Intent(MainActivity.this, PartyActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        if (progressDialog.isShowing()) {
            progressDialog.hide();
        }
        finish();
    }

    public void showLoadingWheel() {
        loadingWheelShowing = true;
        // While the empty layout is visible, it serves as the searching indicator and the wheel is
        // left as it is; only the flag changes.
        if (emptyLoadingLayout.getVisibility() != View.VISIBLE)
            loadingWheel.setVisibility(View.VISIBLE);
    }

    public void hideLoadingWheel() {
        loadingWheelShowing = false;
        // INVISIBLE keeps the wheel's space in the layout, unlike GONE.
        loadingWheel.setVisibility(View.INVISIBLE);
    }

    private class DeviceAdapter extends BaseAdapter {

        private ArrayList<CastDevice> devices = new ArrayList<CastDevice>();

        /**
         * Duplicates are detected with isSameDevice rather than equals, so a device reported twice
         * gives only one row.
         */
        public void add(CastDevice device) {
            //make sure there's no re-adding existing devices
            for (CastDevice d : devices) {
                if (d.isSameDevice(device)) {
                    return;
                }
            }
            devices.add(device);
            notifyDataSetChanged();
            // The first real row replaces the wheel.
            if (loadingWheelShowing)
                hideLoadingWheel();
        }

        /**
         * Removes the given object and any entry isSameDevice matches. When the list ends empty,
         * the wheel is hidden and the empty layout shown.
         */
        public void remove(CastDevice device) {
            devices.remove(device);
            // Removed through the iterator, as removing from the list during a for-each throws.
            for (Iterator<CastDevice> it = devices.iterator(); it.hasNext(); ) {
                if (it.next().isSameDevice(device)) {
                    it.remove();
                }
            }
            notifyDataSetChanged();
            if (devices.isEmpty()) {
                hideLoadingWheel();
                emptyLoadingLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean isEmpty() {
            return devices.isEmpty();
        }

        @Override
        public int getCount() {
            // Reports one placeholder row when there are no devices, so the list shows
            // blank_list_item instead of nothing. For example, 0 devices gives a count of 1 and 3
            // devices give 3.
            return isEmpty() ? 1 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            CastDevice device = null;
            // Position 0 on an empty list is the placeholder and returns null instead of reading
            // the list.
            if (!isEmpty()) {
                device = devices.get(position);
            }
            return device;
        }

        @Override
        public long getItemId(int position) {
            // Every row shares ID 0; onItemClick works by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The placeholder row uses its own layout and never reads devices.
            if (devices.isEmpty()) {
                view = View.inflate(MainActivity.this, R.layout.blank_list_item, null);
            }
            else {
                view = View.inflate(MainActivity.this, R.layout.device_list_item, null);
                // Real device rows hide the search wheel that the device row layout contains.
                view.findViewById(R.id.chromecast_search_wheel).setVisibility(View.GONE);
            }

            if (!devices.isEmpty()) {
                CastDevice device = devices.get(position);

                TextView nameView = (TextView) view.findViewById(R.id.chromecast_name);
                nameView.setText(device.getFriendlyName());
            }
            return view;
        }
    }
}
