package com.bribetor.android;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;

public class CastUtil {
	
	/** Checks to see if our custom receiver is running on the Cast Device **/
	public static boolean isRunning(QCastApplication app) {
		// Result is true only when a client exists, is connected, and reports the receiver id
		// launched by QCastApplication.connectToQCast (there is no metadata until a receiver runs).
		boolean isRunning = false;
		GoogleApiClient apiClient = app.getApiClient();
		if (apiClient != null && apiClient.isConnected()) {
			ApplicationMetadata metadata = Cast.CastApi.getApplicationMetadata(apiClient);
			if (metadata != null && metadata.getApplicationId().equals("YOUR_CAST_APP_ID")) {
				isRunning = true;
			}
		}
		
		return isRunning;
		
	}

}
