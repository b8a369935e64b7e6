package com.eltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	/** Runs the call with System.exit turned into a SecurityException (Salir and onDestroy exit the VM). */
	@SuppressWarnings("removal")
	static void withoutExit(Runnable call) {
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

	@Before
	public void phone() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.eltevel.client/" + R.raw.taxi),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.GET_ACCOUNTS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	private void menu(MainActivity activity, String caption) {
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		click((ViewGroup) popup.getContentView(), caption);
	}

	private static boolean click(ViewGroup group, String caption) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			TextView text = child.findViewById(R.id.custom_menu_item_caption);
			if (text != null && child.getId() != R.id.custom_menu_table && text.getText().toString().equals(caption)) {
				return child.performClick() || true;
			}
			if (child instanceof ViewGroup && click((ViewGroup) child, caption)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void menuKeyShowsHelpAboutMapAndExit() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowMediaPlayer sound = sounds.get(0);
		MapView map = activity.findViewById(R.id.mapview);

		menu(activity, "Ayuda");
		assertEquals("Ayuda", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		menu(activity, "Acerca");
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about, about.contains("IMEI:356938035643809") && about.contains("Copyright Eltevel"));

		menu(activity, "Mapa");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Satelite", choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		assertTrue(map.isSatellite());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		menu(activity, "Salir");
		assertTrue(activity.isFinishing());
		withoutExit(controller::destroy);
		SharedPreferences prefs = activity.getSharedPreferences("eltevel_prefs", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("modemap", false));
		assertEquals(16, prefs.getInt("zoom", 0));
	}
}
