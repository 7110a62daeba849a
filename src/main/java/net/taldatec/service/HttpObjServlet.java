/*
 * Provides a base servlet that routes each request through four optional handlers before falling
 * back to standard HTTP method dispatch, and that reads its settings and JDBC data sources from
 * the JNDI environment at java:comp/env. The service method tries XML, JSON, JNLP and config
 * handling in that order, and the first one that returns true ends the request. XML and JSON
 * payloads arrive Base64-encoded in a request parameter and are passed to empty hooks that
 * subclasses override. JNLP and config descriptions live in two name-keyed tables that subclasses
 * fill. A log writer created in init and stopped in destroy receives all logging, with standard
 * error as the fallback while it is absent.
 */
package net.taldatec.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.taldatec.logging.ILog;
import net.taldatec.logging.LogWriter;
import net.taldatec.transaction.IPropertySource;
import net.taldatec.transaction.XMLData;
import net.taldatec.util.Utils;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.tomcat.util.codec.binary.Base64;

public class HttpObjServlet extends HttpServlet implements IPropertySource, ILog {
	private static final long serialVersionUID = 1L;

	private LogWriter logWriter;

	/**
	 * Filled by addJNLPDescription; a later description with the same name replaces the earlier
	 * one.
	 */
	private Hashtable<String, JNLPDescription> jnlpDescriptions = new Hashtable<String, JNLPDescription>();

	private Hashtable<String, ConfigDescription> configDescriptions = new Hashtable<String, ConfigDescription>();

