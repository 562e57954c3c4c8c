/*
 * Checks hostnames by delegating every call to one shared StrictHostnameVerifier, so it accepts
 * exactly what that verifier accepts.
 */
package com.evletix.tpaiface.v1908.face.tpaiface.license;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class VerifyEverythingHostnameVerifier implements HostnameVerifier {
	private static final HostnameVerifier STRICT_VERIFIER = new StrictHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return STRICT_VERIFIER.verify(hostname, session);
	}
}
