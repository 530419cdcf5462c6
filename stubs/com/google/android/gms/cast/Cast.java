// Stand-in for Play services' Cast API (GoogleApiClient era): talks to the plain device of CastStandIn; launches and messages succeed, results on the main looper.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new StandInCastApi();

    private Cast() {
    }

    public interface CastApi {
        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                         MessageReceivedCallback callbacks) throws IOException;

        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends com.google.android.gms.common.api.Result {
        String getSessionId();
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        private CastOptions() {
        }

        /**
         * Both arguments are ignored, unlike Play services, which binds the client to that device
         * and reports disconnects to the listener; no Listener method is ever called here.
         */
        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    private static final class StandInCastApi implements CastApi {
        private static final Status SUCCESS = new Status(CommonStatusCodes.SUCCESS, null, null);

        /** The stand-in receiver never answers, so the callbacks are not kept. */
        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                MessageReceivedCallback callbacks) {
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                                                                            String applicationId) {
            // A null id gives an ERROR status, and any other id succeeds at once with a new
            // session id; in Play services the receiver can refuse an unknown app.
            if (applicationId == null) {
                return new PendingResult<ApplicationConnectionResult>(
                        new LaunchResult(new Status(CommonStatusCodes.ERROR, "No application id", null), null));
            }
            return new PendingResult<ApplicationConnectionResult>(
                    new LaunchResult(SUCCESS, CastStandIn.launch(applicationId)));
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            // The client is never checked, so this succeeds even when it is not connected, which
            // Play services does not allow.
            CastStandIn.send(namespace, message);
            return new PendingResult<>(SUCCESS);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            CastStandIn.stop(sessionId);
            return new PendingResult<>(SUCCESS);
        }
    }

    private static final class LaunchResult implements ApplicationConnectionResult {
        private final Status status;
        private final String sessionId;

        LaunchResult(Status status, String sessionId) {
            this.status = status;
            this.sessionId = sessionId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }
    }
}
