package com.bribetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Base of the tests that reach the backend: it runs on this machine at the app's default
 * endpoint, and the device has its id and, as Android has, the Bouncy Castle provider.
 */
public abstract class BackendTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(18080);
        Security.addProvider(new BouncyCastleProvider());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUpDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device1");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The party database's value at the path, as another client would read it. */
    public static Object read(String path) {
        return snapshot(path).getValue();
    }

    public static DataSnapshot snapshot(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        new Firebase("https://qcast-local.firebaseio.com/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot; }
            @Override public void onCancelled(FirebaseError error) { }
        });
        idle();
        return value[0];
    }

    /** Runs the main looper until the condition holds, while network calls finish. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }
}
