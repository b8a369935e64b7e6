/*
 * Robolectric tests of MainActivity that drive it like a phone. Before each test a
 * ReplacementServer starts, permissions are granted, a device id and a short taxi sound are set,
 * and the test then signs in with a Google account whose email the server maps to a user. Helpers
 * open the CustomMenu with the Menu key and read its cells, read and tap the MyItemizedOverlay
 * balloon that is the MapView's first child, feed GPS fixes, and advance the main looper's clock
 * so delayed and repeating work runs. Other phones' requests are made with separate
 * ApplicationController and Taxi objects against the same server, so taxis can be occupied or
 * requests cancelled behind the activity's back.
 */
package com.eltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.eltevel.itemizedoverlay.MyItemizedOverlay;
import com.eltevel.util.AddressList;
import com.eltevel.util.ApplicationController;
import com.eltevel.util.Taxi;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Account emails the server knows: in these tests ANA signs in as uid 1 and LUIS as uid 2, who
	 * has no saved addresses.
	 */
	static final String ANA = "ana.rider@gmail.com", LUIS = "luis.cab@gmail.com";
	private Application app;
	private MainActivity activity;
	private MapView map;
	/**
	 * Every MediaPlayer the app creates, in creation order, so the last entry is the most recently
	 * made player.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	/** Runs the call with System.exit turned into a SecurityException (Salir and onDestroy exit the VM). */
	@SuppressWarnings("removal")
	static void withoutExit(Runnable call) {
		// The manager allows every permission check, so only exits are stopped; it is removed in
		// finally so later tests run without it even when the call throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			call.run();
		} finally {
			System.setSecurityManager(null);
		}
	}

	static void idle(int seconds) {
		// Advances the main looper's clock by that many seconds and runs every task that falls
		// due, including repeating Timer ticks; 0 runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A request of that user at that point, made through the app's own Taxi, as another phone would. */
	static ApplicationController request(String uid, double lat, double lon) {
		// The controller is new, so it shares nothing with the activity's session; setTaxi must
		// accept the request or the test fails here.
		ApplicationController other = new ApplicationController("http://localhost", RuntimeEnvironment.getApplication());
		other.setUsid(uid);
		other.setLatitude(lat);
		other.setLongitute(lon);
		other.setFullAddress("Calle 26 # 59-51, Bogota, Colombia");
		assertTrue(new Taxi().setTaxi(other, new HashMap<String, Object>()));
		return other;
	}

	@Before
	public void phone() throws Exception {
		ReplacementServer.start();
		app = RuntimeEnvironment.getApplication();
		// Grants what the activity needs to read the device id, the location and the accounts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.GET_ACCOUNTS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The raw taxi sound is registered with a 500 ms length so that players created for it can
		// prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.eltevel.client/" + R.raw.taxi),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	private ActivityController<MainActivity> start(String email) {
		// The account is added before setup() runs create, start and resume, and idle(0) then runs
		// the work those steps posted.
		shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		activity = controller.get();
		map = activity.findViewById(R.id.mapview);
		// a phone focuses the first text field of the screen
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.etFindAddress));
		return controller;
	}

	private void key(int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/**
	 * Opens the menu and gathers the cells of every row of the popup in display order.
	 */
	private List<View> menuCells() {
		key(KeyEvent.KEYCODE_MENU);
		List<View> cells = new ArrayList<>();
		collect((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView(), cells);
		return cells;
	}

	private static void collect(ViewGroup group, List<View> cells) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Direct children of a TableRow are cells; other groups are searched deeper, and plain
			// views outside rows are skipped.
			if (group instanceof TableRow) {
				cells.add(child);
			} else if (child instanceof ViewGroup) {
				collect((ViewGroup) child, cells);
			}
		}
	}

	private List<String> menu() {
		List<String> captions = new ArrayList<>();
		for (View cell : menuCells()) {
			captions.add(((TextView) cell.findViewById(R.id.custom_menu_item_caption)).getText().toString());
		}
		key(KeyEvent.KEYCODE_MENU);
		return captions;
	}

	/**
	 * Taps the first cell whose caption equals the text exactly; an empty string matches the cell
	 * with no caption that appears when the server could not be reached.
	 */
	private void menu(String caption) {
		for (View cell : menuCells()) {
			if (((TextView) cell.findViewById(R.id.custom_menu_item_caption)).getText().toString().equals(caption)) {
				cell.performClick();
				idle(0);
				return;
			}
		}
		throw new AssertionError("no menu item " + caption);
	}

	private String balloon() {
		// MyItemizedOverlay adds the balloon view to the map on its first onTap and afterwards
		// only hides it, so child 0 is the balloon; null means no tap yet or a hidden balloon.
		if (map.getChildCount() == 0 || map.getChildAt(0).getVisibility() != View.VISIBLE) {
			return null;
		}
		// Joins title and snippet with " / ", which callers split on to read the title alone.
		return ((TextView) map.findViewById(R.id.balloon_item_title)).getText() + " / "
				+ ((TextView) map.findViewById(R.id.balloon_item_snippet)).getText();
	}

	private void tapBalloon() {
		// Clicking the balloon calls the listener set for the index that was tapped last.
		map.getChildAt(0).performClick();
		idle(0);
	}

	/**
	 * Opens the dialog with that id, built by onCreateDialog and filled by onPrepareDialog. Robolectric's
	 * showDialog prepares a dialog only when it creates it, before its content exists; a phone prepares it
	 * at every showing, content built, so each opening here is prepared as a phone would.
	 */
	private Dialog open(Runnable opener, int id) {
		opener.run();
		idle(0);
		Dialog dialog = shadowOf(activity).getDialogById(id);
		activity.onPrepareDialog(id, dialog);
		return dialog;
	}

	private void fix(double lat, double lon) {
		// The fix is stamped with the current elapsed realtime and delivered through the shadow
		// LocationManager; idle(6) then runs the next six seconds of main-looper work.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(6);
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle(0);
	}

	private void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(0);
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private boolean searchBarShown() {
		return activity.findViewById(R.id.etFindAddress).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.ibFind).getVisibility() == View.VISIBLE;
	}

	private String notification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Title of the first notification posted, or null when none has been posted.
		return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TITLE);
	}

	private SharedPreferences prefs(int name) {
		// The name is a string resource, such as PREFS_NAME for the session or CAB_PARAMS for the
		// request options.
		return activity.getSharedPreferences(activity.getString(name), Context.MODE_PRIVATE);
	}

	/** Taps the balloon, fills the request dialog's description and taps ibOk. */
	private Dialog requestTaxi(String description) {
		// Dialog 3 is the request dialog that the balloon opens.
		Dialog dialog = open(this::tapBalloon, 3);
		((EditText) dialog.findViewById(R.id.etAboutMe)).setText(description);
		click(dialog, R.id.ibOk);
		return dialog;
	}

	/** Occupies every taxi of the data file with requests of another user; returns them. */
	private static List<ApplicationController> occupyAllTaxis() {
		List<ApplicationController> others = new ArrayList<>();
		// Makes four requests by uid 2, each given a taxi at once by getAppointmentMovil;
		// cancelling one of them frees its taxi.
		for (int i = 0; i < 4; i++) {
			ApplicationController other = request("2", 4.6, -74.0);
			assertTrue(new Taxi().getAppointmentMovil(other));
			others.add(other);
		}
		return others;
	}

	@Test
	public void startSignsInByEmailAndFollowsAnOpenRequest() {
		// An open request of uid 1 exists before sign-in, so the screen resumes it: the toast
		// joins the address and its time, a notification names the plate, and the menu gains
		// Silenciar first.
		ApplicationController open = request("1", 4.6195, -74.0689);
		start(ANA);
		assertEquals("1", prefs(R.string.PREFS_NAME).getString("uid", ""));
		assertFalse(prefs(R.string.PREFS_NAME).getString("ssid", "").isEmpty());
		assertFalse(searchBarShown());
		assertTrue(ShadowToast.showedToast("Solicitud: Calle 26 # 59-51, Bogota, ColombiaHora: " + open.getRequestTime()));
		assertEquals("Taxi de placa: ABC123", notification());
		assertEquals("Placa: ABC123", balloon().split(" / ")[0]);
		assertEquals(List.of("Silenciar", "Mapa", "Ayuda", "Acerca", "Salir"), menu());
	}

	@Test
	public void startWithoutAnOpenRequestLeavesTheSearchBar() {
		// LUIS has no open request, so the search bar stays, no notification is posted and the
		// menu has four cells.
		start(LUIS);
		assertEquals("2", prefs(R.string.PREFS_NAME).getString("uid", ""));
		assertTrue(searchBarShown());
		assertNull(notification());
		assertEquals(List.of("Mapa", "Ayuda", "Acerca", "Salir"), menu());
	}

	@Test
	public void connectSignsInOnceTheServerIsReached() {
		request("1", 4.6195, -74.0689);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and no wifi or mobile info, sign-in cannot happen at start and
		// the menu shows an empty first caption.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		start(ANA);
		assertEquals(List.of("", "Mapa", "Ayuda", "Acerca", "Salir"), menu());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once a connected wifi network exists, tapping the empty cell signs in, and because uid 1
		// has an open request the cell turns into Silenciar.
		menu("");
		assertEquals(List.of("Silenciar", "Mapa", "Ayuda", "Acerca", "Salir"), menu());
		assertEquals("Taxi de placa: ABC123", notification());
	}

	@Test
	public void unknownEmailOffersConnect() {
		// An email the server does not know leaves the empty cell in place even after it is
		// tapped.
		start("nadie@gmail.com");
		assertEquals(List.of("", "Mapa", "Ayuda", "Acerca", "Salir"), menu());
		menu("");
		assertEquals(List.of("", "Mapa", "Ayuda", "Acerca", "Salir"), menu());
	}

	@Test
	public void locateMeShowsTheAddressOfEachFix() {
		start(ANA);
		// Each fix marks a balloon titled Solicitar YA!! with the address found for that point and
		// centres the map on it.
		fix(4.61953, -74.06891);
		assertEquals("Solicitar YA!! / Carrera 7 # 32-16, Bogota, Colombia", balloon());
		// GeoPoint values are microdegrees: 4.61953 times 1,000,000 gives 4619530.
		assertEquals(4619530, map.getMapCenter().getLatitudeE6());

		fix(4.68, -74.11); // coordinates with two decimals
		assertEquals("Solicitar YA!! / Avenida Boyaca # 64-50, Bogota, Colombia", balloon());

		fix(4.68672, -74.04975);
		assertEquals("Solicitar YA!! / Calle 100 # 19-61, Bogota, Colombia", balloon());
		// -74.04975 becomes -74049750 in the same way.
		assertEquals(-74049750, map.getMapCenter().getLongitudeE6());

				// After the find button is pressed, a later fix only shows the searching toast and
				// leaves the centre at the previous fix.
				activity.findViewById(R.id.ibFind).performClick();
		idle(0);
		fix(4.61953, -74.06891);
		assertEquals("Buscando ubicacion.", ShadowToast.getTextOfLatestToast());
		assertEquals(-74049750, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void findAnAddressListsTheMatchesAndMarksTheChoice() {
		start(ANA);
		EditText address = activity.findViewById(R.id.etFindAddress);
		address.setText("Kr 7");
		activity.findViewById(R.id.ibFind).performClick();
		idle(0);
		// Kr 7 matches two addresses; each list entry carries a title and a full address.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getAdapter().getCount());
		AddressList second = (AddressList) list.getListView().getAdapter().getItem(1);
		assertEquals("Bogota - Chapinero", second.getTitulo());
		assertEquals("Carrera 7 # 72-41, Bogota, Colombia", second.getSubtitulo());
		shadowOf(list).clickOnItem(1);
		idle(0);
		// The chosen entry's title becomes the balloon title, the snippet is the typed text
		// followed by Bogota, and 4655300 puts the centre at latitude 4.6553.
		assertEquals("Bogota - Chapinero / Kr 7 Bogota", balloon());
		assertEquals(4655300, map.getMapCenter().getLatitudeE6());

		address.setText("cll 10 # 5-22");
		activity.findViewById(R.id.ibFind).performClick();
		idle(0);
		list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Medellin - El Poblado", ((AddressList) list.getListView().getAdapter().getItem(0)).getTitulo());

		address.setText("Avenida Boyaca");
		activity.findViewById(R.id.ibFind).performClick();
		idle(0);
		list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bogota - Engativa", ((AddressList) list.getListView().getAdapter().getItem(0)).getTitulo());

		address.setText("Cll 99");
		activity.findViewById(R.id.ibFind).performClick();
		idle(0);
		// When nothing matches, a dialog titled No registra is shown instead of a list.
		assertEquals("No registra", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		activity.findViewById(R.id.ibClear).performClick();
		assertEquals("", address.getText().toString());
	}

	@Test
	public void myAddressesMarkTheChosenOneAndItsIdGoesWithTheRequest() {
		start(ANA);
				activity.findViewById(R.id.ibMyAddress).performClick();
		idle(0);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Casa", ((AddressList) list.getListView().getAdapter().getItem(0)).getTitulo());
		// Picking the second saved address marks it and centres the map at latitude 4.6867.
		shadowOf(list).clickOnItem(1);
		idle(0);
		assertEquals("Oficina / Calle 100 # 19-61, Bogota, Colombia", balloon());
		assertEquals(4686700, map.getMapCenter().getLatitudeE6());
		requestTaxi("chaqueta azul");
		// The second line of the request toast is the request's sid, which the server uses to
		// return what it received.
		String sid = ShadowToast.getTextOfLatestToast().split("\n")[1];
		// The id of the chosen address travels with the request as aid.
		assertEquals("12", ReplacementServer.openRequest(sid).get("aid"));
	}

	@Test
	public void myAddressesCancelledOrEmpty() {
		start(ANA);
				activity.findViewById(R.id.ibMyAddress).performClick();
		idle(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(0);
		activity.findViewById(R.id.ibMyAddress).performClick();
		idle(0);
		// Closing the list with its neutral button leaves no chosen address, so the request goes
		// out with aid 0 even though item 0 was picked before.
		button(AlertDialog.BUTTON_NEUTRAL);
		requestTaxi("chaqueta azul");
		String sid = ShadowToast.getTextOfLatestToast().split("\n")[1];
		assertEquals("0", ReplacementServer.openRequest(sid).get("aid"));

		// A second activity is started in the same test for LUIS, who has no saved addresses, so
		// the button only shows a toast.
		start(LUIS);
				activity.findViewById(R.id.ibMyAddress).performClick();
		idle(0);
		assertEquals("No tiene direcciones registradas.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestATaxiSendsTheOptions() {
		start(ANA);
		fix(4.61953, -74.06891);
		Dialog dialog = open(this::tapBalloon, 3);
		assertEquals("Carrera 7 # 32-16, Bogota, Colombia", ((TextView) dialog.findViewById(R.id.tvMyAddress)).getText().toString());
		SharedPreferences options = prefs(R.string.CAB_PARAMS);
		// Each option image toggles its flag in CAB_PARAMS, and its background shows btn_ok_mini
		// when the flag is on and btn_red_not_mini when it is off.
		click(dialog, R.id.ivWheel);
		assertTrue(options.getBoolean("wh", false));
		assertEquals(R.drawable.btn_ok_mini, shadowOf(dialog.findViewById(R.id.ivWheel).getBackground()).getCreatedFromResId());
		click(dialog, R.id.ivWheel);
		assertFalse(options.getBoolean("wh", true));
		assertEquals(R.drawable.btn_red_not_mini, shadowOf(dialog.findViewById(R.id.ivWheel).getBackground()).getCreatedFromResId());
		click(dialog, R.id.ivAirport);
		click(dialog, R.id.ivBag);
		click(dialog, R.id.ivCar);
		click(dialog, R.id.ivMoney);
		// The second entry of the money list stores py as 20.000.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(dialog, R.id.ivCool);
		button(AlertDialog.BUTTON_POSITIVE);
		((DatePicker) open(() -> dialog.findViewById(R.id.ivSchedule).performClick(), 5).findViewById(R.id.dpSchedule)).updateDate(2026, 11, 24);
		// Dialog 5 is the schedule dialog and stores sc; month 11 counts from zero, so the stored
		// text begins 24 - 12 - 2026.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(options.getString("sc", "").matches("\\d+ - \\d+ - \\d+ - \\d+:\\d+"));
		assertTrue(options.getString("sc", "").startsWith("24 - 12 - 2026 - "));

		((EditText) dialog.findViewById(R.id.etAboutMe)).setText("abc");
		// A description this short is refused: a toast asks for more and the request is not sent.
		click(dialog, R.id.ibOk);
		assertEquals("Ayudame a ubicarte mas facil!", ShadowToast.getTextOfLatestToast());
		assertTrue(searchBarShown());

		((EditText) dialog.findViewById(R.id.etAboutMe)).setText("camisa roja");
		// A longer description sends the request with every option; afterwards the options are
		// cleared and the search bar is hidden.
		click(dialog, R.id.ibOk);
		String[] toast = ShadowToast.getTextOfLatestToast().split("\n");
		assertEquals(activity.getString(R.string.msg_solicitud), toast[0]);
		Map<String, String> sent = ReplacementServer.openRequest(toast[1]);
		assertEquals("camisa roja", sent.get("ds"));
		assertEquals("false", sent.get("wh"));
		assertEquals("true", sent.get("ap"));
		assertEquals("true", sent.get("bg"));
		assertEquals("true", sent.get("cr"));
		assertEquals("20.000", sent.get("py"));
		assertEquals("1", sent.get("cl"));
		assertEquals("4.61953", sent.get("lat"));
		assertEquals("Carrera 7 # 32-16, Bogota, Colombia", sent.get("addrss"));
		assertFalse(searchBarShown());
		assertTrue(options.getAll().isEmpty());
		assertEquals("Silenciar", menu().get(0));
	}

	@Test
	public void cancelInTheRequestDialogClearsTheOptions() {
		start(ANA);
		fix(4.61953, -74.06891);
		Dialog dialog = open(this::tapBalloon, 3);
		click(dialog, R.id.ivAirport);
		// Cancel clears every stored option, resets the image backgrounds and closes the dialog.
		click(dialog, R.id.ibCancel);
		assertTrue(prefs(R.string.CAB_PARAMS).getAll().isEmpty());
		assertEquals(R.drawable.btn_red_not_mini, shadowOf(dialog.findViewById(R.id.ivAirport).getBackground()).getCreatedFromResId());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void followTheTaxiOnceTheServerAssignsOne() {
		List<ApplicationController> others = occupyAllTaxis();
		start(ANA);
		fix(4.61953, -74.06891);
		requestTaxi("camisa roja");
		// With every taxi taken the request stays open: the balloon reads Estoy Aqui and nothing
		// is notified.
		assertEquals("Estoy Aqui / Carrera 7 # 32-16, Bogota, Colombia", balloon());
		assertNull(notification());

		assertTrue(new Taxi().CancelRequest(others.get(0)));
		// After one taxi is freed, twenty seconds of main-looper time pass, during which the
		// screen learns of the assignment, notifies, plays the sound and moves the centre to the
		// taxi at latitude 4.621.
		idle(20);
		assertEquals("Taxi de placa: ABC123", notification());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(sounds.size() - 1).getState());
		assertEquals("Placa: ABC123", balloon().split(" / ")[0]);
		assertEquals(4621000, map.getMapCenter().getLatitudeE6());

		// Silenciar stops the newest player.
		menu("Silenciar");
		assertEquals(ShadowMediaPlayer.State.STOPPED, sounds.get(sounds.size() - 1).getState());
	}

	@Test
	public void myRequestShowsItsStateAndCancels() {
		assertTrue(new Taxi().CancelRequest(occupyAllTaxis().get(3))); // only the taxi without a plate is free
		start(ANA);
		fix(4.61953, -74.06891);
		requestTaxi("camisa roja");
		assertNull(notification());
		String sid = ShadowToast.getTextOfLatestToast().split("\n")[1];
		tapBalloon();
		// With no taxi assigned yet, tapping the balloon shows the request's address, creation
		// time and searching state.
		assertEquals("Mi Solicitud.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(message().startsWith("Direccion: Carrera 7 # 32-16, Bogota, Colombia\nHora creacion: "));
		assertTrue(message().endsWith("Buscando Movil..."));
		// Pressing the negative button of the status dialog and then the positive button of the
		// newest dialog cancels the request.
		button(AlertDialog.BUTTON_NEGATIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Servicio Cancelado.", ShadowToast.getTextOfLatestToast());
		// The server no longer holds the request, and forty more seconds of looper time add no
		// overlay back.
		assertNull(ReplacementServer.openRequest(sid));
		assertTrue(searchBarShown());
		assertTrue(map.getOverlays().isEmpty());
		idle(40);
		assertTrue(map.getOverlays().isEmpty());
		assertEquals(List.of("Mapa", "Ayuda", "Acerca", "Salir"), menu());
	}

	@Test
	public void myRequestNamesTheTaxiAndAFailedCancelKeepsTheRequest() {
		start(ANA);
		fix(4.61953, -74.06891);
		requestTaxi("camisa roja");
		String sid = ShadowToast.getTextOfLatestToast().split("\n")[1];
		((MyItemizedOverlay) map.getOverlays().get(0)).onTap(0);
		// The onTap(0) just before made the balloon show item 0; tapping the balloon now opens the
		// status dialog, which names the assigned plate.
		tapBalloon();
		assertTrue(message().endsWith("Atendido por: ABC123"));

		ApplicationController other = new ApplicationController("http://localhost", app);
		other.setSid(sid);
		// Another controller cancels the same sid on the server first, so the activity's own
		// cancel fails and the request stays: the search bar stays hidden and Silenciar stays
		// first.
		assertTrue(new Taxi().CancelRequest(other));
		button(AlertDialog.BUTTON_NEGATIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Fallo al cancelar.\nIntenta nuevamente.", ShadowToast.getTextOfLatestToast());
		assertFalse(searchBarShown());
		assertEquals("Silenciar", menu().get(0));
	}

	@Test
	public void loginDialogValidatesAndRemembersTheUser() {
		start(ANA);
		// Dialog 1 is the login dialog; its user field starts with the account's email.
		Dialog dialog = open(() -> activity.showDialog(1), 1);
		EditText user = dialog.findViewById(R.id.usuario);
		EditText pass = dialog.findViewById(R.id.contrasena);
		assertEquals(ANA, user.getText().toString());
		user.setText("anarider");
		pass.setText("equivocada");
		click(dialog, R.id.btnLoginInit);
		// A wrong password leaves the stored user as the email.
		assertEquals(ANA, prefs(R.string.PREFS_NAME).getString("user", ""));

		open(() -> activity.showDialog(1), 1);
		user.setText("anarider");
		pass.setText("secreto123");
		click(dialog, R.id.btnLoginInit);
		// A right password shows the new ssid as a toast and stores the password.
		assertEquals(prefs(R.string.PREFS_NAME).getString("ssid", "?"), ShadowToast.getTextOfLatestToast());
		assertEquals("secreto123", prefs(R.string.PREFS_NAME).getString("pass", ""));

		open(() -> activity.showDialog(1), 1);
		// The same dialog object is reopened, so user and pass still point at its fields, which
		// the dialog refills from the stored values.
		assertEquals("anarider", user.getText().toString());
		assertEquals("secreto123", pass.getText().toString());
	}

	@Test
	public void loginValidatesOnlyKnownUsersAndSendsNothingShort() throws Exception {
		ApplicationController controller = new ApplicationController("http://localhost", app);
		Login login = new Login(controller);
		// A known user with its own password is accepted, and a wrong password is refused.
		assertTrue(login.ValidateUser("luiscab", "clave9876"));
		assertFalse(login.ValidateUser("luiscab", "clave0000"));
		org.json.JSONObject before = new org.json.JSONObject();
		controller.setResponse(before);
		// A 4-character user and a 5-character password are refused, and the unchanged Response
		// reference shows that no reply was stored for them.
		assertFalse(login.ValidateUser("luis", "clave9876"));
		assertFalse(login.ValidateUser("luiscab", "clave"));
		assertTrue(before == controller.getResponse());
	}

	@Test
	public void menuKeyShowsHelpAboutMapAndExit() {
		// With an unknown account sign-in does not succeed; sounds.get(0) is the first player the
		// app created, checked after each Acerca tap.
		ActivityController<MainActivity> controller = start("nadie@gmail.com");
		ShadowMediaPlayer sound = sounds.get(0);
		sound.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a phone's player

		menu("Ayuda");
		assertEquals("Ayuda", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		menu("Acerca");
		assertTrue(message(), message().contains("IMEI:356938035643809") && message().contains("Copyright Eltevel"));
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		menu("Acerca");
		// A second Acerca tap leaves the same player playing.
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

		menu("Mapa");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Satelite", choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		assertTrue(map.isSatellite());

		key(KeyEvent.KEYCODE_BACK);
		// Back moves the task behind others instead of finishing the activity.
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		menu("Salir");
		assertTrue(activity.isFinishing());
		// destroy runs under withoutExit because the exit would end the test VM; the saved map
		// mode and zoom are checked after it.
		withoutExit(controller::destroy);
		assertTrue(prefs(R.string.PREFS_NAME).getBoolean("modemap", false));
		assertEquals(16, prefs(R.string.PREFS_NAME).getInt("zoom", 0));
	}
}
