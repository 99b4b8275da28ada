package org.dalvetia.java.client;

/**
 * Fully qualified names, {namespace}localName, of the properties the server keeps on a resource.
 */
public class VeloProperties {

	/** The last-modified time of a resource; getProperty gives it as a java.util.Date. */
	public static final String PROP_MODIFIED = "{http://www.dalvetia.org/model/content/1.0}modified";
}
