/*
 * Shows the main menu as a dial image that the user turns with a finger. Touch moves rotate the
 * image around its centre, and releasing snaps it to the nearest 30-degree step. Each step shows
 * one of three titles in a cycle. A tap on the dial or on the title opens the activity paired with
 * the current title, using the index stored in the title's tag. The fields angle and oldAngle are
 * shared by the touch listener and rotateMenu and hold the dial position in degrees. A bottom bar
 * shows the itinerary recording status on resume and when an upload ends or is aborted.
 */
package it.audi.connectionbox.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvozo.android.util.L;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.Utils;
import it.audi.connectionbox.activities.base.UploadItinerarioBaseActivity;
import it.audi.connectionbox.manager.ItineraryManager;

import java.io.IOException;
import java.util.ArrayList;

public class MainMenuActivity extends UploadItinerarioBaseActivity {

	private ArrayList<String> menuTitleList;
	/**
	 * Target activities in the same order as menuTitleList, so one tag index of 0, 1 or 2 picks
	 * both the title and the activity to start.
	 */
	private final Class<?>[] classArray = { ListaItinerariActivity.class, LoginActivity.class, RegistraItinerarioActivity.class };
	private ImageView menu;
	private ImageView menuDialGlow;
	private float statusBarHeight = Utils.getStatusBarHeight();
	/**
	 * Size of the dial area in pixels, filled once by the layout listener. Both are zero until
	 * then, and half of each is the rotation pivot.
	 */
	private int menuHeight;
	private int menuWidth;
	private Bitmap imageScaled;
	private View menuButtonLayout;
	private TextView menuButton;
	private Matrix matrix;
	private RelativeLayout main_ll;
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Dial position in degrees, kept in [0, 360) by the move handler and set to a multiple of 30
	 * on release. oldAngle holds the value before the latest change so rotateMenu can turn by the
	 * difference.
	 */
	private double angle = 0.0;
	private double oldAngle = 0.0;

	private View bottomBarContainer;
	private ImageView statusLed;
	private TextView statusText;
	private Button sendRouteButton;
	private Animation statusLedAnimation;
	private ImageView wheel_Arrows;


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.noMenuBar = true;

		setContentView(R.layout.main_menu_activity);

		wheel_Arrows = (ImageView) findViewById(R.id.wheel_arrows);

		main_ll = (RelativeLayout) findViewById(R.id.main_ll);
		// initialize view elements
		bottomBarContainer = findViewById(R.id.bottom_bar_container);
		statusLed = (ImageView) findViewById(R.id.rec_status_led);
		// An endless 500 ms fade that reverses, so the LED blinks when showHideBottomBar starts
		// it. Here it is stopped and rewound straight away.
		statusLedAnimation = new AlphaAnimation(0.0f, 1.0f);
		statusLedAnimation.setDuration(500);
		statusLedAnimation.setRepeatCount(Animation.INFINITE);
		statusLedAnimation.setRepeatMode(Animation.REVERSE);
		statusLed.startAnimation(statusLedAnimation);
		statusLedAnimation.cancel();
		statusLedAnimation.reset();

