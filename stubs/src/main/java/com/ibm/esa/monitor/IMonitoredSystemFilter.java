/*
 * Stand-in for the host program's system filter interface, which no registry serves: a filter
 * may add to the properties of a system that the host discovers.
 */
package com.ibm.esa.monitor;

import java.util.Dictionary;

public interface IMonitoredSystemFilter
{
	Dictionary filterSystem(Dictionary systemInfo, boolean preexisting);
}
