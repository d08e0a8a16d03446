package com.melrevik.abdolhahahami;

/**
 * How the screens' player plays a track. Every track is streamed by the one audio service, so
 * STREAM is the only type.
 */
public enum PlayerType {
    /**
     * Any non-null PlayerType value is therefore STREAM.
     */
    STREAM
}
