/*
 * Callback that receives an incoming message as a key together with its JSON body.
 */
package com.bribetor.android.interfaces;

import org.json.JSONObject;

public interface QCastMessageListener {
    public void messageReceived(String messageKey, JSONObject json);
}
