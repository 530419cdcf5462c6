// Stand-in for Facebook SDK 4's LoginManager: signs in with the device's AccountManager account of type com.facebook.auth.login (name = user id, token = its auth token of that same type); no account: onCancel. Results on the main looper.
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    /** The account type on the device; also the auth-token type its token is stored under. */
    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    /** The last registered callback gets the sign-in results. */
    public synchronized void registerCallback(CallbackManager callbackManager,
                                              FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> to;
        synchronized (this) {
            to = callback;
        }
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        final Account account = accounts.length > 0 ? accounts[0] : null;
        final String token = account == null ? null : manager.peekAuthToken(account, ACCOUNT_TYPE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    if (to != null) {
                        to.onCancel();
                    }
                } else if (token == null) {
                    if (to != null) {
                        to.onError(new FacebookException("No Facebook token on this device for " + account.name));
                    }
                } else {
                    AccessToken accessToken = new AccessToken(token, null, account.name);
                    AccessToken.setCurrentAccessToken(accessToken);
                    if (to != null) {
                        to.onSuccess(new LoginResult(accessToken));
                    }
                }
            }
        });
    }
}
