package com.eltevel.itemizedoverlay;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.eltevel.client.R;

/**
 * A map balloon that shows an overlay item's title and snippet. Its close image hides the content
 * until setData is called again.
 */
public class BalloonOverlayView extends FrameLayout {

	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context
	 *            - The activity context.
	 * @param balloonBottomOffset
	 *            - The bottom padding (in pixels) to be applied when rendering
	 *            this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		try {
			// Ten pixels on the left and right. The bottom padding comes from the caller.
			setPadding(10, 0, 10, balloonBottomOffset);

			layout = new LinearLayout(context);
			layout.setVisibility(VISIBLE);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a non-null root, inflate attaches the views to layout and returns layout
			// itself, so the lookups below search layout's children.
			View v = inflater.inflate(R.layout.balloon_map_overlay, layout);
			title = (TextView) v.findViewById(R.id.balloon_item_title);
			snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

			ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
			close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides only the inner layout. This view stays attached, and setData makes the
					// content visible again.
					layout.setVisibility(GONE);
				}
			});

			FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.NO_GRAVITY;

			addView(layout, params);
		} catch (Exception e) {

		}
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item
	 *            - The overlay item containing the relevant view data (title
	 *            and snippet).
	 */
	public void setData(OverlayItem item) {
		try {
			// Shows the content again in case the close button hid it.
			layout.setVisibility(VISIBLE);
			// A null title or snippet hides its TextView instead of showing stale text.
			if (item.getTitle() != null) {
				title.setVisibility(VISIBLE);
				title.setText(item.getTitle());
			} else {
				title.setVisibility(GONE);
			}
			if (item.getSnippet() != null) {
				snippet.setVisibility(VISIBLE);
				snippet.setText(item.getSnippet());
			} else {
				snippet.setVisibility(GONE);
			}
		} catch (Exception e) {
		}
	}
}
