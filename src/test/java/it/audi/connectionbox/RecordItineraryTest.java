/*
 * Drives the itinerary recorder under Robolectric. The test turns the main menu's dial to open
 * RegistraItinerarioActivity and feeds simulated locations through the shadow LocationManager. It
 * adds POIs via InserisciPOIActivity, with a photo served by the Gallery provider, then stops,
 * saves on ChiusuraItinerarioActivity and uploads from the menu. Each location() call advances the
 * shared time field by a minute, so positions stay ordered and their speeds follow from their
 * distances. ItineraryManager and GPSManager are singletons reset in clean and leave, and uploads
 * are read back from server().uploads under mario.
 */
package it.audi.connectionbox;

import static it.audi.connectionbox.AppTestSupport.follow;
import static it.audi.connectionbox.AppTestSupport.server;
import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.android.manager.GPSManager;

import it.audi.connectionbox.activities.ChiusuraItinerarioActivity;
import it.audi.connectionbox.activities.InserisciPOIActivity;
import it.audi.connectionbox.activities.MainMenuActivity;
import it.audi.connectionbox.activities.RegistraItinerarioActivity;
import it.audi.connectionbox.data.DataPublishInfo;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.manager.ItineraryManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.app.UploadContexts;

@RunWith(RobolectricTestRunner.class)
public class RecordItineraryTest {

