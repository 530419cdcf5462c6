package com.bribetor.android;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bribetor.android.data.Constants;
import com.bribetor.android.data.Song;
import com.bribetor.android.interfaces.ChromecastDiscoveryListener;
import com.bribetor.android.interfaces.ConnectionListener;
import com.bribetor.android.interfaces.QCastMessageListener;
import com.bribetor.android.remote.NotificationService;
import com.bribetor.android.remote.RemoteIntentReciever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QCastApplication extends Application implements GoogleApiClient.ConnectionCallbacks,
	Cast.MessageReceivedCallback {
	
	/** The Discovery listeners, that keep track of if new devices appear or are removed **/
	private ArrayList<ChromecastDiscoveryListener> discoveryListeners = new ArrayList<ChromecastDiscoveryListener>();
	
	/** The Devices that are currently found by the MediaRoute mechanism **/
	private ArrayList<CastDevice> devices = new ArrayList<CastDevice>();
	/** The ConnectionListeners the Application instance should notify when a device has been connected **/
	private ArrayList<ConnectionListener> castConnectedListeners = new ArrayList<ConnectionListener>();
	private ArrayList<QCastMessageListener> messageListeners = new ArrayList<QCastMessageListener>();
	private MediaRouter mMediaRouter;
	/** The MediaRouteCallback that will notify this Application instance when new devices appear **/
	private QCastMediaRouteCallback mQCastMediaRouteCallback;
	private QCastConnectionListener mQCastConnectionListener;
	/** The CastDevice currently used when communicating with the Cast **/
	private CastDevice mConnectedDevice = null;
	private GoogleApiClient mApiClient;
	private boolean isDeviceConnected = false;				// Is the Cast Device connected?
	private ComponentName mMediaButtonReceiverComponent;	// For the lock screen remote 
	private AudioManager mAudioManager;
	private RemoteControlClient mRemoteControlClient;
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private boolean isHost;									// Is this device the host?
	private String sessionId;								// The sessionId for the current Cast session
	private Tracker applicationTracker;
	private static final String ANALYTICS_PROPERTY_ID = "UA-00000000-0";
	private static final String TAG = "QCast";

	public static QCastApplication get(Activity activity) {
		return (QCastApplication) activity.getApplication();
	}
	public static QCastApplication get(Service service) {
		return (QCastApplication) service.getApplication();
	}
	public static QCastApplication get(Context c) {
		return (QCastApplication) c.getApplicationContext();
	}
	
	@Override
	public void onCreate() {
		Crashlytics.start(this);
		mMediaRouter = MediaRouter.getInstance(getApplicationContext());
		mQCastMediaRouteCallback = new QCastMediaRouteCallback();
		mQCastConnectionListener = new QCastConnectionListener();
		MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build();		
		mMediaRouter.addCallback(selector, mQCastMediaRouteCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);				
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
		
		/** Adds a message listener for the notification queue **/
		NotificationService.NotificationMessageListener notificationMessageListener = new NotificationService.NotificationMessageListener(this);
		addMessageListener(notificationMessageListener);
	}
	
	/** Used to obtain an {@link AudioManager} and the component of the {@link RemoteIntentReciever} **/
	  public AudioManager setupAudioManager(Context context) {
		    Log.d(TAG, "setupAudioManager");

		    // Get the audio manager and the {@link ComponentName} of the media button receiver.
		    if (mAudioManager == null) {
		      mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    }
		    if (mMediaButtonReceiverComponent == null) {
		      mMediaButtonReceiverComponent = new ComponentName(context, RemoteIntentReciever.class);
		    }
			return mAudioManager;
		  }
	  
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "mApiClient onConnected");
		isDeviceConnected = true;			
		for (ConnectionListener listener: castConnectedListeners) {
			listener.onDeviceConnected();
		}
		try {
			// Incoming messages are only received after this registration, so it must follow a
			// successful connection; failures are only printed.
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient, "urn:x-cast:com.bribetor", this);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		
	}
	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "apiClient onConnectionSuspended " + cause);
	}
	
	private class QCastConnectionListener extends Cast.Listener {
		
		@Override
		public void onApplicationDisconnected(int statusCode) {
			Log.d(TAG, "application disconnected");
				endPartySession();
		}
	}
	
	private void endPartySession() {
		JSONObject message = new JSONObject();
		try {
			message.put("action", "disconnected");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The disconnect is fed through the normal message path so every message listener sees an
		// "action" of "disconnected"; the device is null if onConnected never ran.
		this.onMessageReceived(getConnectedDevice(), "urn:x-cast:com.bribetor", message.toString());
		NotificationService.setFinish(getApplicationContext());
	}
	
	/** Adds a Discovery listener to be notified when new devices appear **/
	public void addDiscoveryListener(ChromecastDiscoveryListener l) {
		discoveryListeners.add(l);
		// A listener added late is caught up from the router's current routes rather than from the
		// devices list.
		calculateAndNotifyMultipleDevices(l);
	}

	/** Removes a Discovery listener, so it is no longer notified **/
	public void removeDiscoveryListener(ChromecastDiscoveryListener l) {
		discoveryListeners.remove(l);
	}
		
	/** Calculates if there are multiple devices and if so, notifies the specified discoveryListener 
	 * @param discoveryListener - The ChromecastDiscoveryListener to be notified 
	 */
	private void calculateAndNotifyMultipleDevices(ChromecastDiscoveryListener discoveryListener) {
		if (mMediaRouter != null) {
			int numberOfDevices = 0;
			List<RouteInfo> routes = mMediaRouter.getRoutes();
			for (RouteInfo route: routes) {
				// Only routes whose extras hold a CastDevice are counted; for example three such
				// routes give three onDeviceFound calls and one onMultipleDevicesFound.
				if (route != null && route.getDescription() != null && CastDevice.getFromBundle(route.getExtras()) != null) {
					numberOfDevices++;
					discoveryListener.onDeviceFound(CastDevice.getFromBundle(route.getExtras()));
				}
			}
			if (numberOfDevices > 1) {
				discoveryListener.onMultipleDevicesFound();
			}
		}
	}
	/** Simply returns the first found device in the devices list **/
	public CastDevice getDefaultDevice() {
		// Throws IndexOutOfBoundsException while no device has been found, so callers must check
		// getDevices first.
		return devices.get(0);
	}
	/** Gets a collection of devices that have been discovered so far **/
	public List<CastDevice> getDevices() {
		return devices;
	}
	/** The CastDevice currently being used for communications with the Cast... i.e. where audio is being played **/
	public CastDevice getConnectedDevice() {
		// Stays null from connect until onConnected, even though mConnectedDevice is already set.
		return isDeviceConnected ? mConnectedDevice : null;
	}
	
	/** Connects to the provided Cast Device and notifies the provided connectionListener when we are connected
	 * @param device
	 * @param connectionListener
	 */
	public void connect(CastDevice device, ConnectionListener connectionListener) {
		Log.d(TAG, "connect");
		// Listeners accumulate across calls and are notified on every later connection until
		// removeAllListeners clears them.
		castConnectedListeners.add(connectionListener);		
		Cast.CastOptions.Builder opts =  Cast.CastOptions.builder(device, mQCastConnectionListener);
		
		// Each call builds a fresh client, and getApiClient returns this newest one from here on.
		if (mApiClient != null) {
			mApiClient.disconnect();
		}
		mApiClient = new GoogleApiClient.Builder(this)
			.addApi(Cast.API, opts.build()).addConnectionCallbacks(this).build();
		mConnectedDevice = device;			
		isDeviceConnected = false;	// Assume not connected until connected
		mApiClient.connect();
		
		
	}
	/** Gets us the current Cast ApiClient - it will be null if there has not been an attempt to connect **/
	public GoogleApiClient getApiClient() {
		return mApiClient;
	}
	
	/** Adds a QCast message listener - thus when we receive a message from the Cast, we will forward it to all of the message listeners
	 * @param listener
	 */
	public void addMessageListener(QCastMessageListener listener) {
		messageListeners.add(listener);
	}
	
	public void removeAllListeners() {
		castConnectedListeners.clear();
		messageListeners.clear();
	}
	
	public void removeQCastListener(QCastMessageListener listener) {
		if (messageListeners.contains(listener)) {
			messageListeners.remove(listener);
		}
	}
	
	/** Launches our custom receiver on the Cast Device and, once it has launched, executes the callback with the connectionListener 
	 * @param connectionListener
	 */
	public void connectToQCast(final ConnectionListener connectionListener) {
		try {
		if (mApiClient != null) {
			// Callers should call connect first; with no client nothing is launched and
			// connectionListener is never called.
			Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID").setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
				@Override
				public void onResult(Cast.ApplicationConnectionResult result) {
				      // The session id is kept so stopQCast can stop this same receiver instance.
				      if (result.getStatus().isSuccess()) {
				          sessionId = result.getSessionId();
				          connectionListener.onQCastConnected();
				      }
					
				}
				
			});
		}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}		
	}
	
	/** Stops the currently running instance of our Custom Receiver  **/
	public void stopQCast() {
		// Needs connect to have run first, since mApiClient is dereferenced without a null check.
		if (mApiClient.isConnected()) {
			Cast.CastApi.stopApplication(mApiClient, sessionId);
		}
	}
	
	@SuppressWarnings("unused") 
	private class QCastMediaRouteCallback extends MediaRouter.Callback {
		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			Log.d(TAG, "onRouteAdded");
			CastDevice device = CastDevice.getFromBundle(route.getExtras());
			if (device == null) {
				Log.d(TAG, "device is null, not a chromecast or some other error has occurred");
				
			} else {
				boolean hadDevice = false;
				// Multiple devices are reported only when the list already has one and the new
				// device differs from the first; a repeat of the first device is still appended.
				if (!devices.isEmpty()) {	// Check if we already have at least 1 other device
					if (!getDefaultDevice().isSameDevice(device)) { // Check if the newly found device is the exact same as the default device
						hadDevice = true;
					}
				}
				// The device is stored before listeners are told, so getDevices already includes
				// it inside onDeviceFound.
				devices.add(device);
				for (ChromecastDiscoveryListener l: discoveryListeners) {
					l.onDeviceFound(device);
				}
				if (hadDevice) {
					for (ChromecastDiscoveryListener l: discoveryListeners) {
						l.onMultipleDevicesFound();
					}
					
				}
			}
			
			super.onRouteAdded(router, route);
		}
		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
			Log.d(TAG, "onRouteRemoved");
			routeRemoved(router, route);
			super.onRouteRemoved(router, route);
		}
		
		private void routeRemoved(MediaRouter router, RouteInfo route) {
			CastDevice device = CastDevice.getFromBundle(route.getExtras());
			// The device is removed by equality; if the route carries no device, null is removed
			// and still passed to listeners.
			devices.remove(device);
			for (ChromecastDiscoveryListener l: discoveryListeners) {
				l.onDeviceRemoved(device);
			}	
		}
		
	}
	
	/** Starts a new QCast party **/
	public void login(String email, String auth) {
		JSONObject message = new JSONObject();
		try {
			message.put("action", "start-party");
			message.put("email", email);
			message.put("auth", auth);
			message.put("androidId", Constants.getAndroidId(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "login");
		sendMessage(message);
	}
	
	/** Sends a message to the Receiver
	 * @param json The message to be sent as a {@link JSONObject}
	 * @return A {@link boolean} whether or not the send was successful
	 */
	public boolean sendMessage(JSONObject json) {
		if (mApiClient != null) {
			try {
				Cast.CastApi.sendMessage(mApiClient, "urn:x-cast:com.bribetor", json.toString());
				Log.d(TAG, "sendMessage via Cast: " + json.optString("action"));
				return true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public void onMessageReceived(CastDevice device, String namespace, String message) {
		Log.d(TAG, "onMessageReceived: " + message);
		try {
			JSONObject json = new JSONObject(message);
			// Every message must carry a string "action"; without it getString throws and the
			// message reaches no listener.
			String action = json.getString("action");
			// Dispatch works on a snapshot array, so a listener may add or remove listeners,
			// including itself, while the message is delivered.
			QCastMessageListener[] listenersSnapshot = new QCastMessageListener[messageListeners.size()]; // So we do not get a concurrent modification exception
			listenersSnapshot = messageListeners.toArray(listenersSnapshot);
			for (QCastMessageListener l: listenersSnapshot) {
				l.messageReceived(action, json);
			}					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/** Updates the state of the lock screen to either <code>RemoteControlClient.PLAYSTATE_PLAYING</code>
	 *  if isPlaying is <code>true</code> or <code>RemoteControlClient.PLAYSTATE_PAUSED</code> 
	 * if isPlaying is false
	 * @param isPlaying The state of the current song 
	 */
	public void updateRemoteControl(boolean isPlaying) {
		if (mRemoteControlClient != null) {
			if (isPlaying) {
				mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			} else {
				mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
	}
	
	public void setupRemoteControl(Song song, Context context) {
	    Log.d(TAG, "setupRemoteControl");
	    // Song must not be null here, so the later null checks never stop this path.
	    Log.d(TAG, "song: " + song.toJSONObject().toString());
	    
	    // Request audio focus for playback
	    int result =
	        setupAudioManager(context).requestAudioFocus(
	            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
	              @Override
	              public void onAudioFocusChange(int focusChange) {
	            	  Log.d(TAG, "audio focus changed: " + focusChange);
	              }
	            },
	            // Use the music stream.
	            AudioManager.STREAM_MUSIC,
	            // Request transient focus, letting others duck.
	            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	      Log.d(TAG, "could not get audio focus " + result);
	    }
	    // Start listening for button presses
	    ComponentName eventReceiver = new ComponentName(context, RemoteIntentReciever.class.getName());
	    // mAudioManager is set by setupAudioManager during the focus request above, so it is
	    // non-null here.
	    mAudioManager.registerMediaButtonEventReceiver(eventReceiver);

	    // Use the media button APIs (if available) to register ourselves for media button events
	    // Create and register the remote control client
	    if (mRemoteControlClient == null) {
	      Log.d(TAG, "mRemoteControlClient was null, registering");
	      Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
	      mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
	      
	      mRemoteControlClient =
	          new RemoteControlClient(
	                  PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0));
	      mAudioManager.registerRemoteControlClient(mRemoteControlClient);
	      
	    }
	    
	    mMediaRouter.addRemoteControlClient(mRemoteControlClient);
	    // Only the host gets play, pause and next buttons on the lock screen.
	    if (isHost) {
	    	mRemoteControlClient.setTransportControlFlags(
	    			RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
	    			RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
	    }
	    // Update the remote controls

	    updateLockScreenImage(song, context);
	    updateLockScreenMetadata(song);
	  }

	  /** Updates the RemoteControlClient so the bitmap matches what is on the current {@link Song}. */
	  private void updateLockScreenImage(Song song, Context context) {
	    if (song == null) {
	    	Log.d(TAG, "song was null");
	      return;
	    }
	    Ion.with(context).load(song.albumArtUrl).asBitmap().setCallback(new FutureCallback<Bitmap>() {

			@Override
			public void onCompleted(Exception e, Bitmap bitmap) {
				// Artwork is skipped if loading failed or the client was removed before the image
				// arrived.
				if (bitmap != null && mRemoteControlClient != null) {
		    	    // A mutable ARGB_8888 copy is handed over instead of the loaded bitmap.
		    	    Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		    	    mRemoteControlClient.editMetadata(false).putBitmap(
	    	                MediaMetadataEditor.BITMAP_KEY_ARTWORK, bitmapCopy).apply();
		    	  }
				
			}
	    	
	    });
	    
	  }

	  /** Updates the lock screen title and artist from the current {@link Song}. */
	  private void updateLockScreenMetadata(Song song) {
	    if (song == null) {
	      return;
	    }

	    try {
	    // Needs a registered client; called only after setupRemoteControl has created one.
	    mRemoteControlClient.editMetadata(false)
	        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.title)
	        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, song.artist) 
	        .apply();
	    
	    } catch (Resources.NotFoundException e) {
	      Log.d(TAG, "Failed to update RCC due to resource not found", e);
	    }
	  }
	  
	  public void removeRemoteControlClient() {
		  if (mRemoteControlClient != null) {
			  if (mAudioManager != null) {
				  Log.d(TAG, "unregistering remote control");
				  mAudioManager.abandonAudioFocus(mAudioFocusListener);
				  mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
				  mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
				  // Clearing both fields lets the next setupRemoteControl register a new client.
				  mMediaButtonReceiverComponent = null;
				  mRemoteControlClient = null;
			  }
		  }
	  }
	  public boolean isHost() {
		  return isHost;
	  }
	  public void setIsHost(boolean isHost) {
		  this.isHost = isHost;
	  }
	  
	  /** Increases the volume by the amount specified by <code>increment</code> 
	 * @param increment The amount added to the current Cast volume
	 */
	public void incrementVolume(final double increment) {
		  if (isHost) {
			  try {
				// Example: a volume of 0.5 and an increment of 0.1 give 0.6. Any failure,
				// including a missing client, is only printed.
				double newVolume = Cast.CastApi.getVolume(mApiClient) + increment;		
				Cast.CastApi.setVolume(mApiClient, newVolume);
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
	  }
	  
	  /** Gets the Tracker associated with this application */
	public synchronized Tracker getTracker() {
		    // Synchronized so concurrent callers share one lazily created tracker.
		    if (applicationTracker == null) {
		    	applicationTracker = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_PROPERTY_ID);
		    }
		    return applicationTracker;
	  }
	  
	  public QCastMediaRouteCallback getMediaRouteCallback() {
		  return mQCastMediaRouteCallback;
	  }
	  
}
