/*
 * Stand-in for the inventory-collection library, which no registry serves.
 */
package com.ibm.sysmgmt.resource.collection.client;

import com.ibm.sysmgmt.resource.collection.service.ResourceCollectionServiceImpl;

public class ResourceCollectionServiceLocator
{
	public static ResourceCollectionService getService()
	{
		return new ResourceCollectionServiceImpl();
	}
}
