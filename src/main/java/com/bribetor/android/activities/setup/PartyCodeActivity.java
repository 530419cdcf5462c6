/*
 * Screen where a guest joins an existing party by entering a five-letter code. A valid code shows
 * a progress dialog, starts QCastService and is held in mPartyToJoin. The next ServiceStartedEvent
 * on the shared bus turns that code into a RequestJoinParty. The JoinParty reply either opens the
 * party screen or shows an error and posts RequestStopQCast. Events are handled only between
 * onResume and onPause.
 */
package com.bribetor.android.activities.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bribetor.android.R;
import com.bribetor.android.activities.extra.EulaActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.events.ServiceStartedEvent;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.request.RequestJoinParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class PartyCodeActivity extends AppCompatActivity {
    private Bus bus;
    private final String TAG = this.getClass().getName();
    @BindView(R.id.partyCodeFAB)
    FloatingActionButton partyCodeFAB;
    @BindView(R.id.party_code_entry)
    EditText partyCodeEntry;
    @BindView(R.id.party_code_entry_layout)
    TextInputLayout partyCodeEntryLayout;

    private ProgressDialog progressDialog;
    /**
     * Code waiting for the service. It is set by a valid click and consumed and cleared in
     * onServiceReady, so a later service start does not join again.
     */
    private String mPartyToJoin;

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume, so JoinParty replies that arrive while paused
        // are not handled here.
        bus.unregister(this);
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        bus = ((QCastApplication)getApplication()).getBus();
        bus.register(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_code);
        ButterKnife.bind(this);

        // AllCaps upper-cases typed letters, so codes are entered in capitals even though the
        // check in partyCodeClick accepts either case.
        partyCodeEntry.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.accent_green));
        cd.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(cd);

        partyCodeEntry.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard runs the same path as tapping the button. Returning
                    // false leaves the action's default handling in place.
                    partyCodeClick(partyCodeFAB);
                }
                return false;
            }
        });
    }

    public void hideKeyboard(){
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @OnClick(R.id.partyCodeFAB)
    public void partyCodeClick(View v) {
        hideKeyboard();
        // The code must be exactly five letters. For example, "ABCDE" passes, "ABCD" fails on
        // length, and "ABC1E" fails the letters-only pattern.
        if (partyCodeEntry.getText().toString().length() == 5 && partyCodeEntry.getText().toString().matches("[a-zA-Z]+")){
            showProgressDialog("Joining " + partyCodeEntry.getText().toString());
            Intent intent = new Intent(this, QCastService.class);
            startService(intent);
            Log.d(TAG, "starting service");
            // Stored after the service start; onServiceReady posts the join only while this is
            // non-null.
            mPartyToJoin = partyCodeEntry.getText().toString();
        } else {
            showError("Enter a 5-character party code");
        }

    }

    @Subscribe
    public void onServiceReady(ServiceStartedEvent e){
        if(mPartyToJoin != null){
            bus.post(new RequestJoinParty(mPartyToJoin, JoinParty.Source.Code));
            mPartyToJoin = null;
        }
    }

    @Subscribe
    public void onJoinEvent(JoinParty event){
        if (event.isSuccessful() == true){
            Intent partyIntent = new Intent(this, PartyActivity.class);
            startActivity(partyIntent);
            finish();

        } else {
            showError("Error joining party");
            // A failed join stops the service that the click started, so the next valid attempt
            // starts it again.
            bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the screen with a fade. All three cases then fall through to the
                // superclass.
                this.finish();
                overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
                break;
            case R.id.action_eula:
                Intent eulaIntent = new Intent(this, EulaActivity.class );
                startActivity(eulaIntent);
                overridePendingTransition( R.anim.abc_fade_in, R.anim.abc_fade_out );
                break;
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressDialog(final String message){
        // Each call replaces the field with a new dialog carrying the given message. Back cancels
        // it but outside touches do not, and it is shown on the UI thread only if the activity is
        // not finishing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (!PartyCodeActivity.this.isFinishing())
                    try {
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    private void showError(final String message){
        // Validation errors and join failures both come through here, so either one puts the
        // message on the input layout and ends any running progress dialog.
        partyCodeEntryLayout.setErrorEnabled(true);
        partyCodeEntryLayout.setError(message);
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
}
