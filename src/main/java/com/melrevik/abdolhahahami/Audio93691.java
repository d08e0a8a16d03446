/*
 * Shows a playlist of tracks and lets the user play, pause, stop, seek and step through them, and
 * shows the tags or stream info of one track in a dialog. onCreate either builds the playlist
 * straight from the track resource arrays or, when the list is expandable, asks the playlist
 * manager service to load a saved copy and then waits for PlaylistManagerReceiver, which expands
 * the list when nothing was loaded. onStart binds AudioService and registers the two receivers,
 * and onStop unbinds and unregisters them, so service updates only reach the screen between those
 * calls. Playback itself runs in the service: the screen sends it action intents and redraws its
 * controls from the service's broadcasts, but only while the service is playing this screen's
 * playlist. Shuffle and repeat modes are kept in shared preferences and copied into both the local
 * and the service playlist.
 */
package com.melrevik.abdolhahahami;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.abdolhahahami.Playlist.RepeatMode;
import com.melrevik.abdolhahahami.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * The Audio93691 playlist screen. Its track-info listener, metadata listener and the two dialog
 * runnables are the classes Audio93691_TrackInfoListenerAdapter, _MetadataListenerAdapter,
 * _ShowTrackDialogTask and _TrackInfoErrorTask.
 */
public class Audio93691 extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.OnTrackClickListener,
AudioListAdapter.OnTrackContextListener
{
	/**
	 * Static, so one checker serves every instance of the screen; it keeps no state of its own.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * The last text given to setTrackTitle. It is saved with the instance state, and the Stopped
	 * handling compares it with the no-track string to decide whether the title is cleared.
	 */
	private String statusText;
	
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on first use and then reused by showToast, so each new message is set on the same
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
	 * onStart from binding twice and tells onStop whether there is a binding to undo.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Null until onServiceConnected runs and again after onDestroy, so the code that reaches the
	 * service checks it first, directly or through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	
	private RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Replaced by applyToolbarTheme. It keeps this starting value only when that method gets -1
	 * and the theme has no toolbar_theme resource.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * The visibility that the next blink tick gives the current-time label; each tick applies it
	 * and then flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * True when the playlist comes through the playlist manager. Only then do onRestart reload it
	 * and onStop save it.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog is meant to be on screen. OK and cancel clear it, and it is saved
	 * across recreation so onPrepareDialog refills the views.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The track whose info is being looked up while the progress dialog is up. It is saved as a
	 * parcelable so that, after recreation, onCreate loads with a max age of 0.
	 */
	private AudioItem trackInfoItem;
	/**
	 * The texts shown in the info dialog. updateTrackInfoViews hides any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog(2); it stays null until that dialog has been built, and
	 * updateTrackInfoViews does nothing before then.
	 */
	private View trackInfoView;
	/**
	 * The lookup that is running, if any. Cancelling the progress dialog and onDestroy both cancel
	 * it.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * The stream URI whose page was last found unusable; isNewHtml refuses to fetch it again. It
	 * is volatile, so a write from any thread is visible to the next read.
	 */
	volatile String lastBadHtml;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, so the screen calls
			// AudioService methods directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Reconnecting while this playlist is paused starts the blinking again, since a Paused
			// broadcast may have been missed while unbound.
			if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				titleBlinker.start();
			}
			if(playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes the screen's playlist.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The start position is reset and auto-play is turned off, so binding alone
					// never starts playback.
					audioService.startPosition = 0;
					audioService.setPlayPending(false);
				} else if(playlist.isSame(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setPlayPending(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			// The indicators are drawn from the stored preferences, not from either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Each run flips the current-time label between visible and invisible. stopBlinking stops the
	 * runs and leaves the label visible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxCacheAge as the
	 * max-age extra. The reply comes back as a LOADED or NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent serviceIntent = new Intent(
				"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.LOAD",
				null,
				Audio93691.this,
				Audio93691_PlaylistManager.class);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93691_playlist.json");
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(serviceIntent);
	}
	
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
			"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio93691_PlaylistManager.class);
		// The manager is handed a playlist that carries only this screen's id, modes and class
		// name, together with the ids of the track resource arrays. It fills the playlist from
		// those arrays and saves it afterwards.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// The playlist is published before the intent is sent.
		Audio93691_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93691_track_files);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93691_track_titles);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93691_track_descriptions);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93691_track_types);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93691_playlist.json");
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
	}
	
	/**
	 * Publishes the current playlist to the manager and asks it to write the playlist to the same
	 * JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.melrevik.abdolhahahami.Audio93691.PlaylistManager.action.SAVE",
				null,
				Audio93691.this,
				Audio93691_PlaylistManager.class);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93691_playlist.json");
		Audio93691_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Called when the stream info task has finished.
	 * Replaces the progress dialog with the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
		// The lookup is dropped before posting, so a cancel arriving later finds no task to stop.
		clearTrackInfo();
		// The work is posted to the handler, which was created with the activity, so the fields
		// and dialogs are touched on the main thread.
		handler.post(new Runnable() {
			public final void run() {
				// Closes the progress dialog before the info dialog opens.
				removeDialog(3);
				// Both null and the shared empty instance mean there is no stream info, so only
				// the item's own title is shown.
				if(scInfo != null && scInfo != ShoutcastInfo.empty()) {
					String lf = System.getProperty("line.separator");
					if(scInfo.getSongTitle().length() > 0) {
						// A stream titled Radio that is playing Song gives "Radio", a blank line,
						// then "Song".
						trackInfoTitle = item.title + lf + lf + scInfo.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero status reads as online. The other values fill the listener, peak,
					// maximum and bitrate lines, one per line.
					trackInfoShoutcast = 
						(scInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lf +
						getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + lf +
						getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + lf +
						getString(R.string.metadata_max_listeners, scInfo.maxListeners) + lf +
						getString(R.string.metadata_bitrate, scInfo.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// A stream has no tags, so those sections stay hidden in the info dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
				// views only when it is true.
				showDialog(2);
			}
		});
	}
	
	/**
	 * Drops the finished (or abandoned) lookup: its task and the item it was for.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/**
	 * Called before the info dialog opens: a new text starts at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Writes the trackInfo* fields into the info dialog's views. An empty field hides its
	 * section. Does nothing before dialog 2 has been created.
	 */
	void updateTrackInfoViews() {
		if(trackInfoView == null) {
			return;
		}
		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		if(textView != null) {
			// A missing or empty title shows the no-title string instead of a blank heading.
			if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
				textView.setText(trackInfoTitle);
			} else {
				textView.setText(getString(R.string.track_has_no_title));
			}
		}
		setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		if(scrollView != null) {
			// The scroll is posted so it runs after the new text has been laid out. Otherwise a
			// scroll to a saved offset would be limited to the old content height.
			scrollView.post(new Runnable() {
				public final void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}
	
	/**
	 * Hides or shows a section's heading, rule and text together. With GONE a hidden section takes
	 * no space. Views missing from the layout are skipped.
	 */
	private void setTrackInfoSection(int headingId, int lineId, int textId, String text) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		if(heading != null) { heading.setVisibility(visibility); }
		if(line != null) { line.setVisibility(visibility); }
		if(textView != null) {
			textView.setText(text);
			textView.setVisibility(visibility);
		}
	}
	
	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml. A null URL returns
	 * false, and the dialog then opens without stream info.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Sets the mode on the local list and on the service's list, stores it in the preferences and
	 * shows the message. Turning shuffle on reorders the local list at once.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMsg) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service list is shuffled only when it does not hold the same tracks as the local
		// list that was shuffled just above.
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if(serviceList != null) {
			serviceList.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE &&
				(playlist == null || !serviceList.hasSameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				edit.commit();
			}
		}
		showToast(toastMsg);
	}
	
	/**
	 * With shuffle on, only the tint changes and the current icon stays. With shuffle off, the
	 * shuffle icon is set again and tinted with the accent colour.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton ind = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(ind != null) {
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				// Shuffle is on: highlight the icon.
				ind.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			} else {
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ind.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Updates the service first, then the local list, the icon and the stored preference. The
	 * service takes the mode through its setter, while the playlist field is written directly.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		showToast(toastMsg);
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
		if(ind != null) {
			// The icon shows the repeat state: the repeat-one icon for a single track, and the
			// theme colour for either repeat mode, against the accent colour when repeat is off.
			switch(repeatMode) {
				case ONE_TRACK:
					// Repeat current track.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ind.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// Repeat all songs in playlist.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Repeat is off.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	@Override
	public final void onTrackSelected(int position) {
		// Item was clicked.
		if(position >= 0) {
			playTrack(position);
		}
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Item was long-pressed. Show a context menu.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// The track's position is stored as the menu item id in group 6, and
				// onContextItemSelected reads it back from there.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93691_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from a string array resource. ParentChecker shows Up when any one
		// of them can be loaded.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		// Return true if the content layout has a toolbar, false otherwise.
		return true;
	}
	
	/**
	 * Moves the local index to the track, hands the playlist to the service with play-pending off,
	 * and starts the service's play action with the track index. Apart from moving the index, it
	 * does nothing while the service is not connected.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayPending(false);
			Intent bindIntent = new Intent(
				audioService.getPlayAction(), null, Audio93691.this, audioService.getClass());
			bindIntent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", position);
			startService(bindIntent);
			// Clearing the view makes the next updateSeekBar look up the title view again and
			// write the service's now-playing text into it.
			trackTitleView = null;
			// When the screen is not bound yet, it binds with the play intent, and
			// onServiceConnected then refreshes the controls.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Creates the adapter on first use, with this screen as its context and its click and
	 * long-press listeners. Later calls only swap the playlist in.
	 */
	private void refreshList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio93691));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		}
	}
	
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Updates the seek bar and time once, then runs again after one second while the service is
	 * still playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText(TIME_ZERO);
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	private static final String SHARED_PREFS_NAME = "com.melrevik.abdolhahahami.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	private RepeatMode getRepeatMode() {
		// valueOf throws on a stored name that is not a RepeatMode constant.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
	}
	
	/**
	 * With nothing stored the mode is SEQUENTIAL. onClick switches only between that and SHUFFLE.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
	}
	
	/**
	 * False while unbound or before a playlist exists. Otherwise it asks whether the service's
	 * playlist is the same as the local one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}
	
	private void showToast(String msg) {
		// Null or empty messages show nothing.
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(msg);
			toast.show();
		}
	}
	
	/**
	 * Example: with no colour given and a toolbar_theme resource, themeColor becomes the
	 * foreground colour for that theme's colour. When a colour is given, it is used as is.
	 * accentColor then becomes the inactive variant of the theme colour against themeColor, or
	 * stays equal to themeColor when there is no theme resource.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(toolbarColor == -1) {
			// No color was given, so derive one from the toolbar theme.
			if(themeRes != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeRes));
			}
		} else {
			themeColor = toolbarColor;
		}
		accentColor = themeColor;
		if(themeRes != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeRes), themeColor);
		}
		// Stop is coloured with the other buttons: its layout tint is the toolbar colour, which the
		// controls' background takes in onToolbarSwatchReady.
		for(int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next }) {
			ImageView image = (ImageView) findViewById(id);
			if(image != null) {
				image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		// The title and both time labels take the same colour as the buttons.
		for(int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			TextView label = (TextView) findViewById(id);
			if(label != null) {
				label.setTextColor(themeColor);
			}
		}
		// The indicators are redrawn so they pick up the new theme and accent colours.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingThisPlaylist()) {
				if("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.melrevik.abdolhahahami.extra.STATE");
					// The state travels by enum name and is turned back into the constant here.
					AudioService.PlaybackState thisState = AudioService.PlaybackState.valueOf(stateName);
					switch(thisState) {
						case Preparing:
							// A new track is being prepared: show its text and the pause button,
							// stop blinking, and reset the time to zero.
							setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText(TIME_ZERO);
							break;
						case Stopped:
							// The seek bar field is cleared in onStop, so it is looked up again
							// here.
							if(seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText(TIME_ZERO);
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is cleared unless it is already the no-track message.
							if(statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							titleBlinker.start();
							break;
						default:
							break;
					}
					// All rows are redrawn so the list shows the new state of the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int pos = intent.getIntExtra("com.melrevik.abdolhahahami.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				} else if("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.melrevik.abdolhahahami.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track message. While stopped, a real track text
					// is blanked instead, which matches the Stopped handling above.
					if(text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if(audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if("com.melrevik.abdolhahahami.broadcast.ERROR".equals(action)) {
					// A broadcast error is shown in the title line.
					String msg = intent.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE");
					if(msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}
	
	private static final String TIME_ZERO = "0:00";
	
	private void stopBlinking() {
		titleBlinker.stop();
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The pause button shows only when asked for and the service is playing this playlist.
	 * Otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The seek bar is looked up on every call, because onStop clears the field. It is enabled only
	 * for this playlist, and its range and position are set only once the service has prepared the
	 * track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title view is looked up again after the activity was recreated.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText(TIME_ZERO);
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText(TIME_ZERO);
					}
					if(audioService.isPlaying()) {
						// Starts the once-a-second progress updates while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this playlist is playing.
						// The time label follows the thumb in either case.
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncPlaylistWithService(Playlist list) {
		// Hands a newly loaded list to the service. If the service is playing some other playlist
		// it returns without handing anything over. When the service list still matches the old
		// local list, its index is left alone; otherwise the current track's index is worked out
		// again in the new list.
		if(audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSame(list)) {
						return;
					}
					// The service's own current index is trusted only while it still points at the
					// item the service is actually playing; otherwise the item is looked up in the
					// new list, first as the same item and then by URI.
					int trackIndex = serviceList.getCurrentIndex();
					// Example: the service list's index is 3, but item 3 is not the service's
					// current item, so the current item is looked up in the new list, first as the
					// same item and then by URI. If neither is found, no index is set.
					if(trackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = list.indexOf(currentItem);
							if(trackIndex == -1) {
								trackIndex = list.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(list.isValidIndex(trackIndex)) {
						list.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}
	
	private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
	private static final String PREF_STATUS_TEXT = "StatusText";
	private static final String PREF_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Set on each playlist this screen builds, both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio93691/playlist_526053_550641_93691";
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// The stop button is joined to this method by android:onClick in music_controls.
				if(audioService != null) {
					startService(new Intent(
						audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev || id == R.id.next) {
				// While this playlist plays, Prev and Next are sent to the service. Otherwise they
				// only move the local index, and the rows are redrawn to show it.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(
						id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction(),
						null, this, audioService.getClass()));
				} else if(playlist != null) {
					if(id == R.id.prev) {
						playlist.previous();
					} else {
						playlist.next(Playlist.AdvanceReason.MANUAL);
					}
					recyclerView.getAdapter().notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				switch(getRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id holds the track position; group 6 is track info.
		if(item.getGroupId() == 6 && item.getItemId() != -1) {
			AudioItem track = (playlist != null ? playlist.getItem(item.getItemId()) : null);
			if(track != null) {
				trackInfoItem = track;
				// The lookup itself starts in onPrepareDialog(3), once the progress dialog is
				// about to show.
				showDialog(3);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate has already set the content view and made the toolbar the action bar, so
		// the views below exist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93691_activity_title);
		// Inflate the music controls before they are looked up and styled.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if(vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			vs.setInflatedId(ViewStub.NO_ID);
			View v = vs.inflate();
			if(v == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// The stop button is not in this list.
		for(int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			View btn = findViewById(id);
			if(btn != null) {
				btn.setOnClickListener(this);
			}
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the list that its size does not change when the adapter's content
		// changes.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		boolean showingInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
			// A lookup that was still running counts as showing info, just like an open info
			// dialog.
			showingInfo = (trackInfoItem != null ? true : showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_EXPANDABLE);
		}
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if(!Audio93691_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93691_track_types, R.array.Audio93691_track_files);
			if(playlistExpandable) {
				// Accept a saved playlist up to a day old, unless track info is being shown.
				loadPlaylist(!showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				builder.fromResources(
						Audio93691.this,
						R.array.Audio93691_track_files,
						R.array.Audio93691_track_titles,
						R.array.Audio93691_track_descriptions,
						R.array.Audio93691_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				// A list that is not expandable is built straight from the resource arrays and
				// shown at once.
				playlist = builder.build();
				refreshList();
			}
		} else if(savedInstanceState == null) {
			// After recreation the flag comes from the saved state, so it is worked out again
			// only on a first start.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93691_track_types, R.array.Audio93691_track_files);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// A first colouring from the toolbar theme; onToolbarSwatchReady colours the controls
		// again with the real toolbar colours.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch(id) {
			case 2:
				// The inflated view is kept so that updateTrackInfoViews and onSaveInstanceState
				// can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dlg, int btn) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				});
				dlg = builder.create();
				break;
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dlg = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dlg) {
						// Cancelling the progress dialog stops the lookup, so no info dialog
						// opens afterwards.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							clearTrackInfo();
							removeDialog(3);
						}
					}
				});
				break; }
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}
	
	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and dropped, so its result does not reach the destroyed
		// screen.
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearTrackInfo();
		audioService = null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if(id == 3) {
			final AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// A stream whose page was last found unusable is not fetched again. The dialog
					// is shown without stream info instead.
					if(isNewHtml(item.uri)) {
						// The task is stored before it runs, so a cancel of the progress dialog
						// can stop it.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio93691_TrackInfoListenerAdapter(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					MetadataListener listener = new Audio93691_MetadataListenerAdapter(this, item);
					// Example: with folder audio and URI a.mp3, the asset path becomes
					// audio/a.mp3. With no folder, the URI is used as is.
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String path = item.uri;
							String dir = playlist.folder;
							if(dir != null && !"".equals(dir)) {
								path = dir + "/" + path;
							}
							// The opened descriptor goes to AssetInfoTask, which closes it when it
							// finishes.
							task.execute(getAssets().openFd(path));
						} catch(IOException e) {
							e.printStackTrace();
							// No tags can be read: the info dialog shows the item's own title and
							// description.
							clearTrackInfo();
							handler.post(new Audio93691_ShowTrackDialogTask(this, item));
						}
					} else {
						// Any other track is read from its URI by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Nothing to look up: close the progress dialog and say so.
				handler.post(new Audio93691_TrackInfoErrorTask(this));
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is refreshed on return. EXPANDED rebuilds it, SAVED loads the
		// saved copy, and any other status leaves it as it is.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio93691_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lookup item is stored only while one is running; its presence tells onCreate that a
		// lookup was under way.
		if(trackInfoItem != null) {
			outState.putParcelable(PREF_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise the last
		// stored value is kept.
		if(showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
		}
		outState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PREF_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(PREF_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The service is only bound here, not started, with the START action and player type 0.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
				"com.melrevik.abdolhahahami.audio.action.START",
				null,
				Audio93691.this,
				AudioService.class);
			startIntent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop sets the field back
		// to null.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(Audio93691_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Audio93691_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio93691_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}
		// Redraws the seek bar now; if the service is not connected yet, onServiceConnected calls
		// this again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved when the screen stops.
		if(playlistExpandable) {
			// The playlist is saved only when the manager is idle, so an ongoing save or expand is
			// not overwritten.
			if(!Audio93691_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Unbinds whether the connection finished or is still pending, and resets both flags so
		// onStart binds again.
		if(serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so that they are looked up again after the screen restarts.
		trackTitleView = null;
		seekBar = null;
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Registered in onStart and unregistered in onStop. It handles the manager's loaded, expanded
	 * and not-loaded replies.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio93691_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// Nothing usable was saved, so build the playlist again.
				expandPlaylist();
			} else {
				// Loaded or expanded: show the manager's playlist.
				Playlist newPlaylist = Audio93691_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Audio93691.this.playlist = newPlaylist;
					// The stored modes override whatever modes the loaded list carried.
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					// The service gets the new list before the rows and the controls are redrawn
					// from it.
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(playlist.shuffleMode);
					updateRepeatIndicator(playlist.repeatMode);
					updateSeekBar();
					if(isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						titleBlinker.start();
					}
				}
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// The controls bar takes the toolbar's background colour only when that colour is known.
		if(toolbarColor != -1) {
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The title colour of the toolbar is passed on as the colour given to applyToolbarTheme.
		applyToolbarTheme(themeColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
