/*
 * Shows a popup menu at the bottom of the screen, built from a list of CustomMenuItem cells laid
 * out in table rows whose width depends on the orientation. Settings and the item list are set
 * first. Each show() inflates a fresh table from the current list and replaces the stored popup,
 * and hide() dismisses the latest one. A tap on a cell may hide the popup first, then passes that
 * cell's item to the listener given at construction.
 */
package com.eltevel.menu;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eltevel.client.R;

import java.util.ArrayList;

/**
 * A popup menu of icon-and-caption cells at the bottom of the screen, as many in a row as set for the
 * current orientation. A tap on a cell hands its item to the listener.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private final Activity context;
	private final OnMenuItemSelectedListener listener;
	private final LayoutInflater inflater;
	private ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
	private PopupWindow popup;
	/**
	 * When true, a cell tap dismisses the popup before the listener runs.
	 */
	private boolean hideOnSelect = true;
	/**
	 * Both counts must be at least one once there are items, because show() takes i modulo the
	 * count.
	 */
	private int itemsPerLinePortrait = 3;
	private int itemsPerLineLandscape = 6;

	public CustomMenu(Activity context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
		this.context = context;
		this.listener = listener;
		this.inflater = inflater;
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		this.hideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		itemsPerLinePortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		itemsPerLineLandscape = count;
	}

	public void setMenuItems(ArrayList<CustomMenuItem> items) {
		menuItems = items;
	}

	public boolean isShowing() {
		return popup != null && popup.isShowing();
	}

	public void show(View anchor) {
		View layout = inflater.inflate(R.layout.custom_menu, null);
		TableLayout table = (TableLayout) layout.findViewById(R.id.custom_menu_table);
		// The orientation is read at each show(), so rotating between shows changes the row width;
		// any orientation other than landscape uses the portrait count.
		int perLine = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? itemsPerLineLandscape : itemsPerLinePortrait;
		TableRow row = null;
		for (int i = 0; i < menuItems.size(); i++) {
			// A new row starts every perLine items: with 3 per line and 7 items, rows begin at i =
			// 0, 3 and 6, giving rows of 3, 3 and 1.
			if (i % perLine == 0) {
				row = new TableRow(context);
				table.addView(row);
			}
			final CustomMenuItem item = menuItems.get(i);
			View cell = inflater.inflate(R.layout.custom_menu_item, row, false);
			((ImageView) cell.findViewById(R.id.custom_menu_item_icon)).setImageResource(item.getImageResourceId());
			((TextView) cell.findViewById(R.id.custom_menu_item_caption)).setText(item.getCaption());
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (hideOnSelect) {
						hide();
					}
					listener.MenuItemSelectedEvent(item);
				}
			});
			row.addView(cell);
		}
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void hide() {
		if (popup != null) {
			popup.dismiss();
		}
	}
}
