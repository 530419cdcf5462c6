package com.bribetor.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.bribetor.android.activities.setup.JoinPartyActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.squareup.otto.Bus;

/**
 * Base of the party's screens: the application's bus, on which the screen is registered while it
 * is in front, the shared preferences, and the way back to the join screen.
 */
public abstract class QCastBaseActivity extends AppCompatActivity {

    protected Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus = ((QCastApplication) getApplication()).getBus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    public SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Returns to the join screen, which does not rejoin the party just left.
     */
    protected void exitParty() {
        Intent intent = new Intent(this, JoinPartyActivity.class);
        intent.setAction(QConstants.LEAVE_PARTY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
