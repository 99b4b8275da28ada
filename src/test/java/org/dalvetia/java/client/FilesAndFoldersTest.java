/*
 * Exercises the client's file and folder calls end to end against the in-process VeloServer that
 * StandInSupport starts before each test, with the client signed in as admin. Each test builds a
 * small tree through the client and reads it back through getCollection (often via list), getFile,
 * exists and isCollection. Most tests end by checking that a conflicting or missing path makes the
 * call throw. Listings come back in name order, because the server keeps each folder's children in
 * a TreeMap, so tests pick children by position.
 */
package org.dalvetia.java.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dalvetia.java.client.exceptions.UnauthorizedException;
import org.junit.Test;

public class FilesAndFoldersTest extends StandInSupport {

	/**
	 * The message the tests expect when a name is already used in the target folder.
	 */
	private static final String TAKEN = "A resource with this name already exists!";

	@Test
	public void signInChecksThePassword() {
		// A fresh home folder lists as empty, which shows the signed-in request got through;
		// connect calls only setBaseUrl and setAuthentication, so the UnauthorizedException for a
		// wrong password must come from one of those.
		assertEquals(Arrays.asList(), list("/users/admin"));
		assertThrows(UnauthorizedException.class, () -> connect("wrong"));
	}

	@Test
	public void requestsGoThroughTheProxy() {
		try {
			VeloJavaClient proxied = new VeloJavaClient();
			// The host name need not resolve: with the proxy set, the request reaches the loopback
			// port, and the server keeps only the path of the absolute URL.
			proxied.setBaseUrl("http://server.example" + BASE_PATH);
			proxied.setProxy("127.0.0.1", String.valueOf(server.getPort()));
			proxied.setAuthentication("admin", "secret");
			proxied.createCollection("/", "viaProxy");
		} finally {
			System.clearProperty("http.proxySet");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertTrue(client.isCollection("/viaProxy"));
	}

	@Test
	public void foldersTakeADefaultOrAGivenMimetype() {
		client.createCollection("/users/admin", "plain");
		client.createCollection("/users/admin", "cmsfile/project", "project");
		List<Resource> children = client.getCollection("/users/admin");
		// Children are listed in name order, so "plain" comes before "project"; a folder made
		// without a mimetype is expected to carry cmsfile/collection.
		assertEquals("/users/admin/plain", children.get(0).getWikiPath());
		assertEquals("cmsfile/collection", children.get(0).getMimetype());
		assertEquals("cmsfile/project", children.get(1).getMimetype());
		// Making the same folder a second time must fail with the name-taken message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> client.createCollection("/users/admin", "plain"));
		assertEquals(TAKEN, e.getMessage());
	}

	@Test
	public void oddNamesGoFromUploadToListingToDownload() throws Exception {
		// Holds a space, '&', '+', '#', '%' and a non-ASCII letter, each of which would change the
		// URL's meaning unless it is escaped.
		String name = "a b&c+d#e%f é.txt";
		client.createCollection("/", "x & y");
		client.upload("/x & y", local(name, "first").getPath());
		// This upload passes a File rather than a path string, so both overloads are covered.
		client.upload("/x & y", local("other.bin", "other"));
		String path = "/x & y/" + name;
		assertEquals(Arrays.asList(path, "/x & y/other.bin"), list("/x & y"));
		assertEquals("first", read(client.getFile(path)));
		// With a folder argument, the file is written into that folder under its own name.
		client.getFile("/x & y/other.bin", temp.getRoot().getPath());
		assertEquals("other", read(new File(temp.getRoot(), "other.bin")));
		assertThrows(RuntimeException.class, () -> client.getFile("/x & y/missing.txt"));
	}

	@Test
	public void uploadingAgainKeepsTheOlderVersion() throws Exception {
		client.upload("/", local("notes.txt", "one"));
		client.upload("/", local("notes.txt", "two"));
		// The plain download gives the newest version's content.
		assertEquals("two", IOUtils.toString(client.getFileAsStream("/notes.txt"), "UTF-8"));
		File folder = temp.newFolder();
		// Label "1.0" is the first upload: the server labels each version "1." followed by the
		// number of earlier versions, so the second upload is "1.1".
		client.getFile("/notes.txt", "1.0", folder.getPath());
		assertEquals("one", read(new File(folder, "notes.txt")));
	}

	@Test
	public void listingCarriesEveryField() throws Exception {
		// Rounded down to whole seconds, because the listing's date text carries no milliseconds.
		long before = System.currentTimeMillis() / 1000 * 1000;
		client.upload("/users/admin", local("r.txt", "12345"));
		client.createCollection("/users/admin", "sub");
		List<Resource> children = client.getCollection("/users/admin");
		Resource file = children.get(0);
		// The listing gives size and revision as text, and gives the link type of a plain file as
		// the text "null".
		assertEquals(Arrays.asList("/users/admin/r.txt", "5", "text/plain", "admin", "1.0", false, "null"), Arrays.asList(
				file.getWikiPath(), file.getSize(), file.getMimetype(), file.getOwner(), file.getRevision(), file.isCollection(), file.getLinkType()));
		long modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(file.getLastModified()).getTime();
		assertTrue(modified >= before && modified <= System.currentTimeMillis());
		Resource folder = children.get(1);
		// A folder lists size "0" and an empty revision, since it has no versions.
		assertEquals(Arrays.asList("0", "", true), Arrays.asList(folder.getSize(), folder.getRevision(), folder.isCollection()));
	}

	@Test
	public void existsAndIsCollectionTellFilesFromFolders() throws Exception {
		client.upload("/users", local("f.txt", "x"));
		// On the server used here, /no_velo/User Documents/f.txt and /users/f.txt name the same
		// node: /no_velo addresses the top of the tree, and /users its User Documents folder.
		assertTrue(client.exists("/no_velo/User Documents/f.txt"));
		assertFalse(client.isCollection("/users/f.txt"));
		assertTrue(client.isCollection("/users/admin"));
		// A missing path answers false from both queries rather than throwing.
		assertFalse(client.exists("/users/nobody"));
		assertFalse(client.isCollection("/users/nobody"));
	}

	@Test
	public void deleteRemovesOneOrSeveral() throws Exception {
		for (String name : new String[] {"a", "b", "c"}) {
			client.createCollection("/", name);
		}
		client.delete("/a");
		// Deletes several paths in one call; null is accepted as the second argument.
		client.delete(new String[] {"/b", "/c"}, null);
		assertEquals(Arrays.asList(), list("/"));
		// Deleting a path that is already gone must throw.
		assertThrows(RuntimeException.class, () -> client.delete("/a"));
	}

	@Test
	public void moveAndRename() throws Exception {
		client.createCollection("/", "to");
		client.upload("/", local("m.txt", "m"));
		client.upload("/to", local("n.txt", "n"));
		client.move("/m.txt", "/to");
		client.rename("/to/m.txt", "moved.txt");
		assertEquals(Arrays.asList("/to/moved.txt", "/to/n.txt"), list("/to"));
		// Renaming onto a name taken in the same folder fails, and so does moving a file into a
		// folder that already holds that name.
		assertEquals(TAKEN, assertThrows(RuntimeException.class, () -> client.rename("/to/n.txt", "moved.txt")).getMessage());
		client.upload("/", local("n.txt", "other"));
		assertEquals(TAKEN, assertThrows(RuntimeException.class, () -> client.move("/n.txt", "/to")).getMessage());
	}

	@Test
	public void copyTakesFilesAndWholeFolders() throws Exception {
		client.createCollection("/", "src");
		client.createCollection("/", "dest");
		client.upload("/src", local("s.txt", "s"));
		// Copies into /dest under the new name renamed.txt; false means an existing file of that
		// name is not replaced.
		client.copyResource("/src/s.txt", "/dest", "renamed.txt", false);
		// Copying a folder copies its whole subtree, so /dest/src/s.txt exists afterwards.
		client.copyResource(new Resource("/src"), new Resource("/dest"), null, false);
		// Both files land in the root under their own names, which gives /s.txt and /renamed.txt.
		client.copyResources(Arrays.asList(new Resource("/src/s.txt"), new Resource("/dest/renamed.txt")), new Resource("/"), null, false);
		assertEquals(Arrays.asList("/dest/renamed.txt", "/dest/src"), list("/dest"));
		assertEquals(Arrays.asList("/dest", "/renamed.txt", "/s.txt", "/src"), list("/"));
		assertEquals("s", read(client.getFile("/dest/src/s.txt")));
		// Without overwrite, a second copy to the same name must fail; with overwrite it replaces
		// the older file, as the "new" content then shows.
		assertEquals(TAKEN, assertThrows(RuntimeException.class, () -> client.copyResource("/src/s.txt", "/dest", "renamed.txt", false)).getMessage());
		client.upload("/", local("s.txt", "new"));
		client.copyResource("/s.txt", "/dest", "renamed.txt", true);
		assertEquals("new", read(client.getFile("/dest/renamed.txt")));
	}

	@Test
	public void setMimetypeShowsInTheListing() throws Exception {
		client.upload("/", local("page.txt", "<p/>"));
		client.setMimetype("/page.txt", "text/html");
		assertEquals("text/html", client.getCollection("/").get(0).getMimetype());
		// setMimetype on a missing path must throw.
		assertThrows(RuntimeException.class, () -> client.setMimetype("/gone.txt", "text/html"));
	}
}
