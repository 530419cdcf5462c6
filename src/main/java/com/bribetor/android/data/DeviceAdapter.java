/*
 * Backs the list of Cast devices on the playback selection screen. add ignores a device that
 * isSameDevice matches to an entry already in the list, remove drops it, and both then call
 * notifyDataSetChanged. While the list is empty, the adapter still reports one row, which is drawn
 * with a blank layout, so a placeholder shows where the devices would be.
 */
package com.bribetor.android.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.cast.CastDevice;
import com.bribetor.android.R;
import com.bribetor.android.activities.setup.PlaybackSelectionActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class DeviceAdapter extends BaseAdapter {
    private ArrayList<CastDevice> devices;
    private PlaybackSelectionActivity playbackSelectionActivity;

    public DeviceAdapter(PlaybackSelectionActivity activity) {
        devices = new ArrayList<>();
        playbackSelectionActivity = activity;
    }

    public void add(CastDevice device) {
        for (CastDevice arrayDevice : devices) {
            if (arrayDevice.isSameDevice(device)) {
                return;
            }
        }

        devices.add(device);
        notifyDataSetChanged();
    }

    public void remove(CastDevice device) {
        devices.remove(device);

        // This pass also drops entries that match by isSameDevice but not by equals. Removing
        // through the iterator avoids a ConcurrentModificationException.
        for (Iterator<CastDevice> it = devices.iterator(); it.hasNext(); ) {
            if (it.next().isSameDevice(device)) {
                it.remove();
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return devices.isEmpty();
    }

    @Override
    public int getCount() {
        // An empty list still counts as one row, and getItem returns null for it. getView fills
        // that row with the blank layout.
        return !isEmpty() ? devices.size() : 1;
    }

    @Override
    public Object getItem(int i) {
        return !isEmpty() ? devices.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new view is inflated on every call, and the recycled view passed in is not used.
        if (devices.isEmpty()) {
            view = View.inflate(playbackSelectionActivity, R.layout.blank_list_item, null);
        } else {
            view = View.inflate(playbackSelectionActivity, R.layout.party_list_item, null);
        }

        if (!devices.isEmpty()) {
            final CastDevice device = devices.get(i);
            // Set the Chromecast name
            TextView chromecastName = ButterKnife.findById(view, R.id.party_name);
            chromecastName.setText(device.getFriendlyName());
        }

        return view;
    }
}
