/*
 * Drives VeloSystemView through a Swing JFileChooser against the in-process server, and checks
 * that the chooser's files carry server paths. The view signs in with the same credentials as the
 * shared client, so changes made through either one are seen by the other. The tests walk from the
 * home folder up to the root and look files up by name. They also make folders, and rename, delete
 * and list entries through VeloFile objects.
 */
package org.dalvetia.java.client.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import org.dalvetia.java.client.Resource;
import org.dalvetia.java.client.StandInSupport;
import org.junit.Before;
import org.junit.Test;

public class VeloSystemViewTest extends StandInSupport {

    private VeloSystemView view;
    private JFileChooser chooser;

    @Before
    public void openChooser() throws Exception {
        // Headless mode lets the chooser be built without a display.
        System.setProperty("java.awt.headless", "true");
        view = new VeloSystemView(baseUrl(), "admin", "secret");
        chooser = new JFileChooser(view);
        view.setJFileChooser(chooser);
    }

    private VeloFile file(String wikiPath) {
        // Builds a VeloFile for a path that may not exist yet, using the test's shared client.
        return new VeloFile(client, view, new Resource(wikiPath));
    }

    private static List<String> paths(File[] files) {
        List<String> paths = new ArrayList<String>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    @Test
    public void chooserOpensAtHomeAndWalksUpToTheRoot() throws Exception {
        client.upload("/users/admin", local("a.txt", "12345"));
        client.createCollection("/", "proj");
        File home = chooser.getCurrentDirectory();
        // The chooser opens in the signed-in user's home folder, /users/admin.
        assertEquals("/users/admin", home.getPath());
        assertEquals(Arrays.asList("/users/admin/a.txt"), paths(view.getFiles(home, true)));
        File file = view.getFiles(home, true)[0];
        // length is the byte count of "12345", and lastModified must fall within five seconds of
        // now.
        assertEquals(5, file.length());
        assertTrue(Math.abs(file.lastModified() - System.currentTimeMillis()) < 5000);
        assertFalse(view.isTraversable(file));
        File root = view.getRoots()[0];
        // The root lists only /proj and /users.
        assertEquals(Arrays.asList("/proj", "/users"), paths(root.listFiles()));
        File users = view.getParentDirectory(home);
        // /users lists one home folder per user the server was started with.
        assertEquals(Arrays.asList("/users/admin", "/users/bob"), paths(users.listFiles()));
        assertFalse(view.isRoot(users));
        assertTrue(view.isTraversable(users));
        File top = view.getParentDirectory(users);
        assertEquals("/", top.getPath());
        assertTrue(view.isRoot(top));
        // The root has no parent.
        assertNull(view.getParentDirectory(top));
    }

    @Test
    public void fileObjectsAreFoundByName() throws Exception {
        client.upload("/users/admin", local("b.txt", "b"));
        // A bare name is taken relative to the current folder, /users/admin; an absolute path is
        // used as it stands.
        assertEquals("/users/admin/b.txt", view.createFileObject("b.txt").getPath());
        assertFalse(view.createFileObject("/users/admin/b.txt").isDirectory());
        File absolute = view.createFileObject("/users/admin");
        assertTrue(absolute.isDirectory());
        assertEquals("/users/admin/b.txt", view.createFileObject(absolute, "b.txt").getPath());
        assertEquals("/users", view.createFileObject(view.getRoots()[0], "users").getPath());
        // A name that does not exist yet still yields a file object at that path.
        assertEquals("/users/admin/new.txt", view.createFileObject("new.txt").getPath());
    }

    @Test
    public void newFolderIsMadeOnTheServer() throws Exception {
        File folder = view.createNewFolder(chooser.getCurrentDirectory());
        // The new folder is named NewFolder inside the given folder, and is made on the server.
        assertEquals("/users/admin/NewFolder", folder.getPath());
        assertTrue(client.isCollection("/users/admin/NewFolder"));
        // A null parent must throw IOException.
        assertThrows(IOException.class, () -> view.createNewFolder(null));
    }

    @Test
    public void fileOperationsActOnTheServer() throws Exception {
        client.upload("/users/admin", local("keep.txt", "k"));
        client.upload("/users/admin", local(".hidden", "h"));
        File home = chooser.getCurrentDirectory();
        assertTrue(file("/users/admin/docs").mkdir());
        assertTrue(file("/users/admin/more").mkdirs());
        // mkdir on a folder that already exists gives false.
        assertFalse(file("/users/admin/more").mkdir());
        // Names come back as full paths in name order, which puts the dot file first.
        assertArrayEquals(new String[] {"/users/admin/.hidden", "/users/admin/docs", "/users/admin/keep.txt", "/users/admin/more"}, home.list());
        assertEquals(Arrays.asList("/users/admin/keep.txt"), paths(home.listFiles((dir, name) -> name.endsWith(".txt"))));
        File[] folders = home.listFiles(File::isDirectory);
        assertEquals(Arrays.asList("/users/admin/docs", "/users/admin/more"), paths(folders));
        // The first entry, .hidden, must report hidden; the docs folder must not.
        assertTrue(home.listFiles()[0].isHidden());
        assertFalse(folders[0].isHidden());
        // Renaming onto an existing folder gives false, while renaming onto a free name succeeds.
        assertFalse(folders[0].renameTo(file("/users/admin/more")));
        assertTrue(folders[0].renameTo(file("/users/admin/renamed")));
        assertTrue(folders[1].delete());
        // Deleting a second time gives false because the folder is gone.
        assertFalse(folders[1].delete());
        // The listing now shows docs renamed and more deleted.
        assertEquals(Arrays.asList("/users/admin/.hidden", "/users/admin/keep.txt", "/users/admin/renamed"), paths(home.listFiles()));
    }
}
