/*
 * Turns a list of AddressList entries into list rows, putting each entry's title and subtitle into
 * the two text views of the list_address layout.
 */
package com.eltevel.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltevel.client.R;

import java.util.ArrayList;

/**
 * Shows each address as its title over its subtitle (layout list_address).
 */
public class AdapterAddress extends ArrayAdapter<AddressList> {
	private final Activity context;

	public AdapterAddress(Activity context, ArrayList<AddressList> datos) {
		// The layout id is passed to ArrayAdapter, but getView below builds every row itself.
		super(context, R.layout.list_address, datos);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = context.getLayoutInflater().inflate(R.layout.list_address, parent, false);
		((TextView) item.findViewById(R.id.LblTitulo)).setText(getItem(position).getTitulo());
		((TextView) item.findViewById(R.id.LblSubTitulo)).setText(getItem(position).getSubtitulo());
		return item;
	}
}
