/*
 * Shows a dialog with a title, a message and one OK button that just dismisses it.
 */
package com.eltevel.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {

	public static void messageAlert(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}
}
