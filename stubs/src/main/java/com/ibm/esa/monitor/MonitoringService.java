/*
 * Stand-in for the host program's monitoring service, which no registry serves: launches Eclipse
 * Equinox in-process with the Eclipse runtime bundles and com.ibm.esa.cisa found on its own
 * classpath, registers the primary system, and drives the inventory providers and system filters
 * that the bundle registers.
 *
 * Usage: MonitoringService [full | delta]. The system property osgi.instance.area names the folder
 * that holds the bundle's state between runs, ./workspace by default.
 */
package com.ibm.esa.monitor;

import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.provider.IInventoryProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class MonitoringService implements IMonitoringService
{
	private Framework framework;
	private Bundle bundle;

	public String getServiceId()
	{
		return MonitoringService.class.getName();
	}

	public static void main(String[] args) throws Exception
	{
		int kind = args.length > 0 && "delta".equals(args[0]) ? 2 : 1;
		MonitoringService monitor = new MonitoringService();
		try
		{
			monitor.start(System.getProperty("osgi.instance.area", "workspace"));
			Hashtable system = new Hashtable();
			system.put("system.id", "PrimarySystem");
			system.put("system.os", "linux");
			monitor.collectInventory(monitor.registerSystem(system), kind);
			monitor.filterSystem(system, false);
		}
		finally
		{
			monitor.stop();
		}
	}

	/**
	 * Starts the framework and installs and starts BUNDLES, in their order, from the classpath
	 * entries whose manifest names them.
	 */
	public void start(String instanceArea) throws Exception
	{
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "cisa-osgi").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
		config.put("osgi.instance.area", instanceArea);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();

		Map<String, String> locations = new HashMap<String, String>();
		Enumeration<URL> manifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements())
		{
			URL manifest = manifests.nextElement();
			try (InputStream in = manifest.openStream())
			{
				String name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				if (name != null)
				{
					// jar:file:/x.jar!/META-INF/MANIFEST.MF or file:/folder/META-INF/MANIFEST.MF
					locations.put(name.split(";")[0].trim(), manifest.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST.MF$", ""));
				}
			}
		}
		for (String name : BUNDLES)
		{
			bundle = getContext().installBundle("reference:" + locations.get(name));
			bundle.start();
		}
	}

	public ServiceReference registerSystem(Dictionary properties)
	{
		return getContext().registerService(Dictionary.class.getName(), properties, properties).getReference();
	}

	/**
	 * Runs each inventory provider whose target system filter matches the system: start, collect,
	 * last collected, stop. Returns and prints what each collect and last collected gave.
	 */
	public List collectInventory(ServiceReference system, int kind) throws Exception
	{
		List results = new ArrayList();
		Map parameters = new HashMap();
		parameters.put("inventory.collectionKind", Integer.valueOf(kind));
		ServiceReference[] providers = getContext().getServiceReferences(IInventoryProvider.class.getName(), null);
		for (int i = 0; providers != null && i < providers.length; i++)
		{
			Filter filter = (Filter) providers[i].getProperty("provider.target.system.filter");
			if (!filter.match(system))
			{
				continue;
			}
			IInventoryProvider provider = (IInventoryProvider) getContext().getService(providers[i]);
			provider.startService(system, this, parameters);
			results.add(print("Collected", provider.collectInventory(system, this, parameters)));
			results.add(print("Last collected", provider.getLastCollected()));
			provider.stopService(system, this, parameters);
			getContext().ungetService(providers[i]);
		}
		return results;
	}

	/**
	 * Hands a copy of the system's properties to each system filter. Returns and prints what each
	 * gave back.
	 */
	public List filterSystem(Dictionary systemInfo, boolean preexisting) throws Exception
	{
		List results = new ArrayList();
		ServiceReference[] filters = getContext().getServiceReferences(IMonitoredSystemFilter.class.getName(), null);
		for (int i = 0; filters != null && i < filters.length; i++)
		{
			IMonitoredSystemFilter filter = (IMonitoredSystemFilter) getContext().getService(filters[i]);
			results.add(print("Filtered system", filter.filterSystem(new Hashtable((Map) systemInfo), preexisting)));
			getContext().ungetService(filters[i]);
		}
		return results;
	}

	public BundleContext getContext()
	{
		return framework.getBundleContext();
	}

	public Bundle getBundle()
	{
		return bundle;
	}

	/**
	 * Stops the bundle and the framework, whatever state a failed start left them in.
	 */
	public void stop() throws Exception
	{
		if (bundle != null && bundle.getState() == Bundle.ACTIVE)
		{
			bundle.stop();
		}
		if (framework != null)
		{
			framework.stop();
			framework.waitForStop(0);
		}
	}

	private static Object print(String what, Object result)
	{
		if (result instanceof Inventory)
		{
			Inventory inventory = (Inventory) result;
			System.out.println(what + ": system " + inventory.getSystemId() + ", source " + inventory.getSource()
				+ ", type " + inventory.getDataType() + ", file " + inventory.getData()[0]
				+ ", collected " + inventory.getCollectionDate());
		}
		else
		{
			System.out.println(what + ": " + result);
		}
		return result;
	}

	private static final String HOST_PACKAGES = "com.ibm.esa.audit,com.ibm.esa.inventory,com.ibm.esa.logging,"
		+ "com.ibm.esa.monitor,com.ibm.esa.monitor.provider,com.ibm.sysmgmt.resource.collection,"
		+ "com.ibm.sysmgmt.resource.collection.client,com.ibm.sysmgmt.resource.collection.service,"
		+ "com.ibm.sysmgmt.sysctxt";

	private static final String[] BUNDLES = {"org.osgi.service.prefs", "org.eclipse.equinox.common",
		"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
		"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
		"com.ibm.esa.cisa"};
}
