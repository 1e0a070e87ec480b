package com.ibm.esa.cisa;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.cisa.internal.CisaCollection;
import com.ibm.esa.cisa.internal.CisaCollector;
import com.ibm.esa.cisa.internal.CisaSWCollector;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.provider.IInventoryProvider;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers itself as an IInventoryProvider service for software inventory when constructed, and
 * turns CISA software collections into Inventory objects for the monitoring service.
 */
public class CisaInventoryProvider implements IInventoryProvider {

	protected BundleContext context;
	private ServiceReference system;
	private ServiceRegistration inventoryServiceReg;
	private CisaCollector cisaCollector;
	private Filter targetSystemFilter;
	
	
	/**
	 * Constructs a new CisaInventoryProvider object
	 * 
	 * @param context
	 *            the context of this OSGi enabled bundle
	 * @param filter
	 *            a filter selecting the subset of the systems that this cisa provider can accept
	 */
	public CisaInventoryProvider(BundleContext context, Filter filter) {
		this.context = context;
		targetSystemFilter = filter;
		cisaCollector = new CisaSWCollector(context);
		// Registration happens inside the constructor, so clients can call the provider before
		// construction finishes; the fields it uses are set above.
		registerInvProvider();
	}

	/**
	 * Called from a Monitoring Service to collect inventory data from the
	 * target system. This target system reference will be used to prepare
	 * the correct instance of the inventory.
	 * 
	 * @param system
	 *            a ServiceReference to the system where inventory must be
	 *            retrieved from
	 * @param service
	 *            reference to the calling monitoring service instance
	 * @param parameters
	 *            a map of data used to invoke the inventory operation
	 */
	public Inventory collectInventory(ServiceReference system,
			IMonitoringService service, Map parameters) throws Exception {

		// Cisa collection audit log
		AuditLogManager.log(CISA_SOFTWARE_COLLECTION_INITIATED);

		if (logger.isDebugEnabled()) {
			logger.debug("Cisa data collection initiated");
		}

		// Targeted system ID
		String systemId = (String) system.getProperty("system.id");

		// Kind of collection requested, delta by default
		Integer collectionKind = (Integer) parameters
				.get("inventory.collectionKind");
		// A missing "inventory.collectionKind" entry means delta (2); a value that is not an
		// Integer fails with ClassCastException.
		int kind = collectionKind == null ? 2
				: collectionKind;

		if (logger.isDebugEnabled()) {
			logger.debug(CISA_START_COLLECTION + collectionKind + ":"
					+ systemId);
		}

		CisaCollection cisaCol = null;
		try {
			// Any exception from the collector is logged, audited as a failed collection and
			// rethrown unchanged.
			cisaCol = collect(kind);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn(CISA_COLLECTION_ERROR + collectionKind + " " + systemId, e);
			AuditLogManager.log(CISA_SOFTWARE_COLLECTION_FAILED);
			throw e;
		}

		// Kind of collection performed
		int returnedKind = cisaCol == null ? -1 : cisaCol.getCollectionKind();
		if (logger.isDebugEnabled()) {
			if (returnedKind == -1) {
				logger.debug(CISA_COLLECTION_FAILED + collectionKind + ":"
						+ systemId);
			}
			if (cisaCol == null) {
				logger.debug(CISA_COLLECTION_NULL + collectionKind + ":"
						+ systemId);
			}
		}
		
		// A returned kind of -1 marks a failed collection and leads to a null result.
		if(returnedKind != -1) {
			if (cisaCol != null) {
				// The type follows the kind the collector performed, not the kind requested.
				String collectedType = getCollectionType(cisaCol, system);
				
				if (logger.isDebugEnabled())
					  logger.debug(CISA_RETURN_COLLECTION + 
					     collectionKind + ":" + systemId + ":" + collectedType);
				
				Inventory inv = new Inventory(systemId, CISA_SERVICE_PID);
				inv.setCollectionDate(new Date());
				// The data file is wrapped even when null; the check below only guards the
				// logging.
				inv.setData(new File[]{cisaCol.getDataFile()}, collectedType);
				
				if (cisaCol != null)
					if (cisaCol.getDataFile() != null)
						if (logger.isDebugEnabled()) {
						   logger.debug("collectInventory(): collected:"+ cisaCol.getDataFile().getName());
						   logger.debug("collectInventory(): collection type: " + collectedType);
						}
				return inv;
			}
		}
		return null;
	}

