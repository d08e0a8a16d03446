package com.melrevik.abdolhahahami;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows nothing and fetches nothing.
 * The screens call it where the ad banner would be loaded (into their contentAdLayout) and
 * refreshed.
 */
public final class AdHelper {

	private AdHelper() {
	}
	
	public static void loadAds(Activity activity, LinearLayout adLayout) {
	}
	
	public static void refresh() {
	}
}
