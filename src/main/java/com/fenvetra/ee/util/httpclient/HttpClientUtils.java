package com.fenvetra.ee.util.httpclient;

import com.google.common.collect.Ordering;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Property readers and TLS helpers shared by the HTTP client setup.
 */
public class HttpClientUtils {
	
	/**
	 * Gets the named integer property from the properties, using the default
	 * value if it's missing.
	 */
	public static int getInteger(String propName, int defaultValue, Properties properties,ILogger logger){
		// A null from the lookup covers both a missing key and a non-integer value, so both give
		// the default.
		Integer property = getInteger(propName, properties, logger);
		return property == null ? defaultValue : property;
	}
	
	/**
	 * Gets the integer property, null if it's missing, or the integer value.
	 */
	public static Integer getInteger(String propName, Properties properties,ILogger logger){
		String propVal = properties.getProperty(propName);
		if(propVal != null){
			try{
				// No trimming is done, so " 5" fails, is logged and is then treated as missing.
				return Integer.valueOf(propVal);
			} catch(NumberFormatException ne){
				// The logger may be null here, in which case bad values are dropped silently.
				if(logger != null)
					logger.error("Value for property ["+propName+"] is not an integer: ["+propVal+"]");
			}
		}
		return null;
	}
	
	/**
	 * Gets the named boolean property from the properties, using the default value if it's missing.
	 */
	public static boolean getBoolean(String propName, boolean defaultValue, Properties properties, ILogger logger){
		Boolean property = getBoolean(propName, properties, logger);
		return property == null ? defaultValue : property;
	}
	
	/**
	 * Gets the Boolean property, null if it's missing, or the boolean value.
	 */
	public static Boolean getBoolean(String propName, Properties properties,ILogger logger){
		String propVal = properties.getProperty(propName);
		if(propVal != null){
			// Any text other than "true", ignoring case, gives false rather than the default, and
			// nothing is logged.
			return Boolean.valueOf(propVal);
		}
		return null;
	}
		
	public static HttpClientContext createHttpContext(CredentialsProvider credentialsProvider, AuthCache authCache){
		HttpClientContext httpClientContext = HttpClientContext.create();
		httpClientContext.setAuthCache(authCache);
		httpClientContext.setCredentialsProvider(credentialsProvider);
		return httpClientContext;
	}

	/**
	 * The logger is used on both branches, so it must not be null. Returns null when the array is
	 * null or empty.
	 */
	public static String getMostSecureCompatibleProtocol(String[] supportedProtocols, ILogger logger){
		
		String result = null;

		if(supportedProtocols != null && supportedProtocols.length > 0){
			// This list is backed by the caller's array, so sorting it reorders that array in
			// place.
			List<String> supportedProtosAsList = Arrays.asList(supportedProtocols);
			logger.info("TLS protocols supported by JDK are: "+Arrays.toString(supportedProtocols));
			//Sort by the preference order of tlsVersions and take the first entry
			Collections.sort(supportedProtosAsList, Ordering.explicit(HTTPClientConstants.tlsVersions));
			result = supportedProtosAsList.get(0);
		} else{
			logger.error("No supported protocols found from JDK, there might be issues in creating HTTPS connections.");
		}
		return result;
	}

	public static boolean isProtocolUnsafe(String tlsProtocol) {
		// Only an exact, case-sensitive match counts as unsafe.
		return HTTPClientConstants.disallowedTLSVersions.contains(tlsProtocol);
	}
}
