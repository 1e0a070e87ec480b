/*
 * Stand-in for the inventory-collection library, which no registry serves: what to collect, and
 * since when.
 */
package com.ibm.sysmgmt.resource.collection;

import java.util.Date;

public class ResourceCollectionCriteria
{
	private String type;
	private String schemaVersion;
	private Date lastRetrievedDate;

	/**
	 * The first argument, empty from every caller, is not used here.
	 */
	public ResourceCollectionCriteria(String name, String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public String getSchemaVersion()
	{
		return schemaVersion;
	}

	public void setSchemaVersion(String schemaVersion)
	{
		this.schemaVersion = schemaVersion;
	}

	public Date getLastRetrievedDate()
	{
		return lastRetrievedDate;
	}

	/**
	 * A date asks for a delta: only what changed after it. Null asks for everything.
	 */
	public void setLastRetrievedDate(Date lastRetrievedDate)
	{
		this.lastRetrievedDate = lastRetrievedDate;
	}
}
