// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
// Activity, with only the member the project's MainActivity implements.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
