package com.lorvozo.android.manager;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorvozo.android.BaseApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the LocationListener and forwards every event as a Message to one Handler
 * per registered class. Status is kept locally and read with getStatus().
 */
public class GPSManager implements LocationListener {
	/**
	 * Interval (in milliseconds) where to get next location update.
	 */
	public static int LOCATION_MIN_INTERVAL = 1000 * 5;
	/**
	 * Interval (in distance) where to get next location update.
	 */
	public static int LOCATION_MIN_DISTANCE = 1;

	/**
	 * Status for GPS service.
	 */
	public static class StatusGPS {
		/**
		 * Values returned by getStatus(). ENABLED means GPS or network is on, ACTIVE means updates
		 * were requested, and NOT_ACTIVE follows stopGPS().
		 */
		public static final int NOT_ENABLED = 9000;
		public static final int ENABLED = 9001;
		public static final int ACTIVE = 9002;
		public static final int NOT_ACTIVE = 9003;
	};

	/**
	 * Codes placed in Message.what. MESSAGE_NEW_LOCATION carries the Location, or null, in
	 * Message.obj; the others carry no object.
	 */
	public static class Messages {
		public static final int MESSAGE_START_GPS = 6000;
		public static final int MESSAGE_STOP_GPS = 6001;
		public static final int MESSAGE_GPS_NOT_ENABLE = 6002;
		public static final int MESSAGE_NEW_LOCATION = 6003;
	};

	private static GPSManager instance;
	private int STATUS = StatusGPS.NOT_ENABLED;
	private LocationManager locationManager;
	/**
	 * Keyed by class, so each class holds at most one handler and gets one copy of each message.
	 */
	private HashMap<Class<?>, Handler> handlerMap;
	private Location lastKnownLocation;
	private boolean allowPassive = false;
	private Criteria criteria = null;

	/**
	 * Created on first call. destroy() clears it, so the next call builds a new manager that
	 * re-reads provider state.
	 */
	public static GPSManager getInstance() {
		if (instance == null) {
			instance = new GPSManager();
		}
		return instance;
	}

	/**
	 * Default constructor.
	 */
	public GPSManager() {
		locationManager = (LocationManager) BaseApplication.getContext()
				.getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnable = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// The passive provider is not counted here.
		if (!gpsEnable && !networkEnable) {
			STATUS = StatusGPS.NOT_ENABLED;
		} else {
			STATUS = StatusGPS.ENABLED;
		}
		handlerMap = new HashMap<Class<?>, Handler>();
	}

	/**
	 * Add a notification handler for a class.
	 * 
	 * @param c
	 *            Class to add.
	 * @param h
	 *            Handler for the class.
	 */
	public void addNotificationHandler(Class<?> c, Handler h) {
		BaseApplication.log.d(this, "addNotificationHandler c: " + c + " h: "
				+ h);
		if (handlerMap == null)
			handlerMap = new HashMap<Class<?>, Handler>();
		// Registering again for the same class replaces the earlier handler.
		handlerMap.put(c, h);
	}

	/**
	 * Remove notification handler for a class.
	 * 
	 * @param c
	 *            Class to remove.
	 */
	public void removeNotificationHandler(Class<?> c) {
		BaseApplication.log.d(this, "removeNotificationHandler c: " + c);
		if (handlerMap != null) {
			handlerMap.remove(c);
		}
	}

	/**
	 * Called when new location is found.
	 * 
	 * @param location
	 *            New location to process.
	 */
	public void onLocationChanged(Location location) {
		BaseApplication.log.d(this, "onLocationChanged location: " + location);
		sendLocationMessage(location);
	}

	/**
	 * Called when provider changed.
	 * 
	 * @param provider
	 *            Provider that is disabled.
	 */
	public void onProviderDisabled(String provider) {
		BaseApplication.log.d(this, "onProviderDisabled provider: " + provider);
		// REF: 6002
		boolean gpsEnable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnable = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Acts only when both GPS and network are off. Handlers get a null location first, which
		// also clears lastKnownLocation, then MESSAGE_GPS_NOT_ENABLE.
		if (!gpsEnable && !networkEnable) {
			sendLocationMessage(null);
			sendEmptyMessage(Messages.MESSAGE_GPS_NOT_ENABLE);
			updateStatus(StatusGPS.NOT_ENABLED);
		}

	}

	/**
	 * Called when provider is enabled.
	 * 
	 * @param provider
	 *            Provider that is enabled.
	 */
	public void onProviderEnabled(String provider) {
		BaseApplication.log.d(this, "onProviderEnabled provider: " + provider);
		// Without criteria, no updates are requested here and only the status changes. It becomes
		// ENABLED when one provider is active, or two when passive is allowed.
		if (criteria == null) {
			List<String> activeProviders = locationManager
					.getProviders(true);
			if (activeProviders != null) {
				for (String a : activeProviders) {
					BaseApplication.log.d(this, "active provider: " + a);
				}
				// TODO fix when single provider is disable
				if ((allowPassive && activeProviders.size() == 2)
						|| activeProviders.size() == 1) {
					updateStatus(StatusGPS.ENABLED);
				}
			}
		} else {
			// With criteria, updates are requested from the best enabled provider unless it is the
			// provider just reported.
			String providerName = locationManager.getBestProvider(criteria, true);
			if (providerName.compareToIgnoreCase(provider) != 0) {
			locationManager.requestLocationUpdates(providerName,
					LOCATION_MIN_INTERVAL, LOCATION_MIN_DISTANCE, this);
			}
		}
	}

