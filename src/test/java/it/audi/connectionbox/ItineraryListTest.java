/*
 * Drives the itinerary list screen end to end under Robolectric. Each test opens
 * ListaItinerariActivity from the main menu's title, switches category through the title's
 * overlay, and reads the rows back from the ListView's adapter. openList and choose reach a
 * screen. loaded, waitForReply and assertSeed wait on the asynchronous replies and then settle the
 * main looper. ids and routes read the adapter, and routes treats its last item as the load-more
 * row. Settings and DataModel are singletons, so clean resets them and logs in as mario before
 * every test, and send uploads routes for mario through the menu.
 */
package it.audi.connectionbox;

import static it.audi.connectionbox.AppTestSupport.follow;
import static it.audi.connectionbox.AppTestSupport.server;
import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdario.AudiConnectionBoxX2TVApp;

import it.audi.connectionbox.activities.ListaItinerariActivity;
import it.audi.connectionbox.activities.MainMenuActivity;
import it.audi.connectionbox.activities.SceltaItinerarioActivity;
import it.audi.connectionbox.data.Coord;
import it.audi.connectionbox.data.Data;
import it.audi.connectionbox.data.DataPublishInfo;
import it.audi.connectionbox.data.Route;
import it.audi.connectionbox.view.SimpleProgressDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ItineraryListTest {

	/** The stand-in's own routes: 101 and 102 by luigi, 103 by mario; 101 and 103 featured. */
	private static final List<String> SEED = Arrays.asList("101", "102", "103");

	@Before
	public void clean() throws Exception {
		server();
		// Settings outlives a test, so it is cleared before the credentials are stored; swapping
		// the two lines would wipe the login.
		Settings.getInstance().clear();
		Settings.getInstance().setCredentials("mario", "rossi");
		// the list logs in again with the stored credentials, as after a restart
		DataModel.getInstance().setLoggedIn(false);
	}

	@Test
	public void categoriesListTheirRoutesWithDetailsAndALoadMoreRow() throws Exception {
		ListaItinerariActivity list = openList();
		assertEquals(list.getString(R.string.main_menu_itinerari), text(list, R.id.screen_title_name));
		// The default category must arrive newest first. Creation dates are compared as numbers,
		// since as strings "999" would sort after "1000".
		List<Route> latest = loaded(list);
		for (int i = 1; i < latest.size(); i++) {
			assertTrue(Long.parseLong(latest.get(i - 1).getCreationDate()) >= Long.parseLong(latest.get(i).getCreationDate()));
		}

		choose(list, R.id.scelta_itinerario_featured_btn);
		assertEquals(list.getString(R.string.itinerari_cat_featured), text(list, R.id.screen_title_name));
		assertSeed(list, "103", "101");
		// Rows are tagged with their route id, so findViewWithTag finds the row for 103 without
		// knowing its position.
		final View row = listView(list).findViewWithTag("103");
		assertEquals("San Marino e la costa", text(row, R.id.lista_itinerari_list_item_title_textbox));
		assertEquals("di mario", text(row, R.id.lista_itinerari_list_item_author_textbox));
		// The expected text is built with the app's own format constant, so the assertion follows
		// whatever pattern that constant holds.
		assertEquals("del " + Constants.Media.MEDIA_TIMESTAMP_FORMAT_ITINERARY.format(new Date(1700200000000L)), text(row, R.id.lista_itinerari_list_item_creationdate_textbox));
		assertEquals("Dal Titano al mare", text(row, R.id.lista_itinerari_list_item_descr_textbox));
		assertEquals("0", text(row, R.id.lista_itinerari_list_item_distance_textbox));
		assertEquals("KM", text(row, R.id.lista_itinerari_list_item_distance_textbox_unit));
		assertEquals("MIN", text(row, R.id.lista_itinerari_list_item_duration_textbox_unit));
		assertEquals("0", text(row, R.id.lista_itinerari_list_item_poi_textbox));
		// The thumbnail becomes visible only once its image arrives, so this polls instead of
		// asserting at once.
		waitFor(() -> row.findViewById(R.id.lista_itinerari_list_item_thumbnail).getVisibility() == View.VISIBLE);

		// the last row loads the next page; past the last page the list stays as it is
		int more = ids(list).size() - 1;
		// more is the load-more row's index: here the rows are "103", "101" and that row, so more
		// is 2. getView is called with no convertView, so the row is inflated fresh even if the
		// ListView has not laid it out.
		assertEquals(View.VISIBLE, listView(list).getAdapter().getView(more, null, listView(list)).findViewById(R.id.moreRoutes).getVisibility());
		// A null view is enough, since performItemClick passes the position to the list's item
		// listener as a tap would.
		listView(list).performItemClick(null, more, more);
		waitForReply();
		assertEquals(Arrays.asList("103", "101", Constants.MORE_ROUTES_ID), ids(list));
		assertEquals(View.VISIBLE, listView(list).getVisibility());

		choose(list, R.id.scelta_itinerario_piu_votati_btn);
		assertEquals(list.getString(R.string.itinerari_cat_piu_votati), text(list, R.id.screen_title_name));
		// Most voted gives another order of the same three ids, so an adapter left over from the
		// featured category would fail here.
		assertSeed(list, "102", "101", "103");
	}

	@Test
	public void myItinerariesListTheUsersOwnRoutesWithOneJustRecordedAndSent() throws Exception {
		// Sent before the list opens, so the route already exists when the first page is
		// requested.
		send("Giro dei Navigli", new Coord(45.4642, 9.19), new Coord(45.4542, 9.18));
		ListaItinerariActivity list = openList();
		choose(list, R.id.scelta_itinerario_i_miei_itinerari_btn);
		assertEquals(list.getString(R.string.itinerari_cat_i_miei_itinerari), text(list, R.id.screen_title_name));
		List<Route> mine = loaded(list);
		// The route just sent heads the list, so this category also shows the newest first.
		assertEquals("Giro dei Navigli", mine.get(0).getTitle());
		for (Route route : mine) {
			assertEquals("mario", route.getUsername());
		}
	}

	@Test
	public void searchFindsByTextAndRegionAndAsksForAText() throws Exception {
		final ListaItinerariActivity list = openList();
		choose(list, R.id.scelta_itinerario_search_btn);
		assertEquals(View.VISIBLE, list.findViewById(R.id.search_layout).getVisibility());
		assertEquals(View.GONE, listView(list).getVisibility());
		// An empty search text starts no search; the screen shows dialog 21 instead.
		list.findViewById(R.id.search_btn).performClick();
		assertEquals(Integer.valueOf(21), shadowOf(list).getLastShownDialogId());

		// the text reaches the server encoded once
		((EditText) list.findViewById(R.id.search_text)).setText("San Marino");
		list.findViewById(R.id.search_btn).performClick();
		// A search that returns rows also closes its panel, which the next line checks.
		assertSeed(list, "103");
		assertEquals(View.GONE, list.findViewById(R.id.search_layout).getVisibility());

		choose(list, R.id.scelta_itinerario_search_btn);
		((EditText) list.findViewById(R.id.search_text)).setText("vigneti");
		Spinner region = (Spinner) list.findViewById(R.id.search_region);
		// The region is chosen by its name's index in the array the spinner shows, so reordering
		// that array does not break the test.
		region.setSelection(Arrays.asList(list.getResources().getStringArray(R.array.region_array)).indexOf("Lombardia"));
		list.findViewById(R.id.search_btn).performClick();
		// This text and region find none of the seeded routes, so the empty-result layout replaces
		// the list.
		waitFor(() -> list.findViewById(R.id.no_results_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, listView(list).getVisibility());

		choose(list, R.id.scelta_itinerario_search_btn);
		// the region, too, reaches the server encoded once
		((EditText) list.findViewById(R.id.search_text)).setText("Garda");
		region.setSelection(Arrays.asList(list.getResources().getStringArray(R.array.region_array)).indexOf("Trentino-Alto Adige"));
		list.findViewById(R.id.search_btn).performClick();
		assertSeed(list, "101");
	}

	@Test
	public void theCheckOnARowAddsAndRemovesAFavourite() throws Exception {
		// luigi logs in instead of mario, so the favourite is added to another user's route, 103.
		Settings.getInstance().setCredentials("luigi", "verdi");
		final ListaItinerariActivity list = openList();
		choose(list, R.id.scelta_itinerario_featured_btn);
		assertSeed(list, "103", "101");
		final CheckedTextView check = (CheckedTextView) listView(list).findViewWithTag("103").findViewById(R.id.lista_itinerari_list_item_addfavourite_imageview);
		assertFalse(check.isChecked());
		check.performClick();
		// Polls the route model rather than the view, because the flag is set only when the reply
		// is handled; the check is asserted after that.
		waitFor(() -> route(list, "103").isFavourite());
		assertTrue(check.isChecked());

		choose(list, R.id.scelta_itinerario_preferiti_btn);
		assertEquals(list.getString(R.string.itinerari_cat_preferiti), text(list, R.id.screen_title_name));
		assertSeed(list, "103");
		final CheckedTextView favourite = (CheckedTextView) listView(list).findViewWithTag("103").findViewById(R.id.lista_itinerari_list_item_addfavourite_imageview);
		assertTrue(favourite.isChecked());
		// Unchecking the only favourite removes it from this category, which leaves no rows and
		// shows the empty-result layout.
		favourite.performClick();
		waitFor(() -> list.findViewById(R.id.no_results_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void tappingARouteOpensItAndWithGpsOffAfterTheLocationSettings() throws Exception {
		ListaItinerariActivity list = openList();
		ShadowLocationManager location = shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE));
		// With GPS on, the first tap opens the route at once; later both providers are turned off
		// to reach the dialog path.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		String first = ids(list).get(0), second = ids(list).get(1);
		listView(list).performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(AudiConnectionBoxX2TVApp.class.getName(), open.getComponent().getClassName());
		// getFlags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so any extra flag on the intent
		// fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
		Bundle settings = open.getBundleExtra("appSettingsBundle");
		// Each key is read with a default of true, so it must be present and set to false; a
		// missing key fails too.
		for (String key : new String[] {"destroyApp", "enableSplash", "enableMenu", "enableMainLogo", "allowFrameCache", "enableDefaultFrame", "disableGPSInfo"}) {
			assertFalse(key, settings.getBoolean(key, true));
		}
		assertEquals("3", settings.getString("access_level"));
		// defaultChannel carries the id of the tapped row, here the first.
		assertEquals(first, settings.getString("defaultChannel"));
		assertEquals("Audi Connection Boxcache", settings.getString("cache_folder"));
		assertEquals("EUI-0001", settings.getString("eui"));
		assertEquals(R.drawable.btn_back_selector, settings.getInt("frameViewBackButton"));
		// The cookie passed on is the model's current header, which after the automatic login
		// begins with the session cookie.
		assertEquals(DataModel.getInstance().getCookieHeaders(), settings.getString("cookie"));
		assertTrue(settings.getString("cookie").startsWith("session="));

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		listView(list).performItemClick(null, 1, 1);
		// With both providers off, the tap starts nothing and shows dialog 1 instead.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(Integer.valueOf(1), shadowOf(list).getLastShownDialogId());
		// dialog() builds dialog 1 through the two-argument onCreateDialog; its positive button
		// leads to the location settings.
		dialog(list, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work so the settings intent has started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settingsPage = shadowOf(list).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settingsPage.getAction());
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Returning from the settings with GPS back on opens the route tapped earlier, the second
		// row, as defaultChannel confirms.
		shadowOf(list).receiveResult(settingsPage, Activity.RESULT_OK, null);
		open = shadowOf(list).getNextStartedActivity();
		assertEquals(AudiConnectionBoxX2TVApp.class.getName(), open.getComponent().getClassName());
		assertEquals(second, open.getBundleExtra("appSettingsBundle").getString("defaultChannel"));
	}

	@Test
	public void choiceScreenButtonsOpenTheListWithTheirSearchTypeAndCategory() throws Exception {
		// visualizzaItinerarioMode 1 ends up in DataModel as the itinerary mode, which is checked
		// below.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SceltaItinerarioActivity.class).putExtra("visualizzaItinerarioMode", 1);
		SceltaItinerarioActivity choice = Robolectric.buildActivity(SceltaItinerarioActivity.class, start).setup().get();
		assertFalse(choice.isFinishing());
		assertEquals(choice.getString(R.string.title_scelta_itinerario), text(choice, R.id.screen_title_name));
		assertEquals(1, DataModel.getInstance().getItineraryMode());
		int[] buttons = {R.id.scelta_itinerario_featured_btn, R.id.scelta_itinerario_piu_votati_btn, R.id.scelta_itinerario_ultimi_btn,
				R.id.scelta_itinerario_preferiti_btn, R.id.scelta_itinerario_search_btn, R.id.scelta_itinerario_i_miei_itinerari_btn};
		// routeSearchType for each button, in the buttons' order: the four categories share type
		// 1, search is 2 and my itineraries 0. Only the categories carry a category string.
		int[] types = {1, 1, 1, 1, 2, 0};
		String[] categories = {"featured", "votati", "ultimi", "preferiti", null, null};
		int[] titles = {R.string.itinerari_cat_featured, R.string.itinerari_cat_piu_votati, R.string.itinerari_cat_ultimi,
				R.string.itinerari_cat_preferiti, R.string.itinerari_cat_search, R.string.itinerari_cat_i_miei_itinerari};
		for (int i = 0; i < buttons.length; i++) {
			choice.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(choice).peekNextStartedActivity();
			assertEquals(ListaItinerariActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getIntExtra("routeSearchType", -1));
			assertEquals(categories[i], next.getStringExtra("categoriaItinerario"));
			assertEquals(choice.getString(titles[i]), next.getStringExtra("titleCategoriaItinerario"));
			// Every started intent but the last is taken off, so peek sees the next button's
			// intent and follow opens the last one, my itineraries.
			if (i < buttons.length - 1) {
				shadowOf(choice).getNextStartedActivity();
			}
		}
		ListaItinerariActivity mine = follow(choice, ListaItinerariActivity.class);
		assertEquals(choice.getString(R.string.itinerari_cat_i_miei_itinerari), text(mine, R.id.screen_title_name));
		for (Route route : loaded(mine)) {
			assertEquals("mario", route.getUsername());
		}

		// Started without visualizzaItinerarioMode, the choice screen finishes itself at once.
		choice = Robolectric.buildActivity(SceltaItinerarioActivity.class).setup().get();
		assertTrue(choice.isFinishing());
	}

	@Test
	public void loadMoreAppendsTheNextPageByOffsetAndInMyItinerariesAfterTheLastId() throws Exception {
		int page = Constants.ROUTES_FOR_PAGE;
		// One route more than a page, all titled Tappa, so the search fills the first page and
		// leaves one over. With a page of 10, Tappa 11 down to Tappa 2 come first and Tappa 1
		// arrives after loading more.
		for (int i = 1; i <= page + 1; i++) {
			send("Tappa " + i);
		}
		final ListaItinerariActivity list = openList();
		choose(list, R.id.scelta_itinerario_search_btn);
		((EditText) list.findViewById(R.id.search_text)).setText("tappa");
		// The lowercase text still finds the capitalised Tappa titles.
		list.findViewById(R.id.search_btn).performClick();
		assertEquals("Tappa " + (page + 1), loaded(list).get(0).getTitle());
		// routes() leaves out the load-more row, so a full first page holds exactly
		// ROUTES_FOR_PAGE routes and the load-more row sits at index page.
		assertEquals(page, routes(list).size());
		listView(list).performItemClick(null, page, page);
		waitForReply();
		assertEquals(page + 1, routes(list).size());
		assertEquals("Tappa 1", routes(list).get(page).getTitle());
		// The load-more row stays last, after the appended route.
		assertEquals(Constants.MORE_ROUTES_ID, ids(list).get(page + 1));

		choose(list, R.id.scelta_itinerario_i_miei_itinerari_btn);
		// mario's own routes now fill more than a page, so this first page is full as well.
		assertEquals(page, loaded(list).size());
		listView(list).performItemClick(null, page, page);
		waitForReply();
		List<String> ids = ids(list);
		// More than one route follows the first page, and no id appears twice, so the next page
		// does not repeat rows already shown.
		assertTrue(ids.size() > page + 2);
		assertEquals(ids.size(), new java.util.HashSet<String>(ids).size());
		// 103 is the last of mario's routes, just before the load-more row.
		assertEquals("103", ids.get(ids.size() - 2));
	}

	@Test
	public void withoutANetworkTheListSaysSo() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types report no info, so the app sees no connection at all.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		ListaItinerariActivity list = openList();
		// The screen shows dialog 5 and its adapter stays empty, without even the load-more row.
		assertEquals(Integer.valueOf(5), shadowOf(list).getLastShownDialogId());
		assertTrue(ids(list).isEmpty());
	}

	/**
	 * The dialog that the screen shows for id: Robolectric's showDialog asks only onCreateDialog(int), while
	 * Android asks onCreateDialog(int, Bundle), where the app builds its dialogs 1 and 5.
	 */
	private static AlertDialog dialog(Activity activity, int id) throws Exception {
		// Although the method is looked up on Activity, invoking it on the instance still runs the
		// screen's own override.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		AlertDialog dialog = (AlertDialog) create.invoke(activity, id, null);
		// The dialog is shown before it is returned, because an AlertDialog creates its buttons
		// only then and getButton would otherwise give null.
		dialog.show();
		return dialog;
	}

	/** Sends an itinerary recorded for mario from the menu's bar, as the recording screens leave it saved. */
	private static void send(String title, Coord... points) throws Exception {
		// With no points, the coordinates are stored as null rather than as an empty list.
		Settings.getInstance().setItinerarioCoords("mario", points.length == 0 ? null : Arrays.asList(points));
		Settings.getInstance().setItinerarioData("mario", new DataPublishInfo(new Data(title, "", 0, 1800), Constants.PublishItinerary.ONLINE));
		final MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.send_rec_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog 22 on the menu marks the end of the upload; RecordItineraryTest waits on the same
		// signal.
		waitFor(() -> Integer.valueOf(22).equals(shadowOf(menu).getLastShownDialogId()));
	}

	/** The menu's title opens the list, as a user would tap it; waits for its first reply. */
	private static ListaItinerariActivity openList() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.title).performClick();
		final ListaItinerariActivity list = follow(menu, ListaItinerariActivity.class);
		// Stops waiting when rows arrive or when any dialog shows, so a screen that fails, as with
		// no network, also returns instead of timing out.
		waitFor(() -> !ids(list).isEmpty() || shadowOf(list).getLastShownDialogId() != null);
		settle();
		return list;
	}

	/** The title opens the categories overlay; a tap on one of its buttons chooses it. */
	private static void choose(ListaItinerariActivity list, int button) throws Exception {
		list.findViewById(R.id.screen_title_name).performClick();
		// The overlay opens with an animation, so the looper runs for a second before its
		// visibility is checked.
		settle();
		assertEquals(View.VISIBLE, list.findViewById(R.id.categorie_itinerari_layout).getVisibility());
		list.findViewById(button).performClick();
		settle();
		assertEquals(View.GONE, list.findViewById(R.id.categorie_itinerari_layout).getVisibility());
	}

	/** Waits for the list's rows and gives its routes. */
	private static List<Route> loaded(final Activity list) throws Exception {
		waitFor(() -> !ids(list).isEmpty());
		settle();
		return routes(list);
	}

	/** Lets a second pass on the screen: animations end and the list lays out its rows. */
	private static void settle() {
		// Advances the paused main looper's clock by one second and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits for the reply to a request the list made (its loading dialog shows until then). */
	private static void waitForReply() throws Exception {
		// Runs pending work first so the new request's progress dialog is already showing;
		// otherwise the wait could pass before the request starts.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof SimpleProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		settle();
	}

	/** Waits until the list shows the stand-in's own routes in this order (others may be there too) and the load-more row. */
	private static void assertSeed(final Activity list, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		// If waitFor gives up with an AssertionError, it is caught so that assertEquals reports
		// the expected and actual ids.
		try {
			waitFor(() -> seed(list).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, seed(list));
		}
		settle();
		List<String> ids = ids(list);
		// Every category list ends with the load-more row, even when the seed ids are all it
		// holds.
		assertEquals(Constants.MORE_ROUTES_ID, ids.get(ids.size() - 1));
	}

	private static List<String> seed(Activity list) {
		List<String> seed = new ArrayList<String>(ids(list));
		// retainAll keeps the rows' order and drops every id not in SEED, the load-more id
		// included.
		seed.retainAll(SEED);
		return seed;
	}

	/** The ids of the list's rows, the load-more row's included. */
	private static List<String> ids(Activity list) {
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = listView(list).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item is a Route, the load-more row included, so the cast holds for all of
			// them.
			ids.add(((Route) adapter.getItem(i)).getId());
		}
		return ids;
	}

	private static Route route(Activity list, String id) {
		// The indexes line up because routes() is ids() without its last item. An id that is not
		// shown gives -1, and get then throws.
		return routes(list).get(ids(list).indexOf(id));
	}

	/** The routes that the list shows, without its load-more row. */
	private static List<Route> routes(Activity list) {
		List<Route> routes = new ArrayList<Route>();
		ListAdapter adapter = listView(list).getAdapter();
		// Stops one short of the count to leave out the load-more row; an empty adapter yields an
		// empty list.
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			routes.add((Route) adapter.getItem(i));
		}
		return routes;
	}

	private static ListView listView(Activity list) {
		return (ListView) list.findViewById(R.id.lista_itinierari_listview);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
