/*
 * Sets up the shared collector for software fixes: criteria of type default.SoftwareFixes at
 * schema version 2.0, with files whose names differ from the hardware collector's, so both can
 * share one state directory.
 */
package com.ibm.esa.cisa.internal;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;

import org.osgi.framework.BundleContext;

public class CisaSWCollector extends CisaCollector
{
	private static String RESOURCE_COLLECTION_TYPE = "default.SoftwareFixes";
	private static String CISA_FILE_NAME = "cisaSWFile.xml";
	private static String CISA_DELTA_CACHE_NAME = "cisaSWDelta.ser";
  
	private static String RCFv2 = "2.0";

	public CisaSWCollector(BundleContext context)
	{
		super(context);
	}

	@Override
	protected ResourceCollectionCriteria getCollectionCriteria()
	{
		ResourceCollectionCriteria criteria = new ResourceCollectionCriteria(
				"",
				CisaSWCollector.RESOURCE_COLLECTION_TYPE);
	    // Set on every new criteria, so full and delta requests both use this schema version.
	    criteria.setSchemaVersion(RCFv2);
		return criteria;
	}

	@Override
	protected String getCisaFileName()
	{
		return CisaSWCollector.CISA_FILE_NAME;
	}

	@Override
	protected String getDeltaCacheName()
	{
		return CisaSWCollector.CISA_DELTA_CACHE_NAME;
	}
}
