/*
 * On start, builds a software and a hardware inventory provider, each given an OSGi filter
 * compiled by the bundle context, plus a discovery filter. On stop, stops each one that exists and
 * nulls its field, so a repeated stop does nothing more.
 */
package com.ibm.esa.cisa.internal;

import com.ibm.esa.cisa.CisaDiscoveryFilter;
import com.ibm.esa.cisa.CisaHWInventoryProvider;
import com.ibm.esa.cisa.CisaInventoryProvider;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */

public class CisaActivator implements BundleActivator 
{
	private BundleContext context = null;
	  
	private CisaInventoryProvider cisaSWInventory = null;
	private CisaHWInventoryProvider cisaHWInventory = null;
	private CisaDiscoveryFilter cisaDiscoveryFilter = null;
	  
	  public void start(BundleContext theContext) throws Exception 
	  {
		  this.context = theContext;
	    
		  // createFilter throws on a malformed filter string, which ends start before the later
		  // components are built.
		  cisaSWInventory = new CisaInventoryProvider(this.context, this.context.createFilter(PRIMARY_SYSTEM_FILTER));
		  cisaHWInventory = new CisaHWInventoryProvider(this.context, this.context.createFilter(CISA_HW_ENABLE_FILTER));
		  cisaDiscoveryFilter = new CisaDiscoveryFilter(this.context);
	  }


	  public void stop(BundleContext context) throws Exception 
	  {
		if (this.cisaSWInventory != null) 
		{
			this.cisaSWInventory.stop();
		}
		this.cisaSWInventory = null;
	    
		if (this.cisaHWInventory != null) 
		{
			this.cisaHWInventory.stop();
		}
		this.cisaHWInventory = null;

		if (this.cisaDiscoveryFilter != null) 
		{
			this.cisaDiscoveryFilter.stop();
		}
		this.cisaDiscoveryFilter = null;
	  }

	  private static String PRIMARY_SYSTEM_FILTER = "(&(system.id=PrimarySystem))";

	  /**
	   * Matches when any of three holds: the primary system, with the HMC and IVM control flags
	   * equal (both true or both false) and com.ibm.esa.hw.cisa=true; or system.os is win32; or
	   * system.os is linux.
	   */
	  private static String CISA_HW_ENABLE_FILTER = 
		  "(|(&(system.id=PrimarySystem)(|"
				+ "(&(system.hmc.controlled=true)(system.ivm.controlled=true))"
				+ "(&(system.hmc.controlled=false)(system.ivm.controlled=false))"
				+ " )(com.ibm.esa.hw.cisa=true))"
		  + "(system.os=win32)(system.os=linux))";
	  
	private static Log logger = LogFactory.getLog(CisaActivator.class);
}
