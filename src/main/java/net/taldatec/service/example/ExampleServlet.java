/*
 * Configures the example service on top of HttpObjServlet. init registers a JNLP and a config
 * description, both named client, built from the client-base-url, client-jar and client-main-class
 * properties. XML requests are answered with the root element's name and JSON requests with their
 * text unchanged. A plain GET queries the configured data source for the name of its current
 * database.
 */
package net.taldatec.service.example;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taldatec.service.ConfigDescription;
import net.taldatec.service.HttpObjServlet;
import net.taldatec.service.JNLPDescription;
import net.taldatec.transaction.XMLData;

/**
 * The example subclass: registers the client's descriptions from the context's environment and
 * answers the hooks.
 */
public class ExampleServlet extends HttpObjServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		super.init();
		String baseUrl = getProperty("client-base-url");
		String jar = getProperty("client-jar");
		addJNLPDescription(new JNLPDescription("client", baseUrl, "client", jar, getProperty("client-main-class")));
		addConfigDescription(new ConfigDescription("client", baseUrl, jar));
	}

	@Override
	protected void processXMLRequest(HttpServletRequest request, XMLData xmlRequest, HttpServletResponse response) throws IOException {
		response.getWriter().print(xmlRequest.getDocument().getDocumentElement().getNodeName());
	}

	@Override
	protected void processJSONRequest(HttpServletRequest request, String json, HttpServletResponse response) throws IOException {
		response.getWriter().print(json);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try {
			// The data source name falls back to example when the data-source property is empty or
			// blank.
			c = getConnection(getPropertyNotEmpty("data-source", "example"));
			s = c.createStatement();
			r = s.executeQuery("SELECT DATABASE()");
			// SELECT DATABASE() returns one row, so a single next moves onto it.
			r.next();
			response.getWriter().print(r.getString(1));
		} catch (Exception ex) {
			log("doGet", ex);
			// Any failure, from connecting to reading the row, is logged and answered with a 500.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Closed in reverse order of opening, in finally so a failed query still releases the
			// connection.
			close(r);
			close(s);
			closeConnection(c);
		}
	}
}
