/*
 * Exercises the property, version, hash, link, relationship and bulk upload calls against the
 * in-process server from StandInSupport. Each test sets up paths with upload or createCollection
 * and makes the calls under test. It reads the results back through getProperties, getVersions,
 * getCollection or getFile, then checks that a missing path makes the call throw. The last test
 * stops the server to force a failed bulk upload, then checks that no PipeThread is left running.
 */
package org.dalvetia.java.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PropertiesLinksAndUploadsTest extends StandInSupport {

	@Test
	public void propertiesComeBackAsTheirTypes() throws Exception {
		client.upload("/", local("p.txt", "p"));
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("s", "text");
		values.put("b", Boolean.TRUE);
		values.put("i", 42);
		values.put("d", 2.5);
		values.put("t", new Date(1000));
		client.setProperties("/p.txt", values);
		client.setProperty("/p.txt", "one", "more");
		values.put("one", "more");
		// Values come back as the Java types they were set with (String, Boolean, Integer, Double,
		// Date); "unset" was never set, so it is left out of the map rather than mapped to null.
		assertEquals(values, client.getProperties("/p.txt", "s", "b", "i", "d", "t", "one", "unset"));
		assertNull(client.getProperty("/p.txt", "unset"));
		// The modified time is kept by the server itself and comes back as a Date.
		assertTrue(client.getProperty("/p.txt", VeloProperties.PROP_MODIFIED) instanceof Date);
		client.removeProperty("/p.txt", "s");
		client.removeProperties("/p.txt", Arrays.asList("b", "i"));
		// Setting null removes the property; of the six names only "t" and "one" are then left,
		// which gives 2.
		client.setProperty("/p.txt", "d", null);
		assertEquals(2, client.getProperties("/p.txt", "s", "b", "i", "d", "t", "one").size());
		assertThrows(RuntimeException.class, () -> client.getProperty("/missing.txt", "s"));
	}

	@Test
	public void versionsKeepEveryUpload() throws Exception {
		client.upload("/", local("v.txt", "old"));
		client.upload("/", local("v.txt", "new"));
		List<Version> versions = client.getVersions("/v.txt");
		// Two uploads of one name give two versions, oldest first, so entry 0 holds "old".
		assertEquals(2, versions.size());
		assertEquals("admin", versions.get(0).getCreator());
		File folder = temp.newFolder();
		client.getFile("/v.txt", versions.get(0).getVersionLabel(), folder.getPath());
		assertEquals("old", read(new File(folder, "v.txt")));
		assertThrows(RuntimeException.class, () -> client.getVersions("/missing.txt"));
	}

	@Test
	public void isIdenticalComparesTheHash() throws Exception {
		// The upload and the hash come from the same local file, so isIdentical must answer true;
		// a file with other content must give false.
		File file = local("h.txt", "same\n");
		client.upload("/", file);
		assertTrue(client.isIdentical("/h.txt", client.getHash(file)));
		assertFalse(client.isIdentical("/h.txt", client.getHash(local("h.txt", "changed"))));
	}

	@Test
	public void wikiEnabledAnswersTheSetting() {
		// StandInSupport starts the server with its wiki flag true, so this answers true.
		assertTrue(client.wikiEnabled());
	}

	@Test
	public void linksPointAtTheirTargets() throws Exception {
		client.upload("/users/admin", local("t.txt", "target"));
		client.createCollection("/", "links");
		// The link takes its target's name, so it appears as t.txt inside /links.
		client.createLink("/links", "/users/admin/t.txt");
		// Without targets the virtual folder stays empty; with targets, it holds one link per
		// target, named after that target and listed in name order.
		client.createVirutalCollection("/", "empty");
		client.createVirutalCollection("/", "virtual", new String[] {"/users/admin/t.txt", "/links"});
		Resource link = client.getCollection("/links").get(0);
		assertEquals(Arrays.asList("/links/t.txt", "link"), Arrays.asList(link.getWikiPath(), link.getLinkType()));
		// Reading a link gives its target's content.
		assertEquals("target", read(client.getFile("/links/t.txt")));
		assertEquals(Arrays.asList(), list("/empty"));
		assertEquals(Arrays.asList("/virtual/links", "/virtual/t.txt"), list("/virtual"));
		assertThrows(RuntimeException.class, () -> client.createLink("/links", "/users/admin/missing.txt"));
	}

	@Test
	public void remoteLinksKeepUrlTitleAndDescription() throws Exception {
		// A type given here shows in the listing; a null type is listed as remotelink, and a null
		// title or description is left unset.
		RemoteLink typed = new RemoteLink("/", "typed", "http://a.example/", "weblink", null, "A");
		RemoteLink plain = new RemoteLink("/", "plain", "http://b.example/", null, "about b", null);
		client.createRemoteLinks(Arrays.asList(typed, plain));
		client.createRemoteLink("/", "single", "http://c.example/", "C", "about c");
		// A link to a URL that also carries content: getFile on it returns the local file's bytes.
		client.createCopyrightedRemoteLink("/", "paper.txt", "http://d.example/", null, null, local("paper.txt", "words"));
		List<Resource> links = client.getCollection("/");
		// Name order puts paper.txt first, so the link types checked below follow that order.
		assertEquals(Arrays.asList("/paper.txt", "/plain", "/single", "/typed"), list("/"));
		assertEquals(Arrays.asList("remotelink", "remotelink", "remotelink", "weblink"),
				Arrays.asList(links.get(0).getLinkType(), links.get(1).getLinkType(), links.get(2).getLinkType(), links.get(3).getLinkType()));
		Map<String, Object> expected = new LinkedHashMap<String, Object>();
		expected.put("linkUrl", "http://c.example/");
		expected.put("linkTitle", "C");
		expected.put("linkDescription", "about c");
		assertEquals(expected, client.getProperties("/single", "linkUrl", "linkTitle", "linkDescription"));
		// The link to b has no title, so only two of the three properties are set.
		assertEquals(2, client.getProperties("/plain", "linkUrl", "linkTitle", "linkDescription").size());
		assertEquals("words", read(client.getFile("/paper.txt")));
		assertThrows(RuntimeException.class, () -> client.createRemoteLink("/missing", "x", "http://e.example/", null, null));
	}

	@Test
	public void relationshipsAreCreatedReadAndDeleted() throws Exception {
		for (String name : new String[] {"a", "b", "c"}) {
			client.createCollection("/", name);
		}
		Relationship ab = new Relationship("/a", "{urn:test}refers", "/b");
		Relationship ac = new Relationship("/a", "{urn:test}refers", "/c");
		// Both relationships share the source /a, so getRelationships("/a") returns two.
		client.createRelationships(Arrays.asList(ab, ac));
		assertEquals(2, client.getRelationships("/a").size());
		// Deletion matches on all three fields, so ab goes and ac stays.
		client.deleteRelationships(Arrays.asList(ab));
		List<Relationship> left = client.getRelationships("/a");
		assertEquals(Arrays.asList("/a", "{urn:test}refers", "/c"),
				Arrays.asList(left.get(0).getSourceWikiPath(), left.get(0).getRelationshipQName(), left.get(0).getTargetWikiPath()));
		assertEquals(1, left.size());
		// A target that does not exist makes the create fail.
		assertThrows(RuntimeException.class, () -> client.createRelationships(Arrays.asList(new Relationship("/a", "{urn:test}refers", "/z"))));
	}

	@Test
	public void bulkUploadStoresEveryFile() throws Exception {
		client.createCollection("/", "proj");
		client.upload("/proj", local("one.txt", "old"));
		Map<File, String> files = new HashMap<File, String>();
		files.put(local("one.txt", "first"), "/proj");
		// The files are keyed by File in a HashMap, so their order in the upload is not fixed;
		// each maps to its destination folder.
		files.put(local("two.bin", "second"), "/users/admin");
		files.put(local("my file (1).txt", "third"), "/proj");
		client.bulkUpload(files);
		// The stored name turns each space and parenthesis of "my file (1).txt" into "--"; one.txt
		// gets a second version rather than a copy.
		assertEquals(Arrays.asList("/proj/my--file--1--.txt", "/proj/one.txt"), list("/proj"));
		assertEquals(Arrays.asList("/users/admin/two.bin"), list("/users/admin"));
		assertEquals("first", read(client.getFile("/proj/one.txt")));
		assertEquals("second", read(client.getFile("/users/admin/two.bin")));
		// The earlier single upload plus the bulk one give two versions.
		assertEquals(2, client.getVersions("/proj/one.txt").size());
		server.stop();
		// A 100000-character file is added after the server has stopped, so this bulk upload must
		// fail.
		files.put(local("big.bin", new String(new char[100000])), "/proj");
		assertThrows(RuntimeException.class, () -> client.bulkUpload(files));
		// Each thread whose class name ends in PipeThread must end within five seconds, so a
		// failed bulk upload leaves none running.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("PipeThread")) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
