package com.ixderio.log.spi;

import com.ixderio.log.ILogger;

/**
 * Gives the logger that the product logs through.
 */
public interface ILoggerFactory
{
	public ILogger get();
}
