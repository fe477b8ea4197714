/*
 * Runs the itinerary-recording screen: the record, pause, stop, abort and POI buttons drive the
 * shared ItineraryManager singleton, and refreshButtonStatus maps its record status onto button
 * images and enabled states. Two handlers feed the display. GPS messages refresh the speed,
 * distance and speed-wheel telemetry, and timer ticks update the elapsed time and enforce a
 * two-hour recording limit. POI entry and itinerary closing run in child activities under request
 * codes 104 and 105, and their results come back through onActivityResult. Alert dialogs are built
 * on demand by numeric id in onCreateDialog, and ids not handled here fall through to the
 * superclass.
 */
package it.audi.connectionbox.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorvozo.android.manager.GPSManager;
import com.lorvozo.android.util.L;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.Utils;
import it.audi.connectionbox.activities.base.UploadItinerarioBaseActivity;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.manager.ItineraryManager;
import it.audi.connectionbox.view.AudiTextView;

import java.util.Date;

public class RegistraItinerarioActivity extends UploadItinerarioBaseActivity {

	private ImageView inserisciPOIBtn, recPauseBtn, stopBtn, abortBtn;
	private AudiTextView timer, numPoi, instantSpeedTextView, averageSpeedTextView, maxSpeedTextView, totalDistanceTextView;

	private ImageView speedWheel;
	/**
	 * Accumulates every transform of the wheel image: the one-time centering translation, then
	 * each rotation pair applied by rotateWheel.
	 */
	private Matrix matrix;
	private Bitmap imageOriginal;
	/**
	 * Last location delivered by the GPS handler; it is preferred over the manager's position when
	 * stamping a new POI.
	 */
	private Location currentLocation = null;

	/**
	 * Zero until the first usable layout pass measures the wheel view; the centering block runs
	 * while either value is still zero.
	 */
	private int wheelHeight, wheelWidth;

	private final int MAX_SPEED = 180;
	/**
	 * Together with MAX_SPEED this sets the wheel scale: a speed of 180 turns the wheel 97
	 * degrees.
	 */
	private final int MAX_SPEED_DEGREE = 97;

	private int statusBarHeight;

	/**
	 * rotateWheel does nothing until the layout listener has fired, since the wheel center is
	 * unknown before then.
	 */
	private boolean globalLayoutCalled = false;

	private double degreeSpeed = 0;
	/**
	 * Angle currently applied to the matrix, which rotateWheel must undo before applying the new
	 * one.
	 */
	private double prevDegreeSpeed = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keep the screen on while this activity is visible
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Used only when the visible display frame reports a top inset of 0, to keep the wheel
		// center below the status bar.
		statusBarHeight = (int) Utils.getStatusBarHeight();

		setContentView(R.layout.registra_itinerario_activity);

		setScreenTitle(R.string.title_registra_itinerario);

		setFinishOnAction(false);

		inserisciPOIBtn = (ImageView) findViewById(R.id.registra_itinerario_poi_btn);
		inserisciPOIBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(RegistraItinerarioActivity.this, "onClick inserisciPOIBtn " + ItineraryManager.getInstance().getCurrentLocation());

