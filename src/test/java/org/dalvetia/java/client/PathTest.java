/*
 * Checks Path's normalising constructor and its parent, name and append results, including the
 * root's null parent and empty name.
 */
package org.dalvetia.java.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PathTest {

	@Test
	public void rootHasNoParentAndAnEmptyName() {
		Path root = new Path("/");
		assertEquals("/", root.toString());
		assertNull(root.getParent());
		assertEquals("", root.getFileName());
		assertEquals("/users", root.append("users").toString());
	}

	@Test
	public void deeperPathsWalkUpToTheRoot() {
		// Doubled and trailing slashes drop out, and append keeps a space inside a segment as it
		// is.
		Path path = new Path("//users/admin/");
		assertEquals("/users/admin", path.toString());
		assertEquals("admin", path.getFileName());
		assertEquals("/users", path.getParent().toString());
		assertEquals("/", path.getParent().getParent().toString());
		assertEquals("/users/admin/a b/c.txt", path.append("a b/c.txt").toString());
		assertEquals("c.txt", path.append("a b/c.txt").getFileName());
	}
}
