/*
 * Holds one link to a URL to be made in the folder parentPath, as createRemoteLinks takes a list
 * of them; type, title and description may be null, and the tests expect a null type to be listed
 * as "remotelink".
 */
package org.dalvetia.java.client;

/**
 * A link named linkName in parentPath that points at linkUrl.
 */
public class RemoteLink {

	private String parentPath;
	private String linkName;
	private String linkUrl;
	private String linkType;
	private String linkDescription;
	private String linkTitle;
	/**
	 * Starts false and changes only through setIgnoreWikiSync; the constructor takes no value for
	 * it.
	 */
	private boolean ignoreWikiSync = false;

	public RemoteLink(String parentPath, String linkName, String linkUrl, String linkType, String linkDescription, String linkTitle){
		this.parentPath = parentPath;
		this.linkName = linkName;
		this.linkUrl = linkUrl;
		this.linkType = linkType;
		this.linkDescription = linkDescription;
		this.linkTitle = linkTitle;
	}

	public String getParentPath() {
		return parentPath;
	}

	public String getLinkName() {
		return linkName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getLinkDescription() {
		return linkDescription;
	}

	public String getLinkTitle() {
		return linkTitle;
	}

	public boolean isIgnoreWikiSync() {
		return ignoreWikiSync;
	}

	public void setIgnoreWikiSync(boolean ignoreWikiSync) {
		this.ignoreWikiSync = ignoreWikiSync;
	}
}