	/**
	 * Reads the last stored software collection through a new collector; any RuntimeException,
	 * such as no prior collection or no started system, yields null.
	 */
	public Object getLastCollected() throws UnsupportedOperationException {

		CisaCollector collector = new CisaSWCollector(context);

		try {
			CisaCollection collection = collector.getLastCollection();
			String systemId = (String) system.getProperty("system.id");
			Inventory inv = new Inventory(systemId, CISA_SERVICE_PID);
			inv.setData(new File[] { collection.getDataFile() },
					"Last Collected Cisa Software Inventory");
			return inv;
		} catch (RuntimeException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Last CISA Software collection unavailable");
			}
			return null;
		}
	}

	/**
	 * Called from a Monitoring Service when an inventory provider service is
	 * started on the target system identified by the parameter 'system'.
	 * 
	 * @param system
	 *            the target system where this inventory provider service is to
	 *            be started
	 * @param service
	 *            a reference to the monitoring service starting this inventory
	 *            service
	 * @param parameters
	 *            parameters used to configure the inventory service behavior
	 */
	public void startService(ServiceReference system,
			IMonitoringService service, Map parameters) throws Exception {
		// Remembered for getLastCollected, which has no system parameter; the last started system
		// wins.
		this.system = system;
		if (logger.isDebugEnabled()) {
			logger.debug(SERVICE_START + service.getServiceId());
		}
	}

	/**
	 * Called from a Monitoring Service when an inventory provider service is
	 * stopped on the target system identified by the parameter 'system'.
	 * 
	 * @param system
	 *            the target system where this inventory provider service is to
	 *            be stopped
	 * @param service
	 *            a reference to the monitoring service stopping this inventory
	 *            service
	 * @param parameters
	 *            parameters used to configure the inventory service behavior
	 */
	public void stopService(ServiceReference system,
			IMonitoringService service, Map parameters) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(SERVICE_STOP + service.getServiceId());
		}
	}

	/**
	 * Unregisters the provider service; repeated calls are harmless because the registration is
	 * cleared.
	 */
	public void stop() {
		if (inventoryServiceReg != null) {
			inventoryServiceReg.unregister();
		}
		inventoryServiceReg = null;
	}

	/**
	 * Perform one of the following: full collection or delta collection.
	 * 
	 * @see com.ibm.esa.cisa.internal.CisaCollector
	 * 
	 * @param kind
	 *            kind of current cisa collection.
	 * @return cisaCol CisaCollection containing current collection data.
	 * @throws Exception
	 *             if the collection fails
	 */
	protected CisaCollection collect(int kind) throws Exception {
		CisaCollection cisaCol = null;
		// 1 selects a full collection; 2 and every other value fall through to delta.
		switch (kind) {
		case 1: // full
			cisaCol = cisaCollector.collectFull();			
			break;
		case 2: // delta
			cisaCol = cisaCollector.collectDelta();
			break;
		default: cisaCol = cisaCollector.collectDelta();
			break;
		}
		return cisaCol;
	}

	/**
	 * Retrieve the correct data type for a given collection.
	 * 
	 * @param cisaCol
	 *            CisaCollection holding the collection info
	 * @param system
	 *            ServiceReference passed in to the collection operation
	 * @return collectedType String containing the correct data type
	 */
	protected String getCollectionType(CisaCollection cisaCol,
			ServiceReference system) {
		String os = Platform.getOS();
		String collectedType;
		
		// Any kind other than delta (2) is reported as full
		if (cisaCol.getCollectionKind() != 2
				&& cisaCol != null) {
			// The AIX check takes precedence over the SmartBusiness check.
			if ("aix".equals(os)) {
				collectedType = AIX_FULL_DATA_TYPE;
			} else if (CisaInventoryProvider.isBBP(system)) {
				collectedType = BBP_FULL_DATA_TYPE;
			} else {
				collectedType = FULL_DATA_TYPE;
			}
		} else {
			if ("aix".equals(os))
				collectedType = AIX_DELTA_DATA_TYPE;
			else if (CisaInventoryProvider.isBBP(system))
				collectedType = BBP_DELTA_DATA_TYPE;
			else
				collectedType = DELTA_DATA_TYPE;
		}

		return collectedType;
	}

	protected void registerInvProvider() {
		// Register provider as a service to be used by clients
		Hashtable properties = new Hashtable(7);
		properties.put("service.vendor", "IBM");
		properties.put("service.description",
				Messages.platform_service_description);
		properties.put("service.pid", CISA_SERVICE_PID);
		// Publishes the constructor's filter so clients can match systems this provider accepts.
		properties.put("provider.target.system.filter", targetSystemFilter);
		properties.put("provider.supported.service.types",
				new String[] { "com.ibm.esa.SoftwareInventory" });
		inventoryServiceReg = context.registerService(IInventoryProvider.class
				.getName(), this, properties);
	}

	
	/**
	 * True only for a non-null system whose "system.solution" property equals "SmartBusiness"
	 * exactly.
	 */
	protected static boolean isBBP(ServiceReference system) {
		boolean bbp = false;
		if (system != null) {
			String solution = (String) system.getProperty("system.solution");
			if (solution != null && solution.length() > 0) {
				if ("SmartBusiness".equals(solution)) {
					bbp = true;
				}
			}
		}
		return bbp;
	}

	/**
	 * The class name serves as both the service PID and the Inventory source label.
	 */
	private static final String CISA_SERVICE_PID = CisaInventoryProvider.class.getName();
	private static final String CISA_START_COLLECTION = "cisa_starting_collection: ";
	private static final String CISA_RETURN_COLLECTION = "cisa_returning_collection:";
	private static final String CISA_COLLECTION_ERROR = "cisa_collection_error:";
	private static final String CISA_COLLECTION_FAILED = "cisa_collection_failed:";
	private static final String CISA_COLLECTION_NULL = "cisa_collection_is_null:";
	private static final String SERVICE_START = "service_start: ";
	private static final String SERVICE_STOP = "service_stop: ";
	private static final String CISA_SOFTWARE_COLLECTION_INITIATED = "da_software_collection_initiated";
	private static final String CISA_SOFTWARE_COLLECTION_FAILED = "da_software_collection_failed";
	private static final String FULL_DATA_TYPE = "data/inventory/software/full";
	private static final String DELTA_DATA_TYPE = "data/inventory/software/delta";
	private static final String AIX_FULL_DATA_TYPE = "data/ibm.pseries.inventory.software_full";
	private static final String AIX_DELTA_DATA_TYPE = "data/ibm.pseries.inventory.software_delta";
	private static final String BBP_FULL_DATA_TYPE = "data/ibm.xseries.bbp.inventory.software_full";
	private static final String BBP_DELTA_DATA_TYPE = "data/ibm.xseries.bbp.inventory.software_delta";
	
	private static Log logger = LogFactory.getLog(CisaInventoryProvider.class);
}
