package com.melrevik.abdolhahahami;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the audio screens. onCreate lets the screen set its content view through the
 * setContentView() hook, then makes the layout's toolbar the action bar. The toolbar's colours
 * are handed to onToolbarSwatchReady once the screen's own onCreate has run, so the screen can
 * colour the views it inflated there.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether a parent screen of an activity can be reached. A parent is reachable when one
	 * of the class names the activity gives in getParentClassNamesArray names a class of the app.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}
		
		/**
		 * Only a name that loads through the activity's own class loader counts. A null array,
		 * null or empty names, or an activity that is not an AndromoActivity all give false.
		 */
		public boolean isReachable(Activity activity, String style) {
			if(activity instanceof AndromoActivity) {
				String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
				if(names != null) {
					for(String name : names) {
						if(name != null && name.length() > 0) {
							try {
								// With initialize set to false the class is found but its static
								// initializers do not run. Only whether the class exists matters
								// here.
								Class.forName(name, false, activity.getClassLoader());
								return true;
							} catch(ClassNotFoundException e) {
								// Not part of this app; try the next name.
							}
						}
					}
				}
			}
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be in place before the toolbar lookup below. Otherwise
		// findViewById(R.id.toolbar) finds nothing.
		setContentView();
		if(!getHandleCustomWindowColor()) {
			// The screen does not colour the window itself, so the status bar takes the theme's
			// dark primary colour.
			getWindow().setStatusBarColor(ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark));
		}
		if(isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null) {
				setActionBar(toolbar);
				ActionBar actionBar = getActionBar();
				// Up is offered for detail screens or when a parent class exists. The press itself
				// is handled in onOptionsItemSelected.
				if(actionBar != null && (isDetailActivity() || isParentReachable())) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null) {
				// -1 means the colour is not known: the toolbar has no plain colour background.
				Drawable background = toolbar.getBackground();
				// The int -1 is also opaque white (0xFFFFFFFF), so a plain white toolbar
				// background reads the same as an unknown colour.
				int toolbarColor = (background instanceof ColorDrawable ?
					((ColorDrawable) background).getColor() :
					-1);
				// The title colour of the toolbar, from the theme the toolbar is inflated with.
				int themeColor = ThemeUtils.getAttributeColor(toolbar.getContext(), android.R.attr.textColorPrimary);
				onToolbarSwatchReady(toolbarColor, themeColor);
			}
		}
	}
	
	/**
	 * Both the activity title and the action bar title are set. The action bar is null when no
	 * toolbar was made the action bar.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(resId);
		}
	}
	
	/**
	 * Called by the screens' onCreateOptionsMenu(Menu) once they have inflated their own items.
	 * Every screen passes false for the flag, and the base has no items of its own, so the menu
	 * goes on as it is.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// Up goes back to the screen this one was opened from.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The framework asks for the object to keep over a configuration change here; the screens
	 * hand theirs out through onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * By default nothing is kept over a configuration change; a screen that needs to keep an
	 * object overrides this.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
	
	/**
	 * The names checked by ParentChecker. The array may be null or hold empty entries; both are
	 * skipped.
	 */
	public abstract String[] getParentClassNamesArray();
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	/** True when the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();
	
	protected abstract boolean isDetailActivity();
	
	protected abstract boolean isParentReachable();
	
	/** True when the content layout has a toolbar to use as the action bar. */
	protected abstract boolean isToolbarEnabled();
	
	/**
	 * Receives the toolbar's background colour and title colour; -1 when a colour is not known.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int themeColor);
	
	/** Sets the screen's content view; called first thing in onCreate. */
	protected abstract void setContentView();
}
