/*
 * A stand-in for the content server that VeloJavaClient talks to, so that the library, its file
 * chooser and its tests can run here. It keeps its whole tree in memory and serves the client's
 * URLs over HTTP with the JDK's own com.sun.net.httpserver. Start it with
 *
 *   java stubs/velostub/VeloServer.java [--port N] [--base PATH] [--wiki] name:password...
 *
 * The client's base URL is then http://127.0.0.1:N followed by PATH.
 */
package velostub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the client's service URLs from an in-memory tree of Node objects under top, holding Velo,
 * User Documents and one folder per configured user. handle reads the body, checks HTTP Basic
 * credentials against users, strips the base path and parses the query, then runs serve under the
 * server's lock; a Failure becomes its status and any other RuntimeException a 500. serve picks
 * the operation by service name and reaches nodes through resolve, which maps wiki paths onto the
 * tree, while wikiPath maps them back. Files keep Versions whose newest is their content, and
 * links made by link read their content through target.
 */
public class VeloServer implements HttpHandler {

	static final String PROP_MODIFIED = "{http://www.dalvetia.org/model/content/1.0}modified";
	static final String FOLDER_MIMETYPE = "cmsfile/collection";
	static final String VELO = "Velo";
	static final String USER_DOCUMENTS = "User Documents";

	private final HttpServer server;
	private final String basePath;
	private final boolean wiki;
	private final Map<String, String> users;
	private final Node top = new Node("", true, FOLDER_MIMETYPE, "system");
	private final List<List<String>> relationships = new ArrayList<List<String>>();

