package com.ixderio;

import com.ixderio.catalog.Message;
import com.ixderio.catalog.SoapMessages;

/**
 * Gets thrown when a connection could not be established. 
 */
public class ConnectionException extends APIException {

	/**
	 * Replaces all message arguments with the URL alone.
	 */
	public void setUrl(String theUrl) {
		itsMessageArgs = new Object[] { theUrl };
	}

	/**
	 * Creates an <code>ConnectionException</code> with the given URL.
	 * 
	 * @param theUrl
	 *            The destination URL associated with the exception.
	 */
	public ConnectionException(String theUrl, Throwable theRootCause) {
		super(theRootCause, SoapMessages.UNABLE_TO_CONNECT_TO_URL, theUrl);
	}

	/**
	 * Lets subclasses supply their own message key and arguments.
	 */
	protected ConnectionException(Message theMessageKey, Object[] theMessageArgs,
			Throwable theRootCause) {
		super(theRootCause, theMessageKey, theMessageArgs);
	}
}
