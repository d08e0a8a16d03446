package com.melrevik.abdolhahahami;

/**
 * Holds the listener of the live-stream lookup (RemoteTrackInfoTask).
 */
public class MetadataFetchTask {

    /**
     * Only onShoutcastInfo must be implemented; onTrackInfoError has an empty default, so a
     * listener may ignore errors.
     */
    public interface TrackFetchListener {
        /**
         * The stream's status, or ShoutcastInfo.empty() when the status page gave none.
         */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Called before onShoutcastInfo(ShoutcastInfo.empty()) when the lookup failed, with the
         * stream uri the task was given and one of the error codes of RemoteTrackInfoTask.
         */
        default void onTrackInfoError(String uri, int errorCode) {
        }
    }
}
