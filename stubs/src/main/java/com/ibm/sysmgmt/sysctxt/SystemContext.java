/*
 * Stand-in for the system-context library, which no registry serves: reads this machine's
 * operating system from the JVM, its name from the host name, and its manufacturer, machine type,
 * model and serial number from the DMI files in /sys/class/dmi/id. The system property
 * "system.context.dmi.dir" points at another folder; a missing or unreadable file gives null.
 */
package com.ibm.sysmgmt.sysctxt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class SystemContext
{
	private String manufacturer;
	private String machineType;
	private String modelNumber;
	private String serialNumber;
	private String operatingSystemType;
	private String operatingSystemVersion;
	private String systemName;

	/**
	 * The properties, empty from every caller, are not used here.
	 */
	public static SystemContext getContext(Properties properties) throws IOException, SystemContextException
	{
		Path dmi = Paths.get(System.getProperty("system.context.dmi.dir", "/sys/class/dmi/id"));
		SystemContext context = new SystemContext();
		context.manufacturer = read(dmi.resolve("sys_vendor"));
		context.machineType = read(dmi.resolve("product_name"));
		context.modelNumber = read(dmi.resolve("product_version"));
		context.serialNumber = read(dmi.resolve("product_serial"));
		context.operatingSystemType = System.getProperty("os.name");
		context.operatingSystemVersion = System.getProperty("os.version");
		try
		{
			context.systemName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			throw new SystemContextException("The host name is unknown", e);
		}
		return context;
	}

	private static String read(Path file) throws IOException
	{
		return Files.isReadable(file) ? new String(Files.readAllBytes(file)).trim() : null;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getMachineType()
	{
		return machineType;
	}

	public String getModelNumber()
	{
		return modelNumber;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getOperatingSystemType()
	{
		return operatingSystemType;
	}

	public String getOperatingSystemVersion()
	{
		return operatingSystemVersion;
	}

	public String getSystemName()
	{
		return systemName;
	}
}
