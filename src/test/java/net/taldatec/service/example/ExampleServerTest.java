/*
 * Starts a loopback JDK HTTP server for client files and the example webapp in Tomcat, both on
 * free ports, once for all tests, setting the client.base.url system property to the file server's
 * URL before Tomcat starts. Tests send GET requests to /example/service and check status and body,
 * or reach into the running context and servlet directly. Tomcat, the file server and the base URL
 * are shared, so a test that stops the file server or restarts the context changes what later
 * tests see.
 */
package net.taldatec.service.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;

import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.taldatec.service.HttpObjServlet;

/**
 * Each job through the example webapp, started by ExampleServer in embedded Tomcat, with MariaDB
 * running as .ci/run starts it.
 */
public class ExampleServerTest {
	/**
	 * Fixed content, so the expected hash can be computed here as the Base64 of these bytes'
	 * SHA-256.
	 */
	private static final byte[] JAR = "client jar bytes".getBytes();

	private static HttpServer files;

	private static String baseUrl;

	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port; backlog 0 takes the system default.
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.start();
		baseUrl = "http://localhost:" + files.getAddress().getPort();
		// Set before Tomcat starts; the jnlp and config tests expect this URL as the client's base
		// URL.
		System.setProperty("client.base.url", baseUrl);
		// Port 0 again; get reads the actual port back from the connector.
		tomcat = ExampleServer.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Asserts the status before reading and returns null for any non-200 status; the \A delimiter
	 * makes the whole body one token, and an empty body gives "".
	 */
	private static String get(String query, int status) throws IOException {
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/example/service" + query);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(status, c.getResponseCode());
		if (status != 200) {
			return null;
		}
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Base64 output can hold +, / and =, which are not literal in a query string, so it is
	 * URL-encoded too.
	 */
	private static String base64(String s) throws IOException {
		return URLEncoder.encode(Base64.getEncoder().encodeToString(s.getBytes("UTF-8")), "UTF-8");
	}

	// Sockets on this machine to the file server that are not closed (ESTABLISHED or CLOSE_WAIT).
	private static int openToFiles() throws IOException {
		// The tables list addresses as hex ip:port, so port 8080 becomes ":1F90"; %04X pads to
		// four uppercase digits.
		String port = String.format(":%04X", files.getAddress().getPort());
		int open = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				// Field 2 is the remote address and field 3 the hex state, 01 for ESTABLISHED and
				// 08 for CLOSE_WAIT; the header line matches neither.
				String[] fields = line.trim().split("\\s+");
				if (fields[2].endsWith(port) && fields[3].matches("01|08")) {
					open++;
				}
			}
		}
		return open;
	}

	private static StandardContext context() {
		// Finds the webapp by the context path ExampleServer registered.
		return (StandardContext) tomcat.getHost().findChild("/example");
	}

	private static HttpObjServlet servlet() {
		// The servlet is found by its name, example, and getServlet returns the instance Tomcat is
		// running.
		return (HttpObjServlet) ((Wrapper) context().findChild("example")).getServlet();
	}

	@Test
	public void jnlpNamesJarAndMainClass() throws Exception {
		String jnlp = get("?jnlp=client", 200);
		assertTrue(jnlp, jnlp.contains("codebase=\"" + baseUrl + "\""));
		assertTrue(jnlp, jnlp.contains("<jar href=\"client.jar\"/>"));
		assertTrue(jnlp, jnlp.contains("main-class=\"example.client.Main\""));
	}

	@Test
	public void configNamesBaseUrlAndJar() throws Exception {
		assertEquals("client\n" + baseUrl + "\nclient.jar\n", get("?config=client", 200));
	}

	@Test
	public void unknownNamesAreBadRequests() throws Exception {
		get("?jnlp=other", 400);
		get("?config=other", 400);
	}

	@Test
	public void hashIsRetriedUntilDownloadedThenCached() throws Exception {
		get("?config=client&key=hash", 400);
		// No /client.jar handler exists yet, so the download fails, the hash request is a 400, and
		// no connection may stay open.
		assertEquals(0, openToFiles());
		files.createContext("/client.jar", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, JAR.length);
				exchange.getResponseBody().write(JAR);
				exchange.close();
			}
		});
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(JAR));
		// Once the jar is served, the hash is the Base64 SHA-256 of its bytes.
		assertEquals(hash, get("?config=client&key=hash", 200));
		assertEquals(0, openToFiles());
		files.stop(0);
		// With the file server stopped, the same hash coming back shows it was kept after the
		// first download.
		assertEquals(hash, get("?config=client&key=hash", 200));
	}

	@Test
	public void xmlRequestAnswersRootElementAndIgnoresBadXml() throws Exception {
		assertEquals("order", get("?func=xml&xml=" + base64("<order id=\"1\"><item/></order>"), 200));
		// "<order" is not well-formed, and the expected answer is an empty 200 body rather than an
		// error.
		assertEquals("", get("?func=xml&xml=" + base64("<order"), 200));
	}

	@Test
	public void jsonRequestAnswersDecodedText() throws Exception {
		assertEquals("{\"a\":[1,2]}", get("?func=json&json=" + base64("{\"a\":[1,2]}"), 200));
	}

	@Test
	public void plainGetAnswersUseDatabase() throws Exception {
		// Expects the data source to be connected to a database named example.
		assertEquals("example", get("", 200));
	}

	@Test
	public void propertiesFallBackToTheirDefaults() throws Exception {
		// Each pair becomes a String environment entry on the running context, read back through
		// the servlet's property methods.
		String[][] entries = { { "word", "abc" }, { "blank", " " }, { "number", "42" } };
		for (String[] entry : entries) {
			ContextEnvironment environment = new ContextEnvironment();
			environment.setName(entry[0]);
			environment.setType("java.lang.String");
			environment.setValue(entry[1]);
			context().getNamingResources().addEnvironment(environment);
		}
		HttpObjServlet servlet = servlet();
		// bind attaches the context's naming environment to this thread, which is not a request
		// thread; unbind in finally restores the previous class loader.
		ClassLoader old = context().bind(false, null);
		try {
			assertEquals(42, servlet.getIntProperty("number", 7));
			assertEquals(42L, servlet.getLongProperty("number", 7L));
			// Text that is not a number falls back to the default for int and long.
			assertEquals(7, servlet.getIntProperty("word", 7));
			assertEquals(7L, servlet.getLongProperty("word", 7L));
			// With the value "abc" and default true, a result of true shows the default was taken.
			assertTrue(servlet.getBooleanProperty("word", true));
			// getProperty keeps a blank value, while getPropertyNotEmpty treats it as missing.
			assertEquals(" ", servlet.getProperty("blank", "x"));
			assertEquals("x", servlet.getPropertyNotEmpty("blank", "x"));
			assertEquals("x", servlet.getProperty("missing", "x"));
		} finally {
			context().unbind(false, old);
		}
	}

	@Test
	public void logKeepsEveryEntryInOrderAcrossStopAndRestart() throws Exception {
		// The file name follows SimpleLog's pattern for the context example and today's date,
		// relative to the working directory.
		File file = new File("logs/example." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
		get("?jnlp=client", 200);
		for (int i = 0; i < 1000; i++) {
			servlet().log("entry " + i);
		}
		// Stopping the context must write every queued entry before the file is read.
		context().stop();
		String before = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(before.contains("\tREQUEST "));
		int at = 0;
		for (int i = 0; i < 1000; i++) {
			// Each search starts from the previous match, so the thousand entries must appear in
			// order.
			at = before.indexOf("\tentry " + i + "\n", at);
			assertTrue("entry " + i, at >= 0);
		}
		context().start();
		servlet().log("restarted");
		context().stop();
		context().start();
		String after = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The restart appends to the same day's file, so the new text must begin with everything
		// read before and end with the new entry.
		assertTrue(after.startsWith(before) && after.endsWith("\trestarted\n"));
	}
}
