/*
 * Stand-in for the host program's logging API, which no registry serves: one java.util.logging
 * logger a class.
 */
package com.ibm.esa.logging;

import java.util.logging.Logger;

public class LogFactory
{
	public static Log getLog(Class owner)
	{
		return new Log(Logger.getLogger(owner.getName()));
	}
}
