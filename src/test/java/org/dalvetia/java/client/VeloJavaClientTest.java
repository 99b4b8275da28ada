package org.dalvetia.java.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VeloJavaClientTest {

	private final VeloJavaClient client = new VeloJavaClient();

	@Test
	public void fileNameIsTheLastSegment() {
		assertEquals("c.txt", client.getFileName("/a/b/c.txt"));
		assertEquals("b", client.getFileName("/a/b/"));
		assertEquals("plain", client.getFileName("plain"));
	}
}
