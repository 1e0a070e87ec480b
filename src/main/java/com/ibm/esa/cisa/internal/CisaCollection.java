package com.ibm.esa.cisa.internal;

import java.io.File;

/**
 * Class is used to return the collection of resources as well as
 * marking the type of collection used.  The type or 'kind' refers
 * to whether the collection is a full collection or a delta collection.
 *
 */
public class CisaCollection 
{
	private int collectionKind;
	private File dataFile;

	/**
	 * Kind must be 1 (full) or 2 (delta); any other value throws IllegalArgumentException, and a
	 * null file throws NullPointerException.
	 */
	public CisaCollection(int kind, File data) 
	{
		if (data == null)
		{
			throw new NullPointerException();
		}
		
		this.dataFile = data;
		switch (kind) 
		{
			case 1: // full collection
			case 2: // delta collection
				this.collectionKind = kind;
				break;
		    default:
		    	throw new IllegalArgumentException();
		}
	}
	
	public int getCollectionKind() 
	{
		return collectionKind;
	}
	
	public File getDataFile() 
	{
		return dataFile;
	}
}
