/*
 * Host name check for HTTPS that logs each host it is asked about, then gives the platform default
 * verifier's answer.
 */
package com.milevio.network;

import com.milevio.utils.Debug;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class LoggingHostNameVerifier implements HostnameVerifier {

	// Platform verifier, captured before this class replaces the default
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) {
		Debug.i("LoggingHostNameVerifier", "Approving certificate for " + hostname);
		// A null host name is refused before the default verifier is asked.
		return hostname != null && DEFAULT_VERIFIER.verify(hostname, session);
    }
}
