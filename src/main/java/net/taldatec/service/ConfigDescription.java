/*
 * Holds a client's name, base URL and jar name, plus a hash set separately, and prints the first
 * three as plain-text lines.
 */
package net.taldatec.service;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class ConfigDescription {
	private String name;

	private String baseUrl;

	private String jar;

	/**
	 * Null until setHash is called; print never writes it.
	 */
	private String hash = null;

	public ConfigDescription(String name, String baseUrl, String jar) {
		this.name = name;
		this.baseUrl = baseUrl;
		this.jar = jar;
	}

	public String getName() {
		return name;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getJar() {
		return jar;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Writes name, base URL and jar in that order, one per line, which is the layout clients of
	 * the config response read.
	 */
	public void print(HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		PrintWriter w = response.getWriter();
		w.println(name);
		w.println(baseUrl);
		w.println(jar);
	}
}
