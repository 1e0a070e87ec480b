/*
 * Stand-in for the system-context library, which no registry serves.
 */
package com.ibm.sysmgmt.sysctxt;

public class SystemContextException extends Exception
{
	public SystemContextException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
