/*
 * Reports whether the device has a connected network, using the context given at construction to
 * reach the connectivity service.
 */
package com.eltevel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {
	private Context ctxLocal = null;
		
	public Connection(Context ctx){
			this.ctxLocal = ctx;
	}

	public boolean hasConnection() {
		boolean rtValue = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) this.ctxLocal.getSystemService(Context.CONNECTIVITY_SERVICE);

			
			// Wi-Fi, mobile and the active network are checked in turn, and any one being
			// connected makes the result true.
			NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNetwork != null && wifiNetwork.isConnected()) {
				rtValue = true;
			}

			
			NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetwork != null && mobileNetwork.isConnected()) {
				rtValue = true;
			}

			
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				rtValue = true;
			}
		} catch (Exception e) {
		  
		  
		}
		// If the context is null or a lookup throws, the exception is swallowed and false is
		// returned unless an earlier check had already passed.
		return rtValue;
	}
	
	
}