				// POI insertion needs a known position. The coordinates are taken from the
				// latest known position when the result comes back.
				if (ItineraryManager.getInstance().getCurrentLocation() != null) {
					// The result code 104 is matched in onActivityResult, where the returned POI
					// is stamped with coordinates and stored.
					startActivityForResult(new Intent(RegistraItinerarioActivity.this, InserisciPOIActivity.class), 104);
				}
			}
		});

		recPauseBtn = (ImageView) findViewById(R.id.registra_itinerario_rec_pause_btn);
		recPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(RegistraItinerarioActivity.this, "onClick recPauseBtn recordStatus: " + ItineraryManager.getInstance().getRecordStatus());

				// 0 = recording, 1 = paused, 3 = extended pause
				if (ItineraryManager.getInstance().getRecordStatus() == 0) {
					pauseRecordItinerary();
				} else if (ItineraryManager.getInstance().getRecordStatus() == 1 || ItineraryManager.getInstance().getRecordStatus() == 3) {
					resumeRecordItinerary();
				} else {
					startRecordItinerary();
				}
			}
		});

		stopBtn = (ImageView) findViewById(R.id.registra_itinerario_stop_btn);
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(RegistraItinerarioActivity.this, "onClick stopBtn coordListCout: " + ItineraryManager.getInstance().getItinerary().getCoordListCount());

				// Stopping is ignored until at least one coordinate has been recorded, so an empty
				// itinerary never reaches the closing screen.
				if (ItineraryManager.getInstance().getItinerary().getCoordListCount() > 0) {
					stopRecordItinerary();
				}
			}
		});

		abortBtn = (ImageView) findViewById(R.id.registra_itinerario_abort_btn);
		abortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(RegistraItinerarioActivity.this, "onClick abortBtn");

				// 2 = stopped
				if (ItineraryManager.getInstance().getRecordStatus() != 2) {
					// Dialog 0 asks for confirmation; the actual abort happens in its positive
					// button.
					showDialog(0);
				}
			}
		});

		numPoi = (AudiTextView) findViewById(R.id.registra_itinerario_inserted_poi_textview);
		setNumPoi();

		timer = (AudiTextView) findViewById(R.id.registra_itinerario_timer_textview);
		setTimer(0);

		instantSpeedTextView = (AudiTextView) findViewById(R.id.registra_itinerario_instant_speed_textview);
		averageSpeedTextView = (AudiTextView) findViewById(R.id.registra_itinerario_average_speed_textview);
		maxSpeedTextView = (AudiTextView) findViewById(R.id.registra_itinerario_max_speed_textview);
		totalDistanceTextView = (AudiTextView) findViewById(R.id.registra_itinerario_total_distance_textview);

		// Registered under this class as key; messages 6002 and 6003 arrive in
		// notificationHandler.
		GPSManager.getInstance().addNotificationHandler(RegistraItinerarioActivity.class, notificationHandler);

		// Decoded once here; the layout listener copies it when the view size is first known.
		imageOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.speed_red_wheel);
		matrix = new Matrix();

		speedWheel = (ImageView) findViewById(R.id.registra_itinerario_speed_wheel);
		// The listener can fire on every layout pass, but the size check below keeps the centering
		// to a single run once both dimensions are non-zero.
		speedWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private Bitmap imageScaled;

			@Override
			public void onGlobalLayout() {

				globalLayoutCalled = true;

				Rect rectgle = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
				int topInset = rectgle.top;

				if (wheelHeight == 0 || wheelWidth == 0) {
					// Example: a 500 px tall view with a top inset of 0 and a status bar of 50 px
					// gives a wheel height of 450.
					wheelHeight = speedWheel.getHeight() - (topInset == 0 ? statusBarHeight : 0);
					wheelWidth = speedWheel.getWidth();

					Matrix resize = new Matrix();
					// The identity matrix makes this an unscaled copy of the decoded image.
					imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), resize, false);

					// Center the wheel image inside the view
					float translateX = (wheelWidth / 2) - (imageScaled.getWidth() / 2);
					float translateY = (wheelHeight / 2) - (imageScaled.getHeight() / 2);

					matrix.postTranslate(translateX, translateY);

					speedWheel.setImageBitmap(imageScaled);
					speedWheel.setImageMatrix(matrix);
				}
			}
		});

		// Users below access level 3 get a notice, and updateTelemetry shows placeholder values
		// for them.
		if (DataModel.getInstance().getAccessLevel() < 3) {
			showDialog(15);
		}
	}

	/**
	 * Undoes the previous rotation and then applies the new one, both around the wheel center. The
	 * net result is an absolute angle, while the centering translation in the matrix is kept.
	 */
	private void rotateWheel() {
		if (globalLayoutCalled) {

			double instantSpeed = ItineraryManager.getInstance().getInsSpeed();

			prevDegreeSpeed = degreeSpeed;

			// Linear mapping in double arithmetic. For example, 90 gives 90 * 97 / 180 = 48.5
			// degrees, and 180 gives 97.
			degreeSpeed = instantSpeed * MAX_SPEED_DEGREE / MAX_SPEED;

			AudiConnectionBoxApplication.log.d(this, "degreeSpeed: " + degreeSpeed + " instant speed: " + instantSpeed);

			matrix.postRotate((float) -prevDegreeSpeed, wheelWidth / 2, wheelHeight / 2); // -> counterclockwise

			matrix.postRotate((float) degreeSpeed, wheelWidth / 2, wheelHeight / 2); // -> clockwise

			speedWheel.setImageMatrix(matrix);
		}
	}
	
	private double getAngle(double xTouch1, double yTouch1, double xTouch2, double yTouch2) {
		// Coordinates relative to the wheel center, with the y axis pointing up
	    double newX1 = xTouch1 - (wheelWidth / 2.0);
	    double newY1 = -yTouch1 + (wheelHeight / 2.0);

	    double newX2 = xTouch2 - (wheelWidth / 2.0);
	    
	    //calculate angle
	    double angle1 = Math.atan2(newY1, newX1);
	    double angle2 = Math.atan2(-yTouch2 + (wheelHeight /  2.0), newX2);

	    //calculate direction
	    double direction  = (angle2 - angle1) * 180/Math.PI;

	    return 360.0 - direction;
	}

	/**
	 * The telemetry reads its values from ItineraryManager, not from this location, so the order
	 * of the two steps does not change what is shown.
	 */
	protected void updateNewLocation(Location location) {
		AudiConnectionBoxApplication.log.d(this, "updateNewLocation location: " + location);

		//Update the telemetry on every new GPS Location update.
		updateTelemetry();
		
		currentLocation = location;
	}

	private void setNumPoi() {
		// Shows the count against the fixed limit of 10 POIs, for example "3/10".
		numPoi.setText(new StringBuilder().append(ItineraryManager.getInstance().getItinerary().getPOIListCount()).append("/").append(10).toString());
	}

	private void setTimer(long time) {
		// The seconds overflow into minutes and hours when the Date is normalized. For example,
		// 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds before formatting.
		timer.setText(Constants.SIMPLE_TIME_FORMATTER.format(new Date(0, 0, 0, 0, 0, (int) (time / 1000))));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 104) {
			if (resultCode == RESULT_OK) {
				POI poi = null;

				// A missing extra leaves poi null, so nothing is stored, but the saved-POI dialog
				// below is still shown.
				if (data.hasExtra("poi")) {
					poi = (POI) data.getExtras().getParcelable("poi");
				}

				if (poi != null) {
					// The id is the count before the add, so successive POIs get ids 0 through 9.
					poi.setId(ItineraryManager.getInstance().getItinerary().getPOIListCount());
					// Until this activity receives a location, the manager's current position is
					// used. With neither, the POI is stored at latitude 0 and longitude 0.
					Location poiLocation = currentLocation != null ? currentLocation : ItineraryManager.getInstance().getCurrentLocation();
					poi.setLat(poiLocation != null ? poiLocation.getLatitude() : 0);
					poi.setLng(poiLocation != null ? poiLocation.getLongitude() : 0);

					AudiConnectionBoxApplication.log.d(this, "addPOIToItinerary poi: " + poi);

					ItineraryManager.getInstance().getItinerary().addPOIToList(poi);

					// The button is disabled once the tenth POI is stored; refreshButtonStatus
					// only enables it again below 10.
					if (ItineraryManager.getInstance().getItinerary().getPOIListCount() == 10) {
						inserisciPOIBtn.setEnabled(false);
					}

					setNumPoi();
				}

				showDialog(19);
			}
		} else if (requestCode == 105 && resultCode == RESULT_OK) {
			// A successful close from the closing screen clears the displayed timer, POI count and
			// telemetry.
			reset();
		}
	}

	/**
	 * Refreshes every displayed value from the manager's current state and zeroes the timer text.
	 */
	private void reset() {
		updateTelemetry();
		
		prevDegreeSpeed = 0;

		setNumPoi();

		setTimer(0);
	}

	private void updateTelemetry() {
		AudiConnectionBoxApplication.log.d(this, "updateTelemetry");

		// Real values are shown only from access level 3 upwards; lower levels get placeholders
		// and a -1 sentinel passed to the formatters.
		if (DataModel.getInstance().getAccessLevel() >= 3) {
			instantSpeedTextView.setText(""+(int)Math.round(ItineraryManager.getInstance().getInsSpeed()));
			averageSpeedTextView.setText(Utils.getSpeedStringKmh(ItineraryManager.getInstance().getAvgSpeed()));
			maxSpeedTextView.setText(Utils.getSpeedStringKmh(ItineraryManager.getInstance().getMaxSpeed()));
			// The division is done in floating point, so 2500 becomes 2.5 rather than 2.
			totalDistanceTextView.setText(Utils.getDistanceStringKm((double) ItineraryManager.getInstance().getDistance() / 1000));
		} else {
			instantSpeedTextView.setText("---");
			averageSpeedTextView.setText(Utils.getSpeedStringKmh(-1));
			maxSpeedTextView.setText(Utils.getSpeedStringKmh(-1));
			totalDistanceTextView.setText(Utils.getDistanceStringKm(-1));
		}
		
		// Rotate the speed wheel to the current speed
		rotateWheel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The timer text is restored from the manager on every resume, because ticks are not
		// received while paused.
		long recordTime = ItineraryManager.getInstance().getRecordTime();
		setTimer(recordTime);

		// Recording is limited to two hours
		if (recordTime < 7200000L) {
			// At or beyond the limit no handler is attached, so no further ticks arrive to pause
			// the recording again or reopen dialog 14.
			ItineraryManager.getInstance().setTimerNotificationHandler(timerNotificationHandler);
		}

		refreshButtonStatus();

		updateTelemetry();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Detached so that timer ticks stop updating this activity while it is not in the
		// foreground.
		ItineraryManager.getInstance().setTimerNotificationHandler(null);
	}

	/**
	 * Status 1 changes only the record button image and the POI button, leaving stop and abort as
	 * they were; status 3 keeps abort available but blocks stopping.
	 */
	private void refreshButtonStatus() {
		AudiConnectionBoxApplication.log.d(this, "refreshButtonStatus recordStatus: " + ItineraryManager.getInstance().getRecordStatus());
		if (ItineraryManager.getInstance().getRecordStatus() == 0) {
			recPauseBtn.setImageResource(R.drawable.btn_pausa_selector);
			if (ItineraryManager.getInstance().getItinerary().getPOIListCount() < 10) {
				inserisciPOIBtn.setEnabled(true);
			}
			stopBtn.setEnabled(true);
			abortBtn.setEnabled(true);
		} else if (ItineraryManager.getInstance().getRecordStatus() == 1) {
			recPauseBtn.setImageResource(R.drawable.btn_riprendi_selector);
			inserisciPOIBtn.setEnabled(false);
		} else if (ItineraryManager.getInstance().getRecordStatus() == 3) {
			recPauseBtn.setImageResource(R.drawable.btn_pausa_selector);
			inserisciPOIBtn.setEnabled(false);
			stopBtn.setEnabled(false);
			abortBtn.setEnabled(true);
		} else {
			recPauseBtn.setImageResource(R.drawable.btn_registra_selector);
			inserisciPOIBtn.setEnabled(false);
			stopBtn.setEnabled(false);
			abortBtn.setEnabled(false);
		}
	}

	private void startRecordItinerary() {
		AudiConnectionBoxApplication.log.d(this, "startRecordItinerary");

		// A pending itinerary for the current user blocks a new recording; dialog 16 is built by
		// super.onCreateDialog.
		if (Settings.getInstance().pendingItinerario(Settings.getInstance().getUsername())) {
			showDialog(16);
		} else {
			// The handler and dialog 18 follow only when the manager reports that recording
			// actually started.
			if (ItineraryManager.getInstance().startingRecord()) {
				ItineraryManager.getInstance().setTimerNotificationHandler(timerNotificationHandler);
				refreshButtonStatus();

				showDialog(18);
			}
		}
	}

	@Override
	protected void handleAbortUploadItinerary(DialogInterface dialog) {
		super.handleAbortUploadItinerary(dialog);

		startRecordItinerary();
	}

	private void resumeRecordItinerary() {
		AudiConnectionBoxApplication.log.d(this, "resumeRecordItinerary");

		long recordTime = ItineraryManager.getInstance().getRecordTime();
		L.I("resumeRecordItinerary" + recordTime);
		// Resuming past the two-hour limit is refused, and the user is sent to dialog 14, which
		// leads to the closing screen.
		if (recordTime >= 7200000L) {
			showDialog(14);
		} else {
			ItineraryManager.getInstance().resumeRecord();
			ItineraryManager.getInstance().setTimerNotificationHandler(timerNotificationHandler);
			refreshButtonStatus();
		}
	}

	private void pauseRecordItinerary() {
		AudiConnectionBoxApplication.log.d(this, "pauseRecordItinerary");

		ItineraryManager.getInstance().pauseRecord();
		// Detaching the handler stops timer ticks from reaching this screen while recording is
		// paused.
		ItineraryManager.getInstance().setTimerNotificationHandler(null);

		refreshButtonStatus();
	}

	private void stopRecordItinerary() {
		// Pausing first freezes the timer and buttons while the closing screen (result code 105)
		// is open.
		pauseRecordItinerary();
		startActivityForResult(new Intent(this, ChiusuraItinerarioActivity.class), 105);
	}

	/**
	 * Receives GPS manager messages: 6002 opens dialog 1 through super.onCreateDialog, and 6003
	 * carries an optional Location.
	 */
	private Handler notificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AudiConnectionBoxApplication.log.d(RegistraItinerarioActivity.this, "notificationHandler msg: " + msg);

			switch (msg.what) {
			case 6002:
				showDialog(1);
				break;

			case 6003:
				// A message with no object passes null, which clears currentLocation after the
				// telemetry refresh.
				updateNewLocation(msg.obj == null ? null : (Location) msg.obj);

				break;
			}
		}
	};

	/**
	 * Receives timer ticks from ItineraryManager: what 2 with a Long of elapsed milliseconds.
	 */
	private Handler timerNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AudiConnectionBoxApplication.log.d(RegistraItinerarioActivity.this, "timerNotificationHandler msg: " + msg);

			if (msg.what == 2 && msg.obj != null) {
				long time = (Long) msg.obj;

				setTimer(time);

				// Reaching the limit pauses the recording, which also detaches this handler so no
				// more ticks arrive; the dialog then leads to the closing screen.
				if (time >= 7200000L) {
					pauseRecordItinerary();
					showDialog(14);
				}

				// A tick of exactly 1000 ms refreshes the buttons once the recording's first
				// second has passed.
				if (time == 1000) {
					refreshButtonStatus();
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(final int id) {
		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id);

		Dialog dialog = null;

		// Confirmation for aborting: yes discards the recording through the manager, then
		// refreshes the displayed values and buttons.
		if (id == 0) {
			Resources res = getResources();

			// Create the Alert View.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());

			builder.setMessage(res.getString(R.string.dialog_registra_itinerario_confirm_exit_message));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ItineraryManager.getInstance().abortRecord();

					reset();

					refreshButtonStatus();

					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// create the alert.
			dialog = builder.create();
		} else if (id == 14) {
			Resources res = getResources();

			// Create the Alert View
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());

			builder.setMessage(res.getString(R.string.dialog_max_rec_time_message));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopRecordItinerary();
				}
			});

			// create the alert.
			dialog = builder.create();
		} else if (id == 15) {
			Resources res = getResources();

			// Create the Alert View
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());

			builder.setMessage(res.getString(R.string.dialog_registra_itinerario_update_user_message));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// create the alert.
			dialog = builder.create();
		} else if (id == 18) {
			Resources res = getResources();

			// Create the Alert View
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());

			builder.setMessage(res.getString(R.string.dialog_location_not_updated));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.AlertButtonOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// create the alert.
			dialog = builder.create();
		} else if (id == 19) {
			Resources res = getResources();

			// Create the Alert View
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());

			builder.setMessage(res.getString(R.string.dialog_saved_poi));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.AlertButtonOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// create the alert.
			dialog = builder.create();
		}
		else {
			// Ids such as 1 and 16 are handled by the superclass.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
