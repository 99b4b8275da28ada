/*
 * Each test runs against its own server, started before it and stopped after it on a free port, so
 * no tree state carries over between tests. The helpers turn getCollection into a list of paths,
 * and write or read UTF-8 files in JUnit's temporary folder, which is removed after each test.
 */
package org.dalvetia.java.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import velostub.VeloServer;

/**
 * Starts the server stand-in in-process for each test, with the users admin and bob, and a client
 * signed in as admin.
 */
public abstract class StandInSupport {

	protected static final String BASE_PATH = "/velo";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected VeloServer server;
	protected VeloJavaClient client;

	@Before
	public void startServer() throws IOException {
		Map<String, String> users = new LinkedHashMap<String, String>();
		users.put("admin", "secret");
		users.put("bob", "pw");
		// Port 0 takes a free port; true turns the wiki setting on, which
		// wikiEnabledAnswersTheSetting relies on.
		server = VeloServer.start(0, BASE_PATH, true, users);
		client = connect("secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected VeloJavaClient connect(String password) {
		VeloJavaClient client = new VeloJavaClient();
		client.setBaseUrl(baseUrl() + "/");
		client.setAuthentication("admin", password);
		return client;
	}

	protected String baseUrl() {
		return "http://127.0.0.1:" + server.getPort() + BASE_PATH;
	}

	protected List<String> list(String wikiPath) {
		List<String> paths = new ArrayList<String>();
		for (Resource resource : client.getCollection(wikiPath)) {
			paths.add(resource.getWikiPath());
		}
		return paths;
	}

	/**
	 * Writing a name that already exists overwrites the file, which the tests use to upload new
	 * content under an old name.
	 */
	protected File local(String name, String text) throws IOException {
		File file = new File(temp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
