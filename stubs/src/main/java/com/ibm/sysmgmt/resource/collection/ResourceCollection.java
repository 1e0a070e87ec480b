/*
 * Stand-in for the inventory-collection library, which no registry serves: the resources of one
 * collection, each a map of property names to values, and the time it was taken.
 */
package com.ibm.sysmgmt.resource.collection;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ResourceCollection
{
	private String type;
	private String schemaVersion;
	private Date timestamp;
	private List<Map<String, String>> resources;

	public ResourceCollection(String type, String schemaVersion, Date timestamp, List<Map<String, String>> resources)
	{
		this.type = type;
		this.schemaVersion = schemaVersion;
		this.timestamp = timestamp;
		this.resources = resources;
	}

	public String getType()
	{
		return type;
	}

	public String getSchemaVersion()
	{
		return schemaVersion;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public List<Map<String, String>> getResources()
	{
		return resources;
	}
}
