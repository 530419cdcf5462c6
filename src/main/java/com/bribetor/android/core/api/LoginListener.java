/*
 * Callback contract for login flows: request start, success with a possibly null party response, a
 * permission-prompt intent, or an error message.
 */
package com.bribetor.android.core.api;

import android.content.Intent;

import com.bribetor.android.core.models.response.StartPartyResponse;

public interface LoginListener {
    void onStartNetworkRequest();
    void onSuccess(StartPartyResponse response);
    void onPermissionsIntent(Intent intent);
    void onError(String error);
}
