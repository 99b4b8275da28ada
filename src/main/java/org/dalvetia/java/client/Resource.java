/*
 * Carries one entry of a folder listing; the one-argument constructor makes a path-only resource,
 * as the tests pass to copyResource and copyResources, leaving every other field null or false.
 */
package org.dalvetia.java.client;

/**
 * A file, folder or link on the server, as getCollection lists it. Size and last modified are
 * kept as the text the server sent.
 */
public class Resource {

	private String wikiPath;
	/**
	 * Kept as text; the tests expect "5" for a five-byte file and "0" for a folder.
	 */
	private String size;
	private String mimetype;
	private String owner;
	private String lastModified;
	/**
	 * The newest version label; the tests expect "1.0" after one upload and "" for a folder, which
	 * has no versions.
	 */
	private String revision;
	private boolean collection;
	/**
	 * The tests expect the text "null" for a plain file, "link" for a link, and "remotelink" or
	 * the given type for a link to a URL.
	 */
	private String linkType;

	public Resource(String wikiPath){
		this.wikiPath = wikiPath;
	}

	public Resource(String wikiPath, String size, String mimetype, String owner, String lastModified, String revision, boolean collection, String linkType){
		this.wikiPath = wikiPath;
		this.size = size;
		this.mimetype = mimetype;
		this.owner = owner;
		this.lastModified = lastModified;
		this.revision = revision;
		this.collection = collection;
		this.linkType = linkType;
	}

	public String getWikiPath() {
		return wikiPath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getMimetype() {
		return mimetype;
	}

	public String getOwner() {
		return owner;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getRevision() {
		return revision;
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public String getLinkType() {
		return linkType;
	}
}
