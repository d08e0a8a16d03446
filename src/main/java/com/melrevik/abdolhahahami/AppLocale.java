package com.melrevik.abdolhahahami;

import android.content.Context;

/**
 * The name the app goes by in the user's language, for texts such as "Listening to ..." when a
 * track gives none of its own.
 */
public final class AppLocale {

	private AppLocale() {
	}
	
	/** The id of the app's label string, to be handed to getListenerName (0 when it has none). */
	public static int getListenerNameId(Context context) {
		// labelRes is 0 when the manifest gives the label as plain text rather than as a string
		// resource.
		return context.getApplicationInfo().labelRes;
	}
	
	/** The label with the given id in the current language; the app label when id is 0. */
	public static String getListenerName(Context context, int id) {
		if(id != 0) {
			return context.getString(id);
		}
		// loadLabel also covers a label given as plain text, which has no resource id.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
