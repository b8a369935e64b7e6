/*
 * Robolectric tests of the cab_main screen, opened with an intent carrying uid, imei, lat and lon
 * extras, against a ReplacementServer started before each test. The screen keeps its chosen
 * options in the SharedPreferences named by CAB_PARAMS, and the tests read them there after
 * tapping option images, menu cells and dialog buttons. Finishing with RESULT_OK returns the
 * request's address, time and sid, and the sid looks up what the server received.
 */
package com.eltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CabMainTest {
	private cab_main screen;
	private SharedPreferences options;

	@Before
	public void server() throws Exception {
		ReplacementServer.start();
	}

	/**
	 * setup() runs the activity through create, start and resume before the test touches it; uid
	 * 99 is the one whose request fails.
	 */
	private void open(int uid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cab_main.class)
				.putExtra("uid", uid).putExtra("imei", "356938035643809").putExtra("lat", 4.68672).putExtra("lon", -74.04975);
		screen = Robolectric.buildActivity(cab_main.class, intent).setup().get();
		options = screen.getSharedPreferences(screen.getString(R.string.CAB_PARAMS), Context.MODE_PRIVATE);
	}

	/** Shows the menu with the Menu key and taps its cell with that image. */
	private void menu(int image) {
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Only the first TableRow of the popup is searched, so the wanted image must be among the
		// first-row cells.
		TableRow row = (TableRow) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			ImageView icon = row.getChildAt(i).findViewById(R.id.custom_menu_item_icon);
			if (shadowOf(icon.getDrawable()).getCreatedFromResId() == image) {
				row.getChildAt(i).performClick();
				// idle(0) runs the work the tap posted to the main looper without advancing the
				// clock.
				MainActivityTest.idle(0);
				return;
			}
		}
		throw new AssertionError("no menu item " + image);
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		MainActivityTest.idle(0);
	}

	private int image(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void optionsToggleTheirImageAndFlagAndBackCancels() {
		options = RuntimeEnvironment.getApplication().getSharedPreferences("cab_params", Context.MODE_PRIVATE);
		// The flag is set before the screen opens; the check right after open shows that the
		// screen clears it on start.
		options.edit().putBoolean("wh", true).commit();
		open(1);
		assertFalse(options.getBoolean("wh", true));

		// Each tap flips the flag and swaps the image between its plain and _ok drawables.
		screen.findViewById(R.id.ivWheel).performClick();
		assertTrue(options.getBoolean("wh", false));
		assertEquals(R.drawable.btn_wheel_ok, image(R.id.ivWheel));
		assertEquals("Ayuda con discapacitado.", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.ivWheel).performClick();
		assertFalse(options.getBoolean("wh", true));
		assertEquals(R.drawable.btn_wheel, image(R.id.ivWheel));

		screen.findViewById(R.id.ivAirport).performClick();
		screen.findViewById(R.id.ivBag).performClick();
		screen.findViewById(R.id.ivCar).performClick();
		assertEquals(R.drawable.btn_market_car_ok, image(R.id.ivCar));
		assertTrue(options.getBoolean("ap", false) && options.getBoolean("bg", false) && options.getBoolean("cr", false));

		// Back finishes the screen with RESULT_CANCELED even though options are set.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void menuStoresTheChoicesAndRequestsTheTaxi() {
		open(1);
		screen.findViewById(R.id.ivBag).performClick();
		menu(R.drawable.btn_cool);
		// The positive button stores cl as 1 and the negative one stores 0.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, options.getInt("cl", -1));
		menu(R.drawable.btn_cool);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, options.getInt("cl", -1));

		menu(R.drawable.btn_cal);
		screen.onPrepareDialog(0, shadowOf(screen).getDialogById(0)); // as a phone prepares it once built
		((DatePicker) shadowOf(screen).getDialogById(0).findViewById(R.id.dpSchedule)).updateDate(2026, 0, 5);
		// DatePicker months count from zero, so month 0 is stored as 1: the text starts 5 - 1 -
		// 2026 and is followed by the time.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(options.getString("dt", "").matches("\\d+ - \\d+ - \\d+ - \\d+:\\d+"));
		assertTrue(options.getString("dt", "").startsWith("5 - 1 - 2026 - "));

		menu(R.drawable.btn_money);
		// The third entry of the list stores py as 50.000.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("50.000", options.getString("py", ""));

		menu(R.drawable.btn_direccion);
		// The first saved address is picked, whose aid the server later receives as 11.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The taxi cell sends the request and finishes with RESULT_OK; the result's sid extra
		// finds the fields the server got.
		menu(R.drawable.btn_taxi);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("Calle 100 # 19-61, Bogota, Colombia", result.getStringExtra("adrs"));
		assertNotNull(result.getStringExtra("dtrq"));
		Map<String, String> sent = ReplacementServer.openRequest(result.getStringExtra("sid"));
		assertEquals("11", sent.get("aid"));
		assertEquals("4.68672", sent.get("lat"));
		assertEquals("Usaquen", sent.get("adrsnm"));
		assertEquals("true", sent.get("bg"));
		assertEquals("50.000", sent.get("py"));
	}

	@Test
	public void aRefusedRequestStaysOnTheScreen() {
		// With uid 99 the request fails, so the screen shows the connection toast and stays open.
		open(99);
		menu(R.drawable.btn_taxi);
		assertEquals("Error en la conexion.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
