/*
 * Extends the SAX parse exception so that its message starts with the locator's line and column,
 * then adds the parser message when it is not blank and the nested exception's stack trace when
 * there is one; toString reuses this message.
 */
package com.ixderio.util;

import com.ixderio.BaseUtil;

import org.xml.sax.Locator;

/**
 * An exception class that dumps more information
 */
public class SAXParseException extends org.xml.sax.SAXParseException {
	public SAXParseException(String message, Locator locator, Exception e) {
		super(message, locator, e);
	}

	@Override
	public String getMessage() {
		return buildMessage(super.getMessage());
	}

	public String toString() {
		return getClass().getName() + ": " + getMessage();
	}

	protected String buildMessage(String superMessage) {
		String message;
		// A blank message counts as length zero, and the extra 48 characters leave room for the
		// line and position prefix.
		int len = BaseUtil.isBlank(superMessage) ? 0 : superMessage.length();
		StringBuffer buf = new StringBuffer(len + 48);
		synchronized (buf) {
			buf.append("Line: ").append(getLineNumber());
			buf.append(" Position: ").append(getColumnNumber());
			if (!BaseUtil.isBlank(superMessage)) {
				buf.append(" Error: ").append(superMessage);
			}
			Exception e = getException();
			if (e != null) {
				buf.append("\n\nNested Exception: ");
				buf.append(Util.stackTraceAsString(getException()));
			}
			message = buf.toString();
		}
		return message;
	}
}
