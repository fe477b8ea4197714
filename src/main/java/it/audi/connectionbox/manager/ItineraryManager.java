/*
 * Records a GPS itinerary as a single shared manager. Once startingRecord succeeds, GPSManager
 * delivers fixes through notificationHandler, and updateNewLocation filters them, appends accepted
 * points to itineraryToSave and recomputes speed and distance telemetry. A one-second timer in
 * timerHandler reschedules itself, counts recording time and forwards it to an optional listener
 * handler. STATUS goes from 3 (GPS on, waiting for a first fix) to 0 (recording), between 0 and 1
 * (paused), and to 2 (stopped), while ITINERARY_STATUS tracks the save and upload side. The
 * expected order is startingRecord, then fixes, optional pause and resume, then stopRecord or
 * abortRecord, and finally saveItinerary.
 */
package it.audi.connectionbox.manager;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.lorvozo.android.manager.GPSManager;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.Utils;
import it.audi.connectionbox.data.Coord;
import it.audi.connectionbox.data.DataPublishInfo;
import it.audi.connectionbox.data.Itinerary;

import java.util.List;

public class ItineraryManager {
	
	/**
	 * Timer tick length in milliseconds; each tick adds exactly this amount to recordTime, so
	 * recordTime counts ticks rather than wall-clock time.
	 */
	private static final int STEP = 1000;

	private static ItineraryManager instance;

	/**
	 * Recording state read by updateNewLocation and by the pause and resume guards: 3 after
	 * startingRecord, 0 while recording, 1 while paused, and 2 when stopped, which is also the
	 * starting value.
	 */
	private int STATUS = 2;

	/**
	 * Save and upload state: 0 idle, 1 set when recording begins, 2 while uploading, 3 after
	 * saveItinerary or a failed upload.
	 */
	private int ITINERARY_STATUS = 0;

	/**
	 * Optional listener that gets a message with what 2 and the elapsed milliseconds as a Long on
	 * every tick; while it is null, ticks are not reported.
	 */
	private Handler timerNotificationHandler;

	private long recordTime = 0L;

	/**
	 * Speeds are in km/h, converted from metres per second in updateTelemetry; distance is the
	 * summed path length in metres.
	 */
	private double maxSpeed = 0;
	private double insSpeed = 0;
	private double avgSpeed = 0;
	private double totSpeed = 0;
	private double distance = 0;

	private Location currentLocation = null;

	/**
	 * Formatted copies of the telemetry values; clearItinerary resets them to empty strings so a
	 * new record shows nothing until its first point.
	 */
	private String istSpeedString;
	private String avgSpeedString;
	private String maxSpeedString;
	private String totDistanceString;
	

	/**
	 * Holds the accepted coordinates; getItinerary and saveItinerary both use this object.
	 */
	private Itinerary itineraryToSave;
	private Itinerary itinerary;
	

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * manager, so fixes are processed on that thread. GPSManager posts message 6003 with a
	 * Location, or null, in obj.
	 */
	private Handler notificationHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			AudiConnectionBoxApplication.log.d(ItineraryManager.this, "notificationHandler msg: " + msg);
			