	/**
	 * Fixed bytes written as the picked photo and later compared with the bytes the upload
	 * carries.
	 */
	private static final byte[] PHOTO = { (byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, (byte) 0xE8, (byte) 0xFF, (byte) 0xD9 };
	private ShadowLocationManager gps;
	/**
	 * Clock for the next location: location() adds 60000 ms before each use, so the first location
	 * lands a minute past this start.
	 */
	private long time = 1700000000000L;

	@Before
	public void clean() throws Exception {
		server();
		Settings.getInstance().clear();
		Settings.getInstance().setCredentials("mario", "rossi");
		DataModel.getInstance().setLoggedIn(false);
		// Level 3 lets the recorder show telemetry and media;
		// belowLevelThreeTheTelemetryAndTheMediaAreLocked lowers it to 1.
		DataModel.getInstance().setAccessLevel(3);
		// The managers outlive a test: start them again on this test's application.
		ItineraryManager.getInstance().destroy();
		GPSManager.getInstance().destroy();
		GPSManager.getInstance().allowPassiveProvider(true);
		// The shadow of the application's LocationManager, through which send() delivers simulated
		// locations.
		gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void leave() {
		// No recorded or saved itinerary stays behind for the tests that follow.
		ItineraryManager.getInstance().destroy();
	}

	@Test
	public void recordPauseResumeAndStopShowTheTelemetry() {
		RegistraItinerarioActivity rec = openRecorder();
		// The counter reads POIs inserted out of ten, the limit that
		// theTenthPoiDisablesThePoiButton reaches.
		assertEquals("0/10", text(rec, R.id.registra_itinerario_inserted_poi_textview));
		rec.findViewById(R.id.registra_itinerario_rec_pause_btn).performClick();
		// The first tap starts recording and shows dialog 18.
		assertEquals(Integer.valueOf(18), shadowOf(rec).getLastShownDialogId());
		// three fixes 1.5 km and a minute apart, at 36, 72 and 108 km/h
		fix(0, 10);
		fix(1, 20);
		fix(2, 30);
		// The instant speed is the last location's 30 m/s, which is 108 km/h. The average, 72, is
		// the mean of 36, 72 and 108; distance over time, 3 km in two minutes, would instead give
		// 90.
		assertEquals("108", text(rec, R.id.registra_itinerario_instant_speed_textview));
		assertEquals("72 Km/h", text(rec, R.id.registra_itinerario_average_speed_textview));
		assertEquals("108 Km/h", text(rec, R.id.registra_itinerario_max_speed_textview));
		// Two steps of 0.0135 degrees of latitude, about 1.5 km each, make 3 km.
		assertEquals("3 Km", text(rec, R.id.registra_itinerario_total_distance_textview));
		assertEquals(R.drawable.btn_pausa_selector, drawable(rec, R.id.registra_itinerario_rec_pause_btn));
		assertTrue(rec.findViewById(R.id.registra_itinerario_stop_btn).isEnabled());

		// The timer runs on the main looper, so only advancing the looper's clock moves it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:00:04", text(rec, R.id.registra_itinerario_timer_textview));
		rec.findViewById(R.id.registra_itinerario_rec_pause_btn).performClick();
		assertEquals(R.drawable.btn_riprendi_selector, drawable(rec, R.id.registra_itinerario_rec_pause_btn));
		assertFalse(rec.findViewById(R.id.registra_itinerario_poi_btn).isEnabled());
		// While paused, the clock runs five more seconds but the timer stays at 00:00:04.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00:00:04", text(rec, R.id.registra_itinerario_timer_textview));
		rec.findViewById(R.id.registra_itinerario_rec_pause_btn).performClick();
		// A second tap resumes the recording, and status 0 is reported while it records.
		assertEquals(0, ItineraryManager.getInstance().getRecordStatus());

		rec.findViewById(R.id.registra_itinerario_stop_btn).performClick();
		// Stop sets status 1 and opens the closing screen, which follow checks.
		assertEquals(1, ItineraryManager.getInstance().getRecordStatus());
		follow(rec, ChiusuraItinerarioActivity.class);
	}

	@Test
	public void aPoiGetsATitleAPhotoAndTheCurrentPosition() throws Exception {
		RegistraItinerarioActivity rec = recording(1);
		File photo = addPoi(rec, "Caffè");
		assertEquals("1/10", text(rec, R.id.registra_itinerario_inserted_poi_textview));
		assertEquals(Integer.valueOf(19), shadowOf(rec).getLastShownDialogId());
		POI poi = ItineraryManager.getInstance().getItinerary().getListPOI().get(0);
		assertEquals("Caffè", poi.getTitle());
		assertEquals("Sosta", poi.getDescription());
		// The POI keeps the file's URI string built from the path the gallery's cursor returned,
		// not the content URI that was picked.
		assertEquals(Uri.fromFile(photo).toString(), poi.getBinary());
		assertEquals(0, poi.getType());
		// Its position is that of recording(1)'s only location, at latitude 45 and longitude 9.
		assertEquals(45.0, poi.getLat(), 1e-9);
		assertEquals(9.0, poi.getLng(), 1e-9);
	}

	@Test
	public void closingSavesTheItineraryForTheUserAndOffersTheUpload() {
		RegistraItinerarioActivity rec = recording(3);
		ChiusuraItinerarioActivity close = stop(rec);
		close.findViewById(R.id.chiusura_itinerario_salva_btn).performClick();
		// Saving before a title is entered shows dialog 3.
		assertEquals(Integer.valueOf(3), shadowOf(close).getLastShownDialogId());
		save(close, "Giro del lago");
		// With the mobile network connected, the save ends on dialog 6 with status 2.
		assertEquals(Integer.valueOf(6), shadowOf(close).getLastShownDialogId());
		assertEquals(2, ItineraryManager.getInstance().getRecordStatus());
		DataPublishInfo saved = Settings.getInstance().getItinerarioData("mario");
		assertEquals(Constants.PublishItinerary.ONLINE, saved.getPublishOnline());
		// All three locations are stored under mario, and the publish setting is ONLINE after
		// save() taps the checkbox.
		assertEquals(3, Settings.getInstance().getItinerarioCoords("mario").size());

		// Declining the upload closes the screen and leaves the itinerary pending.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(close.isFinishing());
		// Hands the closing screen's result back to the recorder, which then resets its timer.
		back(rec, close);
		assertEquals("00:00:00", text(rec, R.id.registra_itinerario_timer_textview));
		assertTrue(Settings.getInstance().pendingItinerario("mario"));
	}

	@Test
	public void theMenuSendsASavedItineraryWithItsPoiAndPhoto() throws Exception {
		RegistraItinerarioActivity rec = recording(3);
		File photo = addPoi(rec, "Caffè");
		// Offline, the save ends on dialog 12 instead of 6, and that dialog's positive button
		// closes the screen.
		online(false);
		ChiusuraItinerarioActivity close = stop(rec);
		save(close, "Giro del lago");
		assertEquals(Integer.valueOf(12), shadowOf(close).getLastShownDialogId());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(close.isFinishing());

		online(true);
		// An itinerary saved for another user, which sending as mario must leave pending.
		Settings.getInstance().setItinerarioData("luigi", new DataPublishInfo(new it.audi.connectionbox.data.Data("Giro", "", 0, 60)));
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.send_rec_button).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> Integer.valueOf(22).equals(shadowOf(menu).getLastShownDialogId()));
		assertFalse(Settings.getInstance().pendingItinerario("mario"));
		assertTrue(Settings.getInstance().pendingItinerario("luigi"));
		assertEquals(View.GONE, menu.findViewById(R.id.bottom_bar_container).getVisibility());

		UploadContexts.Upload upload = last();
		// The upload carries the three locations, the POI's fields with the photo's file name and
		// bytes, and the route data with the saved title.
		assertEquals(3, upload.xy.getAsJsonArray("xy").size());
		assertEquals("Caffè", upload.pois.get(0).fields.get("title"));
		assertEquals(photo.getName(), upload.pois.get(0).fileName);
		assertArrayEquals(PHOTO, upload.pois.get(0).file);
		assertEquals("Giro del lago", upload.data.getAsJsonObject("data").get("title").getAsString());
		assertTrue(upload.route != null);
	}

