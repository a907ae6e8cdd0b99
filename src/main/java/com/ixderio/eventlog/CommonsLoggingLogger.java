package com.ixderio.eventlog;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.catalog.Message;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/*
 * CAUTION : must not call Log.log(Throwable) because this logger can be passed Errors
 * and other code must properly assume calling Log.log(Throwable)
 * will never fail if passed an argument of type Throwable.
 * 
 */
class CommonsLoggingLogger implements Log {

	/**
	 * Minimal implementation for the error levels : errors are always logged.
	 */
	
    private final String itsName;
    private final boolean itAllowsDebug;
    private final Message itsErrorMsg;
    private final Message itsWarningMsg;
    private final Message itsInfoMsg;
    private final Message itsDebugMsg;
    
    /**
     * Read once at class load; later changes to the system property do not affect any logger.
     */
    private static final String[] ALLOWED_DEBUG_LOGGERS = computeDebugLoggers();

    CommonsLoggingLogger(String name) {
        itsName = name; 
        // Loggers under "org.jgroups." use the clustering message set; all others use the
        // application one.
        if (itsName != null && itsName.startsWith("org.jgroups.")) {
        	itsErrorMsg = ClusteringMessages.ERROR_MESSAGE;
        	itsWarningMsg = ClusteringMessages.WARNING_MESSAGE;
        	itsInfoMsg = ClusteringMessages.INFO_MESSAGE;
        	itsDebugMsg = ClusteringMessages.DEBUG_MESSAGE;
        } else {
        	itsErrorMsg = ApplicationMessages.ERROR_MESSAGE;
        	itsWarningMsg = ApplicationMessages.WARNING_MESSAGE;
        	itsInfoMsg = ApplicationMessages.INFO_MESSAGE;
        	itsDebugMsg = ApplicationMessages.DEBUG_MESSAGE;
        }
        
        // to handle debug logging, we need to see if the name matches the allowed debug loggers.  If any
        // do, then debug logging is enabled (this is determined by Log.debugOn). If none do, no debug logging
        // (even if debug is turned on by Log.debugOn)

        // case 1: no name, no debug logging
        if (name == null) {
        	itAllowsDebug = false;
        }
        else {
        	// case 2: no classes configured, no debug logging
        	if (ALLOWED_DEBUG_LOGGERS == null) {
        		itAllowsDebug = false;
        	}
        	else {
        		// case 3: all classes implicitly configured
        		if (ALLOWED_DEBUG_LOGGERS.length == 0) {
        			itAllowsDebug = true;
        		}
        		else {
        			// case 4: name passed matches one of the configured classes
        			boolean matches = false;
        			String loggerName = name.toString();
        			for (int index = 0, maxIndex = ALLOWED_DEBUG_LOGGERS.length; index < maxIndex; index++) {
        				String aName = ALLOWED_DEBUG_LOGGERS[index];
        				// Prefix match: pattern "org.jgroups" enables "org.jgroups.protocols.X"
        				// and also "org.jgroupsX".
        				if (loggerName.startsWith(aName)) {
        					matches = true;
        					break;
        				}
        			}
        			itAllowsDebug = matches;
        		}
        	}
        }
    }

    public void fatal(Object arg0, Throwable arg1) {
        // arg0 must not be null, since toString is called on it; fatal logs at error level.
        com.ixderio.Log.log(itsErrorMsg, new Object[] { arg0.toString() }, arg1);
    }

    public void fatal(Object arg0) {
    	com.ixderio.Log.log(itsErrorMsg, arg0.toString());
    }

    public void error(Object arg0, Throwable arg1) {
        com.ixderio.Log.log(itsErrorMsg, new Object[] { arg0.toString() }, arg1);
    }

    public void error(Object arg0) {
    	com.ixderio.Log.log(itsErrorMsg, arg0.toString());
    }

    public void warn(Object arg0, Throwable arg1) {
        com.ixderio.Log.log(itsWarningMsg, new Object[] { arg0.toString() }, arg1);
    }

    public void warn(Object arg0) {
    	com.ixderio.Log.log(itsWarningMsg, arg0.toString());
    }

    public void info(Object arg0, Throwable arg1) {
        com.ixderio.Log.log(itsInfoMsg, new Object[] { arg0.toString() }, arg1);
    }

    public void info(Object arg0) {
    	com.ixderio.Log.log(itsInfoMsg, arg0.toString());
    }

    public void debug(Object arg0, Throwable arg1) {
    	// Unlike isDebugEnabled, this checks only the name filter, not Log.debugOn().
    	if (itAllowsDebug) {
    		com.ixderio.Log.log(itsDebugMsg, new Object[] { arg0.toString() }, arg1);
    	}
    }

    public void debug(Object arg0) {
    	if (itAllowsDebug) {
    		com.ixderio.Log.log(itsDebugMsg, arg0.toString());
    	}
    }

    /**
     * Trace output is always discarded; isTraceEnabled reports false to match.
     */
    public void trace(Object arg0, Throwable arg1) {
        // Nothing to do
    }

    public void trace(Object arg0) {
        // Nothing to do
    }

    /**
     * Fatal and error are always reported enabled; warn and info follow the global Log switches.
     */
    public boolean isFatalEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return com.ixderio.Log.warningOn();
    }

    public boolean isInfoEnabled() {
        return com.ixderio.Log.infoOn();
    }

    public boolean isDebugEnabled() {
        // Both the name filter and the global debug switch must be on.
        return itAllowsDebug && com.ixderio.Log.debugOn();
    }

    public boolean isTraceEnabled() {
        return false;
    }
 
    private static String[] computeDebugLoggers() {
        try {
            String propertyPattern = System.getProperty("com.ixderio.Log.classPatterns");

        	// no property set: no debug loggers (null). A property that is empty: every logger
        	// may log debug statements (empty array). Otherwise: the comma-separated name prefixes.
            if (propertyPattern == null) {
                return null;
            }
            propertyPattern = propertyPattern.trim();
            if (propertyPattern.length() == 0) {
                // empty pattern
                return new String[0];
            }
            else {
                // tokenize!
                StringTokenizer tok = new StringTokenizer(propertyPattern,",");
                // Empty tokens are skipped, so "a,,b" yields two patterns; tokens keep their
                // spaces, so "a, b" yields " b".
                String[] patterns = new String[tok.countTokens()];
                for (int index = 0, maxIndex = patterns.length; index < maxIndex; index++) {
                    patterns[index] = tok.nextToken();
                }
                return patterns;
            }
        }
        catch (Throwable t) {
        	// report the problem on the console rather than failing the class initialization
        	t.printStackTrace();
        	// A failure here disables debug logging for every logger, the same as an unset
        	// property.
        	return null;
        }
    }
}
