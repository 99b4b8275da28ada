package org.dalvetia.java.client;

/**
 * A relationship of the qualified name relationshipQName from one wiki path to another.
 */
public class Relationship {

	private String sourceWikiPath;
	private String relationshipQName;
	private String targetWikiPath;

	public Relationship(String sourceWikiPath, String relationshipQName, String targetWikiPath){
		this.sourceWikiPath = sourceWikiPath;
		this.relationshipQName = relationshipQName;
		this.targetWikiPath = targetWikiPath;
	}

	public String getSourceWikiPath() {
		return sourceWikiPath;
	}

	public String getRelationshipQName() {
		return relationshipQName;
	}

	public String getTargetWikiPath() {
		return targetWikiPath;
	}
}
