/*
 * Lets the user pick a Google account on the device, fetches an auth token for it and logs into
 * QCast as host. Tapping an account shows a progress dialog and runs GoogleMusicTask, which asks
 * AccountManager for an "sj" token. If the system first needs the user's consent, the returned
 * intent is launched, and onActivityResult repeats the task using the account name saved under
 * "user" in shared preferences. Once a token is obtained the application's login is called. The
 * reply arrives later as a "start-party" message, which records "loggedin" and returns the party
 * ID to the caller with RESULT_OK.
 */
package com.bribetor.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.data.AccountsAdapter;
import com.bribetor.android.interfaces.QCastMessageListener;

import java.io.IOException;

import org.json.JSONObject;

public class LoginActivity extends Activity implements AdapterView.OnItemClickListener, QCastMessageListener {

    private static final String TAG = "LoginActivityOAuth";
    /**
     * Matched in onActivityResult to tell that a result comes from the account consent screen.
     */
    private static final int REQUEST_AUTHENTICATE = 3309;

    private ProgressDialog progressDialog;
    private AccountsAdapter accountsAdapter;

    /**
     * Static and reassigned in every onCreate. The background task and the message callback both
     * read and write it.
     */
    public static SharedPreferences sharedPrefs;

    private AccountManager mAccountManager;
    /**
     * GoogleMusicTask uses this as the context for AccountManager and QCastApplication.
     */
    private Context mContext = this;

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the dialog from being left on a window that is going away.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration in onCreate, so later messages do not reach this screen.
        QCastApplication.get(this).removeQCastListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar ab = getActionBar();
        ab.setIcon(getResources().getDrawable(
                R.drawable.ic_launcher_white));

        setContentView(R.layout.activity_login);

        sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(QCastApplication.get(this));

        mContext = this;

        mAccountManager = AccountManager.get(this);

        // Only accounts of type "com.google" are listed, each added as a row in the order
        // AccountManager returns them.
        Account[] foundAccounts = mAccountManager.getAccountsByType("com.google");
        ListView accountsList = (ListView) findViewById(R.id.google_accounts_list);
        accountsAdapter = new AccountsAdapter(this);
        accountsList.setAdapter(accountsAdapter);
        accountsList.setOnItemClickListener(this);

        for (Account gAccount : foundAccounts) {
            accountsAdapter.add(gAccount);
        }

        // Registers for QCast messages, so the "start-party" reply after login reaches
        // messageReceived.
        QCastApplication.get(this).addMessageListener(this);

        Tracker t = QCastApplication.get(this).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        switch (requestCode) {
            case REQUEST_AUTHENTICATE:
                switch (resultCode) {
                    case Activity.RESULT_OK://login
                        Log.d(TAG, "successful login");
                        // The account name was stored just before the consent screen was launched.
                        // It is matched against the listed accounts so the token request can be
                        // retried for the same Account. If the name is missing or no longer
                        // listed, nothing happens.
                        String account = sharedPrefs.getString("user", null);
                        if (account != null) {
                            Log.d(TAG, account);
                            Account selectedAccount = accountsAdapter.getByName(account);
                            if (selectedAccount != null) {
                                new GoogleMusicTask().execute(selectedAccount);
                            }
                        }
                        break;
                    default:
                        // Any result other than RESULT_OK, including the user backing out of
                        // consent, ends with an auth error toast and no retry.
                        Toast.makeText(this, getString(R.string.auth_error), Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation first. Only "Yes" runs the default back behaviour, which finishes
        // this activity.
        new AlertDialog.Builder(this).setMessage("Are you sure you don't want to be the host?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.cancel();
                           }
                       }
                )
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // getItem returns null on an empty list, so this guard keeps selectedAccount.name from
        // being read when there is no account.
        if (!accountsAdapter.isEmpty()) {

            final Account selectedAccount = (Account) accountsAdapter.getItem(position);

            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Logging in as " + selectedAccount.name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            new GoogleMusicTask().execute(selectedAccount);
        }
    }

    @Override
    public void messageReceived(String name, JSONObject message) {
        // Other message names are ignored. An "err" key marks the user as logged out and leaves
        // this screen open.
        if (name.equalsIgnoreCase("start-party")) {
            if (message.has("err")) {
                sharedPrefs.edit().putBoolean("loggedin", false).apply();
            }
            else {
                // No dialog exists when no account row was tapped on this screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                        }
                    });
                }
                // On success the caller gets the party ID under "partyId" and "host" set to true
                // in the result intent, then this screen closes.
                sharedPrefs.edit().putBoolean("loggedin", true).apply();
                Intent data = new Intent();
                data.putExtra("partyId", message.optString("partyId"));
                data.putExtra("host", true);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Runs the blocking getResult call off the main thread and passes the Bundle to onPostExecute.
     */
    private class GoogleMusicTask extends AsyncTask<Account, Void, Bundle> {
        private Account mAccount;

        @Override
        protected Bundle doInBackground(Account... accounts) {

            mAccount = accounts[0];

            try {
                // notifyAuthFailure is false and no activity is given, so AccountManager shows no
                // UI of its own. If consent is needed, the Bundle holds KEY_INTENT instead of a
                // token.
                Bundle result = AccountManager.get(mContext).getAuthToken(
                        mAccount, "sj", false, null, null)
                        .getResult();

                if (result.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    // Clearing FLAG_ACTIVITY_NEW_TASK lets startActivityForResult deliver the
                    // result back here. With that flag set, Android returns a cancelled result at
                    // once.
                    intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

                    //store username here
                    sharedPrefs.edit().putString("user", mAccount.name).apply();
                    startActivityForResult(intent, REQUEST_AUTHENTICATE);
                }

                // A consent Bundle is still returned, but it has no KEY_AUTHTOKEN, so
                // onPostExecute does nothing with it.
                return result;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (AuthenticatorException e) {
                e.printStackTrace();
            }
            catch (OperationCanceledException e) {
                e.printStackTrace();
            }
            // Any of the three exceptions yields null, which onPostExecute skips without a
            // message.
            return null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            if (result != null) {
                String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                // A token is present only when no consent was needed. The name is saved again, and
                // login starts the host session whose reply comes back through messageReceived.
                if (authToken != null) {
                    sharedPrefs.edit().putString("user", mAccount.name).apply();
                    QCastApplication.get(mContext).login(mAccount.name, authToken);
                }
            }
        }
    }
}
