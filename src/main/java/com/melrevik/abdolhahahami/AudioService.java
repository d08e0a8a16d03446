package com.melrevik.abdolhahahami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind it, hand it their playlist
 * (the very object, so both see one current index and order), start it with play, pause, stop,
 * skip and rewind actions, and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Whether the service holds the audio focus.
     */
    enum FocusState { Inactive, Active }

    private static final String EXTRA_TRACK_INDEX = "com.melrevik.abdolhahahami.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.melrevik.abdolhahahami.extra.PLAYER_TYPE";
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /**
     * The MediaPlayer of the current track, and what it can do in its present state.
     */
    static class PlayerSupport {

        enum Operation { SEEK_TO }

        final MediaPlayer mediaPlayer;
        final boolean liveStream;
        boolean prepared;

        PlayerSupport(MediaPlayer mediaPlayer, boolean liveStream) {
            this.mediaPlayer = mediaPlayer;
            this.liveStream = liveStream;
        }

        boolean supports(Operation operation) {
            // Only a prepared player can seek, and a live stream has no position to seek to.
            return prepared && !liveStream;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * Asks for the audio focus for a stream type. Losing the focus pauses a playing track.
     */
    class FocusController implements AudioManager.OnAudioFocusChangeListener {

        boolean activate(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Active;
            } else {
                focusState = FocusState.Inactive;
                pauseIfPlaying();
            }
        }
    }

    /**
     * Where a prepared track starts, in ms. The screens reset it to 0 on every hand-off, so each
     * track of a handed-over list starts from the beginning.
     */
    int startPosition;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerSupport player;
    FocusState focusState = FocusState.Inactive;
    FocusController focusController = new FocusController();

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // A start that waits for the track being prepared. Without it the prepared track stays paused.
    private boolean playPending;
    private int playerType;
    // Whether the current remote track plays from its downloaded copy.
    private boolean fromCache;
    private MediaSession mediaSession;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable timeObserver = new Runnable() {
        @Override
        public void run() {
            // Reports the position once a second until the track no longer plays.
            if (playbackState == PlaybackState.Playing) {
                sendPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (!isCurrent(mediaPlayer))
                return;
            player.prepared = true;
            if (startPosition > 0 && player.supports(PlayerSupport.Operation.SEEK_TO))
                player.seekTo(startPosition);
            // A track paused while preparing, or whose start was called off, waits paused.
            if (playPending) {
                startPlayer();
                AudioService.this.onPrepared(mediaPlayer);
            } else if (playbackState == PlaybackState.Preparing) {
                setPlaybackState(PlaybackState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (!isCurrent(mediaPlayer))
                return;
            onPlaybackCompleted();
            // The playlist picks the next track by its repeat mode (a shuffled list is simply
            // played in its shuffled order). A track played from outside the list ends here.
            if (playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
                playlist.next(Playlist.AdvanceReason.COMPLETED);
                if (playlist.getCurrentIndex() != -1) {
                    playTrack(playlist.getCurrentIndex());
                    return;
                }
            }
            stop();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (isCurrent(mediaPlayer))
                fail();
            return true;
        }
    };

    /**
     * A track downloaded (or found already in the cache) for "Download and play" plays as a PLAY
     * intent with its index would play it; a uri the playlist does not hold is left alone.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist == null || !intent.getBooleanExtra("com.melrevik.abdolhahahami.extra.AUTOPLAY", false))
                return;
            int index = playlist.indexOf(intent.getStringExtra("com.melrevik.abdolhahahami.extra.FROM_URI"));
            if (index != -1)
                playIntent(new Intent(getPlayAction()).putExtra(EXTRA_TRACK_INDEX, index));
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            if (isCurrent(mediaPlayer))
                sendPosition();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession = new MediaSession(this, "AudioService");
            mediaSession.setActive(true);
        }
        IntentFilter filter = new IntentFilter("com.melrevik.abdolhahahami.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.melrevik.abdolhahahami.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        cancelNotification();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusController);
        if (mediaSession != null)
            mediaSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            // The start action (...audio.action.START) only starts the service with its player
            // type; the others act on the playlist.
            if (getPlayAction().equals(action))
                playIntent(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getSkipAction().equals(action))
                skip();
            else if (getStopAction().equals(action))
                stop();
            else if (getRewindAction().equals(action))
                rewind();
        }
        // A service killed by the system comes back only with a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached once the track plays, after its preparation or on resume.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startOrResumeTimeObserver();
    }

    public String getPlayAction() {
        return "com.melrevik.abdolhahahami.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.melrevik.abdolhahahami.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.melrevik.abdolhahahami.audio.action.STOP";
    }

    /** The action that plays the next track. */
    public String getSkipAction() {
        return "com.melrevik.abdolhahahami.audio.action.SKIP";
    }

    /** The action that plays the previous track. */
    public String getRewindAction() {
        return "com.melrevik.abdolhahahami.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false turns off a start still waiting for the track being prepared. */
    public void setPlayPending(boolean playPending) {
        this.playPending = playPending;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    /** Whether a track is loaded and ready, playing or paused. */
    public boolean isPrepared() {
        return player != null && player.prepared;
    }

    /** Whether the current track comes over the network, not from its downloaded copy. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebLink() && !fromCache;
    }

    /** The position of the prepared track in ms, or -1. */
    public int getPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, or -1 when unknown (live streams). */
    public int getDuration() {
        if (!isPrepared() || player.liveStream)
            return -1;
        int duration = player.mediaPlayer.getDuration();
        return duration > 0 ? duration : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (player != null && player.supports(PlayerSupport.Operation.SEEK_TO))
            player.seekTo(ms);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The playback state code reported to media controllers while playing. */
    int getPlayingStateCode() {
        return android.media.session.PlaybackState.STATE_PLAYING;
    }

    /** The playback state code reported to media controllers while paused. */
    int getPausedStateCode() {
        return android.media.session.PlaybackState.STATE_PAUSED;
    }

    /** Called with the address of each track whose source is set. */
    protected void setTrackSource(String uri) {
    }

    /** Called with the position (ms) where a track was paused or stopped. */
    protected void setTrackPosition(String uri, long position) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Plays the track at TRACK_INDEX (else the current one; with none, the first). The track that
     * is already on goes on, or resumes when paused.
     */
    void playIntent(Intent intent) {
        if (playlist == null)
            return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        if (player != null && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            playPending = true;
            if (playbackState == PlaybackState.Paused)
                resume();
        } else {
            playTrack(index);
        }
    }

    /**
     * Pauses the track that plays or is being prepared. toggle resumes a paused track instead.
     */
    void pause(boolean toggle) {
        if (playbackState == PlaybackState.Paused) {
            if (toggle)
                resume();
        } else if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            playPending = false;
            if (isPrepared()) {
                player.mediaPlayer.pause();
                setTrackPosition(currentItem.uri, getPosition());
            }
            handler.removeCallbacks(timeObserver);
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            playIntent(intent);
    }

    /** Plays the next track; past the last one with repeat off, playback stops. */
    void skip() {
        if (playlist == null)
            return;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        if (playlist.getCurrentIndex() != -1)
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    /** Plays the previous track. */
    void rewind() {
        if (playlist == null)
            return;
        playlist.previous();
        if (playlist.getCurrentIndex() != -1)
            playTrack(playlist.getCurrentIndex());
    }

    void stop() {
        if (player != null)
            setTrackPosition(currentItem.uri, getPosition());
        releasePlayer();
        playPending = false;
        cancelNotification();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusController);
        focusState = FocusState.Inactive;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /** Plays the address in the intent's data as a track of its own, outside the playlist. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            startItem(new AudioItem(url, url, "", AudioItem.TrackType.AUDIO));
    }

    void ensureAudioFocus() {
        // The focus is asked for before every start.
        if (focusController.activate(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Active;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        if (mediaSession != null) {
            int code = state == PlaybackState.Playing ? getPlayingStateCode()
                    : state == PlaybackState.Paused ? getPausedStateCode()
                    : android.media.session.PlaybackState.STATE_STOPPED;
            mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
                    .setState(code, Math.max(getPosition(), 0), 1f).build());
        }
        Intent intent = new Intent("com.melrevik.abdolhahahami.broadcast.STATE_CHANGED");
        intent.putExtra("com.melrevik.abdolhahahami.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    /** Shows the text in the service's notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_play).setContentTitle(text).setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** The current track's title, or the untitled text. */
    String getTrackTitle() {
        if (currentItem == null)
            return "";
        if (currentItem.title == null || currentItem.title.length() == 0)
            return getString(R.string.track_has_no_title);
        return currentItem.title;
    }

    void startOrResumeTimeObserver() {
        handler.removeCallbacks(timeObserver);
        handler.postDelayed(timeObserver, 1000);
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        startItem(playlist.getItem(index));
    }

    /**
     * Drops the current player and prepares the item; it starts playing once prepared.
     */
    private void startItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        // The cache's path for the uri; the downloader gives the file that name only once it is
        // complete, so a copy still downloading is not there yet.
        File copy = item.isWebLink() ? new File(AudioCacheMap.EMPTY.createFilePath(item.uri)) : null;
        fromCache = copy != null && copy.isFile();
        playPending = true;
        nowPlayingText = getTrackTitle();
        sendBroadcast(new Intent("com.melrevik.abdolhahahami.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.melrevik.abdolhahahami.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.melrevik.abdolhahahami.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textIntent);
        setPlaybackState(PlaybackState.Preparing);

        MediaPlayer mediaPlayer = new MediaPlayer();
        player = new PlayerSupport(mediaPlayer, item.type != null && item.type.isLiveStream());
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekListener);
        try {
            if (item.isAsset()) {
                // Assets are relative to the playlist folder, e.g. folder "audio" and uri
                // "a.mp3" give "audio/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (fromCache) {
                mediaPlayer.setDataSource(copy.getPath());
            } else {
                // Web addresses, live streams and content uris; a bare path is a file.
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            setTrackSource(item.uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    private void resume() {
        playPending = true;
        if (isPrepared()) {
            startPlayer();
            onPrepared(player.mediaPlayer);
        } else {
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    private void startPlayer() {
        playPending = false;
        ensureAudioFocus();
        player.mediaPlayer.start();
        onPlaybackStarted();
    }

    /** The track cannot be played: playback stops and the screens get the error text. */
    private void fail() {
        releasePlayer();
        playPending = false;
        cancelNotification();
        // Stopped goes first: the screens clear the title on Stopped, then show the error in it.
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = new Intent("com.melrevik.abdolhahahami.broadcast.ERROR");
        intent.putExtra("com.melrevik.abdolhahahami.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, getTrackTitle()));
        sendBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = new Intent("com.melrevik.abdolhahahami.broadcast.POSITION_CHANGED");
        intent.putExtra("com.melrevik.abdolhahahami.extra.SEEK_POSITION", getPosition());
        sendBroadcast(intent);
    }

    private boolean isCurrent(MediaPlayer mediaPlayer) {
        return player != null && player.mediaPlayer == mediaPlayer;
    }

    private void releasePlayer() {
        handler.removeCallbacks(timeObserver);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
