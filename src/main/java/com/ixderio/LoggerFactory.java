/*
 * Returns one shared, stateless Logger from every get call.
 */
package com.ixderio;

import com.ixderio.log.ILogger;
import com.ixderio.log.spi.ILoggerFactory;

public class LoggerFactory implements ILoggerFactory {

	private static Logger itsLogger = new Logger();
	
	public ILogger get() {
		return itsLogger;
	}
}
