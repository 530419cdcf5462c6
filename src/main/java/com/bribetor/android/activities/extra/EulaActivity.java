/*
 * Shows the activity_eula layout with an up arrow in the action bar, and handles only that arrow
 * itself.
 */
package com.bribetor.android.activities.extra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bribetor.android.R;

/**
 * Shows the licence text; up returns to the screen that opened it.
 */
public class EulaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing, rather than navigating to a declared parent, is what sends the user back
            // to the screen that opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
