/*
 * Sets up the shared collector for hardware: criteria of type default.Hardware, data in
 * cisaHWFile.xml and the last timestamp in cisaHWDelta.ser under the bundle state location.
 */
package com.ibm.esa.cisa.internal;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;

import org.osgi.framework.BundleContext;

public class CisaHWCollector extends CisaCollector
{
	private static String RESOURCE_COLLECTION_TYPE = "default.Hardware";
	private static String CISA_FILE_NAME = "cisaHWFile.xml";
	private static String CISA_DELTA_CACHE_NAME = "cisaHWDelta.ser";

	public CisaHWCollector(BundleContext context)
	{
		super(context);
	}

	@Override
	protected ResourceCollectionCriteria getCollectionCriteria()
	{
		// A new criteria object per call keeps a delta date from leaking into later full
		// collections.
		return new ResourceCollectionCriteria("", CisaHWCollector.RESOURCE_COLLECTION_TYPE);
	}

	@Override
	protected String getCisaFileName()
	{
		return CisaHWCollector.CISA_FILE_NAME;
	}

	@Override
	protected String getDeltaCacheName()
	{
		return CisaHWCollector.CISA_DELTA_CACHE_NAME;
	}
}
