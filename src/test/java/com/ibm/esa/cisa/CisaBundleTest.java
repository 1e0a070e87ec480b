/*
 * These tests run the com.ibm.esa.cisa bundle inside the OSGi framework that MonitoringService
 * launches. Its software and hardware input files and a DMI folder are set through system
 * properties. start writes those inputs and sets the properties before monitor.start, so the
 * bundle already finds them when it starts, and stop shuts the framework down after each test. The
 * tests check the services the bundle registers, full then delta collection into XML files in its
 * state location, and the properties the discovery filter adds. One test runs a child JVM to check
 * the command that collection passes to su.
 */
package com.ibm.esa.cisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.IMonitoredSystemFilter;
import com.ibm.esa.monitor.MonitoringService;
import com.ibm.esa.monitor.provider.IInventoryProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runs the bundle in Equinox through the host stand-in's launch code, on input files and a DMI
 * folder that each test writes.
 */
public class CisaBundleTest
{
	/**
	 * Each test gets fresh files, and JUnit deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance for each test method, so each test launches its own
	 * framework.
	 */
	private MonitoringService monitor = new MonitoringService();
	/**
	 * registerSystem uses this table as the service properties that each provider's target filter
	 * is matched against; one test changes system.os afterwards.
	 */
	private Hashtable system = new Hashtable();
	/**
	 * This is the folder where the bundle writes its output files; the inventory data files are
	 * compared against files here.
	 */
	private File stateLocation;
	private File dmi;

	@Before
	public void start() throws Exception
	{
		// The three properties point the collection library and the filter at these files instead
		// of the machine's own; they stay set after the test.
		File status = folder.newFile("status");
		Files.writeString(status.toPath(), "Package: alpha\nVersion: 1.0\n");
		File cpuinfo = folder.newFile("cpuinfo");
		Files.writeString(cpuinfo.toPath(), "processor\t: 0\nmodel name\t: Test CPU\n");
		dmi = folder.newFolder("dmi");
		// The expectations below build on these values: product_name 8203 and product_version E4A
		// come back as machine type, machine model and their join 8203E4A.
		Files.writeString(new File(dmi, "sys_vendor").toPath(), "LENOVO\n");
		Files.writeString(new File(dmi, "product_name").toPath(), "8203\n");
		Files.writeString(new File(dmi, "product_version").toPath(), "E4A\n");
		System.setProperty("resource.collection.default.SoftwareFixes", status.getPath());
		System.setProperty("resource.collection.default.Hardware", cpuinfo.getPath());
		System.setProperty("system.context.dmi.dir", dmi.getPath());

		File instance = folder.newFolder("instance");
		// This is the plugin state folder under .metadata/.plugins, named after the bundle, inside
		// the instance area given to monitor.start.
		stateLocation = new File(instance, ".metadata/.plugins/com.ibm.esa.cisa");
		// This installs and starts the bundle, so its activator runs only once every input above
		// exists.
		monitor.start(instance.getPath());
		system.put("system.id", "PrimarySystem");
		system.put("system.os", "linux");
	}

	@After
	public void stop() throws Exception
	{
		// This stops the bundle only if it is still active, then the framework, so tests that
		// stopped the bundle themselves still shut down.
		monitor.stop();
	}

	@Test
	public void bundleRegistersProvidersAndFilterUntilStopped() throws Exception
	{
		BundleContext context = monitor.getContext();
		// There are two providers, software and hardware, and one filter; once the bundle stops,
		// OSGi returns null rather than an empty array.
		assertEquals(2, context.getServiceReferences(IInventoryProvider.class.getName(), null).length);
		assertEquals(1, context.getServiceReferences(IMonitoredSystemFilter.class.getName(), null).length);
		monitor.getBundle().stop();
		assertNull(context.getServiceReferences(IInventoryProvider.class.getName(), null));
		assertNull(context.getServiceReferences(IMonitoredSystemFilter.class.getName(), null));
	}

