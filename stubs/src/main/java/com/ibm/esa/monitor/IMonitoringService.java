/*
 * Stand-in for the host program's monitoring service interface, which no registry serves.
 */
package com.ibm.esa.monitor;

public interface IMonitoringService
{
	String getServiceId();
}
