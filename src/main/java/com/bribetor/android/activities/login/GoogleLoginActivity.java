/*
 * Lets the user pick a Google account on the device, signs in with it, then moves on to a screen
 * chosen by the action of the launching intent. onCreate lists every account of type "com.google".
 * If the name PlayMusic saved matches one of them, sign-in starts at once. selectAccount shows
 * a progress dialog and calls PlayMusic.performGoogleLogin with a login type taken from the intent
 * action: guest sign-in gives JOIN, settings sign-in gives VERIFY, and anything else gives HOST.
 * Results come back through the LoginListener methods; a permissions intent is started for result,
 * and onActivityResult then retries with the saved account.
 */
package com.bribetor.android.activities.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.activities.setup.NewPartyActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.data.AccountsAdapter;

public class GoogleLoginActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, LoginListener {

    /**
     * Request code used by onPermissionsIntent and matched in onActivityResult; results with any
     * other code are ignored there.
     */
    private static final int REQUEST_AUTHENTICATE = 3309;
    private String TAG = this.getClass().getName();
    /**
     * Filled from foundAccounts in onCreate and searched by name in onActivityResult, so it must
     * be built before a permissions result comes back.
     */
    private AccountsAdapter accountsAdapter;

    @BindView(R.id.google_accounts_list)
    ListView accountsList;

    /**
     * Replaced on every selectAccount call and null until the first one, which is why onPause and
     * onError check it before dismissing.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from staying attached to a window that is leaving
        // the foreground.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_login);

        ButterKnife.bind(this);

        Account[] foundAccounts = AccountManager.get(this).getAccountsByType("com.google");
        // Sign in right away with the previously saved account, if it is still on the device
        if (PlayMusic.getGoogleAccountName() != null) {
            String name = PlayMusic.getGoogleAccountName();
            for (Account account : foundAccounts) {
                if (name.equals(account.name)) {
                    // This can run before the adapter and list below exist, so the login starts
                    // while the screen is still being built; the dialog itself is shown through
                    // runOnUiThread.
                    selectAccount(account);
                }
            }
        }

        // Accounts are added in foundAccounts order, so a list position maps straight to an
        // account in onItemClick.
        accountsAdapter = new AccountsAdapter(this);
        accountsList.setAdapter(accountsAdapter);
        accountsList.setOnItemClickListener(this);
        for (Account gAccount : foundAccounts) accountsAdapter.add(gAccount);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ColorDrawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.accent_green));
        // Alpha 0 makes the accent-coloured drawable fully transparent, leaving only the up button
        // visible on the bar.
        actionBarBackground.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        QLog.d(TAG, "onActivityResult");
        if (requestCode == REQUEST_AUTHENTICATE) {
            if (resultCode == RESULT_OK) {
                QLog.d(TAG, "successful login");
                // The retry uses the name PlayMusic saved, not the row last clicked. If no name
                // is saved, or the adapter has no account by that name, nothing is retried.
                final String accountName = PlayMusic.getGoogleAccountName();
                if (accountName != null) {
                    QLog.d(TAG, accountName);

                    final Account selectedAccount = accountsAdapter.getByName(accountName);
                    if (selectedAccount != null) {
                        // Same action-to-type mapping as in selectAccount; a new action has to be
                        // added in both places.
                        if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
                            PlayMusic.performGoogleLogin(this, selectedAccount, this, QConstants.LoginType.JOIN);
                        } else if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
                            PlayMusic.performGoogleLogin(this, selectedAccount, this, QConstants.LoginType.VERIFY);
                        } else {
                            PlayMusic.performGoogleLogin(this, selectedAccount, this, QConstants.LoginType.HOST);
                        }
                    }
                }
            } else {
                // Any result other than RESULT_OK, including the user backing out, is reported
                // through onError, which also dismisses the dialog.
                onError(getString(R.string.auth_error));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Guards getItem against being called on an empty adapter.
        if (!accountsAdapter.isEmpty()) {
            final Account account;
            account = (Account) accountsAdapter.getItem(position);
            selectAccount(account);
        }
    }

    private void selectAccount(Account account) {
        progressDialog = new ProgressDialog(GoogleLoginActivity.this);
        progressDialog.setIndeterminate(true);
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Logging in as " + account.name);

        // show() is posted to the UI thread and skipped while finishing. BadTokenException, thrown
        // when the window is no longer valid, is caught so the login call below still runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    try {
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // Example: when launched by ServiceSelectionActivity with ACTION_HOST_SIGN_IN, neither
        // test matches, so the login type is HOST.
        if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
            PlayMusic.performGoogleLogin(this, account, this, QConstants.LoginType.JOIN);
        } else if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
            PlayMusic.performGoogleLogin(this, account, this, QConstants.LoginType.VERIFY);
        } else {
            PlayMusic.performGoogleLogin(this, account, this, QConstants.LoginType.HOST);
        }
    }

    @Override
    public void onStartNetworkRequest() {
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPermissionsIntent(Intent intent) {
        // The returned intent's result comes back to onActivityResult under REQUEST_AUTHENTICATE.
        startActivityForResult(intent, REQUEST_AUTHENTICATE);
    }

    @Override
    public void onSuccess(StartPartyResponse response) {
        // Guest and settings sign-ins only finish, returning to the caller. A host sign-in with a
        // response goes to NewPartyActivity, carrying that response and the type "google"; a null
        // response goes to PartyActivity instead.
        if (getIntent().getAction().equals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN")) {
            Toast.makeText(this, getString(R.string.import_toast), Toast.LENGTH_LONG).show();
            finish();
        } else if (getIntent().getAction().equals("com.bribetor.android.action.SETTINGS_SIGN_IN")) {
            finish();
        } else {
            if (response != null) {
                Intent newPartyIntent = new Intent(GoogleLoginActivity.this, NewPartyActivity.class);
                newPartyIntent.putExtra("type", "google");
                newPartyIntent.putExtra("startPartyResponse", response);
                startActivity(newPartyIntent);

                // Called right after startActivity so the fade applies to this transition.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                finish();
            } else {
                Intent partyIntent = new Intent(GoogleLoginActivity.this, PartyActivity.class);
                startActivity(partyIntent);

                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                finish();
            }
        }
    }
}
