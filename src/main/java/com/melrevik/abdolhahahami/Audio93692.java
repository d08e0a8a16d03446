/*
 * Shows a list of audio tracks and lets the user play them, cache them, share them, view their
 * details or set one as a ringtone, notification or alarm sound. Playback runs in AudioService and
 * caching in AudioCacheService; the activity binds to both in onStart and drops both bindings in
 * onStop. The services and Audio93692_PlaylistManager report back through broadcasts, which three
 * receivers turn into seek bar, title, button and row updates. The playlist is either built
 * straight from resource arrays or, when it can be expanded, loaded from a saved file or expanded
 * by the manager, which publishes the result through a static current playlist. The shuffle and
 * repeat modes live in shared preferences and are copied into both the local playlist and the
 * service's playlist.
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

import com.melrevik.abdolhahahami.Playlist.AdvanceReason;
import com.melrevik.abdolhahahami.Playlist.RepeatMode;
import com.melrevik.abdolhahahami.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the player buttons and receives the list adapter's row
 * clicks and row context-menu requests, so a single instance handles every user action on the
 * screen.
 */
public class Audio93692
extends AndromoActivity
implements
    android.view.View.OnClickListener,
    AudioListAdapter.OnTrackClickListener,
    AudioListAdapter.OnTrackContextListener
{
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker navHelper =
        new AndromoActivity.ParentChecker();

    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the toast already on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls: play, pause, prev, next, the time and title labels, shuffle
     * when on and repeat when not off. onCreate replaces this starting value through
     * applyToolbarColors(-1), and onToolbarSwatchReady may replace it again.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off; applyToolbarColors derives it from the
     * toolbar theme and primaryColor.
     */
    private int iconColor = -536870913;
    /**
     * Background colour from the toolbar swatch, also painted on the music controls bar; only set
     * when the swatch supplies a colour other than -1.
     */
    private int toolbarColor;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, before the connection arrives, so onStart does not
     * bind a second time and onStop unbinds even a bind that has not completed yet.
     */
    private boolean serviceStarting = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, which is why every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while its receiver is registered, between onStart and
     * onStop; the null checks in onStart stop a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True while the cache connection is up; onStart binds only when it is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * The cache service taken from the binder; CacheSyncTask and the cache context-menu actions
     * use it, and fall back to intents or skip the action while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text handed to setTrackTitle. It is saved across recreation, and it is compared
     * with the no_track string so that a stop does not blank a "no track" message.
     */
    private String statusText;
    /**
     * These four flags gate the matching context menu entries, and shareMenuEnabled gates the
     * share action in the options menu; in the code shown they start true and are only read.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated the first time the track info dialog is created; it stays null until then, so
     * updateTrackInfoViews does nothing before that point.
     */
    private View trackInfoView;
    /**
     * These fields are what the track info dialog shows. They are filled by setTrackInfo or the
     * metadata listeners and carried across recreation through the instance state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is saved as "GettingTrackInfo" so that a
     * recreated activity knows a fetch was under way, and it is cleared once the result arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the loading dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL whose status page should not be fetched again; canFetchShoutcastInfo compares
     * against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list can be expanded. It chooses between the load-or-expand
     * path and the direct build in onCreate, and enables the refresh on restart and the save on
     * stop.
     */
    private boolean playlistExpandable;
    /**
     * Held so that onStop can cancel a reconciliation pass that is still running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The visibility the next blink tick will apply to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, so the runnables posted to it run on the
     * main thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item, or null when the menu has not been built yet or refresh was removed
     * from it; startRefreshSpinner falls back to progressStarted while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the refresh item existed, so
     * onCreateOptionsMenu can start it once the item appears; it is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; it is set only when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Looked up lazily in onCreate and in updatePlayPauseButtons; only one of the play and pause
     * buttons is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it is saved so the
     * dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be replaced by the service's copy on connect or by the
     * manager's copy on load or expand, so other code must not keep an old reference to it.
     */
    private Playlist playlist;
    private AudioCacheStore cacheSession;
    /**
     * Reread from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up again on each updateSeekBar call and nulled in onStop, which also ends the
     * progress ticker because the ticker needs a non-null bar.
     */
    private SeekBar seekBar;
    /**
     * Lazily found by setCurrentTimeText; the blinker and the state handlers toggle its
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * -1 means not read yet; onCreate fills it once per instance from AppLocale.
     */
    int listenerNameId = -1;
    /**
     * The request code and track index of a sound request that is waiting on a permission prompt.
     * Both are -1 when nothing is pending, and every decline, cancel or handled result sets them
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each run flips the current time label between shown and hidden. For example, with
     * blinkVisible false the label is hidden and the flag becomes true, so the next run shows it
     * again. Nothing happens while the label has not been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView totalTimeView;
    /**
     * Cleared in playTrackAt and onStop so that the next updateSeekBar with a prepared service
     * writes the now-playing text again.
     */
    private TextView titleView;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row click from the adapter. A negative position, such as a click on a row that no longer has
     * a position, is ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the position as current in the local playlist, then asks the service to play that row.
     * The service is given this playlist first and told to start from the beginning with no
     * pending play; the play-action intent carries the row number as TRACK_INDEX. If the service
     * is not bound yet, the same intent is also bound so the connection callback can refresh the
     * controls; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The row's item comes from the adapter rather than the playlist; a missing adapter or
        // item means nothing is sent to the service, although the playlist index has already
        // moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem playItem = adapter != null ?
            (AudioItem)adapter.getItem(position) : null;

        if (playItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayPending(false);
            Intent playNow = new Intent(
                audioService.getPlayAction(), null, Audio93692.this,
                audioService.getClass());
            playNow.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", position);
            startService(playNow);
            // Forces updateSeekBar to write the new track's title rather than keep the old one.
            titleView = null;
            if (serviceBound == false)
            {
                serviceStarting = true;
                bindService(
                    playNow, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Runs once the player binding completes. It pulls the service out of the binder, syncs the
     * seek bar, and reconciles the two playlists. If the service already holds a non-empty
     * playlist that isSame as ours, its copy replaces ours on screen so both sides share one index
     * and mode state. If the service holds nothing or an empty list, ours is handed over. If it
     * holds a different non-empty list, both are left as they are.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // When connecting to a paused player, the time label is held visible instead of
            // blinking.
            if (audioService.getState() ==
                AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist =
                        audioService.getPlaylist();

                    if (servicePlaylist != null &&
                        servicePlaylist.size() != 0)
                    {
                        if (playlist.isSame(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setPlayPending(false);

                            AudioListAdapter adapter =
                                (AudioListAdapter)
                                recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayPending(false);
                    }

                    // A pending refresh starts playback of the first row now that the service
                    // exists.
                    if (refreshPending)
                    {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            // The icons are refreshed from the stored modes, because the service's playlist may
            // have been adopted above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache binding completes. It asks the service to load the cache index file,
     * then starts a reconciliation pass over the playlist; the task is given the activity before
     * execute because its background work reads the activity's fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad(Audio93692_CACHE_FILENAME);

            // Bring the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio93692.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Only the session reference is dropped here; cacheService keeps its last value.
            cacheSession = null;
        }
    };

    /**
     * Its onReceive ignores every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent)
        {
        }
    }

    /**
     * Handles the player's broadcasts, but only while the on-screen playlist is the one the
     * service is playing, so broadcasts about another list leave this screen unchanged. A state
     * change updates the title, the buttons, the seek bar and the blinking, then redraws every
     * row, since the rows show play state. TRACK_CHANGED broadcasts match none of the branches and
     * change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent)
        {
            String action = receiveIntent.getAction();

            if (isPlaylistActive())
            {
                if ("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = receiveIntent.getStringExtra(
                        "com.melrevik.abdolhahahami.extra.STATE");
                    receiveIntent.getIntExtra(
                        "com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on a null or unknown name.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);

                    // Update the seek bar and time
                    switch (state)
                    {
                        // While a track prepares, the title comes from the service, the pause
                        // button shows, the time blinks, and the position reads zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Blink the time
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        // The seek bar may be null after onStop, so it is looked up again before
                        // it is reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked on stop unless it is already the no_track text.
                            // For example, "Song" becomes "", while the no_track text stays as it
                            // is.
                            if (statusText != null)
                            {
                                if (statusText.equals(
                                    getString(R.string.no_track)) == false)
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Blink the time
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        // Stopping the blinker alone could leave the label hidden mid-blink, so it
                        // is shown explicitly.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.stop();
                                // The label is left shown, whichever way the last blink turned it.
                                if (currentTimeView != null)
                                {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = receiveIntent.getIntExtra(
                            "com.melrevik.abdolhahahami.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = receiveIntent.getStringExtra(
                        "com.melrevik.abdolhahahami.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track message. A non-empty text that arrives
                    // while the player is stopped is blanked, unless the current title is the
                    // no_track message, which keeps the Stopped handler's rule.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (statusText.equals(
                                getString(R.string.no_track)) == false)
                            {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.melrevik.abdolhahahami.broadcast.ERROR".equals(action))
                {
                    String message = receiveIntent.getStringExtra(
                        "com.melrevik.abdolhahahami.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reads the action and does nothing else with it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent)
        {
            receiveIntent.getAction();
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the on-screen playlist
     * with the manager's current one while keeping the stored shuffle and repeat modes, then
     * re-sync the service, the list and the icons. NOT_LOADED starts an expansion from the
     * resources instead. An ERROR whose status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent)
        {
            String action = receiveIntent.getAction();

            if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action))
            {
                // Check to see if the loaded playlist is playing.
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSame(playlist));

                // Keep the current repeat and shuffle modes.
                RepeatMode servicePlaylistRepeatMode = getRepeatMode();
                ShuffleMode servicePlaylistShuffleMode = getShuffleMode();

                // The manager publishes its result through this static getter, so the reply
                // broadcast itself carries no playlist.
                Playlist loadedPlaylist =
                    Audio93692_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes just in case they changed.
                    playlist.repeatMode = servicePlaylistRepeatMode;
                    playlist.shuffleMode = servicePlaylistShuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the playlist.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // syncServicePlaylist can return early without updating the service, so a
                    // playlist judged as playing is handed over again here.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service must not leave the time blinking after the reload.
                    if (audioService != null)
                    {
                        if (isPlaylistActive())
                        {
                            if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.stop();
                                    if (currentTimeView != null)
                                    {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays; the
                // answer comes back as EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action))
            {
                // See if the current expanded playlist is currently playing.
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSame(playlist));

                // Keep the current repeat and shuffle modes.
                RepeatMode servicePlaylistRepeatMode = getRepeatMode();
                ShuffleMode servicePlaylistShuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                    Audio93692_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Set the repeat and shuffle modes just in case they changed.
                    playlist.repeatMode = servicePlaylistRepeatMode;
                    playlist.shuffleMode = servicePlaylistShuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the playlist.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if (!"com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                action) &&
                "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the status
                String statusText = receiveIntent.getStringExtra(
                    "com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a replacement playlist to the service while keeping the service's place in it. Callers
     * assign playlist to newPlaylist first, so the matches check compares the service's copy with
     * the new one. A service list that neither matches nor isSame the new one is left untouched,
     * and the method returns. Otherwise the current index is carried over, the player state is
     * copied, and the new list is installed with a start position of zero. A service holding no
     * playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // If a track is playing in this playlist, find the current index
            // and put it in the new playlist.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureReady();

                if (servicePlaylist.matches(playlist) == false)
                {
                    if (servicePlaylist.isSame(newPlaylist) == false)
                    {
                        return;
                    }

                    // Try to use the current index.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    if (newIndex == -1 ||
                        AudioItem.areSame(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Find the index of the current track.
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);

                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState =
                    audioService.getState();
            }

            // Reload the playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A background pass that reconciles each cache entry of the playlist with the files on disk
     * and with the player. It returns true when any entry changed, and onPostExecute then redraws
     * the rows. It reads the activity's fields from the worker thread, and the loops check
     * isCancelled between rows so that onStop can end the pass early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio93692 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // With caching turned off, every entry marked downloaded is reset to not
                // completed, because the file check below is skipped and counts as absent.
                boolean removeNotCached = CacheSettings.isCachingEnabled();
                boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
                AudioItem current = null;
                boolean playlistMatches = false;

                // With the player bound, play states are also corrected; without it, only the file
                // check runs.
                if (activity.audioService != null)
                {
                    playlistMatches = activity.playlist.isSame(
                        activity.audioService.getPlaylist());

                    if (playlistMatches)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // Just use an empty item, so no match.
                        current = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    // The size is read once, so the loop assumes the playlist is not resized
                    // during the pass.
                    for (int i = 0;
                        i < size && isCancelled() == false;
                        i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.isSameAs(current);

                            // If the cache has this item, update the status.
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);

                                // Completed items whose file can't be found
                                // are marked as not completed.
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = removeNotCached &&
                                        activity.isCachedFileAvailable(uri);

                                    if (exists == false)
                                    {
                                        activity.cacheService.setItemCompleted(
                                            uri, false);

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued entries for cacheable, non-live
                                // tracks start downloading here; the two false flags are the same
                                // as the plain download-to-cache menu action.
                                if (downloadAll && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (item.type.isLiveStream() == false)
                                        {
                                            activity.cacheService.download(
                                                item.uri, false, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // If no playlist, or the item does not match the current,
                                    // mark as stopped.
                                    if (playlistMatches == false || same == false)
                                    {
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);

                                        updated = true;
                                    }
                                }
                            }

                            // If the playlist is playing and this is the current item,
                            // mark it as either playing or paused.
                            if (playlistMatches)
                            {
                                // Playing is checked before paused, so a current item that is
                                // neither playing nor paused keeps whatever state it had.
                                if (same)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);

                                            updated = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);

                                            updated = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    for (int i = 0;
                        i < size && isCancelled() == false;
                        i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            // If the cache has this item, update the status.
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);

                                // Completed items whose file can't be found
                                // are marked as not completed.
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = removeNotCached &&
                                        activity.isCachedFileAvailable(uri);

                                    if (exists == false)
                                    {
                                        activity.cacheService.setItemCompleted(
                                            uri, false);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only when the pass finished and actually changed an entry.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
            if (isCancelled() == false)
            {
                if (updated)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

//<editor-fold defaultstate="collapsed" desc="Lifecycle Methods">
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The analytics title is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio93692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The info fetch is cancelled with interruption allowed, and the pending item and service
     * reference are dropped, so a destroyed instance no longer refers to them.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, and sets up the list. It
     * then restores the saved state and obtains a playlist. If the manager is idle, an expandable
     * list is requested from the saved file, and any other list is built at once from the resource
     * arrays. If the manager is busy, onCreate waits for its broadcasts, which onStart's receivers
     * will catch. Finally it sets the volume stream, loads ads, records the rotation and applies
     * the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93692_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps no replacement id; the inflated layout keeps its own ids.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the player buttons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its rows, which lets the RecyclerView skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The listener name id is read once per instance and later picks the listener name used in
        // share text.
        if (listenerNameId == -1)
        {
            listenerNameId = AppLocale.getListenerNameId(this);
        }

        // If there's a saved instance, restore important app state.
        boolean retaining = false;

        // These keys must stay the same as the ones written in onSaveInstanceState; keys that are
        // absent read back as null, false or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                "LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // True when the activity comes back while a track info fetch or dialog was active,
            // which later disables the day-old saved playlist.
            retaining = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY",
                0);
            statusText = savedInstanceState.getString(
                "StatusText");
            if (statusText != null)
            {
                // The restored title is shown at once instead of waiting for a player broadcast.
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        refreshPending = false;

        if (Audio93692_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio93692_track_types,
                R.array.Audio93692_track_files);

            // The refresh action shows, and the saved file is accepted up to
            // DateUtils.DAY_IN_MILLIS old, which is 86,400,000 ms; while restoring track info, 0
            // is passed instead.
            if (playlistExpandable)
            {
                // Show the refresh action.
                needsRefresh = true;

                // Allow a saved playlist up to a day old, unless restoring
                // the track info.
                long maxAge = showingTrackInfo == false &&
                    retaining == false ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylistFile(maxAge);
            }
            else
            {
                // A fixed list is built from the four parallel resource arrays under PLAYLIST_KEY,
                // with the stored modes, and is shown at once without involving the manager.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio93692_track_files,
                    R.array.Audio93692_track_titles,
                    R.array.Audio93692_track_descriptions,
                    R.array.Audio93692_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName =
                    getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93692_track_types,
                    R.array.Audio93692_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio93692_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this, (LinearLayout)findViewById(
            R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to read the saved playlist file. maxAge is the oldest file it should
     * accept, in milliseconds, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent(
            "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.LOAD", null, this,
            Audio93692_PlaylistManager.class);

        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME",
            Audio93692_PLAYLIST_FILENAME);
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.SAVE", null, this,
            Audio93692_PlaylistManager.class);

        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME",
            Audio93692_PLAYLIST_FILENAME);
        Audio93692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A backgroundColor of -1 means the swatch gave none, so only the control colours are updated;
     * actionColor goes to applyToolbarColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controllerView = (LinearLayout)
                findViewById(R.id.music_controls);

            if (controllerView != null)
            {
                controllerView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionColor);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate a menu to be displayed in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the spinner. A spinner requested before the menu existed,
        // with progressStarted true, starts now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The check marks in the shuffle and repeat submenus follow the stored modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                // SEQUENTIAL checks "off", and any other mode checks "on".
                MenuItem toCheck = subMenu.findItem(
                    (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (toCheck != null)
                {
                    toCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                int checkId = -1;
                RepeatMode mode = getRepeatMode();

                // A mode other than the three listed falls to default and checks "off".
                switch (mode)
                {
                    default:
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem toCheck = subMenu.findItem(checkId);

                if (toCheck != null)
                {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Writes the keys that onCreate reads back. The pending item is stored only when present, and
	 * the dialog's scroll offset only while the dialog is open; otherwise onCreate reads null and
	 * 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(
                "GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(
                R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                    "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString(
            "TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString(
            "TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
            "TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString(
            "TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean(
            "NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(
            "StatusText", statusText);
	}

	@Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position and player state are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Overridden with an empty body, so the base class's handling is not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's private preferences; refreshPlaylistView scrolls back to that row. When no row is
     * fully visible the layout manager gives -1, which is stored as 0.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString(
                            "playerState", playlist.playerState.name());
                        editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes any further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Coming back to an expandable list, the manager's last status decides what happens: EXPANDED
     * expands again, SAVED reloads the file with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio93692_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * An empty playlist carrying this screen's id, modes and class name is published first as the
     * manager's current playlist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * error stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio93692_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio93692_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93692_track_files);
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93692_track_titles);
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93692_track_descriptions);
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93692_track_types);

        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME",
            Audio93692_PLAYLIST_FILENAME);
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Binds both services and registers the three receivers. The player is bound only when no bind
     * is already under way. updateSeekBar runs at the end, but the service may still be null, in
     * which case the bar is disabled until onServiceConnected calls updateSeekBar again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false)
        {
            if (serviceStarting == false)
            {
                serviceStarting = true;
                Intent intent = new Intent(
                    "com.melrevik.abdolhahahami.audio.action.START", null,
                    this, AudioService.class);

                intent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection,
                    BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound beside the player, for the cache actions and states.
        if (cacheBound == false)
        {
            // Started without an action, so this binding serves only for calls on the service
            // object.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
        }

        // Register as a broadcast receiver
        if (audioReceiver == null)
        {
            // The player's five broadcast actions, delivered to the AudioServiceReceiver.
            IntentFilter filter;
            filter = new IntentFilter("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register as a broadcast receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.abdolhahahami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register as a broadcast receiver
        if (playlistReceiver == null)
        {

            // The manager's five broadcast actions, delivered to the PlaylistManagerReceiver.
            IntentFilter filter;

            filter = new IntentFilter(
                "com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, and
     * drops the looked-up views. The views are dropped so the next start looks them up again and
     * the progress ticker stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (Audio93692_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
//</editor-fold>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the storage prompt started by runWithStoragePermission. The request code names the
     * sound type, and pendingTrackIndex supplies the track; a denial or an empty result does
     * nothing. The pending pair is cleared after every code, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs a sound request once storage writing is allowed. Already granted means it runs now.
     * Otherwise either a rationale dialog is shown first or the system prompt is shown directly,
     * and onRequestPermissionsResult finishes the job. The pending pair is stored first because
     * the prompt answers asynchronously.
     */
    private void runWithStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                ActivityCompat.requestPermissions(Audio93692.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    pendingRequestCode);
                            }
                            else
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings by opening the system screen for this
     * package with request code 50; onActivityResult continues from there. Declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrevik.abdolhahahami"));
                        startActivityForResult(intent, 50);
                    }
                    else
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The same click listener serves both buttons and tells them apart by which, where only
     * BUTTON_POSITIVE counts as consent; cancelListener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android 6.0 no special write-settings grant exists, so the answer there is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager is counted as a phone, so only a device reporting
     * PHONE_TYPE_NONE is blocked from setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // The type is 1 for a ringtone, 2 for a notification sound
    // and 4 for an alarm sound.
    private void setTrackAsSound(int index, int type)
    {
        // The checks go in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone for ringtones. The first one that fails shows its own toast. When
        // all pass, SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                            "com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localised name used in the failure toasts; any type other than the three
     * RingtoneManager constants throws.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Pause is shown only while playing and while this screen's playlist is the active one, and
     * play is shown otherwise. For example, when another playlist is playing, play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playlistActive = false;

        if (playing)
        {
            playlistActive = isPlaylistActive();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playlistActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playlistActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSame as the one on screen; most player UI
     * updates and the prev and next routing depend on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
            playlist.isSame(
                audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    // Skips the URL whose status page failed last time.
    private boolean canFetchShoutcastInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; SEQUENTIAL, and any unknown
     * mode, puts back the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton indicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own drawable; ALL_TRACKS shares OFF's drawable and differs only by its
     * primaryColor tint.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this,
                        R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Dispatches the player bar buttons by view id; clicks on unknown ids and null views are
     * ignored.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            switch (button.getId())
            {
                // Hands this playlist to the service and plays its current index, or 0 when there
                // is no playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        intent.putExtra(
                            "com.melrevik.abdolhahahami.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(
                            "com.melrevik.abdolhahahami.extra.PLAYER_TYPE",
                            0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                    break;

                // While this list is playing, prev and next go to the service. Otherwise they only
                // move the local index and redraw the rows, so the selection changes without
                // starting playback.
                case R.id.prev:
                    if (isPlaylistActive())
                    {
                        startService(new Intent(
                            audioService.getRewindAction(), null, this,
                            audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive())
                    {
                        startService(new Intent(
                            audioService.getSkipAction(), null, this,
                            audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Syncs the seek bar with the service. The bar is enabled only while this playlist is active.
     * A prepared player gives the range, the title when titleView is null, the position and the
     * duration, and -1 for either shows as "0:00". A playing player also starts the one-second
     * ticker. The change listener and the play or pause buttons are reset on every call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(
                            progressTicker, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChangeListener
                    = new SeekBar.OnSeekBarChangeListener()
                {
                    // Only drags by the user seek, and only while this playlist is active; the
                    // time label follows the drag regardless, as long as a service is bound.
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar, int progresValue,
                        boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progresValue);
                                }
                                setCurrentTimeText(
                                    TimeFormat.format(progresValue));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Repeats every 1000 ms while the player is playing. It stops on its own once playback stops,
     * the service is gone, or onStop has nulled seekBar. A position of -1 is written to the bar as
     * is, with "0:00" as the text.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition= audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(
                            progressTicker, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // onCreateTrackContextMenu puts the track index in the item id and the action in the group
        // id, so the index is read from getItemId.
        int trackIndex = item.getItemId();

        // -1 is skipped so such items reach the base class.
        if (trackIndex != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                case CONTEXT_MENU_ITEM_PLAY_TRACK:
                    playTrackAt(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // This group is the "Resume" entry for a paused track, and it restarts the track
                // through playTrackAt just like play does.
                case CONTEXT_MENU_ITEM_PLAY_TRACK_STREAM:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise they do nothing.
                case CONTEXT_MENU_ITEM_PAUSE_TRACK:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaying = playlist.isSame(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                            if (isPlaying)
                            {
                                audioService.startPosition = 0;
                                audioService.setPlayPending(false);
                                startService(
                                    new Intent(audioService.getPauseAction(), null,
                                    Audio93692.this,
                                    audioService.getClass()));
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_STOP_TRACK:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaying = playlist.isSame(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                            if (isPlaying)
                            {
                                audioService.startPosition = 0;
                                audioService.setPlayPending(false);
                                startService(
                                    new Intent(audioService.getStopAction(), null,
                                    Audio93692.this,
                                    audioService.getClass()));
                            }
                        }
                    }
                    break;

                // For the current track, the player seeks back to zero and the cached size is
                // reset. For any other track, only the cached size is reset, which needs the cache
                // service. The rows are redrawn when either change was made.
                case CONTEXT_MENU_ITEM_RESET_TRACK:
                    boolean updated = false;

                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaying = playlist.isSame(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                            if (isPlaying)
                            {
                                audioService.startPosition = 0;
                                audioService.setPlayPending(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(
                                        playlist.getUri(trackIndex), 0);
                                }
                                updated = true;
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(
                                        playlist.getUri(trackIndex), 0);
                                    updated = true;
                                }
                            }
                        }
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Each sound entry first ensures write-settings access and then storage access,
                // using the request code to remember which sound type to set.
                case CONTEXT_MENU_ITEM_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runWithStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runWithStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            runWithStoragePermission(REQUEST_SET_ALARM, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;

                // Only records the track and opens the loading dialog; onPrepareDialog starts the
                // actual fetch.
                case CONTEXT_MENU_ITEM_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();

                            pendingItem = trackItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;

                // Uses the bound cache service when there is one, otherwise sends a DOWNLOAD
                // intent with AUTOPLAY true; live streams and items that cannot be cached are
                // skipped.
                case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);

                        if (cacheItem != null)
                        {
                            if (cacheItem.isCacheable())
                            {
                                if (cacheItem.type.isLiveStream() == false)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(
                                            cacheItem.uri, false, true);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                            "com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                        downloadIntent.putExtra(
                                            "com.melrevik.abdolhahahami.extra.FROM_URI",
                                            cacheItem.uri);
                                        downloadIntent.putExtra(
                                            "com.melrevik.abdolhahahami.extra.AUTOPLAY", true);

                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Same as download-and-play with autoplay off.
                case CONTEXT_MENU_ITEM_DOWNLOAD_TO_CACHE:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);

                        if (cacheItem != null)
                        {
                            if (cacheItem.isCacheable())
                            {
                                if (cacheItem.type.isLiveStream() == false)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(
                                            cacheItem.uri, false, false);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                            "com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                        downloadIntent.putExtra(
                                            "com.melrevik.abdolhahahami.extra.FROM_URI",
                                            cacheItem.uri);
                                        downloadIntent.putExtra(
                                            "com.melrevik.abdolhahahami.extra.AUTOPLAY", false);

                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; no intent fallback is used.
                case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);

                        if (cacheItem != null)
                        {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                // Deletes through the bound service, or through a DELETE intent when the service
                // is not bound.
                case CONTEXT_MENU_ITEM_DELETE_CACHE:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);

                        if (cacheItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(cacheItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent(
                                    "com.melrevik.abdolhahahami.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                                deleteIntent.putExtra(
                                    "com.melrevik.abdolhahahami.extra.FROM_URI",
                                    cacheItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Shares the row's formatted title. An empty result falls back to the "listening
                // to" text with the listener name.
                case CONTEXT_MENU_ITEM_SHARE:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null)
                            {
                                String nowPlaying = formatNowPlaying(trackItem);

                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                        AppLocale.getListenerName(this, listenerNameId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(
                                    Intent.EXTRA_TEXT, nowPlaying);
                                sendIntent.setType("text/plain");
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (handled == false)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Fills the long-press menu for a row. Each entry's group id names the action and its item id
     * carries the row, which onContextItemSelected decodes. For example, the current paused track
     * gets Info, Resume, Stop and Start over, plus its cache entry and the sound and share
     * entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem trackItem = playlist.getItem(trackIndex);

            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_ITEM_TRACK_INFO,
                    trackIndex, 0, R.string.audio_context_menu_track_info);

                // Player entries follow the track's state in the service: pause or resume, stop
                // and start over for the current track, play for any other.
                boolean current = audioService != null &&
                    playlist.isSame(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();

                if (playing)
                {
                    menu.add(CONTEXT_MENU_ITEM_PAUSE_TRACK, trackIndex, 0,
                        R.string.audio_context_menu_pause);
                }
                else if (paused)
                {
                    menu.add(CONTEXT_MENU_ITEM_PLAY_TRACK_STREAM, trackIndex, 0,
                        R.string.audio_context_menu_resume);
                }
                else
                {
                    menu.add(CONTEXT_MENU_ITEM_PLAY_TRACK, trackIndex, 0,
                        R.string.audio_context_menu_play);
                }
                if (playing || paused)
                {
                    menu.add(CONTEXT_MENU_ITEM_STOP_TRACK, trackIndex, 0,
                        R.string.audio_context_menu_stop);
                }
                // Another track can start over only from a position kept in the cache.
                if (playing || paused || (cacheService != null &&
                    cacheService.containsItem(trackItem.uri)))
                {
                    menu.add(CONTEXT_MENU_ITEM_RESET_TRACK, trackIndex, 0,
                        R.string.audio_context_menu_start_over);
                }

                // Cache entries, for remote files only: download while not cached, cancel while
                // queued or downloading, delete once cached.
                if (trackItem.isCacheable() && trackItem.type.isLiveStream() == false)
                {
                    // Without the cache service the state counts as NONE, so the download entries
                    // are offered and will go through intents.
                    CacheItem.CacheState cacheState = cacheService != null ?
                        cacheService.getStatus(trackItem.uri) : CacheItem.CacheState.NONE;

                    if (cacheState == CacheItem.CacheState.QUEUED ||
                        cacheState == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    else if (cacheService != null && cacheService.isCached(trackItem.uri))
                    {
                        menu.add(CONTEXT_MENU_ITEM_DELETE_CACHE, trackIndex, 0,
                            R.string.audio_context_menu_delete_from_cache);
                    }
                    else
                    {
                        menu.add(CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, trackIndex, 0,
                            R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_ITEM_DOWNLOAD_TO_CACHE, trackIndex, 0,
                            R.string.audio_context_menu_download);
                    }
                }
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, while notification and alarm sounds do not.
            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(CONTEXT_MENU_ITEM_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_ITEM_SHARE, trackIndex, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The framework builds each dialog once per id and reuses it until removeDialog. The info
     * dialog inflates trackInfoView here, and both its OK button and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            // Cancelling the loading dialog stops the fetch and removes the dialog, so the next
            // request builds a new one.
            case DIALOG_LOADING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. The info dialog has its views refilled, and the loading dialog
     * starts the fetch for pendingItem: stream status for live streams, tags for files, read from
     * assets or a remote uri. With no pending item, an error task is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_LOADING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams fetch the stream status page unless this URL is the last one
                    // that failed, in which case the dialog opens with empty status info.
                    if (canFetchShoutcastInfo(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                            new Audio93692_TrackInfoListenerAdapter(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // The adapter's listener is wrapped so the fetch bookkeeping is cleared before
                    // it runs; a non-empty tag title then replaces the one the adapter set.
                    pendingItem = item;
                    final Audio93692_MetadataListenerAdapter tagsListener = new Audio93692_MetadataListenerAdapter(this, item);
                    MetadataListener infoListener = new MetadataListener()
                    {
                        @Override
                        public void onMetadata(TrackMetadata metadata)
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            trackInfoScrollY = 0;
                            tagsListener.onMetadata(metadata);
                            // The tag title, when there is one, replaces the playlist title.
                            if (metadata != null && metadata.title != null &&
                                metadata.title.length() > 0)
                            {
                                trackInfoTitle = metadata.title;
                                updateTrackInfoViews();
                            }
                        }
                    };

                    // An asset path is the playlist folder joined with the uri by "/", or just the
                    // uri when there is no folder. For example, folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                trackInfoScrollY = 0;
                                uiHandler.post(new Audio93692_ShowTrackDialogTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (uiHandler != null)
            {
                uiHandler.post(new Audio93692_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Writes the trackInfo fields into the info dialog's views, once the dialog exists and is
     * showing track info.
     */
    void updateTrackInfoViews()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleText.setText(trackInfoTitle);
                }
                else
                {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            showInfoSection(R.id.artist_heading, R.id.artist_line,
                R.id.artist_text, trackInfoArtist);
            showInfoSection(R.id.album_heading, R.id.album_line,
                R.id.album_text, trackInfoAlbum);
            showInfoSection(R.id.year_heading, R.id.year_line,
                R.id.year_text, trackInfoYear);
            showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line,
                R.id.shoutcast_text, trackInfoShoutcast);

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A null or empty value hides the heading, divider and text of a section, so sections without
     * data take no space.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String value)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);

        if (value != null && value.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
                line.setVisibility(View.GONE);
            }
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finishes a stream-info fetch. All dialog work is posted to the main thread in this order:
     * drop the loading dialog, fill the fields, reset the scroll, mark the info as showing, then
     * open the info dialog. onPrepareDialog, called by showDialog, then refills the views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    canFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    /**
     * With status info, a song title is placed under the item title after a blank line. For
     * example, item "T" with song "S" gives "T", an empty line, then "S". The status block lists
     * online or offline, then the current and unique listeners, peak, maximum and bitrate, one per
     * line. Without info, the title is the item's and the block is empty. Artist, album and year
     * are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                .append(info.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners)))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)))
                .append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(
                        new Intent(audioService.getStopAction(), null,
                        Audio93692.this, audioService.getClass()));
                }
                handled = true;
                break;

            // This action always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // A prepared player supplies the now-playing text unless it is the no_track text, and
            // adds the uri for web links. Otherwise the playlist's current item is formatted. An
            // empty result falls back to the listener-name text.
            case R.id.share:
                String trackName = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        title.equals(getString(R.string.no_track)) == false)
                    {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isWebLink())
                        {
                            if (trackName.length() > 0)
                            {
                                trackName += " ";
                            }
                            trackName += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        trackName = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (trackName.length() == 0)
                {
                    trackName = getString(R.string.listening_to,
                        AppLocale.getListenerName(this, listenerNameId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                sendIntent.setType("text/plain");

                startActivity(sendIntent);

                handled = true;
                break;

            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Without the refresh item the request is only recorded in progressStarted, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressStarted = false;
        }
        else
        {
            progressStarted = true;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and stores it
     * under REPEAT_MODE, the key getRepeatMode reads. A null or empty toast shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // put the repeat mode in the preferences
        SharedPreferences prefs = getSharedPreferences(
            "com.melrevik.abdolhahahami.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null)
        {
            if (toast.length() > 0)
            {
                showToast(toast);
            }
        }
    }

    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaylistPosition, or row 0. A pending refresh starts track 0 when the player is
     * stopped, or paused on a different playlist.
     */
    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio93692));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)
                    recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null)
            {
                int listIndex = sp.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Builds the share text from title, artist, album and year, adding the uri for web links, and
     * wraps it in the "listening to" string. For example, title "T" with artist "A" and year "Y"
     * gives "T (A, Y)". A track with no title uses its uri, and a null item or an empty uri
     * returns "".
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying += " (";

                    if (haveArtist)
                    {
                        nowPlaying += artist;

                        if (haveAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        nowPlaying += album;

                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.isWebLink())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }

        if (nowPlaying.length() > 0)
        {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }

        return nowPlaying;
    }

    /**
     * The stored PLAYLIST_MODE wins, with SEQUENTIAL as its default; the playlist, the service and
     * SEQUENTIAL are consulted in that order only if no mode came back. The stored text must name
     * a ShuffleMode constant, since valueOf throws otherwise.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
            "com.melrevik.abdolhahahami.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, using the REPEAT_MODE key with OFF as its default.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
            "com.melrevik.abdolhahahami.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on both playlists and reshuffles when turning shuffle on. The service's copy
     * is reshuffled only when hasSameTracks reports false against the local one, or when there is
     * no local playlist. The mode is then stored under PLAYLIST_MODE, and the toast shows when
     * non-empty.
     */
    private void setPlaylistMode(ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (servicePlaylist.hasSameTracks(playlist) == false)
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // put the shuffle mode in the preferences
        SharedPreferences sp = getSharedPreferences(
            "com.melrevik.abdolhahahami.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null)
        {
            if (toast.length() > 0)
            {
                showToast(toast);
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null)
        {
            if (text.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(
                        this, "",
                        Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * A candidate of -1 means the theme's foreground colour, when the theme defines one. iconColor
     * starts equal to primaryColor and becomes the theme's inactive colour when a toolbar theme
     * exists. Every control found in the layout is then tinted: the active ones with primaryColor,
     * shuffle and repeat with iconColor.
     */
    private void applyToolbarColors(int primaryColorCandidate)
    {
        if (primaryColorCandidate == -1)
        {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(
                    ThemeUtils.getThemeColor(this, theme));
            }
        }
        else
        {
            primaryColor = primaryColorCandidate;
        }

        iconColor = primaryColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            iconColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemeColor(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * These are context menu group ids naming the action; the row index travels separately as the
     * item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_ITEM_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_TRACK_STREAM = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_ITEM_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_ITEM_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_DELETE_CACHE = 19;

    /**
     * Ids for showDialog and onCreateDialog; the loading dialog leads to the info dialog.
     */
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * These codes double as the permission request codes and as pendingRequestCode; the
     * write-settings screen uses 50, which is separate from them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Filenames handed to the cache service and to the playlist manager.
     */
    private static final String Audio93692_CACHE_FILENAME = "Audio93692_cache.dat";
    private static final String Audio93692_PLAYLIST_FILENAME = "Audio93692_playlist.json";

    /**
     * Identifies this screen's playlist in the builders; the parts are joined into a single
     * string.
     */
    private static final String PLAYLIST_KEY = "Audio93692/playlist_" +
        "526053_550641_" +
        "93692";
}
