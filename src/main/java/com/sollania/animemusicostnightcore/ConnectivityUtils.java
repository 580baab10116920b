/*
 * Tells whether the device has a network interface that is up and is not loopback. It checks
 * interface state only, not whether any host can be reached.
 */
package com.sollania.animemusicostnightcore;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityUtils {
    private ConnectivityUtils() {}

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces is printed and yields false.
            e.printStackTrace();
        }
        return false;
    }
}
