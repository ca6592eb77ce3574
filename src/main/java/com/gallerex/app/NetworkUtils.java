/*
 * Tells whether any non-loopback network interface is up by scanning the java.net interfaces, with
 * no Android context needed.
 */
package com.gallerex.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state checks that need no context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /// returns true when some network interface other than loopback is up
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An up interface only shows that a link exists, not that any remote host can be
                // reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // no interface could be read, so none is up
        }
        return false;
    }
}
