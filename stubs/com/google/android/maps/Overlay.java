// Stand-in for the Google Maps v1 add-on (com.google.android.maps): what a MapView's overlay list holds.
// It draws nothing.
package com.google.android.maps;

public abstract class Overlay {
}
