package com.melrevik.abdolhahahami;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so a screen can hold and cancel whichever one is running.
 * Each subclass hands its result to its listener in onPostExecute, on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