	public static void main(String[] args) throws IOException {
		int port = 8080;
		String basePath = "";
		boolean wiki = false;
		Map<String, String> users = new LinkedHashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--base")) {
				basePath = args[++i];
			} else if (args[i].equals("--wiki")) {
				wiki = true;
			} else {
				int colon = args[i].indexOf(':');
				users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
			}
		}
		VeloServer server = start(port, basePath, wiki, users);
		System.out.println("Serving http://127.0.0.1:" + server.getPort() + basePath + " for " + users.keySet());
	}

	/**
	 * Starts a server on the loopback address; port 0 takes a free one.
	 */
	public static VeloServer start(int port, String basePath, boolean wiki, Map<String, String> users) throws IOException {
		return new VeloServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), basePath, wiki, users);
	}

	private VeloServer(HttpServer server, String basePath, boolean wiki, Map<String, String> users) {
		this.server = server;
		this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
		this.wiki = wiki;
		this.users = users;
		attach(top, new Node(VELO, true, FOLDER_MIMETYPE, "system"));
		Node userDocuments = attach(top, new Node(USER_DOCUMENTS, true, FOLDER_MIMETYPE, "system"));
		for (String user : users.keySet()) {
			attach(userDocuments, new Node(user, true, FOLDER_MIMETYPE, user));
		}
		server.createContext(this.basePath.isEmpty() ? "/" : this.basePath, this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		try {
			// The whole body is read first, so that an answer never cuts a request short.
			byte[] body = readAll(exchange.getRequestBody());
			String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"velo\"");
				throw new Failure(401, "Unauthorized");
			}
			// A request line sent through a proxy carries the absolute URL; only its path counts.
			String path = exchange.getRequestURI().getPath().substring(basePath.length());
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				answer = serve(path, query, body, user);
			}
		} catch (Failure e) {
			status = e.status;
			answer = text(e.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			answer = text(String.valueOf(e));
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		exchange.close();
	}

	private byte[] serve(String path, Map<String, String> query, byte[] body, String user) throws IOException {
		if (path.startsWith("/webdav/")) {
			return text("");
		}
		if (path.equals("/catupload")) {
			bulkUpload(new ByteArrayInputStream(body), user);
			return text("");
		}
		String service = "/service/velo/";
		if (!path.startsWith(service)) {
			throw new Failure(404, "No such service: " + path);
		}
		String name = path.substring(service.length());
		if (name.startsWith("getFile/")) {
			return getFile(find(name.substring("getFile".length())), query.get("version"));
		}
		List<String> lines = lines(body);
		StringBuilder out = new StringBuilder();
		Node node;
		switch (name) {
		case "createFolder":
			attach(find(query.get("parentPath")), new Node(query.get("name"), true, query.get("mimetype"), user));
			break;
		case "upload":
			store(find(query.get("destPath")), query.get("sourcePath"), body, user);
			break;
		case "getCollection":
			for (Node child : find(query.get("wikiPath")).children.values()) {
				out.append(listing(child)).append('\n');
			}
			break;
		case "exists":
			out.append(resolve(query.get("wikiPath")) != null);
			break;
		case "isCollection":
			node = resolve(query.get("wikiPath"));
			out.append(node != null && node.folder);
			break;
		case "advDelete":
			for (Node found : findAll(lines)) {
				found.parent.children.remove(found.name);
			}
			break;
		case "move":
			node = find(query.get("oldPath"));
			Node oldParent = node.parent;
			attach(find(query.get("newParentPath")), node);
			oldParent.children.remove(node.name);
			break;
		case "rename":
			node = find(query.get("wikiPath"));
			String newName = query.get("newName");
			checkFree(node.parent, newName);
			node.parent.children.remove(node.name);
			node.name = newName;
			attach(node.parent, node);
			break;
		case "copyFiles":
			for (String line : lines) {
				String[] fields = line.split("\t");
				Node source = find(fields[0]);
				Node destination = find(fields[1]);
				String copyName = fields.length > 2 ? fields[2] : source.name;
				if (Boolean.parseBoolean(query.get("overwrite"))) {
					destination.children.remove(copyName);
				}
				attach(destination, copy(source, copyName, user));
			}
			break;
		case "setMimetype":
			node = find(query.get("wikiPath"));
			node.mimetype = query.get("mimetype");
			node.modified = System.currentTimeMillis();
			break;
		case "setProperties":
			node = find(query.get("wikiPath"));
			for (String line : lines) {
				String[] fields = line.split("\t");
				if (fields[1].equals("null")) {
					node.properties.remove(fields[0]);
				} else {
					node.properties.put(fields[0], new String[] {fields[1], fields[2]});
				}
			}
			break;
		case "getProperties":
			node = find(query.get("wikiPath"));
			for (String property : query.get("props").split(",")) {
				String[] value = property.equals(PROP_MODIFIED) ? new String[] {String.valueOf(node.modified), Date.class.getName()} : node.properties.get(property);
				if (value != null) {
					out.append(property + "\t" + value[0] + "\t" + value[1] + "\n");
				}
			}
			break;
		case "getVersions":
			for (Version version : find(query.get("wikiPath")).versions) {
				out.append(version.label + "\t" + version.creator + "\t" + version.created + "\n");
			}
			break;
		case "isIdentical":
			out.append(md5(content(find(query.get("wikiPath")))).equals(query.get("hash")));
			break;
		case "wikiEnabled":
			out.append(wiki);
			break;
		case "createLink":
			link(find(query.get("parentPath")), find(query.get("targetPath")), user);
			break;
		case "createVirtualCollection":
			node = find(query.get("parentPath"));
			List<Node> targets = findAll(lines);
			node = attach(node, new Node(query.get("name"), true, FOLDER_MIMETYPE, user));
			for (Node target : targets) {
				link(node, target, user);
			}
			break;
		case "advCreateRemoteLink":
			// parent, name, url, title, description, type, ignoreWikiSync
			for (String line : lines) {
				String[] fields = line.split("\t");
				remoteLink(find(fields[0]), fields[1], fields[5], user, fields[2], fields[3], fields[4]);
			}
			break;
		case "createRemoteLink":
			node = remoteLink(find(query.get("parentPath")), query.get("linkName"), null, user,
					query.get("linkUrl"), query.get("linkTitle"), query.get("linkDescription"));
			if (Boolean.parseBoolean(query.get("hasContent"))) {
				node.content = body;
			}
			break;
		case "createRelationships":
		case "deleteRelationships":
			for (String line : lines) {
				List<String> relationship = Arrays.asList(line.split("\t"));
				relationships.remove(relationship);
				if (name.equals("createRelationships")) {
					find(relationship.get(0));
					find(relationship.get(2));
					relationships.add(relationship);
				}
			}
			break;
		case "getRelationships":
			for (List<String> relationship : relationships) {
				if (relationship.get(0).equals(query.get("wikiPath"))) {
					out.append(String.join("\t", relationship)).append('\n');
				}
			}
			break;
		default:
			throw new Failure(404, "No such service: " + name);
		}
		return text(out.toString());
	}

	private byte[] getFile(Node node, String version) {
		if (version == null) {
			return content(node);
		}
		for (Version candidate : node.versions) {
			if (candidate.label.equals(version)) {
				return candidate.content;
			}
		}
		throw new Failure(404, "No version " + version + " of " + wikiPath(node));
	}

	private static String listing(Node node) {
		String revision = node.versions.isEmpty() ? "" : node.versions.get(node.versions.size() - 1).label;
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(node.modified));
		return wikiPath(node) + "\t" + (node.folder ? 0 : content(node).length) + "\t" + node.mimetype + "\t" + node.owner
				+ "\t" + date + "\t" + revision + "\t" + node.folder + "\t" + node.linkType;
	}

	/**
	 * Stores data as the newest version of the file name in parent, making the file if it is new.
	 */
	private void store(Node parent, String name, byte[] data, String user) {
		Node file = parent.children.get(name);
		if (file == null) {
			file = attach(parent, new Node(name, false, mimetypeOf(name), user));
		} else if (file.folder) {
			throw new Failure(511, wikiPath(file) + " is a folder");
		}
		file.versions.add(new Version("1." + file.versions.size(), user, data));
		file.modified = System.currentTimeMillis();
	}

	private static void link(Node parent, Node target, String user) {
		Node link = attach(parent, new Node(target.name, false, target.mimetype, user));
		link.target = target;
		link.linkType = "link";
	}

	/**
	 * Makes a link to a URL; a null or "null" type, title or description is left out.
	 */
	private static Node remoteLink(Node parent, String name, String type, String user, String url, String title, String description) {
		Node link = attach(parent, new Node(name, false, mimetypeOf(name), user));
		link.linkType = type == null || type.equals("null") ? "remotelink" : type;
		String[][] properties = {{"linkUrl", url}, {"linkTitle", title}, {"linkDescription", description}};
		for (String[] property : properties) {
			if (property[1] != null && !property[1].equals("null")) {
				link.properties.put(property[0], new String[] {property[1], String.class.getName()});
			}
		}
		return link;
	}

	private static Node copy(Node source, String name, String user) {
		Node copy = new Node(name, source.folder, source.mimetype, user);
		copy.versions.addAll(source.versions);
		copy.properties.putAll(source.properties);
		copy.target = source.target;
		copy.linkType = source.linkType;
		copy.content = source.content;
		for (Node child : source.children.values()) {
			attach(copy, copy(child, child.name, user));
		}
		return copy;
	}

	private void bulkUpload(InputStream in, String user) throws IOException {
		String length;
		while ((length = readLength(in)) != null) {
			List<String> segments = segments(new String(readBytes(in, Integer.parseInt(length)), StandardCharsets.UTF_8));
			byte[] data = readBytes(in, Integer.parseInt(readLength(in)));
			Node parent = walk(segments.subList(0, segments.size() - 1));
			if (parent == null) {
				throw new Failure(404, "No such folder: " + segments);
			}
			store(parent, segments.get(segments.size() - 1), data, user);
		}
	}

	/**
	 * Reads the digits before ';', or null at the '!' that ends the frames.
	 */
	private static String readLength(InputStream in) throws IOException {
		int c = in.read();
		if (c == '!') {
			return null;
		}
		StringBuilder digits = new StringBuilder();
		for (; c != ';'; c = in.read()) {
			if (c == -1) {
				throw new Failure(400, "The upload ends inside a frame");
			}
			digits.append((char) c);
		}
		return digits.toString();
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		if (in.read(data, 0, length) < length) {
			throw new Failure(400, "The upload ends inside a frame");
		}
		return data;
	}

	// ---- the tree ----

	static class Node {
		String name;
		Node parent;
		final boolean folder;
		String mimetype;
		final String owner;
		long modified = System.currentTimeMillis();
		final Map<String, Node> children = new TreeMap<String, Node>();
		final List<Version> versions = new ArrayList<Version>();
		final Map<String, String[]> properties = new HashMap<String, String[]>();
		Node target;
		String linkType;
		byte[] content;

		Node(String name, boolean folder, String mimetype, String owner) {
			this.name = name;
			this.folder = folder;
			this.mimetype = mimetype;
			this.owner = owner;
		}
	}

	static class Version {
		final String label;
		final String creator;
		final long created = System.currentTimeMillis();
		final byte[] content;

		Version(String label, String creator, byte[] content) {
			this.label = label;
			this.creator = creator;
			this.content = content;
		}
	}

	private static Node attach(Node parent, Node child) {
		checkFree(parent, child.name);
		child.parent = parent;
		parent.children.put(child.name, child);
		return child;
	}

	private static void checkFree(Node parent, String name) {
		if (!parent.folder) {
			throw new Failure(404, wikiPath(parent) + " is not a folder");
		}
		if (parent.children.containsKey(name)) {
			throw new Failure(511, name + " is taken in " + wikiPath(parent));
		}
	}

	/**
	 * Finds a wiki path: /users/x is User Documents/x, /no_velo/x is x at the top, and anything
	 * else lies under Velo. Gives null where nothing is there.
	 */
	private Node resolve(String wikiPath) {
		String treePath;
		if (wikiPath.equals("/users") || wikiPath.startsWith("/users/")) {
			treePath = USER_DOCUMENTS + wikiPath.substring("/users".length());
		} else if (wikiPath.equals("/no_velo") || wikiPath.startsWith("/no_velo/")) {
			treePath = wikiPath.substring("/no_velo".length());
		} else {
			treePath = VELO + "/" + wikiPath;
		}
		return walk(segments(treePath));
	}

	private Node walk(List<String> segments) {
		Node node = top;
		for (String segment : segments) {
			node = node.children.get(segment);
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	private Node find(String wikiPath) {
		Node node = resolve(wikiPath);
		if (node == null) {
			throw new Failure(404, "No such path: " + wikiPath);
		}
		return node;
	}

	private List<Node> findAll(List<String> wikiPaths) {
		List<Node> nodes = new ArrayList<Node>();
		for (String wikiPath : wikiPaths) {
			nodes.add(find(wikiPath));
		}
		return nodes;
	}

	/**
	 * The wiki form of a node's place: /x under Velo, /users/x under User Documents, else /no_velo/x.
	 */
	private static String wikiPath(Node node) {
		List<String> segments = new ArrayList<String>();
		for (Node n = node; n.parent != null; n = n.parent) {
			segments.add(0, n.name);
		}
		if (segments.isEmpty()) {
			return "/no_velo";
		}
		String first = segments.remove(0);
		String prefix = first.equals(VELO) ? "" : first.equals(USER_DOCUMENTS) ? "/users" : "/no_velo/" + first;
		StringBuilder path = new StringBuilder(prefix);
		for (String segment : segments) {
			path.append('/').append(segment);
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	/**
	 * A file's bytes: its newest version, a link's target, or a remote link's own content.
	 */
	private static byte[] content(Node node) {
		if (node.target != null) {
			return content(node.target);
		}
		if (!node.versions.isEmpty()) {
			return node.versions.get(node.versions.size() - 1).content;
		}
		return node.content == null ? new byte[0] : node.content;
	}

	private static String mimetypeOf(String name) {
		String mimetype = URLConnection.guessContentTypeFromName(name);
		return mimetype == null ? "application/octet-stream" : mimetype;
	}

	/**
	 * MD5 in hex, each byte without zero padding, as the client's createMd5Hash writes it.
	 */
	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(Integer.toHexString(0xFF & b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- requests ----

	static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private String authenticate(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String user = pair.substring(0, Math.max(colon, 0));
		return colon > 0 && pair.substring(colon + 1).equals(users.get(user)) ? user : null;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static List<String> segments(String path) {
		List<String> segments = new ArrayList<String>(Arrays.asList(path.split("/")));
		segments.removeAll(Arrays.asList(""));
		return segments;
	}

	private static List<String> lines(byte[] body) {
		List<String> lines = new ArrayList<String>(Arrays.asList(new String(body, StandardCharsets.UTF_8).split("\n")));
		lines.removeAll(Arrays.asList(""));
		return lines;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
