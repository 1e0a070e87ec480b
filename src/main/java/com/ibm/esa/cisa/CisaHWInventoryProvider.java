package com.ibm.esa.cisa;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.cisa.internal.CisaCollection;
import com.ibm.esa.cisa.internal.CisaCollector;
import com.ibm.esa.cisa.internal.CisaHWCollector;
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
 * Registers itself as an IInventoryProvider service for hardware inventory when constructed, and
 * turns CISA hardware collections into Inventory objects for the monitoring service.
 */
public class CisaHWInventoryProvider implements IInventoryProvider {

	protected BundleContext context;
	private ServiceReference system;
	private ServiceRegistration inventoryServiceReg;
	private CisaCollector cisaCollector;
	private Filter targetSystemFilter;
	
	
	/**
	 * Constructs a new CisaHWInventoryProvider object
	 * 
	 * @param context
	 *            the context of this OSGi enabled bundle
	 * @param filter
	 *            a filter selecting the subset of the systems that this cisa provider can accept
	 */
	public CisaHWInventoryProvider(BundleContext context, Filter filter) {
		this.context = context;
		targetSystemFilter = filter;
		// The collector is made once here and reused for every collection, while getLastCollected
		// builds a fresh one each time.
		cisaCollector = new CisaHWCollector(context);
		// Registration happens inside the constructor, so the provider can be called by clients
		// before the constructor returns; the fields it needs are set just above.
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
		AuditLogManager.log(CISA_HARDWARE_COLLECTION_INITIATED);

		if (logger.isDebugEnabled()) {
			logger.debug("Cisa data collection initiated");
		}

		// Targeted system ID
		String systemId = (String) system.getProperty("system.id");

		// Kind of collection requested, delta by default
		Integer collectionKind = (Integer) parameters
				.get("inventory.collectionKind");
		// A missing "inventory.collectionKind" entry means delta (2); a value that is not an
		// Integer fails with ClassCastException before any collection starts.
		int kind = collectionKind == null ? 2
				: collectionKind;

		if (logger.isDebugEnabled()) {
			logger.debug(CISA_START_COLLECTION + collectionKind + ":"
					+ systemId);
		}

		CisaCollection cisaCol = null;
		try {
			// Any exception from the collector is logged, audited as a failed collection and
			// rethrown unchanged to the monitoring service.
			cisaCol = collect(kind);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn(CISA_COLLECTION_ERROR + collectionKind + " " + systemId, e);
			AuditLogManager.log(CISA_HARDWARE_COLLECTION_FAILED);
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
		
		// A returned kind of -1 marks a failed collection; the method then returns null instead of
		// an Inventory.
		if(returnedKind != -1) {
			if (cisaCol != null) {
				// The data type depends on the kind the collector actually performed, not the kind
				// requested, so a delta request answered with a full collection is labelled full.
				String collectedType = getCollectionType(cisaCol, system);
				
				if (logger.isDebugEnabled())
					  logger.debug(CISA_RETURN_COLLECTION + 
					     collectionKind + ":" + systemId + ":" + collectedType);
				
				Inventory inv = new Inventory(systemId, CISA_SERVICE_PID);
				inv.setCollectionDate(new Date());
				// The single data file is wrapped in a one-element array even if it is null; the
				// null check below only guards the debug logging.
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
	 * Reads the last stored hardware collection through a new collector; any RuntimeException,
	 * including a null collection or a system not yet set by startService, yields null.
	 */
	public Object getLastCollected() throws UnsupportedOperationException {

		CisaCollector collector = new CisaHWCollector(context);

		try {
			CisaCollection collection = collector.getLastCollection();
			// The system comes from startService, not from a collection call, so this uses
			// whichever system was started last.
			String systemId = (String) system.getProperty("system.id");
			Inventory inv = new Inventory(systemId, CISA_SERVICE_PID);
			inv.setData(new File[] { collection.getDataFile() },
					"Last Collected Cisa Hardware Inventory");
			return inv;
		} catch (RuntimeException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Last CISA Hardware collection unavailable");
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
		// Remembered for getLastCollected, which has no system parameter.
		this.system = system;
		// The cimserver start is attempted on every service start; startCimserver swallows its own
		// failures so startup continues.
		startCimserver();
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
	 * Unregisters the provider service; safe to call twice because the registration is cleared
	 * afterwards.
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
			// The AIX check comes before the BBP check, so an AIX host always gets the pseries
			// type even for a SmartBusiness system.
			if ("aix".equals(os)) {
				collectedType = AIX_FULL_DATA_TYPE;
			} else if (CisaHWInventoryProvider.isBBP(system)) {
				collectedType = BBP_HARDWARE_FULL_DATA_TYPE;
			} else {
				collectedType = FULL_DATA_TYPE;
			}
		} else {
			if ("aix".equals(os))
				collectedType = AIX_DELTA_DATA_TYPE;
			else if (CisaHWInventoryProvider.isBBP(system))
				collectedType = BBP_HARDWARE_DELTA_DATA_TYPE;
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
		// The filter passed to the constructor is published so clients can match systems this
		// provider accepts.
		properties.put("provider.target.system.filter", targetSystemFilter);
		properties.put("provider.supported.service.types",
				new String[] { "com.ibm.esa.HardwareInventory" });
		// The registration is kept so stop() can withdraw the service later.
		inventoryServiceReg = context.registerService(IInventoryProvider.class
				.getName(), this, properties);
	}

	
	private static final String[] START_CIMSERVER_CMD = { "su", "-", "padmin", "-c", "ioscli startnetsvc cimserver" };
	
	public static void startCimserver() {
		try {
			logger.info("Starting cimserver...");
			
			// The command's output is not used: it is discarded, its input closed and its end
			// awaited, so none of its pipes stays open. Its exit status is not checked.
			Process process = new ProcessBuilder(START_CIMSERVER_CMD).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			process.getOutputStream().close();
			process.waitFor();
			
			logger.info("Cimserver started or it was already started");
			
		} catch (Exception e) {
			logger.info("The cimserver could not be started, the machine doesn't recognize the command or can't run it", e);
		}
	}
	
	/**
	 * True only when the system reference is non-null and its "system.solution" property equals
	 * "SmartBusiness" exactly.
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
	 * The class name doubles as the service PID and as the source label on every Inventory built
	 * here.
	 */
	private static final String CISA_SERVICE_PID = CisaHWInventoryProvider.class.getName();
	private static final String CISA_START_COLLECTION = "cisa_starting_collection: ";
	private static final String CISA_RETURN_COLLECTION = "cisa_returning_collection:";
	private static final String CISA_COLLECTION_ERROR = "cisa_collection_error:";
	private static final String CISA_COLLECTION_FAILED = "cisa_collection_failed:";
	private static final String CISA_COLLECTION_NULL = "cisa_collection_is_null:";
	private static final String SERVICE_START = "service_start: ";
	private static final String SERVICE_STOP = "service_stop: ";
	private static final String CISA_HARDWARE_COLLECTION_INITIATED = "da_cisa_hardware_collection_initiated";
	private static final String CISA_HARDWARE_COLLECTION_FAILED = "da_cisa_hardware_collection_failed";
	private static final String FULL_DATA_TYPE = "data/inventory/hardware/full";
	private static final String DELTA_DATA_TYPE = "data/inventory/hardware/delta";
	private static final String AIX_FULL_DATA_TYPE = "data/ibm.pseries.inventory.hardware_full";
	private static final String AIX_DELTA_DATA_TYPE = "data/ibm.pseries.inventory.hardware_delta";
	private static final String BBP_HARDWARE_FULL_DATA_TYPE = "data/ibm.xseries.bbp.inventory.hardware_full";
	private static final String BBP_HARDWARE_DELTA_DATA_TYPE = "data/ibm.xseries.bbp.inventory.hardware_delta";

	private static Log logger = LogFactory.getLog(CisaHWInventoryProvider.class);
}
