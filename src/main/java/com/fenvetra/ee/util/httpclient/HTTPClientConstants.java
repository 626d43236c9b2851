package com.fenvetra.ee.util.httpclient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HTTPClientConstants {

	/**
	 * Every protocol name a JDK may offer, most secure first. Ordering.explicit throws on a name
	 * missing here.
	 */
	public static final List<String> tlsVersions = Collections.unmodifiableList(Arrays.asList(
			"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3", "SSLv2Hello"));

	/**
	 * Deprecated protocols (RFC 8996 for TLS 1.0 and 1.1); a List, so contains(null) is false.
	 */
	public static final List<String> disallowedTLSVersions = Collections.unmodifiableList(Arrays.asList(
			"TLSv1.1", "TLSv1", "SSLv3", "SSLv2Hello"));
}