	@Test
	public void wiFiInAirplaneModeOffersTheUpload() {
		online(false);
		// Airplane mode is on and mobile is down, but Wi-Fi is connected, so the save still shows
		// dialog 6 as in the online case rather than the offline dialog 12.
		android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		ChiusuraItinerarioActivity close = stop(recording(2));
		save(close, "Giro del lago");
		assertEquals(Integer.valueOf(6), shadowOf(close).getLastShownDialogId());
	}

	@Test
	public void abortClearsTheRecordingAndTwoHoursStopIt() {
		RegistraItinerarioActivity rec = recording(2);
		rec.findViewById(R.id.registra_itinerario_abort_btn).performClick();
		// Abort asks first through dialog 0. Confirming empties the coordinates and sets status 2,
		// and the button shows the record image again.
		assertEquals(Integer.valueOf(0), shadowOf(rec).getLastShownDialogId());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, ItineraryManager.getInstance().getRecordStatus());
		assertEquals(0, ItineraryManager.getInstance().getItinerary().getCoordListCount());
		assertEquals(R.drawable.btn_registra_selector, drawable(rec, R.id.registra_itinerario_rec_pause_btn));

		rec.findViewById(R.id.registra_itinerario_rec_pause_btn).performClick();
		fix(0, 10);
		// Two hours of looper time reach the limit: the recording stops itself at 02:00:00 with
		// status 1 and dialog 14, and confirming opens the closing screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		assertEquals(Integer.valueOf(14), shadowOf(rec).getLastShownDialogId());
		assertEquals("02:00:00", text(rec, R.id.registra_itinerario_timer_textview));
		assertEquals(1, ItineraryManager.getInstance().getRecordStatus());
		click(DialogInterface.BUTTON_POSITIVE);
		follow(rec, ChiusuraItinerarioActivity.class);
	}

	@Test
	public void inaccurateNearOrTooFastFixesAreLeftOut() {
		RegistraItinerarioActivity rec = recording(1);
		// The time of the one accepted location, since location() has already advanced the clock
		// for it.
		long first = time;
		Location blurred = location(1, 10);
		// Left out because of its 2500 m accuracy, even though its position, 1.5 km on, would
		// otherwise count.
		blurred.setAccuracy(2500);
		send(blurred);
		// A tenth of a step, about 150 m from the accepted location.
		send(location(0.1, 10));
		Location tooFast = location(1, 10);
		// 1.5 km in 10 s is 150 m/s, or 540 km/h. Only getTime is moved; the elapsed-realtime
		// stamp keeps the value location() set.
		tooFast.setTime(first + 10000);
		send(tooFast);
		assertEquals(1, ItineraryManager.getInstance().getItinerary().getCoordListCount());
		// With a single location, no distance is added.
		assertEquals("0 Km", text(rec, R.id.registra_itinerario_total_distance_textview));
	}

	@Test
	public void belowLevelThreeTheTelemetryAndTheMediaAreLocked() {
		DataModel.getInstance().setAccessLevel(1);
		RegistraItinerarioActivity rec = recording(2);
		assertEquals(Integer.valueOf(18), shadowOf(rec).getLastShownDialogId());
		// Dialog 15 has been created, even though dialog 18 was the last one shown.
		assertTrue(shadowOf(rec).getDialogById(15) != null);
		assertEquals("---", text(rec, R.id.registra_itinerario_instant_speed_textview));
		assertEquals("--- Km/h", text(rec, R.id.registra_itinerario_average_speed_textview));
		assertEquals("--- Km", text(rec, R.id.registra_itinerario_total_distance_textview));
		rec.findViewById(R.id.registra_itinerario_poi_btn).performClick();
		InserisciPOIActivity poi = follow(rec, InserisciPOIActivity.class);
		// The POI screen still opens, but its media button is disabled.
		assertFalse(poi.findViewById(R.id.inserisci_poi_media_btn).isEnabled());
	}

	@Test
	public void theTenthPoiDisablesThePoiButton() throws Exception {
		RegistraItinerarioActivity rec = recording(1);
		addPoi(rec, "Primo");
		for (int i = 2; i <= 10; i++) {
			assertTrue(rec.findViewById(R.id.registra_itinerario_poi_btn).isEnabled());
			// The other nine POIs arrive straight as results, without the POI screen, and each is
			// built with id 0.
			shadowOf(rec).callOnActivityResult(104, Activity.RESULT_OK, new Intent().putExtra("poi", new POI(0, "POI " + i, "", "", -1, 0, 0)));
		}
		assertEquals("10/10", text(rec, R.id.registra_itinerario_inserted_poi_textview));
		assertFalse(rec.findViewById(R.id.registra_itinerario_poi_btn).isEnabled());
		// The tenth POI, at index 9, is stored with id 9 although it was built with 0.
		assertEquals(9, ItineraryManager.getInstance().getItinerary().getListPOI().get(9).getId());
	}

	@Test
	public void aFailedUploadResumesWhereItStopped() throws Exception {
		RegistraItinerarioActivity rec = recording(3);
		File photo = addPoi(rec, "Caffè");
		ChiusuraItinerarioActivity close = stop(rec);
		save(close, "Giro del lago");
		// With the photo deleted, the upload fails with dialog 13. The coordinates are gone from
		// Settings while the POI stays for a later attempt.
		assertTrue(photo.delete());
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> Integer.valueOf(13).equals(shadowOf(close).getLastShownDialogId()));
		assertNull(Settings.getInstance().getItinerarioCoords("mario"));
		assertEquals(1, Settings.getInstance().getItinerarioPOIs("mario").size());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(close.isFinishing());

		// Robolectric prepares a dialog only when it first shows it, so the resume is asked from the menu
		Files.write(photo.toPath(), PHOTO);
		// The number of upload entries for mario before resuming. It must not grow, so the resume
		// completes the entry the failed attempt began rather than adding another.
		int sent = server().uploads.get("mario").size();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.send_rec_button).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> Integer.valueOf(22).equals(shadowOf(menu).getLastShownDialogId()));
		assertEquals(sent, server().uploads.get("mario").size());
		UploadContexts.Upload upload = last();
		assertEquals(3, upload.xy.getAsJsonArray("xy").size());
		assertEquals(1, upload.pois.size());
		assertTrue(upload.route != null);
	}

	@Test
	public void anUploadWithoutAValidSessionIsRefused() throws Exception {
		Settings.getInstance().setItinerarioData("mario", new DataPublishInfo(new it.audi.connectionbox.data.Data("Giro", "", 0, 60)));
		// Marked logged in without any login having run, so the send is refused with dialog 13 and
		// the itinerary stays pending.
		DataModel.getInstance().setLoggedIn(true);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.send_rec_button).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> Integer.valueOf(13).equals(shadowOf(menu).getLastShownDialogId()));
		assertTrue(Settings.getInstance().pendingItinerario("mario"));
	}

	/** Opens the recorder from the main menu: turns the dial to its item and taps the title. */
	private RegistraItinerarioActivity openRecorder() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		View dial = menu.findViewById(R.id.menu);
		// Turns the dial about its centre: the touch moves from 100 px right of it to (50, -87),
		// about the same 100 px radius, 60 degrees round.
		float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f;
		touch(dial, MotionEvent.ACTION_DOWN, cx + 100, cy);
		touch(dial, MotionEvent.ACTION_MOVE, cx + 50, cy - 87);
		touch(dial, MotionEvent.ACTION_UP, cx + 50, cy - 87);
		// The turn lands on the recording item, whose name the title then shows.
		assertEquals(menu.getString(R.string.main_menu_registra_itinerari), ((TextView) menu.findViewById(R.id.title)).getText().toString());
		menu.findViewById(R.id.title).performClick();
		return follow(menu, RegistraItinerarioActivity.class);
	}

	private RegistraItinerarioActivity recording(int fixes) {
		RegistraItinerarioActivity rec = openRecorder();
		rec.findViewById(R.id.registra_itinerario_rec_pause_btn).performClick();
		for (int i = 0; i < fixes; i++) {
			// Each location is one 1.5 km step further and reports 20 m/s, which is 72 km/h.
			fix(i, 20);
		}
		return rec;
	}

	/** A fix a minute after the last, i * 1.5 km north of 45 N 9 E. */
	private Location location(double i, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45 + i * 0.0135);
		location.setLongitude(9);
		location.setSpeed(speed);
		location.setAccuracy(10);
		time += 60000;
		location.setTime(time);
		// Both clocks move together, with the elapsed-realtime stamp given in nanoseconds.
		location.setElapsedRealtimeNanos(time * 1000000L);
		return location;
	}

	private void fix(double i, float speed) {
		send(location(i, speed));
	}

	private void send(Location location) {
		gps.simulateLocation(location);
		// Idling delivers the simulated location to the app's listener before the caller reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a POI with a photo from the gallery, and returns the photo. */
	private File addPoi(RegistraItinerarioActivity rec, String title) throws Exception {
		rec.findViewById(R.id.registra_itinerario_poi_btn).performClick();
		// Peeked rather than taken, so the same intent can carry the POI screen's result back to
		// the recorder at the end.
		Intent toPoi = shadowOf(rec).peekNextStartedActivity();
		InserisciPOIActivity poi = follow(rec, InserisciPOIActivity.class);
		// Saving with no title shows dialog 4 first.
		poi.findViewById(R.id.inserisci_poi_salva_btn).performClick();
		assertEquals(Integer.valueOf(4), shadowOf(poi).getLastShownDialogId());
		poi.findViewById(R.id.inserisci_poi_media_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.seleziona_media_gallery_photo_btn).performClick();
		// Set before the pick result is delivered, so the provider's query returns this file's
		// path.
		Gallery.photo = new File(poi.getFilesDir(), "caffe.jpg");
		Files.write(Gallery.photo.toPath(), PHOTO);
		// Registers Gallery under the MediaStore authority, so the content URI delivered below
		// resolves to it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Intent pick = shadowOf(poi).getNextStartedActivity();
		assertEquals("image/*", pick.getType());
		shadowOf(poi).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(poi.getString(R.string.cambia_foto_video), text(poi, R.id.inserisci_poi_media_btn));
		((EditText) poi.findViewById(R.id.inserisci_poi_title_edittext)).setText(title);
		((EditText) poi.findViewById(R.id.inserisci_poi_descr_edittext)).setText("Sosta");
		poi.findViewById(R.id.inserisci_poi_salva_btn).performClick();
		assertTrue(poi.isFinishing());
		// Hands the POI screen's result code and intent to the recorder as the result of the
		// intent peeked above.
		shadowOf(rec).receiveResult(toPoi, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
		return Gallery.photo;
	}

	/** The device's media store as the gallery answers it: every picked item is the test's photo. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; every query returns the last
		 * file set here.
		 */
		static File photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row has a single value, the photo's path, so the projection must name exactly
			// one column or addRow throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { photo.getPath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ChiusuraItinerarioActivity stop(RegistraItinerarioActivity rec) {
		rec.findViewById(R.id.registra_itinerario_stop_btn).performClick();
		return follow(rec, ChiusuraItinerarioActivity.class);
	}

	private void save(ChiusuraItinerarioActivity close, String title) {
		((EditText) close.findViewById(R.id.chiusura_itinerario_title_edittext)).setText(title);
		((EditText) close.findViewById(R.id.chiusura_itinerario_descr_edittext)).setText("Da Como a Lecco");
		// Tapped once; the stored publish setting is then ONLINE, as
		// closingSavesTheItineraryForTheUserAndOffersTheUpload checks.
		close.findViewById(R.id.chiusura_itinerario_checkbox).performClick();
		close.findViewById(R.id.chiusura_itinerario_salva_btn).performClick();
	}

	private static void back(Activity from, Activity finished) {
		// Delivers the finished screen's result as the answer to an intent for that screen's
		// class.
		shadowOf(from).receiveResult(new Intent(from, finished.getClass()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the click's posted work before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void online(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets only the mobile network's state as the app reads it; Wi-Fi is left as it was.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, on));
	}

	private static UploadContexts.Upload last() throws Exception {
		List<UploadContexts.Upload> uploads = server().uploads.get("mario");
		// The newest upload recorded for mario.
		return uploads.get(uploads.size() - 1);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int drawable(Activity activity, int id) {
		// Reads the resource the drawable was created from, so button states compare by resource
		// id.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Uses the same down time and event time with no meta state, and dispatches straight to
		// the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