		statusText = (TextView) findViewById(R.id.rec_status_text);
		sendRouteButton = (Button) findViewById(R.id.send_rec_button);
		sendRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(16);
			}
		});

		menuTitleList = new ArrayList<String>();
		menuTitleList.add(getString(R.string.main_menu_itinerari));
		menuTitleList.add(getString(R.string.main_menu_log_out));
		menuTitleList.add(getString(R.string.main_menu_registra_itinerari));
		// this is the matrix we'll use for transformations
		matrix = new Matrix();
		// menu button
		menuButtonLayout = findViewById(R.id.button_menu);
		// Touches on the button layout are consumed here and go no further.
		menuButtonLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // absorb the event
			}

		});
		try {
			// switch.wav is prepared once and replayed by player.start() as the click sound on
			// each title change and selection.
			AssetFileDescriptor afd = getAssets().openFd("switch.wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.prepare();

		} catch (IOException e) {
			e.printStackTrace();
		}

		menuButton = (TextView) findViewById(R.id.title);
		// The tag is the index into menuTitleList and classArray. It starts at 0 to match the
		// first title.
		menuButton.setTag(0);
		menuButton.setText(menuTitleList.get(0));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					player.start();
					menuItemSelected(v);
				}

			}
		});

		menu = (ImageView) findViewById(R.id.menu);
		menuDialGlow = (ImageView) findViewById(R.id.menu_dial_glow);
		menuDialGlow.setVisibility(View.GONE);
		menu.setOnTouchListener(new MenuOnTouchListener());
		// Runs on every layout pass, but the sizes and the scaled bitmap are computed only while
		// either size is still zero.
		menu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// get the visible window frame
				Rect rectgle = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
				int sbh = rectgle.top;

				if (menuHeight == 0 || menuWidth == 0) {
					// subtract the status bar height when the visible frame doesn't already exclude it
					menuHeight = menu.getMeasuredHeight() - (sbh == 0 ? (int) statusBarHeight : 0);
					menuWidth = menu.getMeasuredWidth();
					Bitmap image = menu.getDrawingCache();
					if (image != null) {

						Matrix resize = new Matrix();
						// Scales the drawing cache to a square whose side is the smaller dial
						// dimension, then centres it vertically. For a 600 x 800 area the image
						// becomes 600 x 600 and is moved down 800/2 - 600/2 = 100 pixels.
						resize.postScale((float) Math.min(menuWidth, menuHeight) / (float) image.getWidth(), (float) Math.min(menuWidth, menuHeight) / (float) image.getHeight());
						imageScaled = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), resize, false);
						float height = menuHeight / 2 - imageScaled.getHeight() / 2;
						matrix.postTranslate(0, (float) height);
						menu.setImageBitmap(imageScaled);
						menu.setImageMatrix(matrix);
					}
				}
			}
		});
		
		// Refresh the bottom bar when an upload ends or is aborted.
		setItineraryUploadListener(new ItineraryUploadListener() {
			
			@Override
			public void itineraryUploaded() {
				showHideBottomBar();						
			}
			
			@Override
			public void iteneraryAborted() {
				showHideBottomBar();
				
			}
		});
		
	}
	
	
	
	

	@Override
	protected void onResume() {
		super.onResume();
		showHideBottomBar();
		super.onResume();
		// menuItemSelected sets this flag, so the arrows stay hidden after the first selection.
		wheel_Arrows.setVisibility(Settings.getInstance().getFrecceInvisibili() ? View.GONE : View.VISIBLE);
	}





	private void showHideBottomBar() {
		int itineraryStatus = ItineraryManager.getInstance().getItineraryStatus();
		AudiConnectionBoxApplication.log.d(this, "itinerary status " + itineraryStatus);
		AudiConnectionBoxApplication.log.d(this, "pending itinerario " + Settings.getInstance().pendingItinerario(Settings.getInstance().getUsername()));

		statusLedAnimation.cancel();
		statusLedAnimation.reset();
		// a pending itinerary for the current user is shown as a completed recording
		if(itineraryStatus == 0 && Settings.getInstance().pendingItinerario(Settings.getInstance().getUsername())) {
			itineraryStatus = 3;
		}


		// Statuses 0 and 2 hide the bar. Status 1 shows the blinking LED with the pending text and
		// no send button. Status 3 shows the complete text and the send button. Other values leave
		// the bar as it was.
		switch (itineraryStatus) {
		case 0:
		case 2:
			bottomBarContainer.setVisibility(View.GONE);
			break;
		case 1:
			bottomBarContainer.setVisibility(View.VISIBLE);
			statusLed.setVisibility(View.VISIBLE);
			statusLed.startAnimation(statusLedAnimation);
			statusText.setText(R.string.status_rec_bottom_bar_pending_rec);
			sendRouteButton.setVisibility(View.INVISIBLE);
			break;
		case 3:

			bottomBarContainer.setVisibility(View.VISIBLE);
			statusLed.setVisibility(View.GONE);
			statusText.setText(R.string.status_rec_bottom_bar_complete_rec);
			sendRouteButton.setVisibility(View.VISIBLE);
			break;

		}
	}

	private void rotateMenu() {
		// The matrix keeps every earlier transform, so the rotation is applied as a delta:
		// rotating by oldAngle and then by -angle turns the image by oldAngle - angle around the
		// dial centre. Going from 20 to 30 degrees turns it 10 degrees counterclockwise on screen.
		matrix.postRotate((float) oldAngle, menuWidth / 2, menuHeight / 2);
		matrix.postRotate((float) -angle, menuWidth / 2, menuHeight / 2);
		menu.setImageMatrix(matrix);
	}

	/**
	 * Returns the angular step between two touch points as seen from the dial centre, with y
	 * flipped so atan2 gives counterclockwise-positive angles. Point 1 is the new touch and point
	 * 2 the previous one. A 10-degree counterclockwise move gives 360 - (-10) = 370, which the
	 * caller reduces modulo 360 to a 10-degree gain.
	 */
	private double getAngle(double xTouch1, double yTouch1, double xTouch2, double yTouch2) {
		double newX1 = (xTouch1 - menuWidth / 2.0);
		double newY1 = -(yTouch1 - menuHeight / 2.0);
		double newX2 = (xTouch2 - menuWidth / 2.0);
		double newY2 = -(yTouch2 - menuHeight / 2.0);

		double angle1 = Math.atan2(newY1, newX1);
		double angle2 = Math.atan2(newY2, newX2);
		return 360.0 - ((angle2 - angle1) * (180 / Math.PI));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		AudiConnectionBoxApplication.getInstance().destroy();
	}

	private class MenuOnTouchListener implements View.OnTouchListener {

		/**
		 * Angles from 0 to 360 in 30-degree steps. 360 is kept so angles near the top of the range
		 * snap to it, and release folds it back to 0.
		 */
		private int[] steps;
		private MotionEvent motionEventDown;
		/**
		 * Touch from the previous move event, used as the start point of each angle step.
		 */
		private MotionEvent currentEvent;
		/**
		 * Largest movement in pixels along each axis for a release to count as a tap.
		 */
		private static final int TAP_TOL = 15;

		private MenuOnTouchListener() {
			steps = new int[] { 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360 };
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Copies are kept because the system reuses the MotionEvent passed to the
				// listener.
				motionEventDown = MotionEvent.obtain(event);
				menuButton.setVisibility(View.VISIBLE);
				currentEvent = MotionEvent.obtain(event);
				menuDialGlow.setVisibility(View.VISIBLE);
				break;
			}
			case MotionEvent.ACTION_UP: {
				menuButton.setVisibility(View.VISIBLE);
				menuDialGlow.setVisibility(View.GONE);
				int index = -1;
				double min = Double.MAX_VALUE;
				// Nearest step to the current angle; for 100 degrees that is 90, index 3.
				for (int i = 0; i < steps.length; i++) {
					double newDistance = Math.abs(angle - steps[i]);
					if (newDistance < min) {
						min = newDistance;
						index = i;
					}
				}

				// Index 12 (360 degrees) becomes 0, so angle stays below 360.
				index = index % 12;
				oldAngle = angle;
				angle = steps[index];
				rotateMenu();
				// motionEventDown is null when a move changed the title, so only a release near
				// the press point with no title change selects the item.
				if (motionEventDown != null) {
					if (Math.abs(event.getX() - motionEventDown.getX()) < TAP_TOL && Math.abs(event.getY() - motionEventDown.getY()) < TAP_TOL) {
						if (menuButton.getTag() != null) {
							player.start();
							menuItemSelected(menuButton);
						}
					}
				}

				break;
			}
			case MotionEvent.ACTION_MOVE: {
				oldAngle = angle;
				double currentAngle = getAngle(event.getX(), event.getY(), currentEvent.getX(), currentEvent.getY());

				// angle is non-negative before the add and currentAngle is positive, so the modulo
				// keeps angle in [0, 360).
				angle += currentAngle;
				angle = angle % 360;
				rotateMenu();
				int index = 1;
				double min = Double.MAX_VALUE;
				for (int i = 0; i < steps.length; i++) {
					double newDistance = Math.abs(angle - steps[i]);
					if (newDistance < min) {
						min = newDistance;
						index = i;
					}
				}
				// Twelve steps cycle through three titles, so the title changes every 30 degrees
				// and repeats every 90 degrees. For example, 95 degrees is nearest 90, index 3,
				// which gives title 0.
				String txt = menuTitleList.get(index % 3);
				if (!menuButton.getText().toString().equalsIgnoreCase(txt)) {

					// A title change during the drag cancels the pending tap and updates the tag
					// that menuItemSelected reads.
					motionEventDown = null;
					menuButton.setText(txt);
					menuButton.setTag(index % 3);
					player.start();
				}

				currentEvent = MotionEvent.obtain(event);

				break;
			}
			}
			return true;
		}
	}

	private void menuItemSelected(View v) {
		// Hides the wheel arrows on later resumes.
		Settings.getInstance().setFrecceInvisibili(true);

		// The tag is 0, 1 or 2, set from index % 3, matching classArray.
		int index = (Integer) v.getTag();
		Intent intent = new Intent(this, classArray[index]);

		if (index == 0) {
			intent.putExtra("titleCategoriaItinerario", getString(R.string.main_menu_itinerari));
			intent.putExtra("routeSearchType", 1);
			intent.putExtra("categoriaItinerario", "ultimi");
			intent.putExtra("visualizzaItinerarioMode", 1);

		} else if (index == 1) {
			L.I(">>>>>>>>>   LOG OUT ");
			// Logging out aborts any recording, resets the login data in DataModel and Settings,
			// and finishes this menu before LoginActivity starts.
			ItineraryManager.getInstance().abortRecord();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear the history when logging out
			intent.putExtra("fromLogout", true);
			DataModel.getInstance().setLoggedIn(false);
			DataModel.getInstance().setAccessLevel(-1);
			DataModel.getInstance().setEui("");
			DataModel.getInstance().setX2TVUsername("");
			DataModel.getInstance().setCookieHeaders("");
			Settings.getInstance().setRestaCollegato(false);
			finish();
		}
		startActivity(intent);
	}

}
