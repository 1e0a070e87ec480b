package com.ibm.esa.cisa;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoredSystemFilter;
import com.ibm.sysmgmt.sysctxt.SystemContext;
import com.ibm.sysmgmt.sysctxt.SystemContextException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;

public class CisaDiscoveryFilter implements IMonitoredSystemFilter {
	protected Filter primaryPlatformInfoFilter;
	protected BundleContext context;
	protected SystemContext sysCtxtData;
	private ServiceRegistration discoveryServiceReg;

	public CisaDiscoveryFilter(BundleContext context)
			throws InvalidSyntaxException {
		this.context = context;

		// load up our filters
		primaryPlatformInfoFilter = context
				.createFilter(PRIMARY_PLATFORM_INFO_FILTER);

		// Register ourselves as an IMonitoredSystemFilter to put a hook in the
		// caller's filter chain
		Hashtable properties = new Hashtable(7);
		properties.put("service.vendor", "IBM");
		properties.put("service.description",
				Messages.platform_service_description);

		// Registration happens inside the constructor, so the service is visible to callers as
		// soon as construction returns.
		discoveryServiceReg = context
				.registerService(IMonitoredSystemFilter.class.getName(), this,
						properties);

	}

	/**
	 * Adds platform information to the incoming system info of the primary
	 * system.
	 */
	public Dictionary filterSystem(Dictionary systemInfo, boolean preexisting) {
		// Once stop has cleared the flag, requests pass through without collecting anything.
		if (!alive) {
			return systemInfo;
		}

		// Only the primary system on win32 or linux matches the filter; all other systems pass
		// through untouched.
		if (!primaryPlatformInfoFilter.match(systemInfo)) { // Not a primary
															// system
			return systemInfo;
		}

		// Short-circuit if table structure already collected
		if (preexisting) {
			return systemInfo;
		}

		// Any failure while collecting or populating is logged and audited but not rethrown, so
		// the caller always gets the table back, possibly partly filled.
		try {
			collect(systemInfo);
			populate(systemInfo);
		} catch (Exception e) {
			logger.warn(NLS.bind(Messages.platform_collecting_info_error,
					systemInfo.get("system.id"), e));
			AuditLogManager.log("da_platform_collecting_info_error",
					new Object[] { systemInfo.get("system.id"), e });
		}

		return systemInfo;
	}

	/**
	 * Collects the system context data, once, for the specified system.
	 */

	protected void collect(Dictionary systemInfo) throws IOException,
			SystemContextException {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.platform_collecting_platform_info,
					systemInfo.get("system.id")));

		// The context is gathered only once per filter instance and reused for every later primary
		// system, so later platform changes are not picked up.
		if (sysCtxtData != null) {
			return;
		}

		sysCtxtData = SystemContext.getContext(new Properties());

		if (logger.isDebugEnabled())
			logger.debug(Messages.platform_collecting_complete);
	}

	/**
	 * Populates the system information table values into the dispatcher's table
	 * for the specified host.
	 * 
	 * @throws SystemContextException
	 */
	protected void populate(Dictionary props) throws SystemContextException, UnknownHostException {
		if (sysCtxtData == null) {
			return;
		}
		String type = sysCtxtData.getMachineType();
		String model = sysCtxtData.getModelNumber();
		String manufacturer = sysCtxtData.getManufacturer();
		Object serial = sysCtxtData.getSerialNumber();
		Object osName = sysCtxtData.getOperatingSystemType();
		Object osVer = sysCtxtData.getOperatingSystemVersion();
		Object sysName = sysCtxtData.getSystemName();
		// Resolving the local host can throw UnknownHostException, which aborts population after
		// the earlier context reads.
		Object hostName = InetAddress.getLocalHost().getHostName();

		// Null values are skipped rather than put, since a Hashtable rejects null values.
		safePut(props, "system.manufacturer", manufacturer);
		safePut(props, "system.serial", serial);
		safePut(props, "system.os.name", osName);
		safePut(props, "system.os.version", osVer);
		safePut(props, "system.name", sysName);
		safePut(props, "system.model", model);
		safePut(props, "system.host.name", hostName);
		  if (IBM.equalsIgnoreCase(manufacturer) || LENOVO.equalsIgnoreCase(manufacturer)) {
		      // For IBM and Lenovo machines the system model is the machine
		      // type followed by the model number.
		      String ibmSystemModel = null;
		      if (type != null) {
		        if (model == null) {
		          ibmSystemModel = type;
		        } else {
		            // The machine type and model number are concatenated with no separator; a null
		            // model leaves the type alone, and a null type leaves this null, so safePut
		            // keeps the generic model written earlier.
		            ibmSystemModel = type + model; 
		        }
		      }
		      // This overwrites the "system.model" value put above, so for IBM and Lenovo
		      // manufacturers the combined type and model wins whenever a type is known.
		      safePut(props, "system.model", ibmSystemModel);
		      safePut(props, "system.ibm.machine.model", model);
		      safePut(props, "system.ibm.machine.type", type);
		  }

	}

	/**
	 * Stops the discovery agent by unregistering the service.
	 */
	public void stop() {
		// The flag is cleared before unregistering so requests that arrive while stopping are
		// ignored.
		alive = false;
		if (null != discoveryServiceReg)
			discoveryServiceReg.unregister();
		discoveryServiceReg = null;
	}

	// Puts the value into the dictionary only if it is not null.
	private static void safePut(Dictionary d, String property, Object value) {
		if (value != null) {
			d.put(property, value);
		}
	}

	private static String PRIMARY_PLATFORM_INFO_FILTER = "(&(system.id=PrimarySystem)(|(system.os=win32)(system.os=linux)))";

	public static final String COLLECTION_SYSTEM_CONTEXT = "default.System";
	
	/**
	 * The name of the resource which holds on to the platform data.
	 */
	public static final String PLATFORM_INFO_FILE = "platformInfo.xml";
	
	private static final String IBM = "IBM";
	private static final String LENOVO = "LENOVO";

	// This is an 'alive' flag for access to this bundle, we use it to prevent
	// new requests as the bundle is being stopped.
	private boolean alive = true;

	private static Log logger = LogFactory.getLog(CisaDiscoveryFilter.class);
}
