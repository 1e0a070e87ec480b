/*
 * Stand-in for the host program's logging API, which no registry serves: hands each call on to
 * java.util.logging.
 */
package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
	private Logger logger;

	Log(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		logger.fine(message);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void info(String message, Throwable t)
	{
		logger.log(Level.INFO, message, t);
	}

	public void warn(String message)
	{
		logger.warning(message);
	}

	public void warn(String message, Throwable t)
	{
		logger.log(Level.WARNING, message, t);
	}
}
