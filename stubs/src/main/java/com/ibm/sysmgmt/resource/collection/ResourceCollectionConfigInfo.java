/*
 * Stand-in for the inventory-collection library, which no registry serves: configuration
 * properties, kept as given.
 */
package com.ibm.sysmgmt.resource.collection;

import java.util.Properties;

public class ResourceCollectionConfigInfo
{
	private Properties properties = new Properties();

	/**
	 * The kind, 1 from every caller, is not used here.
	 */
	public void addProperty(String name, String value, int kind)
	{
		properties.setProperty(name, value);
	}
}
