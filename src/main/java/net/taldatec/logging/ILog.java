/*
 * Declares three ways to log: a message, an error, or both.
 */
package net.taldatec.logging;

public interface ILog {
	public void log(String message);

	public void log(Throwable throwable);

	public void log(String message, Throwable throwable);
}
