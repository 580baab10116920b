package com.sollania.animemusicostnightcore;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream URLs that a .pls or .m3u playlist lists, in file order.
 */
public class PlaylistResult {
    /**
     * Starts empty and is never null, so a playlist with no entries gives an empty list.
     */
    public final List<String> streams = new ArrayList<>();
}
