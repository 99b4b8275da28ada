package org.dalvetia.java.client.ui;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dalvetia.java.client.Path;
import org.dalvetia.java.client.Resource;
import org.dalvetia.java.client.VeloJavaClient;
import org.dalvetia.java.client.VeloProperties;

/**
 * A File whose path is a wiki path on the server, not a local path. The overridden queries answer
 * from the wrapped Resource or from the client, never from the local disk.
 */
public class VeloFile extends File {

    /**
     * Parses the formatted last-modified strings from collection listings into Dates.
     * SimpleDateFormat is not thread-safe, and each VeloFile holds its own instance.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    private VeloJavaClient client;

    private VeloSystemView view;

    private Path wikiPath;

    private Resource resource;

    private static final String NOT_IMPLEMENTED = "Not Implemented";

    public VeloFile(VeloJavaClient client, VeloSystemView view, Resource resource) {
        // File needs a path before the fields are set. The same wiki path string is then kept as a
        // Path for all later lookups.
        super(resource.getWikiPath());

        wikiPath = new Path(resource.getWikiPath());
        this.client = client;
        this.view = view;
        this.resource = resource;
    }

    public Path getWikiPath() {
        return wikiPath;
    }

    /**
     * Get the pathname of this file's parent, or <code>null</code> if this file
     * does not name a parent directory.
     * 
     * @return The pathname of the parent directory, or <code>null</code> if
     *         this pathname does not name a parent
     */
    public String getParent() {
        // A path with no parent gives null. getParentFile then returns null as well.
        if (wikiPath.getParent() == null)
            return null;
        return wikiPath.getParent().toString();

    }

    public boolean isRoot() {
        VeloFile root = view.getRoot();
        // The paths are compared by string form, so equality depends on Path producing the same
        // text for both.
        return wikiPath.toString().equals(root.getWikiPath().toString());
    }

