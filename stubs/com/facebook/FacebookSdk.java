// Stand-in for Facebook SDK 4's FacebookSdk: initialising loads the access token cached by an earlier sign-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        AccessToken.loadCached(applicationContext.getApplicationContext());
    }
}
