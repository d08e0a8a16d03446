package com.melrevik.abdolhahahami;

import android.content.Context;

/**
 * The player settings a screen reads when it starts.
 */
public class PodcastPreferences {

    /**
     * The context is never read; every caller gets STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        // There is no setting to choose another player: it is always the streaming one.
        return PlayerType.STREAM;
    }
}
