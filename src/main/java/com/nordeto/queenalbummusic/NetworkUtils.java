/*
 * Reports whether the device has a usable network by walking every interface the system lists and
 * stopping at the first one that is up and not loopback; if the list itself can't be read, the
 * answer is no network.
 */
package com.nordeto.queenalbummusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces could be listed: no network.
        }
        return false;
    }
}