	@Test
	public void fullThenDeltaInventoryOfBothProviders() throws Exception
	{
		ServiceReference primary = monitor.registerSystem(system);
		// Kind 1 is full. Each matching provider adds two results, its collect and its last
		// collected, so two providers give 4.
		List full = monitor.collectInventory(primary, 1);
		assertEquals(4, full.size());
		File software = new File(stateLocation, "cisaSWFile.xml");
		File hardware = new File(stateLocation, "cisaHWFile.xml");
		assertEquals(software, inventory(full, "data/inventory/software/full").getData()[0]);
		assertEquals(hardware, inventory(full, "data/inventory/hardware/full").getData()[0]);
		assertEquals("PrimarySystem", inventory(full, "data/inventory/software/full").getSystemId());
		assertTrue(Files.readString(software.toPath()).contains("<property name=\"Package\">alpha</property>"));
		assertTrue(Files.readString(hardware.toPath()).contains("Test CPU"));

		// Kind 2 is delta. The inputs have not changed since the full run, so the library returns
		// no resources and the rewritten files hold no resource element.
		List delta = monitor.collectInventory(primary, 2);
		assertEquals(software, inventory(delta, "data/inventory/software/delta").getData()[0]);
		assertEquals(hardware, inventory(delta, "data/inventory/hardware/delta").getData()[0]);
		assertFalse(Files.readString(software.toPath()).contains("<resource>"));
		assertFalse(Files.readString(hardware.toPath()).contains("<resource>"));
		assertEquals(software, inventory(delta, "Last Collected Cisa Software Inventory").getData()[0]);
		assertEquals(hardware, inventory(delta, "Last Collected Cisa Hardware Inventory").getData()[0]);

		// the hardware provider takes the primary system on win32 or linux only
		system.put("system.os", "aix");
		// With aix, only the software provider's filter matches, so there are just its two
		// results.
		List aix = monitor.collectInventory(monitor.registerSystem(system), 1);
		assertEquals(2, aix.size());
		assertEquals("data/inventory/software/full", ((Inventory) aix.get(0)).getDataType());
	}

	@Test
	public void discoveryFilterAddsPlatformInfoToThePrimarySystemOnly() throws Exception
	{
		// filterSystem hands the one filter a copy of system, and get(0) is that filter's answer
		// for a newly discovered system.
		Dictionary info = (Dictionary) monitor.filterSystem(system, false).get(0);
		assertEquals(System.getProperty("os.name"), info.get("system.os.name"));
		assertEquals(System.getProperty("os.version"), info.get("system.os.version"));
		assertEquals(info.get("system.name"), info.get("system.host.name"));
		assertEquals("LENOVO", info.get("system.manufacturer"));
		assertEquals("8203E4A", info.get("system.model"));
		assertEquals("8203", info.get("system.ibm.machine.type"));
		assertEquals("E4A", info.get("system.ibm.machine.model"));
		// The DMI folder has no serial file, so no serial is added.
		assertNull(info.get("system.serial"));

		// A preexisting system, or one that is not the primary one, comes back equal to what went
		// in.
		assertEquals(system, monitor.filterSystem(system, true).get(0));
		Hashtable other = new Hashtable(system);
		other.put("system.id", "OtherSystem");
		assertEquals(other, monitor.filterSystem(other, false).get(0));

		// the filter reads the platform once, so a new bundle start reads the new vendor
		Files.writeString(new File(dmi, "sys_vendor").toPath(), "Other Inc.\n");
		// After a restart with a vendor other than LENOVO, the model is product_version alone and
		// there is no machine type.
		monitor.getBundle().stop();
		monitor.getBundle().start();
		info = (Dictionary) monitor.filterSystem(system, false).get(0);
		assertEquals("E4A", info.get("system.model"));
		assertNull(info.get("system.ibm.machine.type"));
	}

	@Test
	public void hardwareServiceStartPassesTheCimserverCommandToSuAsOneArgument() throws Exception
	{
		File bin = folder.newFolder("bin");
		File su = new File(bin, "su");
		File suArgs = new File(folder.getRoot(), "su-args");
		Files.writeString(su.toPath(), "#!/bin/sh\nprintf '[%s]' \"$@\" > " + suArgs + "\n");
		su.setExecutable(true);
		// The child's java.io.tmpdir and instance area keep its framework storage and bundle state
		// apart from this JVM's.
		ProcessBuilder host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"),
			"-Djava.io.tmpdir=" + folder.getRoot(),
			"-Dosgi.instance.area=" + folder.newFolder("host"),
			"-Dresource.collection.default.SoftwareFixes=" + System.getProperty("resource.collection.default.SoftwareFixes"),
			"-Dresource.collection.default.Hardware=" + System.getProperty("resource.collection.default.Hardware"),
			MonitoringService.class.getName(), "full");
		// Putting bin first on PATH makes su resolve to the script, which writes each argument in
		// brackets to su-args.
		host.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		// Exit status 0 means main ran collect and stop without an exception; the output is
		// discarded.
		assertEquals(0, host.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
		// One bracketed group shows that the command reached su as a single argument, not four.
		assertEquals("[-][padmin][-c][ioscli startnetsvc cimserver]", Files.readString(suArgs.toPath()));
	}

	/**
	 * This returns the first result with the given data type; otherwise the AssertionError lists
	 * every result.
	 */
	private static Inventory inventory(List results, String dataType)
	{
		for (Object result : results)
		{
			if (dataType.equals(((Inventory) result).getDataType()))
			{
				return (Inventory) result;
			}
		}
		throw new AssertionError("no inventory of type " + dataType + " in " + results);
	}
}
