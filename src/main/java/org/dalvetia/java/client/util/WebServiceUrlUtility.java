package org.dalvetia.java.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds service URLs. Paths and parameters are escaped as they are appended, so that a space,
 * '&', '+', '#', '%' or a non-ASCII letter reaches the server as given.
 */
public class WebServiceUrlUtility {

	private static final String CHARSET = "UTF-8";

	/**
	 * Appends a path of one or more '/'-separated segments, joined to the URL with one '/'.
	 */
	public static void appendPaths(StringBuilder url, String paths){
		for (String segment : paths.split("/")){
			if (segment.isEmpty()){
				continue;
			}
			if (url.length() == 0 || url.charAt(url.length() - 1) != '/'){
				url.append('/');
			}
			url.append(escape(segment));
		}
	}

	/**
	 * Appends name=value, opening the query with '?' and going on with '&'.
	 */
	public static void appendParameter(StringBuilder url, String name, String value){
		url.append(url.indexOf("?") < 0 ? '?' : '&');
		url.append(escape(name));
		url.append('=');
		url.append(escape(value));
	}

	/**
	 * Returns the URL in its escaped form, as URI(String, true, charset) takes it.
	 */
	public static String encode(StringBuilder url){
		return url.toString();
	}

	private static String escape(String text){
		try {
			// URLEncoder writes a space as '+', which a path does not read as a space.
			return URLEncoder.encode(text, CHARSET).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
