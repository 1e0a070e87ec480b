/*
 * Stand-in for the host program's inventory record, which no registry serves: what a provider
 * collected, for which system, from which source.
 */
package com.ibm.esa.inventory;

import java.io.File;
import java.util.Date;

public class Inventory
{
	private String systemId;
	private String source;
	private Date collectionDate;
	private File[] data;
	private String dataType;

	public Inventory(String systemId, String source)
	{
		this.systemId = systemId;
		this.source = source;
	}

	public void setCollectionDate(Date collectionDate)
	{
		this.collectionDate = collectionDate;
	}

	public void setData(File[] data, String dataType)
	{
		this.data = data;
		this.dataType = dataType;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public String getSource()
	{
		return source;
	}

	public Date getCollectionDate()
	{
		return collectionDate;
	}

	public File[] getData()
	{
		return data;
	}

	public String getDataType()
	{
		return dataType;
	}
}
