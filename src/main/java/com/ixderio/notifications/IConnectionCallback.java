package com.ixderio.notifications;

/**
 * Told by the {@link NotificationProducer} when a consumer connects or goes away.
 */
public interface IConnectionCallback
{
	public void onNewConnection();

	public void onCloseConnection();
}
