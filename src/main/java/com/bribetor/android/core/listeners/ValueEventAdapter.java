/*
 * Base Firebase value listener whose data-change handler does nothing unless overridden, and whose
 * cancellation handler logs the error.
 */
package com.bribetor.android.core.listeners;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.bribetor.android.core.QLog;

public abstract class ValueEventAdapter implements ValueEventListener {

    private static final String TAG = "Firebase";

    public ValueEventAdapter() {

    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        // The message and the details are joined by a single space and logged under the Firebase
        // tag.
        QLog.d(TAG, firebaseError.getMessage() + " " + firebaseError.getDetails());
    }
}
