package com.sollania.animemusicostnightcore;

/**
 * One track of a playlist: a file or URL of type "file", or a .pls or .m3u playlist URL of type
 * "stream".
 */
public class AudioItem {
    public String title;
    public String description;
    public String url;
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Any other track type, null included, plays as a file or URL.
     */
    public boolean isStream() {
        return "stream".equals(trackType);
    }
}
