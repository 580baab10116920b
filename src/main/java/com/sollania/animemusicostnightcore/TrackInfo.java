package com.sollania.animemusicostnightcore;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    /**
     * The fields are final and set only in the constructor, so a listener on another thread sees
     * them fully set.
     */
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
