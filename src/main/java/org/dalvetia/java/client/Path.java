package org.dalvetia.java.client;

/**
 * An absolute, '/'-separated wiki path. Empty segments are dropped, so "//a/b/" is "/a/b"; the
 * root is "/".
 */
public class Path {

	private final String path;

	public Path(String path){
		StringBuilder normalized = new StringBuilder();
		for (String segment : path.split("/")){
			if (!segment.isEmpty()){
				normalized.append('/').append(segment);
			}
		}
		this.path = normalized.length() == 0 ? "/" : normalized.toString();
	}

	/**
	 * Returns the path without its last segment, or null at the root.
	 */
	public Path getParent(){
		if (path.equals("/")){
			return null;
		}
		return new Path(path.substring(0, path.lastIndexOf('/')));
	}

	/**
	 * Returns the last segment; the root's is "".
	 */
	public String getFileName(){
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns a new path with the relative path added below this one.
	 */
	public Path append(String relativePath){
		return new Path(path + "/" + relativePath);
	}

	@Override
	public String toString(){
		return path;
	}
}
