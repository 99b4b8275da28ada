/*
 * Client for a remote content repository's "velo" web-script service, plus a WebDAV login probe
 * and a bulk upload endpoint, built on Commons HttpClient 3. The remote operations share one
 * pattern: build a URL from the base URL with WebServiceUrlUtility, encode it, send a GET or POST
 * through executeMethod, read any tab-separated text reply line by line, and release the
 * connection in a finally block. The base URL must be set before any remote call. getHttpClient
 * reads the credentials and proxy settings again each time it builds a client. Bulk upload streams
 * a framed byte format through a pipe that a background PipeThread fills, and checked failures are
 * rethrown as RuntimeException.
 */
package org.dalvetia.java.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.dalvetia.java.client.exceptions.UnauthorizedException;
import org.dalvetia.java.client.util.FileUtils;
import org.dalvetia.java.client.util.WebServiceUrlUtility;

public class VeloJavaClient {
	/**
	 * Shared pool behind every HttpClient that getHttpClient creates. It is set up once in the
	 * constructor, so connections are pooled across calls.
	 */
	protected HttpConnectionManager connectionManager;
	protected String username;
	protected String password;
	/**
	 * Base URL with no trailing slash, because setBaseUrl strips one. Every URL builder starts
	 * from it with new StringBuilder, which throws NullPointerException if it was never set.
	 */
	protected String alfrescoBaseUrl;	
	
	/**
	 * Matches each run of characters other than ASCII letters, digits, hyphen, underscore and dot.
	 * PipeThread replaces each run with "--", so "my file (1).txt" becomes "my--file--1--.txt".
	 */
	private static String badFileNameRegex = "[^a-zA-Z0-9\\-_.]+"; 
	private static Pattern badFileNamePattern = Pattern.compile(badFileNameRegex);
	
	public VeloJavaClient(){

		// Pool of at most five connections in total and five per host, with an 8000 ms connect
		// timeout. getHttpClient waits without limit for a free pooled connection, so once five
		// connections are held and not released, the next request blocks indefinitely.
		MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
		cm.getParams().setDefaultMaxConnectionsPerHost(5);
		cm.getParams().setMaxTotalConnections(5);
        cm.getParams().setConnectionTimeout(8000);

		connectionManager = cm;
	}
	
	/**
	 * Strips a single trailing slash because each URL builder appends a segment that starts with
	 * "/". "base/" becomes "base", but "base//" only becomes "base/".
	 */
	public void setBaseUrl(String alfrescoBaseUrl){
		if (alfrescoBaseUrl.endsWith("/")){
			alfrescoBaseUrl = alfrescoBaseUrl.substring(0, alfrescoBaseUrl.length() - 1);
		}		
		
		this.alfrescoBaseUrl = alfrescoBaseUrl;
	}
	
	public String getBaseUrl() {
		return alfrescoBaseUrl;
	}
	
	/**
	 * Sets JVM-wide system properties rather than instance state, so the proxy applies to every
	 * client in the process. getHttpClient reads them back each time it builds a client, and the
	 * port must parse as an integer there.
	 */
	public void setProxy(String proxyHost, String proxyPort){
		System.getProperties().setProperty("http.proxySet", "true");
		System.getProperties().setProperty("http.proxyHost", proxyHost);
		System.getProperties().setProperty("http.proxyPort", proxyPort);
	}
	
