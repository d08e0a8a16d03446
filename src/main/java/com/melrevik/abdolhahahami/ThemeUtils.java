package com.melrevik.abdolhahahami;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours of the current theme and of the toolbar theme, for the music controls. A theme's colour
 * is its primary colour; the controls draw in the foreground colour that reads on it, and inactive
 * indicators in a blend of the two.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}
	
	/** The colour the attribute gives in the context's theme (a colour list gives its default). */
	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// 0 when the theme does not define the attribute.
		int color = a.getColor(0, 0);
		// Recycled as soon as the value is read; the TypedArray must not be used after this.
		a.recycle();
		return color;
	}
	
	/** The resource the attribute refers to in the context's theme, or 0 when there is none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}
	
	/** The primary colour of the theme resource, laid over the context's theme. */
	public static int getThemeColor(Context context, int themeRes) {
		return getAttributeColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}
	
	/** White on a dark colour, black on a light one. */
	public static int getForegroundColor(int themeColor) {
		// Luminance runs from 0 to 1; e.g. mid grey 0xFF808080 gives about 0.22, so the foreground
		// is white.
		return (ColorUtils.calculateLuminance(themeColor) < 0.5 ? Color.WHITE : Color.BLACK);
	}
	
	/** The tint halfway towards the theme colour, so it stands back from the tint itself. */
	public static int getInactiveColor(int themeColor, int tint) {
		// Each channel is mixed halfway; e.g. a white tint over black gives 0xFF7F7F7F.
		return ColorUtils.blendARGB(tint, themeColor, 0.5f);
	}
}