    /**
     * Get the parent of this file as a collection, or <code>null</code> if
     * this file does not name a parent directory. The parent's last-modified
     * time is read from the server.
     * 
     * @return The parent directory, or <code>null</code> if this pathname does
     *         not name a parent
     */
    public File getParentFile() {
        String parentPathStr = getParent();
        if (parentPathStr == null)
            return null;
        Path parentPath = new Path(parentPathStr);

        Resource resource = new Resource(parentPathStr);
        // The size is "0" because a parent is always a collection and length() parses this string.
        resource.setSize("0");
        resource.setCollection(true);

        // Each call costs one server request. A null Date from getProperty throws
        // NullPointerException here.
        Date lastModified = (Date) client.getProperty(getRealWikiPath(parentPath), VeloProperties.PROP_MODIFIED);
        resource.setLastModified(String.valueOf(lastModified.getTime()));
        return new VeloFile(client, view, resource);
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * Returns the wiki path of this file as a string.
     * 
     * @return The string form of the wiki path
     */
    public String getPath() {
        return wikiPath.toString();

    }

    /**
     * Wiki paths are always absolute.
     * 
     * @return always <code>true</code>
     */
    public boolean isAbsolute() {
        return true;
    }

    /**
     * Returns the wiki path of this file; it is already absolute.
     * 
     * @return The same string as {@link #getPath}
     */
    public String getAbsolutePath() {
        return getPath();
    }

    /**
     * Returns this file, since its path is already absolute.
     * 
     * @return this file
     */
    public File getAbsoluteFile() {
        return this;
    }

    /**
     * Returns the wiki path of this file unchanged.
     * 
     * @return The same string as {@link #getPath}
     */
    public String getCanonicalPath() {
        return getPath();
    }

    /**
     * Returns this file.
     * 
     * @return this file
     */
    public File getCanonicalFile() {
        return this;
    }

    /**
     * Always reports the file as readable.
     * 
     * @return always <code>true</code>
     */
    public boolean canRead() {
        return true;
    }

    /**
     * Always reports the file as writable.
     * 
     * @return always <code>true</code>
     */
    public boolean canWrite() {
        return true;
    }

    /**
     * Always reports the file as existing.
     * 
     * @return always <code>true</code>
     */
    public boolean exists() {
        return true;
    }

    /**
     * Tests whether the resource of this file is a collection.
     * 
     * @return <code>true</code> if and only if the resource is a collection
     */
    public boolean isDirectory() {
        return resource.isCollection();
    }

    /**
     * Tests whether this file is not a directory.
     * 
     * @return <code>true</code> if and only if the resource is not a collection
     */
    public boolean isFile() {
        return !isDirectory();
    }

    public boolean isHidden() {
        // A name starting with a dot, such as ".config", counts as hidden.
        if (wikiPath.getFileName().startsWith("."))
            return true;
        return false;
    }

    /**
     * Returns the last-modified time stored in the resource.
     * 
     * @return A <code>long</code> value representing the time the file was last
     *         modified, measured in milliseconds since the epoch (00:00:00 GMT,
     *         January 1, 1970), or <code>0L</code> if the stored value cannot
     *         be parsed
     */
    public long lastModified() {
        try {
            // The stored value must be decimal epoch milliseconds, for example "1000" gives 1000L.
            // Anything else is printed and gives 0.
            return Long.valueOf(resource.getLastModified()).longValue();

        }
        catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        return 0;
    }

    /**
     * Returns the size stored in the resource.
     * 
     * @return The length, in bytes, of the file
     */
    public long length() {
        // There is no fallback here, unlike lastModified: a null or non-numeric size throws
        // NumberFormatException.
        return Long.valueOf(resource.getSize()).longValue();
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public boolean createNewFile() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Deletes the resource denoted by this file on the server.
     * 
     * @return <code>true</code> if and only if the resource is successfully
     *         deleted; <code>false</code> otherwise
     */
    public boolean delete() {
        try {
            // The displayed path is mapped first, so deleting /users acts on the mapped server
            // folder. Any failure is printed and reported as false.
            client.delete(getRealWikiPath(wikiPath));
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public void deleteOnExit() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Returns the paths of the files and directories in the collection denoted
     * by this file.
     * 
     * @return An array of the paths of the files and directories in this
     *         collection
     * 
     * @see #listFiles()
     * @see #listFiles(java.io.FileFilter)
     * @see #listFiles(java.io.FilenameFilter)
     */
    public String[] list() {
        // A null filter accepts every name.
        return list(null);
    }

    /**
     * Returns the paths of the files and directories in the collection denoted
     * by this file whose names satisfy the specified filter. If the given
     * <code>filter</code> is <code>null</code> then all names are accepted.
     * 
     * @param filter
     *            A filename filter
     * 
     * @return An array of the paths of the accepted files and directories
     * 
     * @see #listFiles(java.io.FilenameFilter)
     * @see #listFiles()
     * @see #listFiles(java.io.FileFilter)
     */
    public String[] list(FilenameFilter filter) {
        // The entries are full wiki paths from getAbsolutePath, not the bare names that
        // java.io.File.list returns.
        File[] files = listFiles(filter);
        String[] names = new String[files.length];
        for (int i = 0; i < names.length; i++)
            names[i] = files[i].getAbsolutePath();
        return names;
    }

    /**
     * Returns the files and directories in the collection denoted by this
     * file.
     * 
     * @return An array of the files and directories in this collection
     * 
     * @see java.io.File#list()
     * @see java.io.File#listFiles(java.io.FileFilter)
     * @see java.io.File#listFiles(java.io.FilenameFilter)
     */
    public File[] listFiles() {
        // The cast picks the FilenameFilter overload; a bare null would be ambiguous between the
        // two listFiles methods.
        return listFiles((FilenameFilter) null);
    }

    /**
     * Returns the files and directories in the collection denoted by this file
     * whose names satisfy the specified filter. If the given
     * <code>filter</code> is <code>null</code> then all names are accepted.
     * When listing the root, a virtual <code>/users</code> collection is
     * added.
     * 
     * @param filter
     *            A filename filter
     * 
     * @return An array of the accepted files and directories
     * 
     * @throws RuntimeException
     *             If the collection cannot be read from the server
     * 
     * @see java.io.File#list(java.io.FilenameFilter)
     * @see java.io.File#listFiles()
     * @see java.io.File#listFiles(java.io.FileFilter)
     */
    public File[] listFiles(FilenameFilter filter) {
        try {
            List<Resource> resources = client.getCollection(getRealWikiPath(wikiPath));
            // When listing the root, a virtual /users collection is added to whatever the server
            // returns. Its modified time is read from the folder that getRealWikiPath maps /users
            // to, so the two literals must stay the same.
            if (wikiPath.toString().equals("/")) {
                Resource resource = new Resource("/users");
                resource.setSize("0");
                resource.setCollection(true);

                Date lastModified = (Date) client.getProperty("/no_velo/User Documents", VeloProperties.PROP_MODIFIED);
                resource.setLastModified(String.valueOf(lastModified.getTime()));
                // This adds to the list that getCollection returned, so that list must be
                // modifiable.
                resources.add(resource);
            }
            ArrayList<VeloFile> filtered = new ArrayList<VeloFile>();
            for (Resource resource : resources) {
                Path path = new Path(resource.getWikiPath());
                // Convert a formatted date to milliseconds; values that do not parse are kept
                try {
                    Date lastModified = formatter.parse(resource.getLastModified());
                    resource.setLastModified(String.valueOf(lastModified.getTime()));
                }
                catch (Throwable e) {
                }

                // The filter gets only the last path segment as the name, with this collection as
                // the directory.
                if (filter == null || filter.accept(this, path.getFileName())) {
                    filtered.add(new VeloFile(client, view, resource));
                }
            }
            return toFileArray(filtered);
        }
        catch (Throwable e) {
            // Any client or parse failure, including a null modified Date, is wrapped in an
            // unchecked exception, since File.listFiles declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private File[] toFileArray(List<VeloFile> files) {
        File[] fileArray = new File[files.size()];
        for (int i = 0; i < files.size(); i++) {
            fileArray[i] = files.get(i);
        }
        return fileArray;
    }

    /**
     * Returns the files and directories in the collection denoted by this file
     * that satisfy the specified filter. If the given <code>filter</code> is
     * <code>null</code> then all files are accepted. When listing the root, a
     * virtual <code>/users</code> collection is added.
     * 
     * @param filter
     *            A file filter
     * 
     * @return An array of the accepted files and directories
     * 
     * @throws RuntimeException
     *             If the collection cannot be read from the server
     * 
     * @see java.io.File#list(java.io.FilenameFilter)
     * @see java.io.File#listFiles()
     * @see java.io.File#listFiles(java.io.FileFilter)
     */
    public File[] listFiles(FileFilter filter) {
        try {
            List<Resource> resources = client.getCollection(getRealWikiPath(wikiPath));
            if (wikiPath.toString().equals("/")) {
                Resource resource = new Resource("/users");
                resource.setSize("0");
                resource.setCollection(true);

                Date lastModified = (Date) client.getProperty("/no_velo/User Documents", VeloProperties.PROP_MODIFIED);
                resource.setLastModified(String.valueOf(lastModified.getTime()));
                resources.add(resource);
            }
            ArrayList<VeloFile> filtered = new ArrayList<VeloFile>();
            for (Resource resource : resources) {
                // Convert a formatted date to milliseconds; values that do not parse are kept
                try {
                    Date lastModified = formatter.parse(resource.getLastModified());
                    resource.setLastModified(String.valueOf(lastModified.getTime()));
                }
                catch (Throwable e) {
                }

                VeloFile file = new VeloFile(client, view, resource);
                // A FileFilter gets the whole VeloFile, so it can test isDirectory without another
                // server call.
                if (filter == null || filter.accept(file)) {
                    filtered.add(file);
                }
            }
            return toFileArray(filtered);
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the displayed <code>/users</code> path to the server's user
     * documents folder; other paths are returned unchanged.
     */
    public static String getRealWikiPath(Path displayPath) {
        // Only the exact string is mapped. "/users/docs" is returned unchanged.
        if (displayPath.toString().equals("/users"))
            return "/no_velo/User Documents";
        return displayPath.toString();
    }

    /**
     * Creates the collection named by this file on the server.
     * 
     * @return <code>true</code> if and only if the collection was created;
     *         <code>false</code> otherwise
     */
    public boolean mkdir() {
        try {
            // The parent is mapped and the new name is sent separately. For /users/reports,
            // "reports" is created inside the folder that /users maps to.
            client.createCollection(getRealWikiPath(wikiPath.getParent()), wikiPath.getFileName());
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same as {@link #mkdir()}; missing parent collections are not created.
     * 
     * @return <code>true</code> if and only if the collection was created;
     *         <code>false</code> otherwise
     */
    public boolean mkdirs() {
        return mkdir();
    }

    /**
     * Renames the resource denoted by this file to the file name of
     * <code>dest</code>, which must be a <code>VeloFile</code>.
     * 
     * @param dest
     *            The file whose name becomes the new name
     * 
     * @return <code>true</code> if and only if the renaming succeeded;
     *         <code>false</code> otherwise
     */
    public boolean renameTo(File dest) {
        try {
            // A dest that is not a VeloFile throws ClassCastException, which is caught and gives
            // false. Only the last segment of dest is sent, so the resource keeps its collection
            // and only its name changes.
            VeloFile veloFile = (VeloFile) dest;
            Path newPath = veloFile.getWikiPath();

            client.rename(getRealWikiPath(wikiPath), newPath.getFileName());
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public boolean setLastModified(long time) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public boolean setReadOnly() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public static File[] listRoots() {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public static File createTempFile(String prefix, String suffix, File directory) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Not supported.
     * 
     * @throws RuntimeException always
     */
    public static File createTempFile(String prefix, String suffix) {
        throw new RuntimeException(NOT_IMPLEMENTED);
    }

    /**
     * Returns the file path of this object.
     */
    @Override
    public String toString() {
        return wikiPath.toString();
    }

    /**
     * Compares two VeloFile objects by file path, in reverse lexicographic
     * order.
     * @param otherFile The other file
     * @return the value <code>0</code> if the paths are equal; a value greater
     * than <code>0</code> if this path is lexicographically less than the
     * other path; a value less than <code>0</code> if this path is
     * lexicographically greater; <code>-1</code> if the other file is not a
     * VeloFile.
     */
    @Override
    public int compareTo(File otherFile) {
        if(otherFile instanceof VeloFile) {
            VeloFile vf = (VeloFile) otherFile;
            return vf.getPath().compareTo(getPath());
        }
        return -1;
    }
    
    /**
     * Tests for equality of two VeloFile objects. VeloFile objects are equal
     * if both are VeloFile instances and the paths are exactly the same.
     * @param x The object with which to compare this VeloFile object
     * @return <code>true</code> if, and only if, the given object is a VeloFile
     * object with the same path as this VeloFile object.
     */
    @Override
    public boolean equals(Object x) {
        if(x==null) {
            return false;
        }
        if(x instanceof VeloFile) {
            VeloFile xf = (VeloFile) x;
            return xf.getPath().equals(getPath());
        }
        return false;
    }
    
    /**
     * Returns the hash code of this VeloFile object.
     * @return the hash code of this VeloFile object
     */
    @Override
    public int hashCode() {
        // This uses the same string as equals, so equal files hash alike.
        return getPath().hashCode();
    }
}
