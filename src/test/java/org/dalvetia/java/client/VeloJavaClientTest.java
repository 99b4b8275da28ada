/*
 * Checks client methods that need no server: the file name taken from a wiki path, the display
 * path for each of the three path kinds, and how getProperty reads the values that getProperties
 * returns.
 */
package org.dalvetia.java.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VeloJavaClientTest {

	private final VeloJavaClient client = new VeloJavaClient();

	@Test
	public void fileNameIsTheLastSegment() {
		assertEquals("c.txt", client.getFileName("/a/b/c.txt"));
		assertEquals("b", client.getFileName("/a/b/"));
		assertEquals("plain", client.getFileName("plain"));
	}

	@Test
	public void displayPathsFollowTheThreePrefixes() {
		assertEquals("/User Documents/admin/docs/", client.getAlfrescoDisplayPath("/users/admin/docs"));
		// An upper-case user name is expected to come out lower-case in the display path.
		assertEquals("/User Documents/admin/docs/", client.getAlfrescoDisplayPath("/users/Admin/docs"));
		assertEquals("x/y/", client.getAlfrescoDisplayPath("/no_velo/x/y"));
		assertEquals("/Velo/proj/a/", client.getAlfrescoDisplayPath("/proj/a/"));
	}

	@Test
	public void theStringNullReadsAsNoValue() {
		// Overrides getProperties so that getProperty can be tested without a server; the value
		// "null" must read as null, just as a missing key does.
		VeloJavaClient answering = new VeloJavaClient() {
			@Override
			public Map<String, Object> getProperties(String contextPath, String... propertiesToGet) {
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("removed", "null");
				properties.put("kept", "text");
				return properties;
			}
		};
		assertNull(answering.getProperty("/p", "removed"));
		assertNull(answering.getProperty("/p", "unset"));
		assertEquals("text", answering.getProperty("/p", "kept"));
	}
}
