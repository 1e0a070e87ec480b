/*
 * Stand-in for the inventory-collection library, which no registry serves: the criteria and
 * configuration of one collection request.
 */
package com.ibm.sysmgmt.resource.collection;

public class ResourceCollectionScope
{
	private ResourceCollectionCriteria criteria;
	private ResourceCollectionConfigInfo configInfo;

	public ResourceCollectionScope(ResourceCollectionCriteria criteria)
	{
		this.criteria = criteria;
	}

	public ResourceCollectionCriteria getCriteria()
	{
		return criteria;
	}

	public void setResourceCollectionConfigInfo(ResourceCollectionConfigInfo configInfo)
	{
		this.configInfo = configInfo;
	}
}
