package net.taldatec.service.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the example webapp in embedded Tomcat at /example, on the port of -Dport (8080).
 */
public class ExampleServer {
	/**
	 * Port 0 picks a free port; read it back from the connector's local port.
	 */
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// Tomcat's work and temp files go under target/tomcat in the working directory.
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		// Creates the default HTTP connector; without it start opens no port.
		tomcat.getConnector();
		// Naming lets the context's environment entries be read through JNDI.
		tomcat.enableNaming();
		// No default web.xml, so only the webapp's own descriptor configures servlets.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context context = tomcat.addWebapp("/example", new File("src/main/webapp").getAbsolutePath());
		// The webapp's classes come from this class's loader, which under exec:java is not the
		// system one.
		context.setParentClassLoader(ExampleServer.class.getClassLoader());
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		final Tomcat tomcat = start(Integer.getInteger("port", 8080));
		// Ctrl-C stops Tomcat, so that each servlet's destroy writes out what its log still queues.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					tomcat.stop();
				} catch (LifecycleException ex) {
					ex.printStackTrace();
				}
			}
		});
		// Keeps main alive while Tomcat serves on its own threads.
		tomcat.getServer().await();
	}
}
