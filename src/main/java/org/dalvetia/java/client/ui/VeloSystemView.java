package org.dalvetia.java.client.ui;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.httpclient.URIException;
import org.dalvetia.java.client.Path;
import org.dalvetia.java.client.Resource;
import org.dalvetia.java.client.VeloJavaClient;
import org.dalvetia.java.client.VeloProperties;

/**
 * FileSystemView for the Velo protocol, using swing JFileChooser component.
 * To use this FileSystemView, define it as follows:
 
 * <code>   
   VeloSystemView view = new VeloSystemView(serverUrl, username, password);
   JFileChooser fc = new JFileChooser(view);
   view.setJFileChooser(fc);
   int returnVal = fc.showOpenDialog(null);
   </code>
 */
public class VeloSystemView extends FileSystemView {

    private VeloJavaClient client;

    private VeloFile root;

    private String username;

    private JFileChooser jfc;

    private static final String newFolderString = UIManager.getString("FileChooser.other.newFolder");

    /**
     * Constructor
     * @param serverUrl URL of the Velo server
     * @param username
     * @param password
     * @throws Exception
     */
    public VeloSystemView(String serverUrl, String username, String password) throws Exception {
    	// This sets the look and feel for the whole application before any chooser is built, and
    	// it throws if that look and feel cannot be loaded.
    	UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        client = new VeloJavaClient();
        client.setBaseUrl(serverUrl);
        client.setAuthentication(username, password);
        this.username = username;
        Resource resource = new Resource("/");
        resource.setSize("0");
        resource.setCollection(true);
        // The first server request happens in the constructor, so connection or login failures
        // surface here.
        Date lastModified = (Date) client.getProperty("/", VeloProperties.PROP_MODIFIED);
        resource.setLastModified(String.valueOf(lastModified.getTime()));

        // The root VeloFile needs this view, so it is built after the client is set up.
        root = new VeloFile(client, this, resource);

    }

    /**
     * Sets the JFileChooser that uses this FileSystemView. This must be set by
     * caller. 
     * <code> JFileChooser jfc = new JFileChooser(view); view.setJFileChooser(jfc); </code>
     * @param jfc
     */
    public void setJFileChooser(JFileChooser jfc) {
        this.jfc = jfc;
    }

    /**
     * return the virtual root for this connection.
     */
    public VeloFile getRoot() {
        return root;
    }

    /**
     * Is <code>f</code> the root directory of the system? Used by the
     * default directory chooser to determine if a "go up one level" button
     * should be enabled.
     * 
     * @param f
     * @return true if <code>f</code> is the root
     */
    public boolean isRoot(File f) {
        // A File not created by this view throws ClassCastException here.
        VeloFile veloFile = (VeloFile) f;
        return veloFile.isRoot();
    }

    /**
     * Returns the icon for a <code>File</code> in the host operating system. For example, on a Windows
     * host, generic folder and document icons would be returned. On a UNIX
     * host, the folder icon would be returned, but the file icon would only be
     * returned if the file denoted a special-file type, such as a named pipe
     * or character device.
     * @param f A File object
     * @return Icon decided by the host OS
     */
    @Override
    public Icon getSystemIcon(File f) {
        return super.getSystemIcon(f);
    }

    /**
     * Is <code>file</code> contained in the directory <code>folder</code>.
     * 
     * @param folder
     * @param file
     * @return is <code>file</code> contained in the directory <code>folder</code>.
     */
    @Override
    public boolean isParent(File folder, File file) {
        return super.isParent(folder, file);
    }

    /**
     * Return a file in <code>parent</code> directory with the name
     * <code>fileName</code>.
     * 
     * @param parent
     * @param fileName
     */
    @Override
    public File getChild(File parent, String fileName) {
        return super.getChild(parent, fileName);
    }

    /**
     * Returns a File object constructed from the given path string. Relative
     * paths are resolved against the chooser's current directory.
     */
    @Override
    public File createFileObject(String pathStr) {
        Path path;

        // A path without a leading "/" is relative to the chooser's current directory. This needs
        // setJFileChooser to have been called, or jfc is null and this throws
        // NullPointerException.
        if (!pathStr.startsWith("/")) {
            VeloFile currentDir = (VeloFile) jfc.getCurrentDirectory();
            path = currentDir.getWikiPath().append(pathStr);
        }
        else {
            path = new Path(pathStr);
        }

        Resource resource = new Resource(path.toString());
        resource.setSize("0");
        String realWikiPath = VeloFile.getRealWikiPath(path);
        // The server tells whether the path names a collection, absolute or relative.
        resource.setCollection(client.isCollection(realWikiPath));

        // A name that is not on the server yet, as typed in a save dialog, gets no modified time.
        if (client.exists(realWikiPath)) {
            Date lastModified = (Date) client.getProperty(realWikiPath, VeloProperties.PROP_MODIFIED);
            resource.setLastModified(String.valueOf(lastModified.getTime()));
        }
        return new VeloFile(client, this, resource);
    }

    /**
     * Returns a File object constructed from the directory and file name.
     */
    @Override
    public File createFileObject(File dir, String filename) {
        String path = "";
        if (dir == null)
            path = filename;
        else
            path = dir.getPath() + "/" + filename;
        return createFileObject(path);
    }

