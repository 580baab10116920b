/*
 * Declares the callback that receives the tags read from a track.
 */
package com.sollania.animemusicostnightcore;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
