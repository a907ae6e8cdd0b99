package com.ixderio.sql;

/**
 * The ISqlConnectionEventNotifier allows a client to receive call backs on connection
 * rollback and on connection close.
 * 
 * Once an object implementing the interface {@link ISqlCallback} is registered,
 * the call backs {@link ISqlCallback#connectionClosed()}
 * and {@link ISqlCallback#connectionRolledBack()}
 * will be called.
 */
public interface ISqlConnectionEventNotifier {

	/**
	 * Implement this interface for a connection event notifier to allow the client
	 * to perform operations depending on rollback or close calls.
	 */
	public interface ISqlCallback {

		/**
		 * Called when the connection is rolled back.
		 */
		public void connectionRolledBack();

		/**
		 * Called when the connection is closed.
		 */
		public void connectionClosed();

	}

	
	/**
	 * Register a callback.
	 * @param callback  The callback to note
	 */
	public void registerCallback(ISqlCallback callback);
	
	/**
	 * Un-Register a callback.
	 * @param callback  The callback to note
	 */
	public void unRegisterCallback(ISqlCallback callback);

}
