package com.melrevik.abdolhahahami;

/**
 * The status of a Shoutcast stream as its server's status page (7.html) gives it. The screens
 * compare with empty() by reference: only that instance means "no info".
 */
public class ShoutcastInfo {
    /**
     * Never filled in, so its numbers stay 0 and its title "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /**
     * Package-private, so outside the package the only instance comes from empty().
     */
    ShoutcastInfo() {
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
