// Stand-in for the support library's MediaRouter (mediarouter-v7, not served): its only route is the Cast device stand-in, reported as added to each matching callback on the main looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStandIn;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final RouteInfo castRoute;
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
        Bundle extras = new Bundle();
        CastStandIn.DEVICE.putInBundle(extras);
        castRoute = new RouteInfo(extras, "Google Cast");
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * Ignores the flags, keeps no selector and checks no thread, unlike the support library, which
     * throws when called off the main thread and uses the flags to start route discovery.
     */
    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
        if (selector.matches(CastMediaControlIntent.CATEGORY_CAST)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean stillAdded;
                    synchronized (callbacks) {
                        stillAdded = callbacks.contains(callback);
                    }
                    if (stillAdded) {
                        callback.onRouteAdded(MediaRouter.this, castRoute);
                    }
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** There is no remote playback route to mirror lock-screen controls to. */
    public void addRemoteControlClient(Object remoteControlClient) {
    }

    /**
     * An empty body; the support library unregisters the client here.
     */
    public void removeRemoteControlClient(Object remoteControlClient) {
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final Bundle extras;
        private final String description;

        RouteInfo(Bundle extras, String description) {
            this.extras = extras;
            this.description = description;
        }

        public Bundle getExtras() {
            return extras;
        }

        public String getDescription() {
            return description;
        }
    }
}