    /**
     * Creates a new folder with a default folder name.
     */
    @Override
    public File createNewFolder(File containingDir) throws IOException {
        try {
            if (containingDir == null) {
                throw new IOException("Containing directory is null:");
            }
            Path parentWikiPath = new Path(containingDir.getPath());
            // The collection is created on the server first, then its modified time is read back
            // for the returned VeloFile.
            client.createCollection(VeloFile.getRealWikiPath(parentWikiPath), "NewFolder");
            Path path = parentWikiPath.append("NewFolder");
            Resource resource = new Resource(path.toString());
            resource.setSize("0");
            resource.setCollection(true);

            Date lastModified = (Date) client.getProperty(VeloFile.getRealWikiPath(path), VeloProperties.PROP_MODIFIED);
            resource.setLastModified(String.valueOf(lastModified.getTime()));
            return new VeloFile(client, this, resource);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable e) {
            System.err.println(e.toString());
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Returns the single virtual root of this connection.
     */
    @Override
    public File[] getRoots() {
        try {
            return new VeloFile[]{root};

        }
        catch (Exception e) {
            System.err.println(e.toString());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns whether a file is traversable.
     * @param f A File object
     * @return true if <code>f</code> is traversable
     */
    @Override
    public Boolean isTraversable(File f) {
        try {
            // The root counts as traversable whatever its resource reports.
            if (isRoot(f))
                return Boolean.TRUE;
            return f.isDirectory() ? Boolean.TRUE : Boolean.FALSE;
        }
        catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        return Boolean.FALSE;
    }

    /**
     * Name of a file in a human-readable string. Will be unique within a given
     * directory.
     */
    @Override
    public String getSystemDisplayName(File f) {
        try {
            return f.getName();
        }
        catch (Exception e) {
            System.err.println(e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Type description for a file.
     */
    @Override
    public String getSystemTypeDescription(File f) {
        return null;
    }

    /**
     * Is <code>f</code> a file on the underlying filesystem?
     */
    @Override
    public boolean isFileSystem(File f) {
        return true;
    }

    /**
     * Is <code>f</code> hidden file on the underlying filesystem?
     */
    @Override
    public boolean isHiddenFile(File f) {
        return f.isHidden();
    }

    /**
     * Is <code>dir</code> the root of this file system?
     */
    @Override
    public boolean isFileSystemRoot(File dir) {
        return isRoot(dir);
    }

    /**
     * Is <code>dir</code> a "drive" (for example a floppy disk)?
     */
    @Override
    public boolean isDrive(File dir) {
        return false;
    }

    /**
     * Is <code>dir</code> a floppy drive.
     */
    @Override
    public boolean isFloppyDrive(File dir) {
        return false;
    }

    /**
     * Is <code>dir</code> a real (i.e. non-virtual) computer node?
     */
    @Override
    public boolean isComputerNode(File dir) {

        return false;
    }

    /**
     * Returns the file object representing the user's home directory.
     */
    @Override
    public File getHomeDirectory() {
        // The home folder sits under the virtual /users folder. getRealWikiPath maps only "/users"
        // exactly, so this full path is sent as it stands.
        Path path = new Path("/users/" + username);
        Resource resource = new Resource(path.toString());
        resource.setSize("0");
        resource.setCollection(true);
        Date lastModified = (Date) client.getProperty(VeloFile.getRealWikiPath(path), VeloProperties.PROP_MODIFIED);
        resource.setLastModified(String.valueOf(lastModified.getTime()));
        return new VeloFile(client, this, resource);
    }

    /**
     * Returns the file object representing the default directory.
     */
    @Override
    public File getDefaultDirectory() {
        return getHomeDirectory();
    }

    /**
     * Returns an array of all the files.
     */
    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {

        try {
            // useFileHiding is not consulted, so dot-names are listed too. A server failure is
            // printed and gives an empty listing.
            return dir.listFiles();
        }
        catch (Throwable e) {
            System.err.println(e.toString());
            e.printStackTrace();
            return new File[0];
        }

    }

    /**
     * Returns the parent directory of <code>dir</code>.
     */
    @Override
    public File getParentDirectory(File dir) {
        try {
            if (dir == null)
                return null;
            VeloFile veloDir = (VeloFile) dir;
            // getParentFile returns null at a path with no parent.
            return veloDir.getParentFile();
        }
        catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        return null;
    }

	/**
     * Creates a file system root directory File object from the given
     * directory object.
     */
    @Override
    protected File createFileSystemRoot(File f) {
        try {
            // The new root shares the Resource object of f, so changes through one are seen
            // through the other.
            return new FileSystemRoot((VeloFile) f, client, this);

        } catch (Exception e) {
            System.err.println("createFileSystemRoot : " + e.toString());
        }
        return null;
    }


    /**
     * It adds no behaviour of its own and reuses the Resource of the wrapped file.
     */
    static class FileSystemRoot extends VeloFile {

        public FileSystemRoot(VeloFile veloFile, VeloJavaClient client, VeloSystemView view)
                throws URIException, IOException {
            super(client, view, veloFile.getResource());
        }
    }

    public static void main(String[] args) throws Exception {
        try {
            VeloSystemView view = new VeloSystemView("http://server.example/veloAlfresco", "admin", "<password>");
            JFileChooser fc = new JFileChooser(view);
            view.setJFileChooser(fc);

            int returnVal = fc.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                System.out.println("Selected file: " + fc.getSelectedFile());
            }

            // Calling exit also stops the Swing event thread, so the process ends after the
            // dialog.
            System.exit(0);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