	/**
	 * Called when status is changed.
	 * 
	 * @param provider
	 *            Provider that status has changed.
	 * @param status
	 *            New status of the provider.
	 * @param extras
	 *            Extra information.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		BaseApplication.log.d(this, "onStatusChanged provider: " + provider
				+ " status: " + status + " bundle: " + extras);

	}

	/**
	 * Start to the get location updates.
	 * 
	 * @return true if location provider is enabled, false otherwise.
	 */
	public boolean startGPS() {
		boolean gpsEnable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnable = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean passiveEnable = locationManager
				.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		BaseApplication.log.d(this, "startGPS gpsStatus gpsEnabled: "
				+ gpsEnable + " networkEnabled: " + networkEnable
				+ " passiveEnabled: " + passiveEnable);

		// Passive alone does not count. Handlers are notified and no updates are requested.
		if (!gpsEnable && !networkEnable) {
			// REF: 6002
			sendEmptyMessage(Messages.MESSAGE_GPS_NOT_ENABLE);
			updateStatus(StatusGPS.NOT_ENABLED);
			return false;
		} else {
			BaseApplication.log.d(this, "startGPS criteria " + criteria);
			if (criteria == null) {
				// Both providers report to this same listener, so onLocationChanged gets fixes
				// from each.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						LOCATION_MIN_INTERVAL, LOCATION_MIN_DISTANCE, this);
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, LOCATION_MIN_INTERVAL,
						LOCATION_MIN_DISTANCE, this);
				// Passive is added only after allowPassiveProvider(true).
				if (allowPassive) {
				locationManager.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER, LOCATION_MIN_INTERVAL,
						LOCATION_MIN_DISTANCE, this);
				}
			} else {
				String providerName = locationManager.getBestProvider(criteria, true);
				locationManager.requestLocationUpdates(
						providerName, LOCATION_MIN_INTERVAL,
						LOCATION_MIN_DISTANCE, this);
				BaseApplication.log.d(this, "startGPS best provider "+ providerName);
			}
			// Status is set before the start message is queued, so a handler reading getStatus()
			// on it sees ACTIVE.
			updateStatus(StatusGPS.ACTIVE);
			// REF: 6000
			sendEmptyMessage(Messages.MESSAGE_START_GPS);
			return true;
		}
	}

	/**
	 * Set to true to allow usage of passive provider.
	 * 
	 * @param allow
	 */
	public void allowPassiveProvider(boolean allow) {
		// Read by startGPS() and onProviderEnabled(); updates already requested are not changed.
		this.allowPassive = allow;
	}

	/**
	 * Set Criteria for location provider. If not set or Criteria is null than default providers will be activated.  
	 * 
	 * @param criteria
	 */
	public void setCriteria(Criteria criteria) {
		// Takes effect on the next startGPS(); null brings back the fixed GPS and network
		// providers.
		this.criteria = criteria;
	}

	/**
	 * @return Criteria which set programmaticly
	 */
	public Criteria getCriteria() {
		return this.criteria;
	}

	/**
	 * Stop the location updates and notify all observers to stop the use of
	 * gps.
	 */
	public void stopGPS() {
		BaseApplication.log.d(this, "stopGPS");
		// Removes every provider registered with this listener, whichever branch of startGPS() was
		// taken.
		locationManager.removeUpdates(this);
		updateStatus(StatusGPS.NOT_ACTIVE);
		// REF: 6001
		sendEmptyMessage(Messages.MESSAGE_STOP_GPS);
	}

	/**
	 * Send message that does not contain object to all notification handlers.
	 * 
	 * @param message
	 *            Message to send.
	 */
	private void sendEmptyMessage(int message) {
		if (handlerMap != null) {
			Set<Class<?>> keySet = handlerMap.keySet();
			for (Class<?> c : keySet) {
				// A new Message for each handler, because a Message can be queued on only one
				// Handler at a time.
				Message msg = Message.obtain();
				msg.what = message;
				handlerMap.get(c).sendMessage(msg);
			}
		}
	}

	/**
	 * send message that does contain object to all notification handlers.
	 * 
	 * @param location
	 *            Location to then set into the object of the message.
	 */
	private void sendLocationMessage(Location location) {
		if (handlerMap != null) {
			Set<Class<?>> keySet = handlerMap.keySet();
			for (Class<?> c : keySet) {
				Message msg = Message.obtain();
				msg.what = Messages.MESSAGE_NEW_LOCATION;
				msg.obj = location;
				handlerMap.get(c).sendMessage(msg);
			}
		}
		// Set even when location is null, so a null message also clears the cached location.
		lastKnownLocation = location;
	}

	/**
	 * Update the status of the gps provider.
	 * 
	 * @param status
	 *            New status.
	 */
	private void updateStatus(int status) {
		BaseApplication.log.d(this, "updateStatus old: " + STATUS + " new: "
				+ status);
		STATUS = status;
	}

	/**
	 * @return Status of the gps provider.
	 */
	public int getStatus() {
		return STATUS;
	}

	/**
	 * Remove any notification handlers that are currently registered and stop
	 * the location updates.
	 */
	public void destroy() {
		// Runs before the map is cleared so the stop message still reaches the handlers.
		stopGPS();
		if (handlerMap != null) {
			handlerMap.clear();
		}
		lastKnownLocation = null;
		handlerMap = null;
		instance = null;
	}

	public synchronized Location getLastKnownLocation() {
		// Hands out a copy so callers cannot change the cached location.
		return (lastKnownLocation != null ? new Location(lastKnownLocation) : null);
	}
}
