/*
 * Each call builds a new URLConnection-based client with async enabled.
 */
package com.milevio.network;

public class NetworkClientFactory {

    public static NetworkClient newClient() {
        return new NetworkClientURLConnectionImpl();
    }
}
