package com.melrevik.abdolhahahami;

import android.Manifest;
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context menu listener, so list rows and buttons both lead into the methods below.
 */
public class Audio93693 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
    /**
     * The six trackInfo strings are the content of track info dialog 2; showTrackInfo fills them,
     * updateTrackInfoViews copies them into the dialog, and onSaveInstanceState stores them so a
     * recreated activity can show the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3), read in onPrepareDialog,
     * cleared when the fetch ends or is cancelled, and parcelled under GettingTrackInfo across
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and onCreate uses it to
     * force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied when the
     * description is shown; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * URI that hasNewHtml rejects: a live stream with this URI shows empty stream info instead of
     * starting a remote fetch. Stored under LastBad7Html in the saved state.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable and kept across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Resource id of the listener name used in fallback share text; -1 means not yet looked up,
     * which onCreate then does.
     */
    int listenerNameId = -1;
    private static boolean initialized = true;
    /**
     * Whether the track resources need the playlist manager to expand them; decides in onCreate
     * between going through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and the service plays track 0, after
     * which the flag is cleared.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    /**
     * Swatch color applied to the controls background; white swatches are not stored.
     */
    private int toolbarColor;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * The list shown here; it may be replaced by the service's instance on connect or by a newly
     * loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept so it can be restored after recreation.
     */
    private String statusText;
    /**
     * Track position waiting for a permission result; -1 when nothing is pending.
     */
    private int pendingTrackPosition = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set on service connection and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds.
     */
    private AudioService audioService;
    private Toast toast = null;
    private AudioCacheStore cacheStore;
    /**
     * Tint for active controls; applyToolbarTheme replaces it from the toolbar theme or the swatch
     * text color.
     */
    private int defaultTint = 0xDfffffff;
    /**
     * Muted tint for the shuffle and repeat indicators when off; applyToolbarTheme derives it from
     * defaultTint.
     */
    private int inactiveTint = 0xDfffffff;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is set once connected; serviceBindRequested is set when bindService is called,
     * so onStart does not bind twice while the connection is still on its way, and onStop unbinds
     * in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Flags choosing which context menu and action bar share entries appear; all start true.
     */
    private boolean showRingtoneOption = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity, used to run dialog work posted from
     * metadata callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Kind of sound waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1 none; the same
     * number is used as the storage permission request code.
     */
    private int pendingRingtoneType = -1;

    /**
     * Connection to AudioService; its callback decides whose playlist wins, starts the progress
     * display and syncs the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service instance, so this activity calls the
            // service directly wherever it needs state rather than going through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            //Start progress display
            updateSeekBar();

            // The blinking that marks the paused state is restarted here, because the activity may
            // connect while the service is already paused on this screen's list.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Starting the blink shows the paused state as a flashing current time until
                // stopBlinking is called.
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // The playlist is still null while the playlist manager is loading it; the
            // loaded-playlist broadcast then does the syncing instead.
            if (playlist != null && audioService != null) {

                //Connect to current playlist if available, else use this one
                Playlist svcPlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty playlist that isSame as ours, so its
                // instance is adopted and the adapter redrawn from it; it holds a different
                // non-empty one, which is left playing untouched; or it has none or an empty one,
                // which is replaced by ours.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    //There is a playlist

                    if (playlist.isSame(svcPlaylist)) {
                        //Current playlist
                        playlist = svcPlaylist;

                        // Adopting the service's list resets its start position and pending-play
                        // flag, the same reset the other hand-overs in this class do.
                        audioService.startPosition = 0;
                        audioService.setPlayPending(false);

                        //Update adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                } else {
                    //No playlist

                    //Set the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayPending(false);
                }

                //Should play track we just loaded?
                if (pendingRefresh) {
                    //Play track
                    playTrack(0);

                    //No longer pending
                    pendingRefresh = false;
                }
            }

            //Set UI to match current states
            updateShuffleIndicator(getShuffleMode());
            // The indicators are read from shared preferences, so they show the saved modes even
            // when the service holds another playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference, and most of the
            // code tests audioService rather than serviceBound before calling it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it loads the cache records and starts the
     * background pass that reconciles them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The records are loaded first because CacheSyncTask reads them through containsItem
            // and getItem.
            audioCacheService.requestLoad("Audio93693_cache.dat");

            //Bring the cache records in line with the cached files and the player
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reaches the playlist and
            // both services only through it.
            cacheSyncTask.owner = Audio93693.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache service also drops the cache store reference so a new one can be created
            // later.
            cacheStore = null;
        }
    };

    //Blinks the current time while paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips the visibility: with blinkVisible false the first run hides the
                // time, the next shows it. Runs before the time view has been looked up do
                // nothing.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //Updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so a pause
            // or stop ends the loop until updateSeekBar posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //Audio
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * non-null field means registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    //Cache
    private AudioCacheService audioCacheService;
    /**
     * cacheBound mirrors serviceBound for the cache service; cacheSyncTask is the reconciliation
     * pass in flight, cancelled in onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text "title (album, artist, year) link", leaving out empty parts. For
     * example, title "Song", artist "A", year "1999" gives "Song (A, 1999)". With no title the URI
     * is used alone. A non-empty result is wrapped in the listening_to string; with neither title
     * nor URI the result is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";

        if (item != null) {
            //Build the text we use to describe the track
            if (item.title != null && item.title.length() > 0) {
                //Use track title for base label
                text = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {

                    //We have some of the information, the rest can be appended
                    text += " (";

                    // Example: title "Song", album "B", no artist, year "1999" gives "Song (B,
                    // 1999)".
                    if (hasAlbum) {
                        //Always append album name
                        text += album;

                        if (hasArtist) {
                            //Append artist after album
                            text += ", ";
                            text += artist;
                        }

                        if (hasYear) {
                            //Append year last
                            text += ", ";
                            text += year;
                        }
                    } else if (hasArtist) {
                        //Append artist
                        text += artist;

                        if (hasYear) {
                            //Append year after artist
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        //Append year
                        text += year;
                    }

                    text += ")";
                }

                // A web link's URI follows the label after one space.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                //Use URI for base label
                text = item.uri;
            }
        }
        // An empty result is returned unwrapped so callers can test length 0 and use their own
        // fallback text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets the chosen track as a ringtone (1), notification (2) or alarm (3) sound once external
     * storage may be written. Without the permission it records the pending request and either
     * explains first or asks directly; onRequestPermissionsResult finishes the job with the
     * recorded position, since the request code carries the sound type.
     */
    private void ensureStoragePermission(final int ringtoneType, final int position) {
        //Record the type and position if we need to request permission asynchronously
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //We don't have permission to write the file on external storage

            //Should we show a rationale for requesting the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Show the user an explanation
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio93693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request without asking
                            // for the permission.
                            default:
                                //Can't do this without the permission
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                // The same listener handles both buttons; showConfirmDialog wires it to OK and
                // Cancel.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                //Request permission to write the file on external storage
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

        } else {
            //We have permission to write the file

            //Set the chosen sound for the chosen item
            switch (ringtoneType) {
                // Types outside 1 to 3 set nothing but still clear the pending request below.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            //No longer need to keep these parameters
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass one day, 86,400,000 ms, or 0
     * when track info must be shown.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.LOAD", null, this, Audio93693_PlaylistManager.class);
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93693_playlist.json");
        intent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // One ParentChecker is shared by all instances through the static field.
        return Audio93693.parentChecker.isReachable(this, "material");
    }

    /**
     * Gets the names of the parent activity classes from a resource array.
     *
     * @return Array of names of classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93693_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A white swatch is ignored so the controls keep their current background; the tint is
     * reapplied with the body text color in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextTitleColor) {
        if (swatchRgb != Color.WHITE) {
            toolbarColor = swatchRgb;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextTitleColor);
    }

    /**
     * Stores the list scroll position, player state and current track index in this activity's
     * private preferences; refreshPlaylistView later scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                //No items were completely visible, use 0 as a default
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    //Save the current list position
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        //Save audio playing state
                        ed.putString("playerState", playlist.playerState.name());

                        //Save index of current track
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on pausing.
                    ed.commit();
                }
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Handles the control bar buttons; each command goes to AudioService as an intent, while prev
     * and next only move the local selection when the service is not playing this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        //Set the service playlist
                        audioService.setPlaylist(playlist);
                        // The service is handed this playlist before play, so pressing play
                        // switches the service to this screen's list even if it was playing
                        // another.
                        audioService.startPosition = 0;

                        //Start playing
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the list's current track, or track 0 when there is no playlist.
                        intent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list it does the skip; otherwise only the local
                    // current index moves and the list is redrawn, and nothing starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        //Skip to previous track
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            //Choose track prior to current one
                            playlist.previous();

                            //Update UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        //Skip to next track
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            //Choose next track
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            //Update UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL counts as on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
                    // for each step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }

        }
    }

    /**
     * Builds the managed dialogs: id 3 is the indeterminate fetching progress, id 2 the track info
     * view. Managed dialogs are created once and reused, which is why removeDialog(3) is called
     * when a fetch ends, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                //Fetching, show progress
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling with back cancels the running fetch, forgets the pending track and
                // drops the dialog; with no fetch running the dialog is left managed.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //Fetching cancelled
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                //Show track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a recreation after closing does
                // not reopen the dialog.
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        //Dialog dismissed
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //Dialog dismissed
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call; for id 3 it starts the fetch for pendingTrackItem, whose
     * listener leads to showTrackInfo or a posted task that shows the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            //If track information dialog, fill in track information
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;

                // Live streams get stream server info; other items get file metadata, from the
                // packaged assets or from the URI.
                if (item.type.isLiveStream()) {
                    //Track is network stream, get shoutcast metadata
                    if (hasNewHtml(item.uri)) {
                        //We haven't tried to get info for this item already

                        //Mark as get info in progress
                        pendingTrackItem = item;

                        //Create listener
                        TrackInfoListenerAdapter listener = new TrackInfoListenerAdapter(this, item);

                        //Get shoutcast info
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        //We have already tried to get info for this item, shoutcast not available
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    //Track is a regular file

                    //Mark as get info in progress
                    pendingTrackItem = item;

                    //Create listener
                    MetadataListenerAdapter listener = new MetadataListenerAdapter(this, item);

                    // Assets are opened as file descriptors; a playlist folder is prefixed, so
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                //In some folder
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed open clears the pending state and posts ShowTrackDialogTask
                            // for the same item instead of fetching.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackDialogTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remTask = new RemoteInfoTask(listener);
                        metadataTask = remTask;
                        remTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item nothing is fetched and TrackInfoErrorTask is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Writes the trackInfo fields into the views of the track info dialog.
     */
    void updateTrackInfoViews() {
        // Each optional section (artist, album, year, stream info, description) shows its heading,
        // divider and text only when its string is non-empty and hides all three otherwise; the
        // title always shows, falling back to track_has_no_title.
        if (trackInfoView != null) {
            TextView textView;

            //Title
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            //Artist
            View layoutSectionHeading = trackInfoView.findViewById(R.id.artist_heading);
            View layoutDivider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.VISIBLE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.GONE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            //Album
            layoutSectionHeading = trackInfoView.findViewById(R.id.album_heading);
            layoutDivider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.VISIBLE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.GONE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            //Year
            layoutSectionHeading = trackInfoView.findViewById(R.id.year_heading);
            layoutDivider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.VISIBLE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.GONE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            //Shoutcast
            layoutSectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            layoutDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.VISIBLE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.GONE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            //Description
            layoutSectionHeading = trackInfoView.findViewById(R.id.description_heading);
            layoutDivider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.VISIBLE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    //Scroll back to previous position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new description text has been laid
                    // out.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (layoutSectionHeading != null) {
                    layoutSectionHeading.setVisibility(View.GONE);
                }
                if (layoutDivider != null) {
                    layoutDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Ends an info fetch: clears the pending state at once, then on the handler thread drops the
     * progress dialog, fills the trackInfo strings from the item and the stream info, and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        //Not pending any more
        metadataTask = null;
        pendingTrackItem = null;

        //Remove fetching dialog and show the track info dialog
        if (handler != null) {
            // Dialog and field work is posted to the handler, so it runs on the thread that
            // created the activity whichever thread called in.
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    //Prepare track info to fill track info dialog
                    removeDialog(3);
                    // The empty test compares against empty() by reference, so only that instance
                    // or null counts as no stream info.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        //No shoutcast info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        //Shoutcast info
                        StringBuilder builder = new StringBuilder();
                        // Lines are joined with the platform line separator.
                        String NEWLINE = System.getProperty("line.separator");

                        //Track title
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        //Online status
                        builder.append((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));

                        //Listener count
                        builder.append(NEWLINE);
                        // Status 0 reads offline and anything else online; the listener counts and
                        // bitrate are formatted into their resource strings as given.
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));

                        //Listener peak
                        builder.append(NEWLINE);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

                        //Max listeners
                        builder.append(NEWLINE);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));

                        //Bitrate
                        builder.append(NEWLINE);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        //Set text
                        trackInfoShoutcast = builder.toString();
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden;
                    // only the item's description is reused.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //Show track info dialog
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            //Valid track clicked, play track
            playTrack(trackIndex);

            //Analytics data
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when context menu items are requested for a given track.
     *
     * @param menu     The menu
     * @param position item position
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and the group id as the action code
        // that onContextItemSelected switches on.
        if (playlist != null && playlist.isValidIndex(position)) {
            //Valid track clicked, allow context menu
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                //Track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // Pause, resume and stop apply to the service's current track while it plays or is
                // paused; any other row offers play. Start over also applies to a track the cache
                // holds a record of.
                boolean active = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)
                        && (audioService.isPlaying() || audioService.isPaused());
                if (active && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else if (active) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (active) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                boolean inCache = audioCacheService != null && audioCacheService.containsItem(item.uri);
                if ((active && !item.type.isLiveStream()) || inCache) {
                    menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                }

                // Remote files follow their cache state: a running download can be cancelled, a
                // downloaded file deleted, and any other file not yet queued downloaded.
                if (audioCacheService != null && item.isCacheable() && !item.type.isLiveStream()) {
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    if (state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else if (state != CacheItem.CacheState.QUEUED) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                // A valid index with no item still gets the sound and share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; notification, alarm and share entries need
            // only their flags.
            if (showRingtoneOption && hasTelephony()) {
                //Optional ringtone menu
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                //Optional notification sound menu
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                //Optional alarm sound menu
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                //Optional share menu
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu choices by group id: 1 to 3 sounds, 4 share, 6 info, 11 to 13
     * download control, 14 and 15 play, 16 pause, 17 stop, 18 start over, 19 delete from cache.
     * Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        AudioItem audioItem;
        // The item id is the track position set in onCreateTrackContextMenu.
        int position = menuItem.getItemId();
        if (position != -1) {
            //Valid track clicked
            int menuGroupId = menuItem.getGroupId();

            switch (menuGroupId) {
                case 1:
                    //Select ringtone sound
                    if (showRingtoneOption) {
                        // The sound path needs two grants in turn: write settings first, then
                        // storage; requestWriteSettingsPermission comes back here through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    //Select notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    //Select alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    //Share
                    if (showShareOption) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            //Get the item from the current playlist
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                //Create shareable text from item
                                String trackInfo = buildTrackLabel(audioItem);

                                //Default to activity title if no track information
                                if (trackInfo.length() == 0) {
                                    // With no usable track text the share falls back to the
                                    // listener name.
                                    trackInfo = getString(R.string.listening_to, AppLocale.getListenerName(this, listenerNameId));
                                }

                                //Share
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        //Start share activity
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    //Show track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            //Show fetching track dialog while getting track info
                            pendingTrackItem = audioItem;
                            // onPrepareDialog reads pendingTrackItem when dialog 3 opens and
                            // starts the fetch.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    //Download file and play it
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only cacheable non-stream items are downloaded; others are ignored
                        // without a message.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The bound service is called directly; otherwise the same request
                                // goes to the cache service as an intent with AUTOPLAY true.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            //Analytics data
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    //Download file without playing it
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                // This break leaves the switch, skipping the intent fallback once
                                // the bound service took the request.
                                break;
                            }
                            Intent intent = new Intent("com.melrevik.abdolhahahami.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    //Cancel the cache operation for the file
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume share one path: both call playTrack with the chosen position.
                case 14:
                case 15:
                    //Start playing from this track
                    playTrack(position);

                    //Analytics data
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    //Pause if this is the current track
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setPlayPending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    //Stop if this is the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setPlayPending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    //Go back to the beginning of the track
                    if (audioService != null && playlist != null) {
                        boolean replayed;
                        // Start over on the current track seeks to 0 and resets the cached size;
                        // on another row it only resets the cached size, and only when the cache
                        // service is bound.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setPlayPending(false);

                            //Seek to beginning of track
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            replayed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            replayed = true;
                        } else {
                            replayed = false;
                        }

                        //Update cache indicators
                        if (replayed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    //Remove file from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                // As with download, this break skips the intent fallback once the
                                // bound service took the request.
                                break;
                            }
                            Intent intent = new Intent("com.melrevik.abdolhahahami.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melrevik.abdolhahahami.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group reports the item as handled, including ones whose conditions did
            // nothing.
            handled = true;
        } else {
            //Invalid track selected, pass to super
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps or removes the refresh
     * item; the kept refresh item is stored so the spinner can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //Share control
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                //Always show as action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                //Set icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //Refresh control
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text when it has a prepared track, then the label of
     * this list's current track, then the listener name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                //Share either current playing track or currently selected track
                String trackInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    //Share current playing track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            //We have a valid track title, use it in our message
                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        //Append URL
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildTrackLabel(playlist.getCurrentItem());
                }

                //Can we use the current track?
                if (trackInfo.length() == 0) {
                    //No, share activity description only
                    trackInfo = getString(R.string.listening_to, AppLocale.getListenerName(this, listenerNameId));
                }

                //Create share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);

                //Start share intent
                startActivity(shareIntent);

                //Done with menu
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                //Done with menu
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                //Analytics data
                analyticsEventName();
                getActivityTitleForAnalytics();

                //Done with menu
                handled = true;
                break;
            // Shuffle changes leave handled false, so the superclass also sees these items.
            case R.id.shuffle_mode_on:
                //Change playlist shuffle mode to shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                //Change playlist shuffle mode to sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                //Change playlist repeat mode to off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                //Change playlist repeat mode to single track repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                //Change playlist repeat mode to playlist repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //Menu items representing a shuffle mode need to be checked if currently active
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem2;

                //Item to check depends on current shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int id = R.id.shuffle_mode_on;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                //Get the menu item
                menuItem2 = subMenu.findItem(id);
                if (menuItem2 != null) {
                    //Check the correct menu item
                    menuItem2.setChecked(true);
                }
            }
        }

        //Menu items representing a repeat mode need to be checked if currently active
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem2;

                //Item to check depends on current repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                //Get the menu item
                menuItem2 = subMenu.findItem(id);
                if (menuItem2 != null) {
                    //Check the correct menu item
                    menuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the track info and menu state,
     * then either waits on the playlist manager, asks it to load, or builds the playlist from
     * resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93693_activity_title);

        //Load controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of giving it the stub's
            // id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();

            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        //Connect controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listenerNameId == -1) {
            listenerNameId = AppLocale.getListenerNameId(this);
        }

        //Recall showing track info
        boolean showAfterResume = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog means the track info must reappear, which
            // below forces a fresh playlist load.
            showAfterResume = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            //Set previous status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // While the manager is busy, its broadcasts will deliver the playlist, so nothing is built
        // here.
        if (Audio93693_PlaylistManager.isLoadingOrExpanding(this)) {
            //Audio93693_PlaylistManager is busy with a playlist

            if (savedInstanceState == null) {
                //Cache this for future reference
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93693_track_types, R.array.Audio93693_track_files);
                // Expandability is computed only on a fresh start; on recreation the saved value
                // was restored above.
                needRefreshAction = playlistExpandable;
            }

            if (Audio93693_PlaylistManager.isExpanding(this)) {
                //Expanding, show progress
                showRefreshSpinner();
            }

        } else {
            //Audio93693_PlaylistManager is not loading a playlist

            //See if we may need to expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93693_track_types, R.array.Audio93693_track_files);
            if (playlistExpandable) {
                //We may need to expand some tracks in this playlist
                needRefreshAction = true;

                //Only update if list is older than 1 day
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showAfterResume) {
                    //Showing track info, always update
                    maxAge = 0;
                }

                //Start playlist loading service
                loadPlaylist(maxAge);
            } else {
                //Create a new playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id is the same one expandPlaylist uses.
                builder.id = "Audio93693/playlist_526053_550641_93693";
                // Tracks come from four parallel resource arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio93693_track_files,
                        R.array.Audio93693_track_titles,
                        R.array.Audio93693_track_descriptions,
                        R.array.Audio93693_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();

                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                //View list
                refreshPlaylistView();
            }
        }


        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Load ads for this activity
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme.
        applyToolbarTheme(-1);

    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the seek bar from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //React to changes in preferences
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            //Bind to the audio service so we can observe and tell it things
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.melrevik.abdolhahahami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            //Bind to the cache service for the download state of the tracks
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrevik.abdolhahahami.broadcast.ERROR");
            // Category DEFAULT is added so broadcasts sent with that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.abdolhahahami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases what onStart acquired and saves an expandable playlist unless the manager is busy
     * saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //Save the current playlist if appropriate
        if (playlistExpandable) {
            if (!Audio93693_PlaylistManager.isSavingOrExpanding(this)) {
                //The playlist manager is not currently busy saving or expanding a playlist
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //Disconnect from the audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind that was requested but has not yet connected.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        //Unregister for broadcasts
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        //Clear cached views
        trackTitleView = null;
        // The cached views are dropped so the next use looks them up again.
        seekBar = null;

        //Clear the refresh action
        hideRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        // Cleared on every pause and set again only when the framework asks for a retained
        // instance.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        //Update playlist for this activity
        if (playlistExpandable) {
            AdHelper.refresh();
            // The saved status says what the manager last did: EXPANDED re-expands, SAVED reloads
            // the saved file if older than a day, other states do nothing.
            PlaylistStatus status = Audio93693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                //Expand the playlist again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //Load any updated playlist, only if older than 1 day
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Remember if showing track info, the track, and its information
        if (pendingTrackItem != null) {
            // The pending track is saved only when set; onCreate then reads null for the missing
            // key.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Scroll is captured only while the dialog is showing and its scroll view exists;
                // otherwise no key is written and onCreate uses 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        //Remember if current state should show playing progress
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //Remember current status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped last; the connection was already unbound in onStop.
        audioService = null;
    }

    /**
     * Call back for result from activity.
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission;
        // the result code is not used, only whether the permission now holds.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                //We have permission to write settings
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    //We have a request to set a sound, try again
                    ensureStoragePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                //Settings were not permitted
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a request for permission completes.
     *
     * @param requestCode  request ID, the kind of sound to set
     * @param permissions  array of permissions requested
     * @param grantResults PackageManager.PERMISSION_GRANTED if first in the array was granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Request codes 1 to 3 are sound types from ensureStoragePermission; an empty result array
        // means the request was cancelled.
        switch (requestCode) {
            case 1:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Set the sound
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Set the sound
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Set the sound
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        //Only allow one ringtone operation for each permission request
        pendingRingtoneType = -1;
        // The pending request is cleared after every result, including other request codes passed
        // to the superclass.
        pendingTrackPosition = -1;
    }

    /**
     * Get the currently selected repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to the name of
        // OFF; valueOf throws on a stored name that is not a RepeatMode.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.melrevik.abdolhahahami.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Get the currently selected shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE from the same preferences, defaulting to the name of SEQUENTIAL;
        // valueOf throws on a stored name that is not a ShuffleMode.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.melrevik.abdolhahahami.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, scrolls back to the
     * saved index, and plays track 0 if a refresh is pending.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio93693);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    //Replace tracks
                    adapter.setPlaylist(playlist);
                }
            }

            //Scroll to last view
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            //Play the first track if a refresh is pending
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                // The first track plays only if the service is stopped, or paused on a different
                // list; a paused run of this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    //Play first track
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Save the current playlist to internal storage using the playlist manager.
     */
    private void savePlaylist() {
        // The manager reads the playlist through setCurrentPlaylist, so it is set before the SAVE
        // intent starts the service.
        Intent saveIntent = new Intent("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.SAVE", null, this, Audio93693_PlaylistManager.class);
        saveIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME", "Audio93693_playlist.json");

        //Playlist
        Audio93693_PlaylistManager.setCurrentPlaylist(playlist);

        //Save playlist
        startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to the same
     * JSON file; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        //Start the playlist expansion service
        Intent expandIntent = new Intent("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93693_PlaylistManager.class);

        //Playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93693/playlist_526053_550641_93693";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.activityClassName = this.getClass().getName();
        // A playlist with only the id, source, modes and class name set is passed in; the resource
        // ids in the extras supply the tracks.
        Audio93693_PlaylistManager.setCurrentPlaylist(builder.build());

        //Resources
        expandIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93693_track_files);
        expandIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93693_track_titles);
        expandIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93693_track_descriptions);
        expandIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93693_track_types);

        //Name of file to save playlist to
        expandIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.FILENAME",
                "Audio93693_playlist.json");

        //Save playlist when expanded
        expandIntent.putExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        //Show visual progress of expand
        showRefreshSpinner();
    }

    /**
     * Show progress spinner when refreshing.
     */
    private void showRefreshSpinner() {
        // Expands the refresh item's action view as the spinner; without the item yet, the request
        // is remembered in progressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            //Remember to display progress when the refresh menu is available
            progressWhenReady = true;
        }
    }

    /**
     * Stop showing the progress spinner.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Returns true when the URI is non-null and differs from lastBadHtml; a null lastBadHtml lets
     * every non-null URI through.
     */
    private boolean hasNewHtml(String uri) {
        //Null string is never allowed
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Re-finds the seek bar, then when the service plays this list enables it, sets its range and
     * labels from the prepared track, starts the one-second updater while playing, and attaches
     * the drag listener; otherwise disables it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                //Playing from the current playlist, so enable all controls

                //Enable seekbar
                seekBar.setEnabled(true);

                // Before the track is prepared the duration and position are not read and the bar
                // sits at 0.
                if (audioService.isPrepared()) {

                    //Update seekbar to track current play progress
                    seekBar.setMax(audioService.getDuration());

                    //Update title if not set yet
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    //Update seekbar to current play progress
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        //Update text of current play progress
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {

                        //Reset seekbar
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    //Total duration if we know it
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormat.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    //If playing, start updates again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                //Change seek position when user drags progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        //Drag seekbar
                        if (fromUser) {
                            // Dragging updates the time label, while the service only seeks when
                            // it plays this list.
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    //Seek following drag
                                    audioService.seekTo(progress);
                                }

                                //Update text of current play progress
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        //Started tracking progress with finger
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        //Done tracking progress with finger
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                //Not playing from the current playlist

                //Disable seekbar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button replaces play only when playing this list; otherwise play shows and pause
     * hides.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                //Hide play when pause visible
                playButton.setVisibility(View.GONE);
            } else {
                //Show play when pause invisible
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                //Show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                //Hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a service and a playlist whose isSame test accepts the service's playlist;
     * most controls use it to choose between commanding the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Applies the mode to this list, reshuffling it on SHUFFLE, and to the service's list, stores
     * it under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist apl = null;
        if (audioService != null) {
            apl = audioService.getPlaylist();
        }
        if (apl != null) {
            apl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameTracks says it differs
                    // from this one; with no list here it is reshuffled whenever shuffle is turned
                    // on.
                    if (!apl.hasSameTracks(playlist)) {
                        apl.shuffle();
                    }
                } else {
                    apl.shuffle();
                }
            }
        }

        //Update indicator to show new state
        updateShuffleIndicator(shuffleMode);

        //Update shared preference
        SharedPreferences prefs = getSharedPreferences("com.melrevik.abdolhahahami.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes at once, so getShuffleMode sees the new value on its next read.
                ed.commit();
            }
        }

        //Display short message on current state
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat through the service's setter and then on this list, stores it under REPEAT_MODE
     * and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            //Set playback service repeat mode
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            //Set playlist repeat mode
            playlist.repeatMode = mode;
        }

        //Update indicator to show new state
        updateRepeatIndicator(mode);

        //Update shared preference
        SharedPreferences prefs = getSharedPreferences("com.melrevik.abdolhahahami.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        //Display short message on current state
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on only changes the tint and keeps the current drawable; sequential and any other
     * mode also reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // Shuffle on uses the default tint and sequential uses the muted inactive tint, so the
            // brighter icon marks the enabled mode.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    //No repeat
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    //Single track repeat
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    //Playlist repeat
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Obtain a color from the current theme to use for the music controls.
     *
     * @param defaultColor color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int defaultColor) {

        // With -1 and no toolbar theme attribute, defaultTint keeps its previous value.
        if (defaultColor == -1) {
            //No color given, try the toolbar theme if there is one
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, resId));
            }
        } else {
            defaultTint = defaultColor;
        }
        // inactiveTint starts equal to defaultTint and only changes when a toolbar theme exists.
        inactiveTint = defaultTint;

        //Get the indicator color from the same theme
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, resId), defaultTint);
        }

        // Playback buttons, title and times take the active tint; shuffle and repeat start with
        // the inactive one until their update methods run.
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultTint);
        }

        //Previous/next
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        //Indicator color
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultTint);
        }
    }

    /**
     * Before Android M write-settings access is granted at install, so the check returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending sound and asks the user whether to open the system write-settings
     * screen; the answer comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        //Record the type and position if we need to request permission asynchronously
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        //Explain to the user why we need the permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Open the system screen for granting the permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.melrevik.abdolhahahami"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        //Can't do this without the permission
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
        // phone.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Displays a yes/no dialog.
     *
     * @param message        The message to display.
     * @param clickListener  handles the yes and no buttons
     * @param cancelListener handles cancel
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Sets the track at the given position as a ringtone, notification or alarm sound.
     *
     * @param position Position of the track in the playlist.
     * @param type     RingtoneManager sound type.
     */
    private void setAsSound(int position, int type) {
        //Check state of the external storage system
        String state = Environment.getExternalStorageState();
        // Checks in order: mounted storage, a playlist, a valid item, not a live stream, and a
        // phone for ringtones; each failure shows its own toast, and the SetRingtoneService
        // request is sent only after all pass.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        //Can't use a live stream for a sound
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        //Start the service that sets the sound
                        Intent workIntent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type go to the
                        // service, whose answer comes back as a RINGTONE_SET or ERROR broadcast.
                        workIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_ITEM", ai);
                        workIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        workIntent.putExtra("com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(workIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio93693.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; every caller in this class passes one of
     * the three handled types.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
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
     * The view is looked up once and cached; nothing happens if the layout lacks it.
     */
    private void setCurrentTimeText(String value) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still gets the text.
     */
    private void setTrackTitle(String title) {
        //Remember status text for recreate
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the index in this list, then, only when the adapter has an item there and the
     * service is known, hands the list to the service and sends a play intent for that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            //Set the current playlist index
            playlist.setCurrentIndex(trackIndex);
        }

        //Get the AudioItem at the clicked position
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            //Set the service playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayPending(false);

            //Start the audio service and play the current playlist item
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            //Set the track being played
            playIntent.putExtra("com.melrevik.abdolhahahami.extra.TRACK_INDEX", trackIndex);

            //Start player service to play specified track
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar set the title from the service
            // again.
            trackTitleView = null;

            // If the connection dropped, the play intent itself is used to bind again; otherwise
            // the progress display is refreshed now.
            if (!serviceBound) {
                //Bind to the audio service
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                //Already bound, update the progress display
                updateSeekBar();
            }
        }
    }

    private static String analyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so a new message replaces the text of one still on screen
            // instead of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing until the current time view has been looked up at least once.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound and the file at its path for this URI exists;
     * empty or null URIs give false.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Passes the new playlist to the audio service, keeping the current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or new playlist nothing happens; when the service has no playlist the
        // new one is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                Playlist.ensureReady();

                // When the service does not hold this screen's list, it is updated only if its
                // playlist isSame as the new one; otherwise the method returns without setting
                // anything.
                if (!apl.matches(playlist)) {
                    if (!apl.isSame(newPlaylist)) {
                        return;
                    }

                    //Remember position in playlist
                    int pos = apl.getCurrentIndex();

                    //If the current track is different than the current playlist audio item
                    if (pos == -1 || !AudioItem.areSame(apl.getItem(pos), audioService.getCurrentItem())) {
                        //See if we can find the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        // If the service's index no longer points at the item it plays, the new
                        // list is searched for that item, first as an item and then by URI; pos
                        // stays -1 when neither matches and the new list's index is left as it
                        // was.
                        if (currentItem != null) {
                            //Try by item first
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                //Try by media URI next
                                pos = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    //Switch to matching track if one was found
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                //Remember state of the player
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrevik.abdolhahahami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrevik.abdolhahahami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is computed before the playlist is replaced, so it compares the
            // service's list with the previous one.
            if ("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                //Update the service only if it has no playlist or is playing this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));

                //Repeat and shuffle settings from previous
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getShuffleMode();

                //Get a playlist
                Playlist loadedPlaylist = Audio93693_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    //Use new playlist information
                    playlist = loadedPlaylist;

                    //Set previous playlist settings on new playlist
                    playlist.repeatMode = repeatState;
                    // The stored repeat and shuffle settings override what the loaded file
                    // carried.
                    playlist.shuffleMode = shuffleState;

                    //Transfer state from any current playing track to the matching one in this playlist
                    syncServicePlaylist(playlist);

                    //View list
                    refreshPlaylistView();

                    //Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    //Save new playlist
                    savePlaylist();

                    //Update service
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    //Update seekbar based on new content
                    updateSeekBar();
                    // After the swap the paused state is shown as a blinking time again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        //Pause blinking
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                //Playlist not loaded
                expandPlaylist();
            } else if ("com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                //Update the service only if it has no playlist or is playing this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));

                //Repeat and shuffle settings from previous
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getShuffleMode();

                //Get a playlist
                Playlist expandedPlaylist = Audio93693_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    //Use new playlist information
                    playlist = expandedPlaylist;

                    //Set previous playlist settings on new playlist
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;

                    //Transfer state from any current playing track to the matching one in this playlist
                    syncServicePlaylist(playlist);

                    //View list
                    refreshPlaylistView();

                    //Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    //Update service
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                hideRefreshSpinner();
            } else if (!"com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrevik.abdolhahahami.Audio93693.PlaylistManager.broadcast.ERROR".equals(action)) {

                //Process errors
                String statusArg = intent.getStringExtra("com.melrevik.abdolhahahami.PlaylistManager.extra.STATUS");
                if (statusArg != null) {
                    // Only ERROR_EXPANDING has a handler; other statuses are ignored. valueOf
                    // throws if the extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusArg);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this list, so playback of another list
     * never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED".equals(action)) {
                    //React to audio service state change

                    //Get state
                    String playerStateArg = intent.getStringExtra("com.melrevik.abdolhahahami.extra.STATE");
                    intent.getIntExtra("com.melrevik.abdolhahahami.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state extra.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateArg);

                    switch (playerState) {
                        // Preparing already shows the pause button and resets the time before
                        // playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            //Switch to pause button
                            updatePlayPauseButtons(true);

                            //Show the current time
                            stopBlinking();

                            //Reset current progress time displayed
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing restarts the one-second updater through updateSeekBar.
                        case Playing:
                            //Start progress update
                            updateSeekBar();

                            //Switch to pause button
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        case Paused:
                            //Switch to play button
                            updatePlayPauseButtons(false);

                            //Pause blinking
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            //Reset current position
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            //Switch to play button
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            //Clear status text unless it is the default text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Rows are redrawn after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED".equals(action)) {

                    //React to seek position change
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.melrevik.abdolhahahami.extra.SEEK_POSITION", 0);

                        //Update seekbar
                        seekBar.setProgress(seekPos);

                        //Update progress labels
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                } else if ("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    //Update now playing track text
                    String nowPlayingText = intent.getStringExtra("com.melrevik.abdolhahahami.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; real text is blanked when the
                    // service is stopped and the title shows something other than the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {

                        //If we are stopped and the current text is not the default text, clear it
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED".equals(action)) {
                    //Track changed, nothing to do
                } else if ("com.melrevik.abdolhahahami.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player state, off the main
     * thread, returning whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio93693 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {

                //Caching option
                boolean cachingEnabled = CacheSettings.isCachingEnabled();

                //Automatically download option
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    // The current item is looked up only when the service plays this list;
                    // otherwise the comparison item is AudioItem.empty() and checkCurrent keeps
                    // any row from being marked.
                    boolean checkCurrent = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem currentItem = checkCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop ends the loop at the
                        // next item.
                        if (isCancelled()) {
                            //Some other task wants to run in its place
                            break;
                        }

                        //Get item
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            //Get cache record
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded is reset when caching is off or its
                                // file is gone.
                                if (cacheItem.downloaded && !(cachingEnabled && owner.cachedFileExists(uri))) {
                                    //File is no longer available
                                    owner.audioCacheService.setItemCompleted(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable files start downloading;
                                // PLAYING or STREAMING records that are not the current track fall
                                // back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    //Queued, download it
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!checkCurrent || !currentTrack)) {
                                    //No longer active, reset playing state
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused, unchanged otherwise.
                            if (checkCurrent && currentTrack) {
                                //This is the active media, mark its state
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the playback service only the downloaded-file check runs.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            //Some other task wants to run in its place
                            break;
                        }

                        //Get item
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.containsItem(uri)
                                    && owner.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && owner.cachedFileExists(uri))) {
                                //File is no longer available
                                owner.audioCacheService.setItemCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }

                //Can't update cache when not connected to service
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Only an uncancelled run that changed something redraws the list, on the main thread.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                //Task finished and it changed something, update UI
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
