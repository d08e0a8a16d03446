/*
 * Runs an Android screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService and follows their download state through a bound AudioCacheService. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Audio93690_PlaylistManager, which answers with broadcasts handled by PlaylistManagerReceiver.
 * Playback changes reach the screen through AudioServiceReceiver, which ignores everything unless
 * the service is playing this same playlist, and commands go back out as service intents. The
 * playlist, the two service references and the binding flags are shared by all of these handlers.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, cancels
 * the cache scan, unbinds and unregisters, so the bindings and receivers exist only between those
 * two callbacks.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.abdolhahahami.Playlist.RepeatMode;
import com.melrevik.abdolhahahami.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own row click and
 * long-press listener for AudioListAdapter, which is why refreshList passes this for the context
 * and for both listeners.
 */
public class Audio93690 extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.OnTrackClickListener,
AudioListAdapter.OnTrackContextListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means the listener name id has not been looked up yet; onCreate fills it from AppLocale,
	 * and the share actions use it when a track yields no text.
	 */
	int listenerNameId = -1;
	
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, used as
	 * the permission request code; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist index of the track waiting on that permission step; onRequestPermissionsResult
	 * and onActivityResult read it, and every path that ends the request resets both fields to -1.
	 */
	private int pendingRequestValue = -1;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * in instance state, and the broadcast handler compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	
	private PlayerType playerMode = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu sees it and starts the animation once the refresh item can be found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it when the playlist
	 * can be expanded, and it survives recreation through instance state.
	 */
	private boolean needRefreshAction;
	private boolean shareActionEnabled = true;
	/**
	 * True from the bindService call until onStop; together with serviceBound it keeps onStart
	 * from binding twice and tells onStop that unbindService must be called even if the connection
	 * has not arrived yet.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private int themeColor = -536870913;
	private int toolbarColor;
	private int accentColor = -536870913;
	/**
	 * Read once from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Flipped on each run of titleBlinker, so the current-time label alternates between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
	 * track info fetch run where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the track arrays need expanding by the playlist manager; it decides between
	 * loading a saved playlist and building one from resources in onCreate, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog (id 2) is open; it is saved across recreation, and when set
	 * onCreate asks for a saved playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * When set, the first track is played as soon as both the service and the playlist are ready;
	 * refreshList or onServiceConnected consumes it, whichever sees both first.
	 */
	private boolean autoExpandPending;
	
	/**
	 * The track whose info is being fetched, non-null while the progress dialog (id 3) is shown;
	 * it is saved as a parcelable so a recreated activity can resume the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Texts for the track info dialog, filled by fillTrackInfo or restored from instance state;
	 * artist, album and year are set to empty by fillTrackInfo, so onPrepareDialog hides their
	 * rows after a fresh fetch.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from the view in onSaveInstanceState and reapplied
	 * by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog(2); onPrepareDialog fills its fields and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The fetch started by onPrepareDialog(3); it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URL known to give no stream info; isNewHtml compares against it to skip a fetch. It is
	 * volatile so a write from another thread is seen here, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service instance; it must be stored before updateSeekBar and
			// isPlayingThisPlaylist run, since both read audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service playing this playlist restarts the blinking time label that was
			// lost when the activity went away.
			if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given this playlist; one already holding the same
				// playlist becomes the source of truth, so this activity and the adapter adopt the
				// service's instance and share its current index and state.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The start position is reset and auto-play is turned off, so binding alone never
					// starts playback.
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
				// A pending auto-play waits for the service; playing track 0 here covers the case
				// where the playlist arrived before the connection.
				if(autoExpandPending) {
					playTrack(0);
					autoExpandPending = false;
				}
			}
			// The indicators show the modes stored in preferences, not those of the service's
			// list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, so code that checks
			// audioService for null still reaches it.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache index file is loaded first so the scan below can ask the cache about each
			// playlist item.
			cacheService.requestLoad("Audio93690_cache.dat");
			// The rows' cache states are brought up to date with the cache and the player.
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = Audio93690.this;
			cacheStateTask.execute();
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops pendingCallback.
			cacheServiceBound = false;
			pendingCallback = null;
		}
	};
	
	/**
	 * Runs the toggle that makes the current-time label blink; the playback broadcast handler
	 * starts it on Paused and stops it on the other states, setting the label visible again.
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
	 * Builds the share text for a track. With no title, only the URI is used. Otherwise, any
	 * present artist, album and year follow in parentheses, and then the URI for linked items. For
	 * example, title "Song", artist "A" and album "B" give "Song (A, B)" before it is placed into
	 * listening_to. With neither title nor URI the text is empty.
	 */
	private String getListeningText(AudioItem track) {
		String s = "";
		if(track != null) {
			s = track.title;
			if(s == null || s.length() <= 0) {
				s = track.uri;
				if(s != null && s.length() > 0) {
					s = track.uri;
				} else {
					s = "";
				}
			} else {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear) {
					s += " (";
					if(hasArtist) {
						s += artist;
						if(hasAlbum) {
							s += ", " + album;
						}
						if(hasYear) {
							s += ", " + year;
						}
					} else if(hasAlbum) {
						s += album;
						if(hasYear) {
							s += ", " + year;
						}
					} else if(hasYear) {
						s += year;
					}
					s += ")";
				}
				// For a web link the URI goes after the parentheses, separated by one space, for
				// example "Song (A, B)" followed by a space and the track URI.
				if(track.isWebLink()) {
					if(s.length() > 0) {
						s += " ";
					}
					s += track.uri;
				}
			}
		}
		// An empty result stays empty so callers can substitute the listener-name text.
		if(s.length() > 0) {
			s = getString(R.string.listening_to, s);
		}
		return s;
	}
	
	/**
	 * Stores the sound type and index first, because with a missing permission the work finishes
	 * later in onRequestPermissionsResult, which gets only the request code and finds the index in
	 * pendingRequestValue.
	 */
	private void requestWriteAndSetSound(int soundType, int index) {
		pendingRequestCode = soundType;
		pendingRequestValue = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a reason should be shown, the request is made only after the
			// user accepts the dialog; any other button or a cancel clears the pending values.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dlgInterface, int btn) {
						switch(btn) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio93690.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				// The sound type doubles as the request code, so onRequestPermissionsResult can
				// switch on it.
				ActivityCompat.requestPermissions(
					Audio93690.this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					soundType);
			}
		} else {
			// Permission already held: the sound is set at once and the pending values are
			// cleared; a type other than 1, 2 or 3 does nothing but clear them.
			switch(soundType) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON playlist if it is no older than maxCacheAge
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent serviceIntent = new Intent(
				"com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.LOAD",
				null,
				Audio93690.this,
				Audio93690_PlaylistManager.class);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93690_playlist.json");
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(serviceIntent);
	}
	
	/**
	 * Builds the info dialog texts. Stream info counts only when it is neither null nor the shared
	 * empty instance, which is recognised by reference. With a song title, the title becomes the
	 * track title, a blank line and the song title, e.g. "Radio", blank line, "Tune"; the stream
	 * block is five lines: status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo scInfo) {
		if(scInfo != null && scInfo != ShoutcastInfo.empty()) {
			String lf = System.getProperty("line.separator");
			if(scInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lf + lf + scInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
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
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Called when the track info task has finished.
	 * Replaces the progress dialog with the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
		// The fetch is over, so the task and pending item are cleared first; the progress dialog's
		// cancel listener then finds no task to cancel, and onSaveInstanceState stops saving the
		// item.
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			// The callback may arrive off the main thread, so the dialog swap is posted to the
			// handler. Inside, the progress dialog is removed before the fields are filled and the
			// info dialog is shown, because onPrepareDialog(2) reads those fields and needs
			// showingTrackInfo set.
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, scInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the mode on this playlist and on the service's playlist. The service's list is shuffled
	 * on its own only when it does not hold the same tracks as this playlist. The mode name is
	 * stored under PREF_PLAYLIST_MODE, which is what getShuffleMode reads back, and commit writes
	 * it before returning.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMsg) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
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
				edit.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton ind = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(ind != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					// Shuffle is off.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ind.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Shuffle is on: highlight the icon.
					ind.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ind.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service through its setter and to this playlist's field, then stores
	 * its name under PREF_REPEAT_MODE so getRepeatMode and the options menu see it.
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
		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// Off and all-tracks share the plain repeat icon and differ by tint; one-track uses the
		// repeat-one icon. The theme color marks an active mode and the accent color an inactive
		// one.
		ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
		if(ind != null) {
			switch(repeatMode) {
				case OFF:
					// Repeat is off.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// Repeat current track.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ind.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// Repeat all songs in playlist.
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					ind.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; the
	 * cancel listener handles back presses and touches outside, so each way out of the dialog is
	 * covered.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	@Override
	public final void onTrackSelected(int position) {
		// Item was clicked.
		if(position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Item was long-pressed. Show a context menu.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Player actions follow what the player does with this track.
				boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
				if(isCurrent && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				} else if(isCurrent && audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				boolean inCache = cacheService != null && cacheService.containsItem(item.uri);
				// Start over is offered for the current, non-stopped, non-live track or for any
				// track the cache knows.
				if((isCurrent && !audioService.isStopped() && !item.type.isLiveStream()) || inCache) {
					menu.add(18, position, 0, R.string.audio_context_menu_start_over);
				}
				// Cache actions follow the track's cache state: a running download can be
				// cancelled, a downloaded file deleted, and any other remote file downloaded.
				if(item.isCacheable() && cacheService != null) {
					CacheItem cacheItem = inCache ? cacheService.getItem(item.uri) : CacheItem.empty();
					if(cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					} else if(cacheItem.downloaded) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
					} else if(cacheItem.state != CacheItem.CacheState.QUEUED) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
			} else {
				// A position whose item is null still gets the sound and share entries under a
				// generic title.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony; the notification, alarm and share entries depend
			// only on their flags.
			if(ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93690_activity_title);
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
	
	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Counts a device as having a phone unless the TelephonyManager reports PHONE_TYPE_NONE, so a
	 * missing TelephonyManager also returns true.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Moves the current index before handing the playlist to the service, then starts the play
	 * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that position or
	 * the service is not connected, although the playlist index has already moved.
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
				audioService.getPlayAction(), null, Audio93690.this, audioService.getClass());
			bindIntent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", position);
			startService(bindIntent);
			// Dropping the cached title view makes the next updateSeekBar fetch the now-playing
			// text again.
			trackTitleView = null;
			// An unbound service is bound with the same intent and refreshes the seek bar from
			// onServiceConnected; a bound one is refreshed at once.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Registers an empty playlist shell with the id and current modes as the manager's current
	 * playlist before the service starts, then passes the resource array ids to expand from. The
	 * manager saves the result and answers with PLAYLIST_EXPANDED or ERROR, and each of those
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
			"com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio93690_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio93690/playlist_526053_550641_93690";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio93690_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93690_track_files);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93690_track_titles);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93690_track_descriptions);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93690_track_types);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93690_playlist.json");
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, so the list keeps
	 * its layout manager and scroll state.
	 */
	private void refreshList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio93690));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The saved scroll index comes from the activity's own preferences, written by
			// saveListPosition, not from the shared SHARED_PREFS_NAME file.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending auto-play starts track 0 only when the service is stopped, or paused on a
			// different playlist, so playback of this playlist is never restarted; the flag is
			// cleared either way.
			if(autoExpandPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoExpandPending = false;
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress; without an item yet, the
	 * request waits for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Start it once the options menu has been created.
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the view up lazily and caches it; onStop and playTrack clear the cache so a recreated
	 * layout is looked up again.
	 */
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
	 * While the service is playing, each run shows the position and reposts itself one second
	 * later on the seek bar; the loop ends on the first run that finds playback not running. A
	 * position of -1 shows TIME_ZERO.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(TIME_ZERO);
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The SAVE intent carries only the file name; the playlist itself is passed through
	 * Audio93690_PlaylistManager.setCurrentPlaylist, which must happen before startService.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.melrevik.abdolhahahami.Audio93690.PlaylistManager.action.SAVE",
				null,
				Audio93690.this,
				Audio93690_PlaylistManager.class);
		serviceIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93690_playlist.json");
		Audio93690_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-live track, and
	 * telephony for ringtones; each failure shows a long toast naming the sound type. When all
	 * pass, SetRingtoneService gets the track, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG)
				.show();
		} else if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem track = (playlist.isValidIndex(trackIndex) ?
				playlist.getItem(trackIndex) :
				null);
			if(track != null) {
				if(track.type.isLiveStream()) {
					// A live stream can't be set as a ringtone or notification sound.
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG)
						.show();
				} else {
					if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM", track);
						serviceIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				}
			} else {
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG)
					.show();
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and callers here pass only those three.
	 */
	private String getSoundTypeName(int typeId) {
		String typeName;
		switch(typeId) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		return typeName;
	}
	
	/**
	 * The shuffle and repeat modes live in this named file; list position, player state and
	 * current track go to the activity's own preferences through getPreferences.
	 */
	private static final String SHARED_PREFS_NAME = "com.melrevik.abdolhahahami.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf either returns a constant or throws
	 * IllegalArgumentException for an unknown name, so the fallback to the playlist, the service
	 * and finally OFF applies only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Works like getRepeatMode with SEQUENTIAL as the default and the same valueOf behaviour.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			String modeName = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is (-1 from the layout manager), along
	 * with the playlist's player state name and current index.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if(playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * isSame compares playlists rather than references, so a reloaded copy of this playlist still
	 * counts as the one the service is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 there is no runtime write-settings permission, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Records the pending sound and index, then after confirmation opens the system write-settings
	 * screen for this package with request code 50; onActivityResult resumes from there, and
	 * declining clears the pending values.
	 */
	private void requestWriteSettingsFor(int soundType, int index) {
		pendingRequestCode = soundType;
		pendingRequestValue = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dlgInterface, int btn) {
				switch(btn) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melrevik.abdolhahahami"));
						startActivityForResult(intent, 50);
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * One Toast is created and reused, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * The parameter hides the toolbarColor field, which this method never changes. -1 means no
	 * color was given. The accent color starts equal to the theme color and is replaced by an
	 * inactive shade when the toolbar theme attribute resolves; play, pause, prev, next and the
	 * time and title labels get the theme color, the two indicators the accent color.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if(toolbarColor == -1) {
			// No color was given, so derive one from the toolbar theme.
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				toolbarColor = ThemeUtils.getThemeColor(this, themeRes);
				themeColor = ThemeUtils.getForegroundColor(toolbarColor);
			}
		} else {
			themeColor = toolbarColor;
		}
		accentColor = themeColor;
		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeRes != 0) {
			toolbarColor = ThemeUtils.getThemeColor(this, themeRes);
			accentColor = ThemeUtils.getInactiveColor(toolbarColor, themeColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if(image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if(image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if(label != null) {
			label.setTextColor(themeColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if(label != null) {
			label.setTextColor(themeColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if(image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if(image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if(image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView) findViewById(R.id.time_total);
		if(label != null) {
			label.setTextColor(themeColor);
		}
	}
	
	private AudioCacheStore pendingCallback;
	
	/**
	 * Every action is ignored unless the service is playing this playlist, so playback started
	 * from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingThisPlaylist()) {
				if("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.melrevik.abdolhahahami.extra.STATE");
					intent.getIntExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState thisState = AudioService.PlaybackState.valueOf(stateName);
					switch(thisState) {
						// A new track is loading: show its text, show the pause button, stop
						// blinking and reset the position to zero.
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText(TIME_ZERO);
							break;
						case Stopped:
							if(seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText(TIME_ZERO);
							updatePlayPauseButtons(false);
							if(titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text, which is kept.
							if(statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if(titleBlinker != null) {
								titleBlinker.start();
							}
							break;
						default:
							break;
					}
					// Rows show playback state, so every state change redraws the whole list.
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
					// An empty text shows no_track; a non-empty text arriving while the service is
					// stopped and the title is not no_track is replaced by empty, matching the
					// blank title set on Stopped.
					if(text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if(audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if("com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.melrevik.abdolhahahami.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE");
					if(msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	private static final String TIME_ZERO = "0:00";
	
	/**
	 * Play and pause are shown one at a time, and pause only when the service is playing this
	 * playlist, whatever the caller asked.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the seek bar again on each call because the layout may have been recreated. The bar is
	 * enabled only for this playlist. With the track prepared its maximum becomes the duration and
	 * the times are filled, -1 shows TIME_ZERO, and the one-second progress loop starts if
	 * playing. A new change listener seeks the service only for user drags on this playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingThisPlaylist()) {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
	 * False for a null URL or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isNewHtml(String url) {
		boolean ok = false;
		if(url != null) {
			if(!url.equals(lastBadHtml)) {
				ok = true;
			}
		}
		return ok;
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache's
	 * path for it.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null &&
			uri != null &&
			uri.length() > 0 &&
			new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncPlaylistWithService(Playlist list) {
		if(audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				// The playlist support is made ready before any matching is done.
				Playlist.ensureReady();
				// When the service list matches the current playlist, the index search is skipped;
				// otherwise a service list that is not the same playlist as the new one ends the
				// method without handing anything over.
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSame(list)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only when its item is the one playing.
					// Otherwise the playing item is searched in the new list by item and then by
					// URI; for example index 3 in the old list may become 5 after reordering. An
					// index that stays -1 leaves the new list's index unchanged.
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
				// The new list takes the service's playback state so rows show it correctly.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}
	
	private CacheStateTask cacheStateTask;
	
	/**
	 * Brings cache rows in line with the files on disk and the player, reading the activity's
	 * fields from a background thread. It returns whether anything changed, so onPostExecute
	 * redraws the list only then, and the loop checks isCancelled on each item so cancelling in
	 * onStop stops it early.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio93690 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if(activity.playlist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCachingEnabled();
				boolean downloadBackground = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean currentIsPlayingPlaylist =
						activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentTrack = currentIsPlayingPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);
							if(activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded item whose file is gone is no longer downloaded.
								if(cacheItem.downloaded && !(keepCache && activity.cachedFileExists(uri))) {
									activity.cacheService.setItemCompleted(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when automatic download is on,
								// except live streams and items that can't be cached.
								if(downloadBackground && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!currentIsPlayingPlaylist || !isCurrent)) {
									// The item has finished playing.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: streaming or playing
							// while playing, paused while paused; these writes count as changes
							// even if the state was already the same.
							if(currentIsPlayingPlaylist && isCurrent) {
								// This is the current item.
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected player only the missing-file check is done.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.containsItem(uri) &&
								activity.cacheService.getItem(uri).downloaded &&
								!(keepCache && activity.cachedFileExists(uri))) {
								activity.cacheService.setItemCompleted(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object changed) {
			// The result is ignored once the task is cancelled, so a stopped activity's list is
			// not touched.
			if(!isCancelled() && ((Boolean)changed).booleanValue()) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Keys of the bundle written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String PREF_STATUS_TEXT = "StatusText";
	private static final String PREF_STARTING_PROGRESS = "StartProgressWhenActionReady";
	private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREF_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Returning from the write-settings screen: if writing is now allowed, the flow
			// continues to the storage permission step with the stored sound and index; otherwise
			// the pending values are cleared.
			case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingRequestValue != -1) {
						requestWriteAndSetSound(pendingRequestCode, pendingRequestValue);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts the play action at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist;
				// otherwise they just move this playlist's current index and redraw the rows, so
				// the choice is used on the next play.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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
	
	/**
	 * Decodes the group id (action) and item id (track position) set by onCreateTrackContextMenu;
	 * an item id of -1 and unknown groups go to the superclass. A known group reports the item
	 * handled even when its feature flag turned the action off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int pos = item.getItemId();
		if(pos != -1) {
			int type = item.getGroupId();
			switch(type) {
				case 1: // Ringtone.
					if(ringtoneMenuEnabled) {
						// Setting a sound takes two steps: the system write-settings permission
						// first, then the storage permission inside requestWriteAndSetSound.
						if(canWriteSettings()) {
							requestWriteAndSetSound(1, pos);
						} else {
							requestWriteSettingsFor(1, pos);
						}
					}
					handled = true;
					break;
				case 2: // Notification sound.
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							requestWriteAndSetSound(2, pos);
						} else {
							requestWriteSettingsFor(2, pos);
						}
					}
					handled = true;
					break;
				case 3: // Alarm.
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							requestWriteAndSetSound(3, pos);
						} else {
							requestWriteSettingsFor(3, pos);
						}
					}
					handled = true;
					break;
				case 4: // Share.
					if(shareMenuEnabled) {
						Intent intent = null;
						if(playlist != null) {
							AudioItem track = playlist.getItem(pos);
							if(track != null) {
								String msg = getListeningText(track);
								if(msg.length() == 0) {
									msg = getString(R.string.listening_to, AppLocale.getListenerName(this, listenerNameId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6: // Track info.
					if(playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if(track != null) {
							track.type.isLiveStream();
							// Only the track is recorded here; showing dialog 3 triggers
							// onPrepareDialog(3), which starts the fetch.
							trackInfoItem = track;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11: // Download and play.
					if(playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// With the cache service bound the download is started directly;
							// otherwise an intent starts the service with the URI and an AUTOPLAY
							// flag, true here and false for plain download.
							if(cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent intent = new Intent(
									"com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", track.uri);
								intent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12: // Download.
					if(playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intent = new Intent(
									"com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", track.uri);
								intent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 13: // Cancel download.
					if(playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(pos);
						if(track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;
				case 14: // Play.
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15: // Resume.
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16: // Pause.
					// Pause and stop act only when the position is the current track of the
					// playlist the service is playing.
					if(audioService != null && playlist != null &&
						playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startPosition = 0;
						audioService.setPlayPending(false);
						Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				case 17: // Stop.
					if(audioService != null && playlist != null &&
						playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startPosition = 0;
						audioService.setPlayPending(false);
						Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				case 18: // Start over.
					if(audioService != null && playlist != null) {
						boolean updated;
						// Starting over the current track seeks to 0 and clears the cached size;
						// for any other track only the cached size is cleared. The rows are
						// redrawn when either happened.
						if(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.startPosition = 0;
							audioService.setPlayPending(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setItemSize(playlist.getUri(pos), 0);
							}
							updated = true;
						} else if(cacheService != null) {
							cacheService.setItemSize(playlist.getUri(pos), 0);
							updated = true;
						} else {
							updated = false;
						}
						if(updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19: // Delete from cache.
					if(playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if(track != null) {
							if(cacheService != null) {
								cacheService.deleteItem(track.uri);
							} else {
								Intent intent = new Intent(
									"com.melrevik.abdolhahahami.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * The ViewStub is inflated before any control is looked up, since the buttons live in the
	 * inflated layout. State saved by onSaveInstanceState is restored next, then the playlist is
	 * obtained, and the theme is applied last so it reaches the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93690_activity_title);
		// Inflate the music controls before they are looked up and styled.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if(vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(ViewStub.NO_ID);
			View v = vs.inflate();
			if(v == null) {
				vs.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(listenerNameId == -1) {
			listenerNameId = AppLocale.getListenerNameId(this);
		}
		boolean showingInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
			// A pending fetch counts as showing info, so the saved playlist is not accepted by age
			// either.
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
			startProgressWhenReady = savedInstanceState.getBoolean(PREF_STARTING_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_EXPANDABLE);
		}
		autoExpandPending = false;
		// When the manager is idle, an expandable playlist is loaded asynchronously, while a fixed
		// one is built from the resource arrays and shown at once.
		if(!Audio93690_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93690_track_types, R.array.Audio93690_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless track info is being shown.
				final long maxCacheAge = (!showingTrackInfo && !showingInfo ?
						DateUtils.DAY_IN_MILLIS :
						0L);
				loadPlaylist(maxCacheAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio93690/playlist_526053_550641_93690";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						Audio93690.this,
						R.array.Audio93690_track_files,
						R.array.Audio93690_track_titles,
						R.array.Audio93690_track_descriptions,
						R.array.Audio93690_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The playlist manager is still working on the playlist.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio93690_track_types, R.array.Audio93690_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio93690_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}
	
	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo when closed by OK or cancel.
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the fetch and removes
	 * the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch(id) {
			case 2:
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
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	
	/**
	 * Share is pinned to the toolbar or removed. Refresh is kept only when the playlist can be
	 * expanded, and a refresh animation requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Cancels a running fetch and drops the track and service references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if(id == R.id.share) {
			String msg = "";
			// Get the text of the current item.
			boolean prepared = audioService != null ?
				audioService.isPrepared() :
				false;
			if(prepared) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isWebLink()) {
					if(msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				msg = getListeningText(playlist.getCurrentItem());
			}
			if(msg.length() == 0) {
				msg = getString(R.string.listening_to, AppLocale.getListenerName(this, listenerNameId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
			}
			handled = true;
		} else if(id == R.id.refresh) {
			// The scroll position is saved first so refreshList can restore it once the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if(id == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if(id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if(id == R.id.repeat_mode_off) {
			// Repeat menu items act only with a playlist; without one they fall through to the
			// superclass.
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if(id == R.id.repeat_mode_single) {
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if(id == R.id.repeat_mode_all) {
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if(id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Dialog 2: each section's heading, line and text are shown only when its text is non-empty
	 * and hidden otherwise, and the title falls back to track_has_no_title. Dialog 3 starts the
	 * info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View divider1 = trackInfoView.findViewById(R.id.artist_heading);
				View divider2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(divider1 != null) { divider1.setVisibility(View.VISIBLE); }
					if(divider2 != null) { divider2.setVisibility(View.VISIBLE); }
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(divider1 != null) { divider1.setVisibility(View.GONE); }
					if(divider2 != null) { divider2.setVisibility(View.GONE); }
					if(textView != null) { textView.setVisibility(View.GONE); }
				}
				divider1 = trackInfoView.findViewById(R.id.album_heading);
				divider2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(divider1 != null) { divider1.setVisibility(View.VISIBLE); }
					if(divider2 != null) { divider2.setVisibility(View.VISIBLE); }
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(divider1 != null) { divider1.setVisibility(View.GONE); }
					if(divider2 != null) { divider2.setVisibility(View.GONE); }
					if(textView != null) { textView.setVisibility(View.GONE); }
				}
				divider1 = trackInfoView.findViewById(R.id.year_heading);
				divider2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(divider1 != null) { divider1.setVisibility(View.VISIBLE); }
					if(divider2 != null) { divider2.setVisibility(View.VISIBLE); }
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(divider1 != null) { divider1.setVisibility(View.GONE); }
					if(divider2 != null) { divider2.setVisibility(View.GONE); }
					if(textView != null) { textView.setVisibility(View.GONE); }
				}
				divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(divider1 != null) { divider1.setVisibility(View.VISIBLE); }
					if(divider2 != null) { divider2.setVisibility(View.VISIBLE); }
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(divider1 != null) { divider1.setVisibility(View.GONE); }
					if(divider2 != null) { divider2.setVisibility(View.GONE); }
					if(textView != null) { textView.setVisibility(View.GONE); }
				}
				divider1 = trackInfoView.findViewById(R.id.description_heading);
				divider2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(divider1 != null) { divider1.setVisibility(View.VISIBLE); }
					if(divider2 != null) { divider2.setVisibility(View.VISIBLE); }
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the saved scroll is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(divider1 != null) { divider1.setVisibility(View.GONE); }
					if(divider2 != null) { divider2.setVisibility(View.GONE); }
					if(textView != null) { textView.setVisibility(View.GONE); }
				}
			}
		} else if(id == 3) {
			final AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// For a live stream, a URL already known to give nothing skips the fetch and
					// shows the dialog with empty stream info.
					if(isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask.TrackFetchListener streamCallback = new MetadataFetchTask.TrackFetchListener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo scInfo) {
								showTrackInfo(item, scInfo);
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// The stream's page is already known to give no info.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// The metadata received is not used; showTrackInfo gets null stream info, so
					// the dialog shows the item's title and description.
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadata(TrackMetadata metadata) {
							showTrackInfo(item, null);
						}
					};
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String path = item.uri;
							String dir = playlist.folder;
							// Assets are opened under the playlist folder when it is set, e.g.
							// folder "music" and URI "a.mp3" give "music/a.mp3".
							if(dir != null && !"".equals(dir)) {
								path = dir + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if(handler != null) {
				// Nothing to look up, so close the progress dialog.
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if(submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int modeId = (shuffleMode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				submenuItem = submenu.findItem(modeId);
				if(submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if(submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null) {
				int modeId;
				RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				submenuItem = submenu.findItem(modeId);
				if(submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type from requestWriteAndSetSound. A grant sets the pending
	 * track as that sound; denial does nothing, and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int soundTypeId,
		String[] permissions, int[] grantResults)
	{
		switch(soundTypeId) {
			case 1: // Ringtone.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(soundTypeId, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an expanded one is expanded again,
		// a saved one reloaded if no more than a day old.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio93690_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending, so onCreate and dialog 3 can resume it.
		if(trackInfoItem != null) {
			outState.putParcelable(PREF_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view, as it is not tracked while the user
		// scrolls.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PREF_STARTING_PROGRESS, startProgressWhenReady);
		outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PREF_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(PREF_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Load preferences.
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind again.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
				"com.melrevik.abdolhahahami.audio.action.START",
				null,
				Audio93690.this,
				AudioService.class);
			startIntent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player; its connection loads the cache index.
		if(!cacheServiceBound) {
			bindService(new Intent(Audio93690.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when absent and is unregistered and set to null in
		// onStop, so registrations are paired with onStop.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrevik.abdolhahahami.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrevik.abdolhahahami.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The service may not be connected yet; onServiceConnected calls updateSeekBar again when
		// it is.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache scan, then releases bindings and receivers. Cached views are dropped so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable) {
			if(!Audio93690_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if(cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding also covers a bind still in progress, since both flags were set by
		// bindService.
		if(serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.melrevik.abdolhahahami.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * A loaded or expanded playlist replaces this activity's playlist and keeps the stored modes;
	 * a missing saved playlist triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded. Refresh the list.
				boolean passToService = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSame(playlist))
					);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio93690_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Audio93690.this.playlist = newPlaylist;
					// The new list keeps the current modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is saved again with the modes just applied.
					savePlaylist();
					if(passToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if(audioService != null) {
						if(isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
							if(titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so build the playlist again.
				expandPlaylist();
			} else if("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving, since the expansion was started with
				// SAVE_AFTER_EXPANDING.
				boolean passToService = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSame(playlist))
					);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio93690_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Audio93690.this.playlist = newPlaylist;
					// The new list keeps the current modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(passToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if("com.melrevik.abdolhahahami.Audio93690.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Paints the music controls with the toolbar color when one is given and stores it, then
	 * re-tints the controls with the theme color; a theme color of -1 makes applyToolbarTheme
	 * derive one.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(themeColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Supplies the audio_main layout, whose ViewStub, recycler and toolbar onCreate relies on.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
