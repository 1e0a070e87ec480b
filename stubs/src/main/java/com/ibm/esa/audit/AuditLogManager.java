/*
 * Stand-in for the host program's audit log, which no registry serves: records each audit event
 * through java.util.logging.
 */
package com.ibm.esa.audit;

import java.util.Arrays;
import java.util.logging.Logger;

public class AuditLogManager
{
	public static void log(String event)
	{
		logger.info(event);
	}

	public static void log(String event, Object[] values)
	{
		logger.info(event + " " + Arrays.toString(values));
	}

	private static Logger logger = Logger.getLogger(AuditLogManager.class.getName());
}
