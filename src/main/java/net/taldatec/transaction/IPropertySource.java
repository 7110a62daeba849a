/*
 * Looks up named settings as text, boolean, int or long, each with a caller-supplied default.
 */
package net.taldatec.transaction;

public interface IPropertySource {
	public String getProperty(String key, String defaultValue);

	public boolean getBooleanProperty(String key, boolean defaultValue);

	public int getIntProperty(String key, int defaultValue);

	public long getLongProperty(String key, long defaultValue);
}
