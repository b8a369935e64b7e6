package com.eltevel.itemizedoverlay;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The marked points of the map. onTap(index) shows the item's title and snippet in a balloon on the
 * MapView; a tap on the balloon calls the listener set for that index.
 */
public class MyItemizedOverlay extends Overlay {

	public interface OnBalloonTapListener {
		void onBalloonTap(int index);
	}

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private final SparseArray<OnBalloonTapListener> listeners = new SparseArray<OnBalloonTapListener>();
	private final Drawable marker;
	private final MapView mapView;
	private BalloonOverlayView balloonView;
	private int balloonIndex;

	public MyItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
		listeners.clear();
	}

	public int size() {
		return items.size();
	}

	public void setOnBallonTapListener(int index, OnBalloonTapListener listener) {
		listeners.put(index, listener);
	}

	public boolean onTap(int index) {
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), marker.getIntrinsicHeight());
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OnBalloonTapListener listener = listeners.get(balloonIndex);
					if (listener != null) {
						listener.onBalloonTap(balloonIndex);
					}
				}
			});
			// the map is centred on the tapped item, so its balloon stands at the centre
			mapView.addView(balloonView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		balloonIndex = index;
		balloonView.setData(items.get(index));
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
}
