/*
 * Holds what getVersions reports for each stored version of a file; the tests expect one entry per
 * upload, oldest first, so entry 0 holds the first upload's content.
 */
package org.dalvetia.java.client;

import java.util.Date;

/**
 * One version of the file at wikiPath; getFile(wikiPath, versionLabel, folder) fetches it.
 */
public class Version {

	private String wikiPath;
	private String versionLabel;
	private String creator;
	private Date creationDate;

	public Version(String wikiPath, String versionLabel, String creator, Date creationDate){
		this.wikiPath = wikiPath;
		this.versionLabel = versionLabel;
		this.creator = creator;
		this.creationDate = creationDate;
	}

	public String getWikiPath() {
		return wikiPath;
	}

	public String getVersionLabel() {
		return versionLabel;
	}

	public String getCreator() {
		return creator;
	}

	public Date getCreationDate() {
		return creationDate;
	}
}
