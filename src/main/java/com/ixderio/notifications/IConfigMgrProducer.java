package com.ixderio.notifications;

/**
 * The notifications the configuration manager sends to its consumers. Classes are named by
 * their binary names.
 */
public interface IConfigMgrProducer
{
	/**
	 * @return the names of the classes the consumers want to hear about, or null for none.
	 */
	public String[] init();

	public void configAdded(String theClassName, String theKeyID, String theKeyName);

	public void configChanged(String theClassName, String theKeyID, String theKeyName);

	public void configDeleted(String theClassName, String theKeyID, String theKeyName);
}
