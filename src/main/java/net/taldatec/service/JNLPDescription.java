/*
 * Holds one client's launch settings and renders them as a JNLP XML document whose codebase,
 * title, jar href and main-class come straight from the fields. Only name has a getter, so the
 * other values are used just by print.
 */
package net.taldatec.service;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class JNLPDescription {
	private String name;

	private String codebase;

	private String title;

	private String jar;

	private String mainClass;

	public JNLPDescription(String name, String codebase, String title, String jar, String mainClass) {
		this.name = name;
		this.codebase = codebase;
		this.title = title;
		this.jar = jar;
		this.mainClass = mainClass;
	}

	public String getName() {
		return name;
	}

	public void print(HttpServletResponse response) throws IOException {
		// The JNLP content type lets a browser hand the document to Java Web Start.
		response.setContentType("application/x-java-jnlp-file");
		PrintWriter w = response.getWriter();
		w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.println("<jnlp spec=\"1.0+\" codebase=\"" + codebase + "\">");
		w.println("\t<information>");
		w.println("\t\t<title>" + title + "</title>");
		w.println("\t</information>");
		w.println("\t<resources>");
		// The launcher resolves this href against the codebase above, so jar is a path relative to
		// it.
		w.println("\t\t<jar href=\"" + jar + "\"/>");
		w.println("\t</resources>");
		w.println("\t<application-desc main-class=\"" + mainClass + "\"/>");
		w.println("</jnlp>");
	}
}
