// Stand-in for Play services' GoogleAuthUtil: hands on to Android's AccountManager (the token the device holds for the account, token type = the scope).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * The token AccountManager holds for (account, scope). None: UserRecoverableAuthException whose
     * intent is Android's account chooser for that account and scope; the caller retries after it.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        boolean onDevice = false;
        for (Account held : manager.getAccountsByType(account.type)) {
            onDevice |= held.equals(account);
        }
        if (!onDevice) {
            throw new GoogleAuthException("BadUsername");
        }
        String token = manager.peekAuthToken(account, scope);
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission",
                    AccountManager.newChooseAccountIntent(account, null, new String[]{account.type},
                            null, scope, null, null));
        }
        return token;
    }
}
