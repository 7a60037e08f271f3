/*
 * String constants passed straight to HttpURLConnection.setRequestMethod.
 */
package com.milevio.network;

public interface RequestMethod {

    String GET = "GET";
    String POST = "POST";
    
}