	/**
	 * Stores the credentials first, because executeMethod builds its client from these fields,
	 * then probes them with a GET on the WebDAV root. A 401 reply raises UnauthorizedException and
	 * any other status of 400 or above raises a RuntimeException. The fields keep the new values
	 * even when the probe throws.
	 */
	public void setAuthentication(String username, String password) throws UnauthorizedException {
		
		this.username = username;
		this.password = password;
		
		StringBuilder url = getWebdavUrl();
		
		GetMethod getMethod = new GetMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			// The true argument tells HttpClient the string is already escaped, so
			// WebServiceUrlUtility.encode must do all escaping. Every URI built this way below
			// relies on the same rule.
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
		} catch(IOException e){
			// URI parsing errors are URIException, an IOException subclass, so they land here and
			// are rethrown unchecked.
			throw new RuntimeException(e);
		}finally {
			// Returns the connection to the shared pool. Without this release, five calls would
			// exhaust it.
			getMethod.releaseConnection();
		}
		
	}
	
	public void createCollection(String parentWikiPath, String name) {
		createCollection(parentWikiPath, null, name);
	}

	/**
	 * Posts a folder-creation request with all data in the query string and no body. A null
	 * mimetype becomes "cmsfile/collection", which the two-argument overload always relies on.
	 */
	public void createCollection(String parentWikiPath, String mimetype, String name) {
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "createFolder");
		WebServiceUrlUtility.appendParameter(url, "parentPath", parentWikiPath);
		WebServiceUrlUtility.appendParameter(url, "name", name);
		if (mimetype == null){
			mimetype = "cmsfile/collection";
		}
		WebServiceUrlUtility.appendParameter(url, "mimetype", mimetype);
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}		
		
	}
	
	/**
	 * Sends the paths as the request body, one per line, so {"/a", "/b"} becomes "/a\n/b". A null
	 * option becomes "archive", and an empty array sends an empty body.
	 */
	public void delete(String[] wikiPaths, String option){
		if (option == null){
			option = "archive";
		}
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "advDelete");
		WebServiceUrlUtility.appendParameter(url, "option", option);
		
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < wikiPaths.length; ++i){
			if (i > 0){
				content.append("\n");
			}
			content.append(wikiPaths[i]);
		}
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			// Chunked transfer sends the body without a Content-Length header computed in advance.
			postMethod.setContentChunked(true);
			// The body text is encoded with the same charset used for the URI.
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
	}

	/**
	 * Single-path form of delete, always with the "archive" option.
	 */
	public void delete(String wikiPath){
		String[] paths = {wikiPath};
		delete(paths, "archive");
	}

	public void upload(String parentWikiPath, String filePath) {
		upload(parentWikiPath, new File(filePath));
	}

	/**
	 * Only the file's local name goes in the query as sourcePath. The file's bytes are streamed as
	 * the raw chunked body through FileRequestEntity, with no content type given.
	 */
	public void upload(String parentWikiPath, File file) {
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "upload");
		WebServiceUrlUtility.appendParameter(url, "sourcePath", file.getName());
		WebServiceUrlUtility.appendParameter(url, "destPath", parentWikiPath);
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			
	        FileRequestEntity fre = new FileRequestEntity(file, null);
	        postMethod.setRequestEntity(fre);
			
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
		
	}
	
	/**
	 * Downloads through getFile into a fresh temporary directory and opens the result. The caller
	 * owns the returned stream and must close it, and the downloaded file stays on disk.
	 */
	public InputStream getFileAsStream(String wikiPath){

		File file =  getFile(wikiPath);
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
		return is;
		
	}
	
	public File getFile(String wikiPath){
		
		try {
			// createTempFile reserves a unique name, which is then deleted and recreated as a
			// directory. Each download therefore gets its own folder, and same-named files from
			// different calls do not collide.
			File tempDir = File.createTempFile("velo", "download");
			tempDir.delete();
			tempDir.mkdir();
			getFile(wikiPath, null, tempDir.getAbsolutePath());
			
			String fileName = getFileName(wikiPath);
			return new File(tempDir, fileName);
		} catch (Throwable e) {			
			// Catches Throwable, so any failure, including errors from the download, surfaces as a
			// RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Returns the last path segment and ignores one trailing slash, so "/a/b/c.txt/" gives
	 * "c.txt". A path with no slash is returned whole, since lastIndexOf yields -1 and the
	 * substring starts at 0.
	 */
	public String getFileName(String wikiPath) {
		if (wikiPath.endsWith("/")){
			wikiPath = wikiPath.substring(0, wikiPath.length() - 1);
		}
		
		int lastSlash = wikiPath.lastIndexOf('/');
		return wikiPath.substring(lastSlash + 1);
	}

	public void getFile(String wikiPath, String localDownloadFolderPath) {
		getFile(wikiPath, null, localDownloadFolderPath);		
	}
		
	/**
	 * Unlike the other calls, the wiki path goes into the URL path after "getFile" rather than
	 * into a query parameter. A null version leaves out the version parameter.
	 */
	public void getFile(String wikiPath, String version, String localDownloadFolderPath) {
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "getFile");
		WebServiceUrlUtility.appendPaths(url, wikiPath);
		if (version != null){
			WebServiceUrlUtility.appendParameter(url, "version", version);
		}
		
		GetMethod getMethod = new GetMethod();
		File file = null;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
			
			// The body stream belongs to the connection, so it has to be copied out before the
			// finally block releases it.
			InputStream response = getMethod.getResponseBodyAsStream();
			
			String fileName = getFileName(wikiPath);
			File destinationFolder = new File(localDownloadFolderPath);
			// The local file is named after the last segment of the wiki path. FileOutputStream
			// replaces any existing file of that name in the destination folder.
			file = new File(destinationFolder, fileName);
			FileUtils.copy(new BufferedInputStream(response), new BufferedOutputStream(new FileOutputStream(file)));
			
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			getMethod.releaseConnection();
		}
		
	}
	
	/**
	 * Moves the item under a new parent. Both paths travel as query parameters, and the POST has
	 * no body.
	 */
	public void move(String oldWikiPath, String newWikiParentPath){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "move");
		WebServiceUrlUtility.appendParameter(url, "oldPath", oldWikiPath);
		WebServiceUrlUtility.appendParameter(url, "newParentPath", newWikiParentPath);
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
		
	}
	
	/**
	 * Same bodiless POST pattern as move, with the item path and the new name as query parameters.
	 */
	public void rename(String wikiPath, String newName){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "rename");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		WebServiceUrlUtility.appendParameter(url, "newName", newName);
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
		
	}	
	
	public void createVirutalCollection(String parentPath, String name){
		// Creates the virtual collection with no links, which sends an empty body.
		createVirutalCollection(parentPath, name, new String[]{});		
	}
	
	/**
	 * Links are sent one path per line in the body, as in delete. An empty array produces an empty
	 * chunked body.
	 */
	public void createVirutalCollection(String parentPath, String name, String[] pathsToLink){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "createVirtualCollection");
		WebServiceUrlUtility.appendParameter(url, "parentPath", parentPath);
		WebServiceUrlUtility.appendParameter(url, "name", name);
		
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < pathsToLink.length; ++i){
			if (i > 0){
				content.append("\n");
			}
			content.append(pathsToLink[i]);
		}		
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}		
		
	}	
	
	/**
	 * Parses each reply line as three tab-separated fields: source path, relationship name and
	 * target path. A line with fewer fields, an empty line included, throws
	 * ArrayIndexOutOfBoundsException, which is not caught here. An empty reply yields an empty
	 * list.
	 */
	public List<Relationship> getRelationships(String wikiPath){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "getRelationships");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		
		GetMethod getMethod = new GetMethod();
		List<Relationship> relationships = new ArrayList<Relationship>();
		BufferedReader bufferedReader = null;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
		
			// No charset is given, so the reply is decoded with the platform default.
			InputStreamReader reader = new InputStreamReader(getMethod.getResponseBodyAsStream());		
			bufferedReader = new BufferedReader(reader);

			String line;
			while ((line = bufferedReader.readLine()) != null) {

				String[] parts = line.split("\t");
				
				String sourceWikiPath = parts[0];
				String relationshipQName = parts[1];
				String targetWikiPath = parts[2];
				
				Relationship relationship = new Relationship(sourceWikiPath, relationshipQName, targetWikiPath);
				relationships.add(relationship);
			}
						
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Throwable ignore) {
					// Ignore exception on close - we want close as best effort only.
				}
			}
			getMethod.releaseConnection();
		}		
		
		return relationships;
	}	
	
	/**
	 * Writes one line per relationship in the same three-column tab format that getRelationships
	 * reads, so a parsed list can be sent back unchanged. An empty list sends an empty body.
	 */
	public void createRelationships(List<Relationship> relationships){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "createRelationships");
		
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < relationships.size(); ++i){
			if (i > 0){
				content.append("\n");
			}	
			Relationship relationship = relationships.get(i);
			content.append(relationship.getSourceWikiPath());
			content.append("\t");
			content.append(relationship.getRelationshipQName());
			content.append("\t");
			content.append(relationship.getTargetWikiPath());
		}		
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
						
	}
	
	/**
	 * Same body format as createRelationships, posted to the "deleteRelationships" endpoint.
	 */
	public void deleteRelationships(List<Relationship> relationships){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "deleteRelationships");
		
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < relationships.size(); ++i){
			if (i > 0){
				content.append("\n");
			}
			Relationship relationship = relationships.get(i);
			content.append(relationship.getSourceWikiPath());
			content.append("\t");
			content.append(relationship.getRelationshipQName());
			content.append("\t");
			content.append(relationship.getTargetWikiPath());
		}		
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
						
	}

	/**
	 * Wraps both paths in Resource objects and copies a single item. A null newName means
	 * copyResources leaves out the third column.
	 */
	public void copyResource(String fileToCopyWikiPath, String destinationFolderWikiPath, String newName, boolean overwrite){
		Resource resource = new Resource(fileToCopyWikiPath);
		Resource destFolder = new Resource(destinationFolderWikiPath);
		
		copyResource(resource, destFolder, newName, overwrite);
	}
	
	public void copyResource(Resource fileToCopy, Resource destinationFolder, String newName, boolean overwrite){
		List<Resource> filesToCopy = new ArrayList<Resource>();
		filesToCopy.add(fileToCopy);
		
		String[] newNames = new String[1];
		newNames[0] = newName;
		
		copyResources(filesToCopy, destinationFolder, newNames, overwrite);
	}

	/**
	 * Body lines are "source\tdestination", with an optional third tab field for the new name. A
	 * null newNames is replaced by an array of nulls, so every line then has two fields. When
	 * newNames is given, it must be at least as long as filesToCopy, and overwrite is sent as
	 * "true" or "false" in the query.
	 */
	public void copyResources(List<Resource> filesToCopy, Resource destinationFolder, String[] newNames, boolean overwrite){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "copyFiles");
		WebServiceUrlUtility.appendParameter(url, "overwrite", String.valueOf(overwrite));
		
		StringBuilder content = new StringBuilder();
		if(newNames == null){
			newNames = new String[filesToCopy.size()];
		}
		
		for (int i = 0; i < filesToCopy.size(); ++i){
			if (i > 0){
				content.append("\n");
			}	
			Resource resource = filesToCopy.get(i);
			content.append(resource.getWikiPath());
			content.append("\t");
			content.append(destinationFolder.getWikiPath());
			
			if(newNames[i] != null){
				content.append("\t");
				content.append(newNames[i]);
			}
		}		
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
						
	}		
	
	/**
	 * Each link becomes one line of seven tab-separated fields: parent path, name, URL, title,
	 * description, type and the sync flag. A null or empty title, description or type is written
	 * as the literal text "null", so the column count stays fixed.
	 */
	public void createRemoteLinks(List<RemoteLink> remoteLinks){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "advCreateRemoteLink");
		
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < remoteLinks.size(); ++i){
			if (i > 0){
				content.append("\n");
			}
			RemoteLink remoteLink = remoteLinks.get(i);
			content.append(remoteLink.getParentPath());
			content.append("\t");
			content.append(remoteLink.getLinkName());
			content.append("\t");
			content.append(remoteLink.getLinkUrl());
			content.append("\t");
			
			String title = remoteLink.getLinkTitle();
			String description = remoteLink.getLinkDescription();
			String type = remoteLink.getLinkType();
			if(title != null && !title.isEmpty()){
				content.append(title);
			} else {
				content.append("null");
			}
			content.append("\t");
			
			if(description != null && !description.isEmpty()){
				content.append(description);
			} else {
				content.append("null");
			}
			content.append("\t");
			
			if(type != null && !type.isEmpty()){
				content.append(remoteLink.getLinkType());
			} else {
				content.append("null");
			}
			content.append("\t");
			content.append(String.valueOf(remoteLink.isIgnoreWikiSync()));
		}		
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
						
	}
	
	/**
	 * Unlike createRemoteLinks, this describes one link in query parameters and uploads the file
	 * as the chunked body. Title and description are left out when null, while hasContent and
	 * isCopyrighted are always "true".
	 */
	public void createCopyrightedRemoteLink(String parentPath, String linkName, String linkUrl, String linkTitle, String linkDescription, File copyrightedContent){
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "createRemoteLink");
		WebServiceUrlUtility.appendParameter(url, "parentPath", parentPath);
		WebServiceUrlUtility.appendParameter(url, "linkName", linkName);
		WebServiceUrlUtility.appendParameter(url, "linkUrl", linkUrl);
		if(linkTitle != null){
			WebServiceUrlUtility.appendParameter(url, "linkTitle", linkTitle);
		}
		if(linkDescription != null){
			WebServiceUrlUtility.appendParameter(url, "linkDescription", linkDescription);
		}
		WebServiceUrlUtility.appendParameter(url, "hasContent", "true");
		WebServiceUrlUtility.appendParameter(url, "isCopyrighted", "true");
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			
	        FileRequestEntity fre = new FileRequestEntity(copyrightedContent, null);
	        postMethod.setRequestEntity(fre);
			
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}
	}
	
	/**
	 * Builds a single RemoteLink and hands it to createRemoteLinks in a one-element list, so it
	 * uses the same seven-column body format.
	 */
	public void createRemoteLink(String parentPath, String linkName, String linkUrl, String linkTitle, String linkDescription){
		RemoteLink remoteLink = new RemoteLink(parentPath, linkName, linkUrl, "", linkDescription, linkTitle);
		List<RemoteLink> remoteLinks = new ArrayList<RemoteLink>();
		remoteLinks.add(remoteLink);
		createRemoteLinks(remoteLinks);
	}
	
	/**
	 * Bodiless POST that pairs the parent folder with the target path in the query.
	 */
	public void createLink(String parentPath, String targetPath){
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "createLink");
		WebServiceUrlUtility.appendParameter(url, "parentPath", parentPath);
		WebServiceUrlUtility.appendParameter(url, "targetPath", targetPath);
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}	
	}	
	
	/**
	 * Bodiless POST. The mimetype is sent as given, with no default of the kind createCollection
	 * applies.
	 */
	public void setMimetype(String wikiPath, String mimetype) {
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "setMimetype");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		WebServiceUrlUtility.appendParameter(url, "mimetype", mimetype);
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}			
		
	}
		
	/**
	 * Reads the trimmed reply body as a boolean. Boolean.valueOf is true only for "true" in any
	 * letter case, so any other reply, including an empty one, gives false.
	 */
	public boolean exists(String wikiPath){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "exists");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		
		GetMethod getMethod = new GetMethod();
		boolean exists = false;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
			
			String response = getResponseBodyAsString(getMethod).trim();
			exists = Boolean.valueOf(response);
		} catch(Exception e){
			handleException(e);
		}finally {
			getMethod.releaseConnection();
		}		
		
		return exists;
	}

	/**
	 * Rethrows runtime exceptions unchanged and wraps anything else, including Errors, so callers
	 * see only unchecked exceptions. It always throws, so a caller's return after it is reached
	 * only on success.
	 */
	private void handleException(Throwable e) {
		if(e instanceof RuntimeException){
			throw (RuntimeException)e;
		}
		else{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads the whole body into memory and decodes it with the platform default charset.
	 */
	private String getResponseBodyAsString(HttpMethod method) throws Exception{
		InputStream is = method.getResponseBodyAsStream();
		return new String(IOUtils.toByteArray(is));
	}
	
	/**
	 * Sends the path and the given hash as query parameters and parses the reply as exists does.
	 * Any Throwable is rethrown through handleException.
	 */
	public boolean isIdentical(String wikiPath, String hash){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "isIdentical");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		WebServiceUrlUtility.appendParameter(url, "hash", hash);
		
		GetMethod getMethod = new GetMethod();
		boolean isIdentical = false;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
			
			String response = getResponseBodyAsString(getMethod).trim();
			isIdentical = Boolean.valueOf(response);
		} catch(Throwable e){
			handleException(e);
		} finally {
			getMethod.releaseConnection();
		}		
		
		return isIdentical;
	}
	
	/**
	 * Each reply line must split into at least eight tab-separated fields: path, size, mimetype,
	 * owner, last-modified, revision, collection flag and link type. Only the flag is converted,
	 * by Boolean.valueOf, and the rest stay strings. Because split drops trailing empty strings,
	 * the link type must be non-empty on every line.
	 */
	public List<Resource> getCollection(String wikiPath){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "getCollection");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		
		GetMethod getMethod = new GetMethod();
		List<Resource> children = new ArrayList<Resource>();
		BufferedReader bufferedReader = null;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
		
			InputStreamReader reader = new InputStreamReader(getMethod.getResponseBodyAsStream());		
			bufferedReader = new BufferedReader(reader);

			String line;
			while ((line = bufferedReader.readLine()) != null) {

				String[] parts = line.split("\t");
				
				String path = parts[0];
				String size = parts[1];
				String mimetype = parts[2];
				String owner = parts[3];
				String lastModified = parts[4];
				String revision = parts[5];
				boolean collection = Boolean.valueOf(parts[6]);
				String linkType = parts[7];
				
				Resource resource = new Resource(path, size, mimetype, owner, lastModified, revision, collection, linkType);
				children.add(resource);
			}
						
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Throwable ignore) {
					// Ignore exception on close - we want close as best effort only.
				}
			}
			getMethod.releaseConnection();
		}		
		
		return children;
	}
		
	/**
	 * Takes no parameters and parses the reply as exists does.
	 */
	public boolean wikiEnabled(){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "wikiEnabled");
		
		GetMethod getMethod = new GetMethod();
		boolean wikiEnabled = false;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
			
			String response = getResponseBodyAsString(getMethod).trim();
			wikiEnabled = Boolean.valueOf(response);
		} catch(Throwable e){
			handleException(e);
		}finally {
			getMethod.releaseConnection();
		}		
		
		return wikiEnabled;
	}	
	
	/**
	 * Parses the reply as exists does, and rethrows any failure through handleException.
	 */
	public boolean isCollection(String wikiPath){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "isCollection");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", wikiPath);
		
		GetMethod getMethod = new GetMethod();
		boolean isCollection = false;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
			
			String response = getResponseBodyAsString(getMethod).trim();
			isCollection = Boolean.valueOf(response);
		} catch(Throwable e){
			handleException(e);
		}finally {
			getMethod.releaseConnection();
		}		
		
		return isCollection;
	}	
	
	/**
	 * Computes the MD5 digest of the file's bytes and returns it as hex text built by
	 * createMd5Hash. Any failure, including a missing file, becomes a RuntimeException.
	 */
	public String getHash(File file){
		
		String hash = null;
		InputStream input = null;
		try {
			
			input = new BufferedInputStream(new FileInputStream(file));
			 // createMd5Hash closes the stream itself, and the close in finally covers the case
			 // where hashing throws first.
			 hash = createMd5Hash(input);
		} catch (Throwable e) {			
			throw new RuntimeException(e);
		}finally {
			if(input != null) {
				try {
					input.close();
				} catch (Throwable ignore) {
					// Ignore exception on close - we want close as best effort only.
				}
			}			
		}
		
		return hash;
		
	}

	
	/**
	 * Removal is expressed as setting the value to the string "null", which getProperty turns back
	 * into Java null. Removing a property and setting it to the text "null" therefore look the
	 * same.
	 */
	public void removeProperty(String contextPath, String fullyQualifiedName){
			
			Map<String, Object> properties = new HashMap<String, Object>();
			String value = "null";
			properties.put(fullyQualifiedName, value);
			setProperties(contextPath, properties);
	}
	
	/**
	 * Sends the same "null" marker as removeProperty for every name in one request.
	 */
	public void removeProperties(String contextPath, List<String> propNames){
		
		Map<String, Object> properties = new HashMap<String, Object>();
		String value = "null";
		for (String fullyQualifiedName : propNames) {
			properties.put(fullyQualifiedName, value);
		}
		setProperties(contextPath, properties);
	}
	
	/**
	 * A null value is replaced by the "null" marker before sending, which makes this call
	 * equivalent to removeProperty.
	 */
	public void setProperty(String contextPath, String fullyQualifiedName, Object value){
		
		Map<String, Object> properties = new HashMap<String, Object>();
		if (value == null) {
			value = "null";
		}
		properties.put(fullyQualifiedName, value);
		setProperties(contextPath, properties);
		
	}	
	
	/**
	 * Each entry becomes one line "name\tvalue\tclass". Lines follow the map's key iteration, so a
	 * HashMap gives no fixed order, and an empty map sends an empty body.
	 */
	public void setProperties(String contextPath, Map<String, Object> properties){
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "setProperties");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", contextPath);
		
		StringBuilder content = new StringBuilder();
		int i = 0;
		for (String key : properties.keySet()){
			if (i > 0){
				content.append("\n");
			}			
			Object value = properties.get(key);
			if(value == null){
				value = "null";
			}
			
			// toString is the fallback, and the branches below keep the known types in the form
			// getProperties parses back. Integer 5 under key "p" gives "p\t5\tjava.lang.Integer",
			// and a Date at 1000 ms gives the value "1000" with class "java.util.Date".
			String valueStr = value.toString();
			if(value instanceof String){
				valueStr = (String)value;
			}
			else if(value instanceof Boolean){
				valueStr = String.valueOf((Boolean)value);
			}
			else if(value instanceof Integer){
				valueStr = String.valueOf((Integer)value);
			}			
			else if(value instanceof Double){
				valueStr = String.valueOf((Double)value);
			}
			else if(value instanceof Date){
				long epochTime = ((Date)value).getTime();
				valueStr = String.valueOf(epochTime);
			}
			else{
				// Values of any other type are still sent, using their toString text and class
				// name, after this message.
				System.out.println("Unrecognizable property type: " + value.getClass().getName() + " value not interpreted.");
			}
			content.append(key + "\t" + valueStr + "\t" + value.getClass().getName());
			i++;
		}		
		
		PostMethod postMethod = new PostMethod();
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = postMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			postMethod.setURI(uri);
			postMethod.setContentChunked(true);
			StringRequestEntity sre = new StringRequestEntity(content.toString(), null, charset);
			postMethod.setRequestEntity(sre);
			executeMethod(postMethod);
		} catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			postMethod.releaseConnection();
		}			
		
	}
	
	/**
	 * Asks the server for this one property only. The "null" marker written by removeProperty, or
	 * by setProperty with null, comes back as Java null, as does a property absent from the reply.
	 */
	public Object getProperty(String contextPath, String fullyQualifiedName){
		
		Map<String, Object> properties = getProperties(contextPath, fullyQualifiedName);
		Object value = properties.get(fullyQualifiedName);
		if(value != null && value instanceof String && value.equals("null")){
			value = null;
		}
		
		return value;
	}

	/**
	 * Requested names are joined with commas into a single "props" parameter, so ("a", "b") gives
	 * "a,b". With no names, the parameter is an empty string.
	 */
	public Map<String, Object> getProperties(String contextPath, String... propertiesToGet){	
		
		StringBuilder propsString = new StringBuilder();
		for (int i = 0; i < propertiesToGet.length; ++i){
			if (i > 0){
				propsString.append(",");
			}			
			propsString.append(propertiesToGet[i]);
		}
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "getProperties");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", contextPath);
		WebServiceUrlUtility.appendParameter(url, "props", propsString.toString());
		
		GetMethod getMethod = new GetMethod();
		Map<String, Object> properties = new HashMap<String, Object>();
		BufferedReader bufferedReader = null;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
		
			InputStreamReader reader = new InputStreamReader(getMethod.getResponseBodyAsStream());		
			bufferedReader = new BufferedReader(reader);

			String line;
			while ((line = bufferedReader.readLine()) != null) {

				String[] parts = line.split("\t");
				
				String propName = parts[0];
				String valueStr = parts[1];
				String valueClass = parts[2];
				
				// The third column names a Java class, and Class.forName throws for an unknown
				// name, which the catch below wraps. Known types are converted back as the reverse
				// of setProperties, so "p\t1000\tjava.util.Date" becomes a Date of 1000 ms. Other
				// loadable classes keep the raw string.
				Class valueType = Class.forName(valueClass);
				Object value = valueStr;
				if(valueType.equals(String.class)){
					value = valueStr;
				}
				else if(valueType.equals(Boolean.class)){
					value = Boolean.valueOf(valueStr);
				}
				else if(valueType.equals(Integer.class)){
					value = Integer.valueOf(valueStr);
				}
				else if(valueType.equals(Double.class)){
					value = Double.valueOf(valueStr);
				}
				else if(valueType.equals(Date.class)){
					long epochTime = Long.valueOf(valueStr);
					value = new Date(epochTime);
				}
				else {
					System.out.println("Unrecognizable property type: " + valueClass + " value not interpreted.");
				}
								
				properties.put(propName, value);
			}
						
		} catch(Exception e){
			throw new RuntimeException(e);
		}finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Throwable ignore) {
					// Ignore exception on close - we want close as best effort only.
				}
			}
			getMethod.releaseConnection();
		}		
		
		return properties;		
		
	}	
	
	/**
	 * Each reply line holds the version label, the creator and the creation time in epoch
	 * milliseconds. Every Version gets the requested path, not one read from the reply.
	 */
	public List<Version> getVersions(String contextPath) {
		List<Version> versions = new ArrayList<Version>();
		
		StringBuilder url = getVeloWebScriptUrl();
		WebServiceUrlUtility.appendPaths(url, "getVersions");
		WebServiceUrlUtility.appendParameter(url, "wikiPath", contextPath);
		
		GetMethod getMethod = new GetMethod();
		BufferedReader bufferedReader = null;
		try {
			String encodedUrl = WebServiceUrlUtility.encode(url);
			String charset = getMethod.getParams().getUriCharset();
			URI uri = new URI(encodedUrl, true, charset);
			getMethod.setURI(uri);
			executeMethod(getMethod);
		
			InputStreamReader reader = new InputStreamReader(getMethod.getResponseBodyAsStream());		
			bufferedReader = new BufferedReader(reader);

			String line;
			while ((line = bufferedReader.readLine()) != null) {

				String[] parts = line.split("\t");
				
				String versionLabel = parts[0];
				String creator = parts[1];
				String dateStr = parts[2];
				
				// Long.valueOf throws NumberFormatException for a non-numeric field, which the
				// catch below wraps.
				Date creationDate = new Date(Long.valueOf(dateStr)); 
				
				Version version = new Version(contextPath, versionLabel, creator, creationDate);
				
				versions.add(version);
						
			}
						
		} catch(Exception e){
			throw new RuntimeException(e);
		}finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Throwable ignore) {
					// Ignore exception on close - we want close as best effort only.
				}
			}
			getMethod.releaseConnection();
		}		
		
		return versions;
	}
	
	/**
	 * Streams many files in one POST to the bulk upload endpoint. PipeThread writes framed
	 * path-and-content records into a pipe while HttpClient reads the other end as the chunked
	 * request body. The map gives each local file its destination parent path, and the URL goes
	 * straight to the PostMethod constructor without WebServiceUrlUtility encoding.
	 */
	public void bulkUpload(Map<File, String> filesToDestinationParentWikiPath) {
		
		StringBuilder url = getCatBulkUploadUrl();
        PostMethod postMethod = new PostMethod(url.toString());
		PipedInputStream pin = null;
		try {
			
			HttpClient httpClient = getHttpClient();
			// Preemptive authentication sends credentials with the first request. The piped body
			// can be read only once, so a 401 challenge followed by a resend would have no body
			// left to send.
			httpClient.getParams().setBooleanParameter("http.authentication.preemptive", true);
			// Allow at most one retry, and none once the request has been sent
			DefaultHttpMethodRetryHandler handler = new DefaultHttpMethodRetryHandler(1, false);
			httpClient.getParams().setParameter("http.method.retry-handler", handler);            
			
            postMethod.setContentChunked(true);

			// The writer has to run on another thread. Piped streams have a small buffer, so
			// writing all the data on the thread that executes the request would block before
			// HttpClient began reading.
			PipedOutputStream pout = new PipedOutputStream();
			pin = new PipedInputStream(pout);
			
			postMethod.setRequestEntity(new InputStreamRequestEntity(pin));
			
			PipeThread pipeThread = new PipeThread(pout, filesToDestinationParentWikiPath);
			// Started before executeMethod so that data flows into the pipe while HttpClient reads
			// the request body.
			pipeThread.start();
			
            executeMethod(httpClient, postMethod);
        } catch(IOException e){
			throw new RuntimeException(e);
		}finally {
			// Closing the reading end also stops a writer still blocked on a pipe that the failed
			// request no longer reads.
			if(pin != null) {
				try {
					pin.close();
				} catch (Throwable ignore) {
					// Ignore exception on close - we want close as best effort only.
				}
			}
            postMethod.releaseConnection();
        }		
		
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}	
	
	/**
	 * Reads the stream in 64 KiB chunks until read returns -1, feeds each chunk into the digest,
	 * and then closes the stream. Each digest byte is appended through Integer.toHexString of its
	 * unsigned value.
	 */
	protected String createMd5Hash(InputStream input) throws IOException, NoSuchAlgorithmException{
		
        MessageDigest md = MessageDigest.getInstance("MD5");
        
        int bread = 0;
        byte[] buf = new byte[65536];
        do {
            bread = input.read(buf);
            if (bread > 0) {
                md.update(buf, 0, bread);
            }
        } while (bread > -1);
        input.close();
        buf = null;

        byte[] digest = md.digest();

        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for(byte element : digest)
            hexString.append(Integer.toHexString(0xFF & element));

        return hexString.toString();
        
	}	
	
	/**
	 * Builds a fresh client from the current credentials and proxy settings for every request.
	 */
	protected void executeMethod(HttpMethod method) throws UnauthorizedException {
		executeMethod(getHttpClient(), method);
	}

	/**
	 * Runs the request and turns status codes into exceptions. 401 raises UnauthorizedException,
	 * 511 raises a RuntimeException saying the name already exists, and any other status of 400 or
	 * above raises a RuntimeException with the status line and body. Statuses below 400 return
	 * normally and leave the body unread for the caller.
	 */
	protected void executeMethod(HttpClient httpclient,
			HttpMethod method) throws UnauthorizedException {

		try {
			httpclient.executeMethod(method);
			if(method.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
				throw new UnauthorizedException("The user is not authorized to perform this operation.");
			}
			if (method.getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST){
				// 511 is checked before the body is read, so its message carries no reply body.
				if ( method.getStatusCode() == 511){
					throw new RuntimeException("A resource with this name already exists!");
				}
				
				// Reading the error body is best effort. If it fails, the exception still carries
				// the status line with an empty body text.
				String response = "";
				try {
					response = getResponseBodyAsString(method);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				throw new RuntimeException("Error sending content: " + method.getStatusLine().toString() + "\n" + response);
			}
		} catch (HttpException e) {
			throw new RuntimeException("Error sending content.", e);
		} catch (IOException e) {
			throw new RuntimeException("Error sending content.", e);
		}
		
	}
	
	protected HttpClient getHttpClient() {
		
		HttpClient httpclient = new HttpClient(connectionManager);
		// A connection-manager timeout of 0 makes HttpClient wait without limit for a free pooled
		// connection.
		httpclient.getParams().setConnectionManagerTimeout(0);

		// Credentials are added only when a username is set, and AuthScope.ANY offers them to any
		// host, realm and scheme.
		if (username != null) {
			Credentials defaultcreds = new UsernamePasswordCredentials(username, password);
			httpclient.getState().setCredentials(AuthScope.ANY, defaultcreds);
		}

		String proxyHost = System.getProperties().getProperty("http.proxyHost");
		String proxyPort = System.getProperties().getProperty("http.proxyPort");
		if (proxyHost != null && proxyPort != null){
			System.out.println("HttpClient configuring proxy " + proxyHost + ":" + proxyPort);
			// Integer.valueOf throws NumberFormatException if the port property is not numeric.
			httpclient.getHostConfiguration().setProxy(proxyHost, Integer.valueOf(proxyPort));
		}
		
		return httpclient;
	}
	
	/**
	 * Sends a raw stream with the given content type and chunked encoding to a URI string that is
	 * taken as already escaped. URI errors, which are HttpException subclasses, are rethrown
	 * unchecked, while exceptions from executeMethod propagate as they are.
	 */
	protected void executePutPostMethod(InputStream inputStream, String uriStr, EntityEnclosingMethod method, String mimeType) throws UnauthorizedException {

		try {
			System.out.println("Incoming URI string: " + uriStr);
			String charset = method.getParams().getUriCharset();
			URI uri = new URI(uriStr, true, charset);
			System.out.println("Posting to URI: " + uri);
			method.setURI(uri);
			method.setRequestEntity(new InputStreamRequestEntity(
					inputStream, mimeType));
			method.setContentChunked(true);

			executeMethod(method);
		} catch (HttpException e) {
			throw new RuntimeException("Error sending content.", e);
		}
	}
	
	/**
	 * Returns a new builder on each call so callers can append endpoint segments. A base of "base"
	 * gives "base/service/velo".
	 */
	protected StringBuilder getVeloWebScriptUrl(){
		StringBuilder url = new StringBuilder(alfrescoBaseUrl);		 
		url.append("/service/");
		url.append("velo");	
		return url;
	}
	
	/**
	 * A base of "base" gives "base/catupload", the endpoint that bulkUpload posts to.
	 */
	protected StringBuilder getCatBulkUploadUrl(){
		StringBuilder url = new StringBuilder(alfrescoBaseUrl);		 
		url.append("/catupload");
		return url;
	}
	
	/**
	 * A base of "base" gives "base/webdav/", which setAuthentication requests to check the
	 * credentials.
	 */
	protected StringBuilder getWebdavUrl(){
		StringBuilder url = new StringBuilder(alfrescoBaseUrl);
		url.append("/webdav/");
		return url;
	}	
	
	/**
	 * Maps a wiki path to the display path that bulk upload writes into each record. Paths under
	 * "/users/" move under "/User Documents", with "/users/Admin" first lowered to "/users/admin".
	 * Paths under "/no_velo/" lose that text, all others gain a "/Velo" prefix, and the result
	 * always ends with a slash.
	 */
	protected String getAlfrescoDisplayPath(String wikiPath){
		
		String alfrescoPath = wikiPath;
		String userPrefix = "/users/";
		String noVeloPrefix = "/no_velo/";
		if (alfrescoPath.startsWith(userPrefix)){
			String adminFolderName = "/users/Admin";
			if (alfrescoPath.startsWith(adminFolderName)){
				alfrescoPath = alfrescoPath.substring(adminFolderName.length());
				alfrescoPath = "/users/admin" + alfrescoPath;
			}
			// Keeps the slash before the user name. "/users/Admin/docs" becomes
			// "/users/admin/docs", then "/admin/docs", and finally "/User Documents/admin/docs/".
			alfrescoPath = alfrescoPath.substring(userPrefix.length() - 1);
			alfrescoPath = "/User Documents" + alfrescoPath;
		}
		else if (alfrescoPath.startsWith(noVeloPrefix)){
			// replaceAll removes every occurrence of the text, not only the leading one.
			// "/no_velo/x" gives "x", and the slash step below then makes it "x/".
			alfrescoPath = alfrescoPath.replaceAll(noVeloPrefix, "");
		}
		else{			
			alfrescoPath = "/Velo" + alfrescoPath;
		}
		
		// Ensure the path ends with a slash
		if (!alfrescoPath.endsWith("/")){
			alfrescoPath += "/";
		}
		
		return alfrescoPath;
	}
	
	/**
	 * Writer side of the bulk upload pipe. For each file it writes the byte length of the target
	 * path, ";", the path bytes, the file length, ";" and the file bytes, then a single "!" after
	 * the last file. A 12-byte path and a 300-byte file give "12;", the path, "300;" and then 300
	 * bytes.
	 */
	private class PipeThread extends Thread{
		private OutputStream out = null; 
		private Map<File, String> filesToDestinationParentWikiPath;
		public PipeThread(OutputStream out, Map<File, String> filesToDestinationParentWikiPath){
			// The stream is buffered, so the final flush and close are what push the last bytes
			// and signal end of stream to the reader.
			this.out = new BufferedOutputStream(out);
			this.filesToDestinationParentWikiPath = filesToDestinationParentWikiPath;
		}
		@Override
        public void run() {
	        try {
	        	
	    		System.out.println("Piping...");	    		
	    		for (File fileToUpload : this.filesToDestinationParentWikiPath.keySet()){
	    			String wikiDestPath = filesToDestinationParentWikiPath.get(fileToUpload);
	    			
		    		String fileName = fileToUpload.getName();
		    		// For a destination of "/proj", getAlfrescoDisplayPath gives "/Velo/proj/",
		    		// which falls under the renaming rule below.
		    		String displayPath = getAlfrescoDisplayPath(wikiDestPath);
		    		// Only destinations under these two display prefixes get their names rewritten;
		    		// all other names are sent unchanged.
		    		if (displayPath.startsWith("/Velo/") || displayPath.startsWith("/User Documents/")){
		    			// Replace characters outside the allowed file name set
		    			fileName = badFileNamePattern.matcher(fileName).replaceAll("--");
		    		}

		    		String catUploadPath = displayPath + "/" + fileName;
		    		
		    		// getBytes uses the platform default charset, and the length prefix counts
		    		// those bytes rather than characters, so it matches exactly what is written
		    		// next.
		    		byte[] data = catUploadPath.getBytes();
		    		out.write((data.length + ";").getBytes());
		    		out.write(data);
					// The declared length comes from File.length before reading. The reader
					// expects exactly that many content bytes to follow.
					out.write((fileToUpload.length() + ";").getBytes());
					
					int len = -1;
					// The same array is reused as the copy buffer for the file content.
					data = new byte[8096];
					BufferedInputStream fin = new BufferedInputStream(new FileInputStream(fileToUpload));
					try {
						while ((len = fin.read(data)) != -1) {
							out.write(data, 0, len);
						}
					} finally {
						fin.close();
					}
	    		}
	    		
				out.write('!');  // End-of-stream marker
				out.flush();
				// Closing the pipe lets the request body reach end of stream, so executeMethod can
				// finish sending.
				out.close();
				System.out.println("Done");					
				
	        } catch (Throwable ex) {
	        	// Rethrowing here ends only this writer thread, and bulkUpload does not receive
	        	// the exception.
	        	if(ex instanceof RuntimeException){
	        		throw (RuntimeException)ex;
	        	}
	        	else{
	        		throw new RuntimeException(ex);
	        	}
	        }
        }
	}

}
