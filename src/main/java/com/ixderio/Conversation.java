/*
 * Holds the namespace, header element names and serializable header bodies for a SOAP conversation
 * protocol; every header carries a conversation ID, and the start header also carries a callback
 * location.
 */
package com.ixderio;

import java.io.Serializable;

/**
 * Header names and types of the SOAP conversation protocol.
 */
public class Conversation {
	public static final String XMLNS = "http://www.openuri.org/2002/04/soap/conversation/";

	/**
	 * Each name matches the simple name of one nested header class below.
	 */
	public static final String START = "StartHeader";
	public static final String CONTINUE = "ContinueHeader";
	public static final String CALLBACK = "CallbackHeader";

	public static class StartHeader implements Serializable {
		public String conversationID;
		public String callbackLocation;
	}

	public static class ContinueHeader implements Serializable {
		public String conversationID;
	}

	public static class CallbackHeader implements Serializable {
		public String conversationID;
	}
}
