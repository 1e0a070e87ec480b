/*
 * Stand-in for the host program's inventory provider interface, which no registry serves.
 */
package com.ibm.esa.monitor.provider;

import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.IMonitoringService;

import java.util.Map;

import org.osgi.framework.ServiceReference;

public interface IInventoryProvider
{
	Inventory collectInventory(ServiceReference system, IMonitoringService service, Map parameters) throws Exception;

	Object getLastCollected() throws UnsupportedOperationException;

	void startService(ServiceReference system, IMonitoringService service, Map parameters) throws Exception;

	void stopService(ServiceReference system, IMonitoringService service, Map parameters) throws Exception;
}
