/*
 * Routes the user to the main menu once the device is held in a suitable orientation. If the
 * shared DataModel already reports an orientation change, onCreate forwards immediately. Otherwise
 * the orientation sensor's pitch is watched: a nearly flat pitch forwards at once, while any other
 * pitch shows this screen's layout and enables a second listener on screen rotation. Every
 * forwarding path clears the back stack to the menu, stops both listeners and finishes this
 * activity.
 */
package it.audi.connectionbox.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;

import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.AudiBaseActivity;

/**
 * Screen checking the orientation of the device
 *
 */
public class CheckOrientationActivity extends AudiBaseActivity implements SensorEventListener {

	/**
	 * Built in onCreate but enabled only from onSensorChanged, after a non-flat pitch has been
	 * seen.
	 */
	private OrientationEventListener myOrientationEventListener;
	private SensorManager mSensorManager;    
	private static final int SENSOR_ID = 1;
	private FrameLayout splashRuota;
	/**
	 * Pitch bound in degrees: the device counts as flat only when values[1] lies strictly between
	 * -7 and 7.
	 */
	private static final int MIN_ELEV_VAL = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//getting Sensor manager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		//create orientation listener
		if(myOrientationEventListener == null)
		{
			myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

				@Override
				public void onOrientationChanged(int orientation) {
					// Receives values from 0 to 359, tablet horizontal would be 0-90-180-270

					if(!DataModel.getInstance().isOrientationChanged())
					{
						// Only acts while the DataModel flag is unset; for example 180 forwards,
						// while 90 or 300 do not.
						if ((orientation >= 100) && (orientation <= 280) ){

							Intent i = new Intent(CheckOrientationActivity.this, MainMenuActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							CheckOrientationActivity.this.startActivity(i);
							mSensorManager.unregisterListener(CheckOrientationActivity.this);
							myOrientationEventListener.disable();
							CheckOrientationActivity.this.finish();
						}
					}
				}
			};
		}


		// When the flag is already set, no sensor is registered at all.
		if(DataModel.getInstance().isOrientationChanged()) {

			Intent i = new Intent(this, MainMenuActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			this.finish();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}else { // else nothing has been saved, so we have to detect the orientation
			// From here on, onSensorChanged drives the decision.
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST); // SENSOR_DELAY_FASTEST		
		}

	}


	@Override
	protected void onDestroy() {
		// Releases both listeners so neither can start the menu after destruction.
		mSensorManager.unregisterListener(this);
		myOrientationEventListener.disable();
		super.onDestroy();
	}

	@Override
	public void	onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	// We have to react on sensors value changes. 
	@Override
	public void	 onSensorChanged(SensorEvent event)
	{
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

			//sensore orizzontale
			if ( event.values[1] < MIN_ELEV_VAL && event.values[1] > -MIN_ELEV_VAL) {

				Intent i = new Intent(this, MainMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(i);

				this.mSensorManager.unregisterListener(this);
				myOrientationEventListener.disable();
				this.finish();
			}

			// tablet in verticale. Dobbiamo ruotarlo in orizzontale
			else {
				// Runs again on every non-flat sensor event until the rotation listener forwards.
				setContentView(R.layout.check_orientation_activity);  
				splashRuota = (FrameLayout) findViewById(R.id.splash_routa);

				if(myOrientationEventListener.canDetectOrientation())
					myOrientationEventListener.enable();
			}
		}
	} 
}
