package com.ixderio.eventlog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a minimalistic Apache Commons Logging API implementation that relies
 * on the Ixderio Log for all its operations.
 */
public class CommonsLoggingFactory extends LogFactory {

    /**
     * One shared empty array is returned for every getAttributeNames call.
     */
    private static final String[] NO_ATTRIBUTES = new String[0];

    /**
     * This method is not supported, since CommonsLoggingFactory sets no attributes.
     */
    public Object getAttribute(String ignored) {
        return null;
    }

    /**
     * This method is not supported, since CommonsLoggingFactory sets no attributes.
     */
    public void setAttribute(String ignored1, Object ignored2) {
    }

    /**
     * This method is not supported, since CommonsLoggingFactory sets no attributes.
     */
    public void removeAttribute(String ignored) {
    }

    /**
     * This method is not supported, since CommonsLoggingFactory sets no attributes.
     */
    public String[] getAttributeNames() {
        return NO_ATTRIBUTES;
    }

    /**
     * Each call builds a new logger and nothing is cached, so release has nothing to free.
     */
    public Log getInstance(Class clazz) throws LogConfigurationException {
        // clazz must not be null; its name selects the message set and debug access.
        return new CommonsLoggingLogger(clazz.getName());
    }

    public Log getInstance(String name) throws LogConfigurationException {
        return new CommonsLoggingLogger(name);
    }

    public void release() {
    }
}