	@Override
	public String getProperty(String key, String defaultValue) {
		try {
			InitialContext c = new InitialContext();
			Object o = c.lookup("java:comp/env");
			if (o instanceof Context) {
				Object value = ((Context) o).lookup(key);
				if (value == null) {
					return defaultValue;
				} else {
					return value.toString();
				}
			} else {
				return defaultValue;
			}
		} catch (NamingException ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * Uses the same lookup as getProperty, but a value that is blank after trimming, such as "  ",
	 * also yields defaultValue. A non-blank value is returned untrimmed.
	 */
	public String getPropertyNotEmpty(String key, String defaultValue) {
		try {
			InitialContext c = new InitialContext();
			Object o = c.lookup("java:comp/env");
			if (o instanceof Context) {
				Object value = ((Context) o).lookup(key);
				if (value == null) {
					return defaultValue;
				} else {
					String s = value.toString();
					if (s.trim().isEmpty()) {
						return defaultValue;
					}
					return s;
				}
			} else {
				return defaultValue;
			}
		} catch (NamingException ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	}

	public String getProperty(String key) {
		return getProperty(key, null);
	}

	@Override
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// The default is passed as text, so a missing key gives back "true" or "false". Any other
		// text, like "yes", falls through to defaultValue.
		String s = getProperty(key, defaultValue + "");
		if (s != null) {
			if (s.equalsIgnoreCase("true")) {
				return true;
			}
			if (s.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return defaultValue;
	}

	@Override
	public int getIntProperty(String key, int defaultValue) {
		// A missing key gives null here. Text that does not parse, such as "12a", is swallowed, so
		// defaultValue is returned.
		String s = getProperty(key);
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	@Override
	public long getLongProperty(String key, long defaultValue) {
		// A missing or non-numeric value yields the default, as in the int variant.
		String s = getProperty(key, defaultValue + "");
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The data source is bound under jdbc/ plus the given name. The caller owns the returned
	 * connection and releases it with closeConnection.
	 */
	public Connection getConnection(String dataSourceName) throws SQLException, NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/" + dataSourceName);
		String useDatabase = getProperty("use-database", "").trim();
		Connection c = ds.getConnection();
		if (!Utils.equals(useDatabase, "")) {
			Statement s = null;
			try {
				// The trimmed use-database value is concatenated into the statement text unquoted.
				String sql = "USE " + useDatabase;
				log("getConnection: " + sql);
				s = c.createStatement();
				s.execute(sql);
				return c;
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				// Only the statement is closed here; the connection stays open for the caller.
				close(s);
			}
		}
		return c;
	}

	/**
	 * These null-tolerant close helpers print failures rather than rethrowing them, so they can be
	 * called from finally blocks.
	 */
	public void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void close(ResultSet r) {
		if (r != null) {
			try {
				r.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void close(Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void close(PreparedStatement s) {
		if (s != null) {
			try {
				s.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void addJNLPDescription(JNLPDescription jnlpDescription) {
		jnlpDescriptions.put(jnlpDescription.getName(), jnlpDescription);
	}

	protected void addConfigDescription(ConfigDescription configDescription) {
		configDescriptions.put(configDescription.getName(), configDescription);
	}

	protected JNLPDescription getJNLPDescription(String name) {
		return jnlpDescriptions.get(name);
	}

	protected ConfigDescription getConfigDescription(String name) {
		return configDescriptions.get(name);
	}

	/**
	 * Claims a request only when it carries a jnlp parameter. An unknown name gets 400, and in
	 * both cases true stops further dispatch.
	 */
	protected boolean serviceJNLP(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String jnlp = request.getParameter("jnlp");
		if (jnlp != null) {
			JNLPDescription jnlpDescription = getJNLPDescription(jnlp);
			if (jnlpDescription != null) {
				jnlpDescription.print(response);
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
			return true;
		}
		return false;
	}

	/**
	 * Claims any request with a config parameter. With no key parameter, the description itself is
	 * printed. With key=hash, the Base64 SHA-256 of the description's jar is written. Any other
	 * key writes nothing but still returns true.
	 */
	protected boolean serviceConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String config = request.getParameter("config");
		if (config != null) {
			ConfigDescription configDescription = getConfigDescription(config);
			if (configDescription != null) {
				String key = request.getParameter("key");
				if (key == null) {
					configDescription.print(response);
					return true;
				}
				if (key.equals("hash")) {
					// The hash is computed once, by downloading baseUrl + "/" + jar, and then
					// cached on the description. Later hash requests skip the download.
					if (configDescription.getHash() == null) {
						// The client's connection manager closes the socket when the method releases it.
						HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
						GetMethod method = new GetMethod(configDescription.getBaseUrl() + "/" + configDescription.getJar());
						// With zero retries, a failed fetch is attempted only once.
						method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
								new DefaultHttpMethodRetryHandler(0, false));
						int statusCode = client.executeMethod(method);
						if (statusCode != HttpStatus.SC_OK) {
							// A non-200 reply answers 400 and caches nothing, so the next hash
							// request tries the download again.
							method.releaseConnection();
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							return true;
						} else {
							try {
								configDescription.setHash(calcHash(method.getResponseBodyAsStream()));
							} catch (NoSuchAlgorithmException nsaex) {
								log("jreConfig", nsaex);
								response.sendError(HttpServletResponse.SC_BAD_REQUEST);
								return true;
							} finally {
								// Runs on success and on the algorithm error alike, after the body
								// has been read.
								method.releaseConnection();
							}
						}
					}
					response.getWriter().print(configDescription.getHash());
				}
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the stream in 16 KiB chunks into a SHA-256 digest and returns the 32-byte result as 44
	 * characters of Base64. The stream is closed afterwards even on error, and close failures are
	 * ignored.
	 */
	public String calcHash(InputStream input) throws IOException, NoSuchAlgorithmException {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		try {
			byte[] buffer = new byte[16 * 1024];
			int b;
			// read returns -1 at end of stream, which ends the loop.
			while ((b = input.read(buffer)) > 0) {
				d.update(buffer, 0, b);
			}
			return Base64.encodeBase64String(d.digest());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Hook for subclasses. It is empty here, so an XML request gets no body unless the hook is
	 * overridden.
	 */
	protected void processXMLRequest(HttpServletRequest request, XMLData xmlRequest, HttpServletResponse response) throws IOException {

	}

	/**
	 * Claims the request only when func equals xml. A missing xml parameter, or a parse that
	 * yields null, still returns true without calling the hook. Any Exception or Error, including
	 * one from the hook, is logged and rethrown as an IOException.
	 */
	protected boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String f = request.getParameter("func");
			if (f == null || !f.equals("xml")) {
				return false;
			}
			String s = request.getParameter("xml");
			if (s != null) {
				// The parameter holds Base64 text, which is decoded to raw XML bytes before
				// parsing.
				byte[] decoded = Base64.decodeBase64(s.getBytes("UTF-8"));
				XMLData xmlRequest = XMLData.parse(new ByteArrayInputStream(decoded));
				if (xmlRequest != null) {
					processXMLRequest(request, xmlRequest, response);
				}
			}
			return true;
		} catch (Exception ex) {
			log("xmlReq", ex);
			throw new IOException(ex);
		} catch (Error ex) {
			log("xmlReq", ex);
			throw new IOException(ex);
		}
	}

	/**
	 * Hook for subclasses; it receives the JSON text already decoded from Base64.
	 */
	protected void processJSONRequest(HttpServletRequest request, String json, HttpServletResponse response) throws IOException {

	}

	/**
	 * Claims the request when func equals json. The json parameter is decoded as UTF-8. Unlike the
	 * XML path, exceptions from the hook are not caught here.
	 */
	protected boolean serviceJSONRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("json")) {
			String s = request.getParameter("json");
			log("JSON FUNC " + s);
			if (s != null) {
				byte[] decoded = Base64.decodeBase64(s.getBytes("UTF-8"));
				processJSONRequest(request, new String(decoded, "UTF-8"), response);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The order decides precedence: a request with func=xml is never examined for jnlp or
		// config, and one with jnlp never reaches config handling.
		log("REQUEST " + request.toString());
		if (serviceXMLRequest(request, response)) {
			return;
		}
		if (serviceJSONRequest(request, response)) {
			return;
		}
		if (serviceJNLP(request, response)) {
			return;
		}
		if (serviceConfig(request, response)) {
			return;
		}
		// Nothing claimed the request, so the standard doGet/doPost dispatch runs.
		super.service(request, response);
	}

	@Override
	public void log(String message) {
		// Standard error is used while no log writer exists, that is, before init or after
		// destroy.
		if (logWriter != null) {
			logWriter.log(message);
		} else {
			System.err.println(message + "");
		}
	}

	@Override
	public void log(Throwable throwable) {
		// Without a writer, the stack trace goes to standard error, and a null throwable is
		// ignored.
		if (logWriter != null) {
			logWriter.log(throwable);
		} else {
			if (throwable != null) {
				throwable.printStackTrace();
			}
		}
	}

	@Override
	public void log(String message, Throwable throwable) {
		if (logWriter != null) {
			logWriter.log(message, throwable);
		} else {
			// Without a log writer the message goes to stderr, then the stack trace.
			System.err.println(message + "");
			if (throwable != null) {
				throwable.printStackTrace();
			}
		}
	}

	@Override
	public void init() throws ServletException {
		// The context path minus its leading slash names the log writer, so /shop gives shop. The
		// root context's empty path is kept as it is.
		String container = getServletContext().getContextPath();
		if (container != null && container.length() > 1) {
			container = container.substring(1);
		}
		logWriter = new LogWriter(container);
		logWriter.start();
		super.init();
	}

	@Override
	public void destroy() {
		// Asks the writer to shut down, then polls every 100 ms until it is no longer alive.
		// Interrupts are printed and the wait continues. Clearing the field afterwards sends any
		// later log calls to standard error.
		if (logWriter != null) {
			logWriter.shutdown();
			while (logWriter.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException iex) {
					iex.printStackTrace();
				}
			}
			logWriter = null;
		}
		super.destroy();
	}

}
