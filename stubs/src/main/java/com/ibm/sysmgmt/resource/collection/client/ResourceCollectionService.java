/*
 * Stand-in for the inventory-collection library, which no registry serves.
 */
package com.ibm.sysmgmt.resource.collection.client;

import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionScope;

public interface ResourceCollectionService
{
	ResourceCollection getResourceCollection(ResourceCollectionScope scope) throws Exception;
}
