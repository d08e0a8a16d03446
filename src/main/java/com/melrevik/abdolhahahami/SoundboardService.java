/*
 * An AudioService for soundboard clips. onStartCommand routes each incoming intent, by its action
 * string, to the base class's play, pause, skip, stop, rewind, URL and conditional play/pause
 * methods. A play request that arrives while a clip is already playing first seeks the player back
 * to zero. When the MediaPlayer is prepared, the state becomes Playing, the notification is
 * updated and the time observer starts. Audio focus is requested on the music stream only while it
 * is not already Active.
 */
package com.melrevik.abdolhahahami;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getPlayingStateCode() {
        return android.media.session.PlaybackState.STATE_STOPPED;
    }

    @Override
    final int getPausedStateCode() {
        return android.media.session.PlaybackState.STATE_PAUSED;
    }

    @Override
    protected final void setTrackSource(String filepath) {

    }

    @Override
    protected final void setTrackPosition(String filepath, long position) {

    }

    /**
     * onStartCommand compares incoming actions against these same getters, so senders must use
     * exactly these strings.
     */
    @Override
    public final String getPlayAction() {
        return "com.melrevik.abdolhahahami.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.melrevik.abdolhahahami.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.melrevik.abdolhahahami.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.melrevik.abdolhahahami.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.melrevik.abdolhahahami.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    void playIntent(Intent intent) {
        // Restart the current sound from the beginning when already playing
        if (playbackState == PlaybackState.Playing) {
            // If the player is null or cannot seek, the sound is not rewound and control passes
            // straight to super.playIntent.
            if (player != null && player.supports(PlayerSupport.Operation.SEEK_TO))
                player.seekTo(0);
        }
        // Reached in every case, so the base class starts playback after the optional seek to 0.
        super.playIntent(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification is built, and the time observer
        // starts last; for a track titled "Intro" the text becomes "Intro (" + playing string +
        // ")".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(com.melrevik.abdolhahahami.R.string.audio_notification_playing) + ")");
        startOrResumeTimeObserver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent; it does nothing and falls through to the return.
        if (intent != null) {
            String action = intent.getAction();

            // Each check calls equals on the constant, so a null action matches no branch, and an
            // unknown action is dropped silently.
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
            else if ("com.melrevik.abdolhahahami.soundboard.action.URL".equals(action))
                handleUrl(intent);
            else if ("com.melrevik.abdolhahahami.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.melrevik.abdolhahahami.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until a
        // new intent is sent.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final void ensureAudioFocus() {
        // If there is no focusController or activate returns false, focusState keeps its old
        // value, so a later call tries again.
        if (focusState != FocusState.Active) {
            if (focusController != null && focusController.activate(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Active;
        }
    }
}