			switch(msg.what){
			case 6003:
				updateNewLocation(msg.obj == null ? null : (Location)msg.obj);
				break;
			}
		}
	};

	private Handler timerHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:

				// The next tick is scheduled before the limit check, so the removeMessages call
				// inside pauseRecord cancels that queued tick and the timer stops at 7,200,000 ms,
				// which is 7200 ticks.
				recordTime += STEP;
				sendTimerNotification(recordTime);

				timerHandler.sendEmptyMessageDelayed(2, STEP);

				/**
				 * check if the record is longer than 2 hours
				 */
				if (recordTime >= 7200000L) {
					pauseRecord();
				}
				break;
			}
		};
	};

	/**
	 * Message.obtain reuses a pooled message, and the long is autoboxed into a Long in obj.
	 */
	private void sendTimerNotification(long recordTime2) {
		if (timerNotificationHandler != null) {
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = recordTime2;
			timerNotificationHandler.sendMessage(msg);
		}

	}

	/**
	 * getInstance also uses this constructor; a new instance starts stopped (STATUS 2) with empty
	 * data.
	 */
	public ItineraryManager() {
		clearItinerary();
		ITINERARY_STATUS = 0;
	}

	/**
	 * Creates the shared instance on the first call; destroy nulls it, so the next call builds a
	 * new manager.
	 */
	public static ItineraryManager getInstance() {

		if (instance == null) {
			instance = new ItineraryManager();
		}

		return instance;
	}
	
	
	
	public int getItineraryStatus(){
		return ITINERARY_STATUS;
	}
	
	public int getRecordStatus(){
		return STATUS;
	}
	
	/**
	 * Returns the live itinerary being filled, not a copy; clearItinerary calls clear() on it and
	 * swaps in a new object, so an earlier reference no longer receives points.
	 */
	public Itinerary getItinerary(){
		return itineraryToSave;
	}
	
	public long getRecordTime() {
		return recordTime;
	}
	
	
	public String getIstSpeedString() {
		return istSpeedString;
	}
	
	public String getAvgSpeedString() {
		return avgSpeedString;
	}
	
	public String getMaxSpeedString() {
		return maxSpeedString;
	}
	
	public String getTotDistanceString() {
		return totDistanceString;
	}
	
	
	public double getInsSpeed() {
		return insSpeed;
	}
	

	public double getAvgSpeed() {
		return avgSpeed;
	}
	
	

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public double getDistance() {
		return distance;
	}
	
	
	public Location getCurrentLocation() {
		return currentLocation;
	}


	public void setTimerNotificationHandler(Handler timerNotificationHandler) {
		this.timerNotificationHandler = timerNotificationHandler;
	}
	
	
	/**
	 * Starts GPS and, only if that succeeds, resets all data, enters state 3 and registers for
	 * fixes. The timer starts on the first accepted fix, not here. GPSManager's result is returned
	 * so the caller can report a failure.
	 */
	public boolean startingRecord(){
		
		boolean result = GPSManager.getInstance().startGPS();
		
		if (result) {
			
			clearItinerary();
			ITINERARY_STATUS = 0;
			STATUS = 3;
			
			GPSManager.getInstance().addNotificationHandler(ItineraryManager.class, notificationHandler);
		}
		
		return result;
	}
	
	/**
	 * start the record
	 */
	public void startRecord() {
		
		// ITINERARY_STATUS ends at 1. The first tick is sent without delay, so one second is
		// counted as soon as the handler processes it.
		ITINERARY_STATUS = 0;
		STATUS = 0;

		ITINERARY_STATUS = 1;

		timerHandler.sendEmptyMessage(2);
	}

	/**
	 * resume record from Pause
	 */
	public void resumeRecord(){
		// Only a paused record can resume. The immediate tick adds a second at once, so each pause
		// and resume can count up to one extra second.
		if (STATUS != 1)return;
		
		STATUS = 0;
		
		timerHandler.sendEmptyMessage(2);
	}
	
	
	/**
	 * pause itinerary
	 */
	public void pauseRecord(){
		// Only a running record can pause. Removing the pending tick freezes recordTime, and fixes
		// are then ignored because updateNewLocation accepts only states 0 and 3.
		if(STATUS != 0)return;
		
		STATUS = 1;
		
		timerHandler.removeMessages(2);
		
	}
	
	/**
	 * stop itinerary
	 */
	public void stopRecord(){
		
		// Stops GPS and unregisters, so no more fixes arrive; unlike abortRecord, the points and
		// recordTime are kept for saveItinerary.
		GPSManager.getInstance().stopGPS();

		STATUS = 2;

		timerHandler.removeMessages(2);
		
		GPSManager.getInstance().removeNotificationHandler(ItineraryManager.class);
	}
	
	
	/**
	 * Stop itinerary and Clear
	 */
	public void abortRecord() {
		
		stopRecord();

		clearItinerary();
		ITINERARY_STATUS = 0;
	}
	
	
	public void itineraryUploadingCompleted(){
		ITINERARY_STATUS = 0;
	}
	
	public void itineraryUploadingStarted(){
		ITINERARY_STATUS = 2;
	}
	
	public void itineraryUploadingFailed(){
		ITINERARY_STATUS = 3;
	}
		
		

	/**
	 * Clear data for recreate a new Itinerary.
	 */
	public void clearItinerary() {
		
		// totSpeed is reset too, because it accumulates across fixes and would otherwise skew the
		// average of the next record.
		recordTime = 0;

		currentLocation = null;

		maxSpeed = 0;
		insSpeed = 0;
		avgSpeed = 0;
		totSpeed = 0;
		distance = 0;

		istSpeedString = "";
		avgSpeedString = "";
		maxSpeedString = "";
		totDistanceString = "";
		
		if(itineraryToSave != null){
			itineraryToSave.clear();
		}
		itineraryToSave = new Itinerary();
		
		if(itinerary != null){
			itinerary.clear();
		}
		itinerary = new Itinerary();
		
	}

	/**
	 * manage new location: discard inaccurate fixes and add plausible points to the itinerary
	 */
	private void updateNewLocation(Location newLocation) {

		AudiConnectionBoxApplication.log.d(this, "updateNewLocation newLocation:" + newLocation);

		// A fix without an accuracy value is kept; one that reports an accuracy radius above 2000
		// m is discarded.
		if (newLocation != null && newLocation.hasAccuracy()) {
			
			if (newLocation.getAccuracy() > 2000.0F) {
				
				AudiConnectionBoxApplication.log.d(this, "updateNewLocation location wrong accuracy:" + newLocation.getAccuracy());
				
				newLocation = null;
				
			}
			
		}
		
		if (newLocation != null) {
					
			// Fixes that arrive while paused (1) or stopped (2) are dropped.
			if (STATUS == 3 || STATUS == 0)  {
				
				Coord coord = new Coord(newLocation);
				coord.setT(newLocation.getTime());
				
				// The first point takes the else branch: it starts the timer through startRecord
				// and is stored without any speed or distance check.
				int coordListCount = itineraryToSave.getCoordListCount();
				
				AudiConnectionBoxApplication.log.d(this, "updateNewLocation coordListCount:" + coordListCount);
				
				if (coordListCount > 0) {

					Coord oldCoord = itineraryToSave.getListCoord().get(coordListCount - 1);
					
					/*
					 * calc distance
					 */
					long distance = getTwoPointDistance(oldCoord.getLat(), oldCoord.getLng(), newLocation.getLatitude(),newLocation.getLongitude());
					// Whole seconds by integer division: a fix 900 ms after the last point gives
					// 0, so speed is 0 and the fix is rejected. The local distance hides the
					// field, which only updateTelemetry changes.
					long timeDistance = (newLocation.getTime() - oldCoord.getT()) / 1000;
					int speed = timeDistance == 0 ? 0 : (int) (distance / timeDistance );
					
					AudiConnectionBoxApplication.log.d(this, "updateNewLocation distance:" + distance + " speed: "+ speed + " time: " + timeDistance );
					
					// Plausibility check against the last stored point, in metres per second: 500
					// m in 10 s gives 50 and passes, while 1200 m in 10 s gives 120 and is
					// dropped. The point must also be more than 200 m away. Rejected fixes leave
					// the last stored point in place, so short steps add up until one lands more
					// than 200 m from it.
					if (speed > 0 && speed <= 83) {
						
						if (distance > 200) {
							/*
							 * Add to list
							 */
							itineraryToSave.addCoordToList(coord);
							
							updateTelemetry(newLocation);
							
							currentLocation = newLocation;
							
							AudiConnectionBoxApplication.log.d(this,"updateNewLocation addedCoord:" + newLocation);
						}

					}		

				}else{
					
					startRecord();
					
					itineraryToSave.addCoordToList(coord);
					
					updateTelemetry(newLocation);
					
					currentLocation = newLocation;
					
					AudiConnectionBoxApplication.log.d(this, "updateNewLocation addedCoord else :" + newLocation);
				}
					
			}
			
		}		

	}


	/**
	 * Stops recording, clears the itinerary data, drops the references and nulls the shared
	 * instance, so getInstance afterwards creates a new manager.
	 */
	public void destroy() {

		stopRecord();

		if (itineraryToSave != null) {
			itineraryToSave.clear();
		}

		if (itinerary != null) {
			itinerary.clear();
		}

		this.timerHandler = null;
		this.notificationHandler = null;
		this.timerHandler = null;
		
		this.itineraryToSave = null;
		this.itinerary = null;
		instance = null;
	}
	
	/**
	 * Stores the itinerary through Settings under the current username: coordinates, POIs, and a
	 * DataPublishInfo built from the itinerary data with the online or offline flag. It does
	 * nothing when itineraryToSave is null, which happens only after destroy.
	 */
	public void saveItinerary(boolean publishOnline) {
		
		if (itineraryToSave != null) {
			
			ITINERARY_STATUS = 3;
			
			DataPublishInfo data = new DataPublishInfo(itineraryToSave.getData());
			data.setPublishOnline(publishOnline ? Constants.PublishItinerary.ONLINE : Constants.PublishItinerary.OFFLINE);
			
			String user = Settings.getInstance().getUsername();
			
			Settings.getInstance().setItinerarioCoords(user, itineraryToSave.getListCoord());
			Settings.getInstance().setItinerarioPOIs(user, itineraryToSave.getListPOI());
			Settings.getInstance().setItinerarioData(user, data);
			
		}
		
	}

	/**
	 * Calculating the distance between two points
	 */
	private int getTwoPointDistance(double nLat, double nLon, double lan, double lon) {

		AudiConnectionBoxApplication.log.d(this, "getTwoPointDistance nLat: " + nLat + " nLon: " + nLon + " lan: " + lan + " lon: " +lon);

		// Uses the first element of the distanceBetween results, the distance in metres, truncated
		// to int, so 250.9 m becomes 250.
		float result[] = new float[3];
		Location.distanceBetween(nLat, nLon, lan, lon, result);
		
		return (int) result[0];
	}


	/**
	 * Runs right after a point is appended, so the count includes it. Instant speed turns m/s into
	 * km/h (20 m/s gives 72.0). Total distance is recomputed from scratch over all consecutive
	 * stored points on every call, so the work grows with the list. The average is the mean of
	 * instant speeds at stored points: 72 and 36 km/h give 108 / 2 = 54. Max keeps the largest
	 * instant speed seen.
	 */
	protected void updateTelemetry(Location location) {

		float result[] = new float[3];

		distance = 0;
		insSpeed = 0;

		if(location == null ){
			insSpeed = 0;	
		}else{
			insSpeed = (location.getSpeed() * 3.6);
			
			AudiConnectionBoxApplication.log.d(this, "INSTANT DISTANCE " + result[0] + " SPEED: " + insSpeed + " DECIMALS: " + Utils.formatDecimals(insSpeed));
		}
		

		istSpeedString = Utils.formatDecimals(insSpeed);

		List<Coord> coords = itineraryToSave.getListCoord();
		for (int i = 1; i < coords.size(); i++) {
			Coord point1 = coords.get(i - 1);
			Coord point2 =  coords.get(i);
			Location.distanceBetween(point1.getLat(), point1.getLng(), point2.getLat(), point2.getLng(), result);

			distance += result[0];
		}

		totSpeed += insSpeed;
		avgSpeed = itineraryToSave.getCoordListCount() == 0 ? 0 : (totSpeed / itineraryToSave.getCoordListCount());

		AudiConnectionBoxApplication.log.d(this, "AVERAGE DISTANCE " + distance + " SPEED: " + avgSpeed + " DECIMALS: " + Utils.formatDecimals(avgSpeed));

		avgSpeedString = Utils.formatDecimals(avgSpeed);

		if (insSpeed > maxSpeed) {
			maxSpeed = insSpeed;
		}

		maxSpeedString = Utils.formatDecimals(maxSpeed);

		// The distance string is in kilometres, so 2500 m becomes 2.5 before formatting.
		totDistanceString = Utils.formatDecimals(distance / 1000d);
	}



}
