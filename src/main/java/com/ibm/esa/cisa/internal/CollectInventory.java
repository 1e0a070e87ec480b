/*
 * Runs a command-line tool that collects software or hardware inventory, either fully or as
 * changes since the previous run, and writes the serialized result to a file. main checks the
 * argument count, checkCommand reads the positional flags into the instance's type, mode and file
 * names, and collectInventory then sets up logging and dispatches to collectFull or collectDelta.
 * Both collection paths serialize the collection into the output file and store its timestamp in a
 * per-type cache file, which the next delta run reads back as its starting date. Every step
 * records its outcome in the shared rc field. A nonzero rc stops the later steps, and main exits
 * with rc as the process status.
 */
package com.ibm.esa.cisa.internal;

import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionConfigInfo;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionScope;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionSerializer;
import com.ibm.sysmgmt.resource.collection.client.ResourceCollectionService;
import com.ibm.sysmgmt.resource.collection.service.ResourceCollectionServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

/**
 *  Implementation of the collect_inventory tool. Calling this
 *  tool will cause the CISA inventory to be either collected fully or incrementally.
 *  Inventory is collected, serialized and saved to an output file. Logging of the
 *  collection library is written to cisaLog.xml.
 */
public class CollectInventory
{
 	/**
 	 * Return codes, which serve as the process exit status and as the selectors passed to
 	 * printMessages; each failure path sets exactly one of them into rc.
 	 */
 	public static final int SUCCESS_COLLECTION = 0;
 	public static final int FAILED_COLLECTION = 1;
 	public static final int TOO_FEW_ARGS = 2;
 	public static final int NOT_RECOGNIZED_FLAG = 3;
 	public static final int INCORRECT_ARGS = 4;
 	public static final int INCORRECT_FILE_NAME = 5;

	/**
	 * Fixed locations: output and delta cache files live in DEFAULT_DATAFILE_DIR, and the
	 * collection library is pointed at DEFAULT_CONFIG_DIR as its configuration directory.
	 */
	private static final String DEFAULT_DATAFILE_DIR = "/var/esa/data/";
    private static final String DEFAULT_CONFIG_DIR = "/var/ecc/data";
    private static final String CISA_LOG_FILE = "/var/esa/log/cisaLog.xml";
    private static final String ESACLI_PROPERTIES_FILE = "/var/esa/data/esacli.properties";

    private static final String CISA_SW_FILE_NAME = "cisaSW.xml";
    private static final String CISA_HW_FILE_NAME = "cisaHW.xml";
    private static final String FULL_COLLECTION = "full";
    private static final String DELTA_COLLECTION = "delta";
    private static final String SW_TYPE = "sw";
    private static final String HW_TYPE = "hw";
    
    /**
     * Collection type names handed to ResourceCollectionCriteria; the -t value picks one of them
     * through isSwCollection.
     */
    private static final String RESOURCE_SW_COLLECTION_TYPE = "default.SoftwareFixes";
    private static final String RESOURCE_HW_COLLECTION_TYPE = "default.Hardware";
    
    /**
     * Cache files each hold one serialized java.util.Date, the timestamp of the last collection of
     * that type; they are resolved against DEFAULT_DATAFILE_DIR.
     */
    private static final String CISA_SW_DELTA_CACHE_NAME = "cisaSWDelta.ser";
    private static final String CISA_HW_DELTA_CACHE_NAME = "cisaHWDelta.ser";

    private static final String SW = "Software";
    private static final String HW = "Hardware";
    private static final String RCFv2 = "2.0";
    
    /**
     * Property key looked up in esacli.properties to choose the logger level; when the key or the
     * file is missing the level falls back to "OFF".
     */
    private static String cisaLoggerLevel = "collect_inventory_cisa_logger";
    
    /**
     * The short usage text follows error messages, while the long text is printed only for help
     * requests.
     */
    private static final String CORRECT_USAGE_SHORT = "\n" + 
    "collect_inventory [-h] [-?] -t [sw | hw] -m [full | delta] -f [output file name]";
    private static final String CORRECT_USAGE_LONG = "\n" + 
    "collect_inventory [-h] [-?] -t [sw | hw] -m [full | delta] -f [output file name]\n" + 
    "    -h: this help message\n" + 
    "    -?: this help message\n" +
    "    -t: sw for software | hw for hardware\n" +
    "    -m: specifies a full or delta collection\n" +
    "    -f: write results to this file instead of the default file";

	// Variables
	ResourceBundle bundle = null;
    private String messages = "com.ibm.esa.cisa.messages";
 	private int rc = SUCCESS_COLLECTION;
    private String type = ""; // valid values are Software or Hardware
    private String mode = ""; // valid values are full or delta
    private String outputFileName = "";
    /**
     * Holds only a bare file name, not a path; cacheDelta and retrieveDelta join it to
     * DEFAULT_DATAFILE_DIR.
     */
    private String cacheFileName = "";

	// default constructor
	public CollectInventory() {
		// Every message printed later comes from this bundle, so a key missing from it makes
		// getString throw MissingResourceException.
		bundle = ResourceBundle.getBundle(messages, Locale.getDefault());
		setRc(SUCCESS_COLLECTION);
	}

 	/**
 	 *  Entry point for the collect_inventory tool
 	 *  @param args the command line options
 	 */
 	public static void main(String[] args)
 	{
 		CollectInventory collector = new CollectInventory();

		// check to see if proper usage was observed
		if (args.length < 4) {
			if (args.length == 1 && (args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("-?"))) {
				collector.printMessages(-1);
				collector.setRc(SUCCESS_COLLECTION);
			} else if (args.length == 1) {
				collector.printMessages(NOT_RECOGNIZED_FLAG);
				collector.setRc(NOT_RECOGNIZED_FLAG);
			} else {
			 	collector.printMessages(INCORRECT_ARGS);
				collector.setRc(INCORRECT_ARGS);
			}
		} else if (args.length > 6) {
		 	collector.printMessages(INCORRECT_ARGS);
			collector.setRc(INCORRECT_ARGS);
		} else {
			// assume valid number of arguments, so check command
			checkCommand(args, collector);
			// no errors, proceed to collect inventory
			collectInventory(collector);
		}

        // Without this call the process would exit with status 0 on every failure.
        System.exit(collector.getRc());
 	}

	/**
	 *  Driver method: starts the inventory collection
	 */
	 public static void collectInventory(CollectInventory collector) {
 		// Parse errors already printed their message, so returning here skips logging setup and
 		// collection and leaves rc unchanged.
 		if (collector.getRc() != SUCCESS_COLLECTION) {
 			return;
 		}

         // Initialize CISA Logging BEFORE starting collection.
 		try {
 			// Logging is configured before collection so that records from the collection library
 			// go to the CISA log file at the configured level.
 			initializeCisaLogging(readEsaCliProperties().getProperty(cisaLoggerLevel,"OFF"));

            // collect the inventory of the given type
            if (collector.mode.equalsIgnoreCase(FULL_COLLECTION)) {
                collector.collectFull();
            } else if (collector.mode.equalsIgnoreCase(DELTA_COLLECTION)) {
                collector.collectDelta();
            } else {
                collector.printMessages(FAILED_COLLECTION);
                collector.setRc(FAILED_COLLECTION);
            }
 		} catch (IOException ex) {
 		 	// An IOException from collection or file writing maps to INCORRECT_FILE_NAME (5). Any
 		 	// other exception, including a RuntimeException, maps to FAILED_COLLECTION (1).
 		 	System.err.println("The file " + collector.getOutputFileName() + " could not be written/read");
 		 	System.err.println(ex);
 		 	collector.printMessages(INCORRECT_FILE_NAME);
 		 	collector.setRc(INCORRECT_FILE_NAME);
 		} catch (Exception ex) {
 		 	System.err.println(ex);
 		 	collector.printMessages(FAILED_COLLECTION);
 		 	collector.setRc(FAILED_COLLECTION);
 		}

 		// if no errors, print a success message
		if (collector.getRc() == SUCCESS_COLLECTION)  {
 		 	collector.printMessages(SUCCESS_COLLECTION);
		}		 	 
	 }

    /**
     * Full collection of CISA Inventory
    * @throws Exception
     */
	public void collectFull() throws Exception {
	 		// Variables
	        ResourceCollectionCriteria criteria = null;
	        
	        // Print out main message
	        if (isSwCollection()) { // type SW or HW
		        System.out.println(SW + " " + bundle.getString("cisa_collectInventory_command_collect_full"));
	        } else {
		        System.out.println(HW + " " + bundle.getString("cisa_collectInventory_command_collect_full"));
	        }

	        ResourceCollectionConfigInfo config = new ResourceCollectionConfigInfo();
	        // Tells the collection library where its configuration directory is; the same property
	        // is set again in collectDelta.
	        config.addProperty("cisa_config_directory", DEFAULT_CONFIG_DIR, 1);
			        
	        // set up the collection criteria
	        if (isSwCollection()) {
	        	// Only the software criteria request schema version 2.0; the hardware criteria
	        	// keep the library's default.
	        	criteria = new ResourceCollectionCriteria("", RESOURCE_SW_COLLECTION_TYPE);
	        	criteria.setSchemaVersion(RCFv2);
	        } else {
	        	criteria = new ResourceCollectionCriteria("", RESOURCE_HW_COLLECTION_TYPE);
	        }
	

        // pass resources to service
        ResourceCollectionScope scope = new ResourceCollectionScope(criteria); 
        scope.setResourceCollectionConfigInfo(config);

    	// get the collection
    	ResourceCollectionService collSvc = new ResourceCollectionServiceImpl();
    	ResourceCollection collection = collSvc.getResourceCollection(scope);

    	// serialize object
    	byte[] data = ResourceCollectionSerializer.serialize(collection);
    	ByteArrayInputStream dataStrm = new ByteArrayInputStream(data);

    	// store the collection
    	cacheData(dataStrm);
    	
    	// store the delta
    	cacheDelta(collection.getTimestamp());
 	}

    /**
     * Delta collection of CISA Inventory
     * @throws Exception
     */
    public void collectDelta() throws Exception {
        // Variables
        ResourceCollectionCriteria criteria = null;

        // get the last date of collection
        Date deltaDate = retrieveDelta();
        // retrieveDelta returns null when the cache file is missing, unreadable or does not hold a
        // Date, so a first delta run prints the fallback message and runs collectFull.
        if (deltaDate == null) {
            System.out.println(bundle.getString("cisa_using_full_instead"));
            collectFull();
        } else {
        	
	        // Print out main message
	        if (isSwCollection()) {  // type SW or HW
		        System.out.println(SW + " " + bundle.getString("cisa_collectInventory_command_collect_delta"));
	        } else {
		        System.out.println(HW + " " + bundle.getString("cisa_collectInventory_command_collect_delta"));
	        }
        }

        ResourceCollectionConfigInfo config = new ResourceCollectionConfigInfo();
        config.addProperty("cisa_config_directory", DEFAULT_CONFIG_DIR, 1);

        if (isSwCollection()) {
            criteria = new ResourceCollectionCriteria("", RESOURCE_SW_COLLECTION_TYPE);
            criteria.setSchemaVersion(RCFv2);
        } else {
            criteria = new ResourceCollectionCriteria("", RESOURCE_HW_COLLECTION_TYPE);
        }

        // The last-retrieved date is what limits the library to changes since the cached
        // timestamp.
        criteria.setLastRetrievedDate(deltaDate);

        // pass resources to service
        ResourceCollectionScope scope = new ResourceCollectionScope(criteria);
        scope.setResourceCollectionConfigInfo(config);

        // get the collection
        ResourceCollectionService collSvc = new ResourceCollectionServiceImpl();
        ResourceCollection collection = collSvc.getResourceCollection(scope);

        // serialize object
        byte[] data = ResourceCollectionSerializer.serialize(collection);
        ByteArrayInputStream dataStrm = new ByteArrayInputStream(data);

        // store the collection
        cacheData(dataStrm);
        // store the delta
        cacheDelta(collection.getTimestamp());
    }

    /**
     * cacheData
     * Stores a serialized form of data to the output file.
     * @param dataStrm - InputStream
     * @throws IOException
     */
    protected synchronized void cacheData(InputStream dataStrm)  throws IOException {    	
		// A null stream fails before the existing output file is touched.
		if (dataStrm == null) throw new NullPointerException();
        File file = new File(getOutputFileName());
        // The previous output is removed first, so a failure while writing leaves a missing or
        // partial file rather than the old one.
        if (file.exists()) file.delete();

        // write the bytes of passed in InputStream to the output file
        FileOutputStream outStrm = null;

        try {
			outStrm = new FileOutputStream(file);
			int temp;

			// Copies one byte per read call until read returns -1 at end of stream; the input here
			// is an in-memory ByteArrayInputStream.
			while ((temp=dataStrm.read()) != -1) {
				outStrm.write(temp);
			}
		}
		finally {
			// Both streams are closed even when a read or write throws, and the output is flushed
			// before it is closed.
			dataStrm.close();

			if(outStrm != null) {
				outStrm.flush();
				outStrm.close();
			}
        }
    }

    /**
     * cacheDelta
     * Updates the delta information in a cache file.
     * @param date
     */
    protected synchronized void cacheDelta(Date date) {
        // A null timestamp is rejected before the old cache file is deleted, so the previous delta
        // date survives.
        if (date == null) {
			throw new IllegalArgumentException();
        }

        File file = new File(DEFAULT_DATAFILE_DIR, getCacheFileName());
        if (file.exists()) file.delete();

        try (FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			out.writeObject(date);
        } catch (FileNotFoundException fne) {
			System.err.println("cacheDelta() : The file " + getCacheFileName() + " doesn't exist");
			System.err.println(fne);
        } catch (IOException ioEx) {
			System.err.println("cacheDelta() : Error while writing the file " + getCacheFileName());
			System.err.println(ioEx);
        }
    }

	/**
	 * retrieveDelta
	 * Fetches the delta information from a cache file.
	 */
	protected synchronized Date retrieveDelta() {
        // Reads the same per-type file that cacheDelta writes; cacheFileName must already be set
        // by checkCommand.
        File file = new File(DEFAULT_DATAFILE_DIR, getCacheFileName());
        try (FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
			Object obj = in.readObject();

			// A readable object of another type is treated the same as a missing cache.
			if (!(obj instanceof Date)) {
				return null;
			}
			return (Date)obj;
		} catch (FileNotFoundException fne) {
			System.err.println("retriveDelta() : The file " + getCacheFileName() + " doesn't exist");
			System.err.println(fne);
			return null;
		} catch (IOException ioEx) {
			System.err.println("retriveDelta() : Error while reading the file " + getCacheFileName());
			System.err.println(ioEx);
			return null;
		} catch (ClassNotFoundException cnfEx) {
			System.err.println("retriveDelta() : ClassNotFoundException");
			System.err.println(cnfEx);
			return null;
		}
	}
    
    // Getters and Setters
	public int getRc() {
		return rc;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}	
	
		/**
		 * The parameter holds the display type, not the -t flag, so any value other than
		 * "Software", including "sw", selects the hardware file.
		 */
		public void setOutputFileName(String type) {
		if (type.equals(SW)) {
			outputFileName = DEFAULT_DATAFILE_DIR + CISA_SW_FILE_NAME;
		} else {
			outputFileName = DEFAULT_DATAFILE_DIR + CISA_HW_FILE_NAME;
		}
	}
	
	public String getOutputFileName()  {
		return outputFileName;
	}
	
    public void setCacheFileName(String type) {
            if (type.equals(SW)) {
                cacheFileName = CISA_SW_DELTA_CACHE_NAME;
            } else {
                cacheFileName = CISA_HW_DELTA_CACHE_NAME;
            }
    }

    public String getCacheFileName() {
            return cacheFileName;
    }
    
    public boolean isSwCollection() {
        return type.equals(SW);
    }

 	/**
	 *  Checks and sets options
	 */
	public static void checkCommand(String[] args, CollectInventory collector) {
		boolean valid = true;
		// check for the proper flags
		for (int i=0; i<args.length; i++) {
			switch(i) {
				case 0:
					if (!args[i].equalsIgnoreCase("-t")) {
						valid = false;
					}
					break;
				case 1:
					if (!args[i].equalsIgnoreCase(SW_TYPE) && !args[i].equalsIgnoreCase(HW_TYPE)) {
						valid = false;
					} else {
						if (args[i].equalsIgnoreCase(SW_TYPE)) {
							collector.type = SW; // indicate Software 
						} else {
							collector.type = HW; // indicate Hardware 
						}
					    // Both defaults are derived from the type here, so a later -f value only
					    // replaces the output file and the cache file stays per type.
					    collector.setOutputFileName(collector.type);
					    collector.setCacheFileName(collector.type);
					}
					break;
				case 2:
					if (!args[i].equalsIgnoreCase("-m")) {
						valid = false;
					}
					break;
				case 3:
					if (!args[i].equalsIgnoreCase(FULL_COLLECTION) && !args[i].equalsIgnoreCase(DELTA_COLLECTION)) {
						valid = false;
					} else {
						if (args[i].equalsIgnoreCase(FULL_COLLECTION)) {
							collector.mode = FULL_COLLECTION;
						} else { // must be DELTA
							collector.mode = DELTA_COLLECTION;
						}
					}
					break;
				case 4:
					if (!args[i].equalsIgnoreCase("-f")) {
						valid = false;
					} else {
						// With exactly five arguments, "-f" has no file name after it, so rc
						// becomes 2 while the flag itself still counts as valid.
						if (args.length < 6) {
						 	collector.printMessages(TOO_FEW_ARGS);
							collector.setRc(TOO_FEW_ARGS);
						}
					}
					break;
				case 5:
					// Assigns the raw path directly and bypasses setOutputFileName, so the name
					// given with -f replaces the default set at position 1.
					collector.outputFileName = args[i];
					checkFile(collector);
					break;
				default:
					break;
			}

			// check to see if we have any incorrect flags
			if (!valid) {
				collector.printMessages(NOT_RECOGNIZED_FLAG);
				collector.setRc(NOT_RECOGNIZED_FLAG);
				break;
			} 
		} // end-for
	}

    /**
     * Initialize CISA Logging
     * Starts the CISA log for error logging
     * @param levelIn
     */
    public static void initializeCisaLogging(String levelIn) {
        try {
			// Configures the parent logger for the library's package namespace; turning off parent
			// handlers keeps its records out of the root console handler.
			Logger logger = Logger.getLogger("com.ibm.sysmgmt");
			logger.setUseParentHandlers(false);

			// A FileHandler built from a single pattern truncates the file, so each run replaces
			// the previous log.
			FileHandler fileHandler = new FileHandler(CISA_LOG_FILE);
			fileHandler.setFormatter(new XMLFormatter());
			logger.addHandler(fileHandler);

			// Level.parse accepts level names or integer values. An invalid string throws after
			// the file handler has already been attached, and the logger keeps its earlier level.
			logger.setLevel(Level.parse(levelIn));
			System.err.println("initiliazeCisaLogging() : Level for the logger set to " + levelIn);
        } catch (IllegalArgumentException notValid) {
			System.err.println("initializeCisaLogging() : The Level " + levelIn + " is an invalid level for the logger");
			System.err.println(notValid);
			System.err.println("initializeCisaLogging() : The CISA logger trace level will be set to INFO");
        } catch (IOException ioEx) {
			System.err.println("initializeCisaLogging() : Error while creating the logger FileHandler");
			System.err.println(ioEx);
        } catch (Throwable throwIt) {
			System.err.println("initializeCisaLogging() : Error in the start up of the logger");
			System.err.println(throwIt);
        }
    }

	/**
     * Read in the esacli configuration file
     * @return Properties
     */
    public static Properties readEsaCliProperties() {
		Properties props = new Properties();
		// If the file cannot be opened or parsed, the returned properties contain only the logger
		// key set to "OFF".
		try (FileInputStream in = new FileInputStream(ESACLI_PROPERTIES_FILE)) {
			props.load(in);
        } catch (Exception ex) {
			System.err.println("readEsaCliProperties() : The file " + ESACLI_PROPERTIES_FILE + " couldn't be read");
			System.err.println(ex);
			System.err.println("readEsaCliProperties() : The CISA logger trace level will be set to OFF");
			props.setProperty(cisaLoggerLevel, "OFF");
		}
		return props;
	}

	/**
	 *  Print messages; rc is used as an index
	 */
	public void printMessages(int rc) {
	    // Any code without its own case, such as the -1 used for -h, prints the info text and the
	    // long usage.
	    switch(rc) {
	 	    case SUCCESS_COLLECTION:
	 		 	System.out.println(bundle.getString("cisa_collectInventory_command_success"));
	 		 	break;
	 	    case FAILED_COLLECTION:
	 		 	System.out.println(bundle.getString("cisa_collectInventory_command_failed"));
	 		 	break;
			case TOO_FEW_ARGS:
			 	System.out.println(bundle.getString("cisa_collectInventory_command_few_args"));
			 	System.out.println(CORRECT_USAGE_SHORT);
			 	break;
	 	    case NOT_RECOGNIZED_FLAG:
				System.out.println(bundle.getString("cisa_collectInventory_command_unrecognized_flag"));
				System.out.println(CORRECT_USAGE_SHORT);
				break;
			case INCORRECT_ARGS:
			 	System.out.println(bundle.getString("cisa_collectInventory_command_incorrect_usage"));
			 	System.out.println(CORRECT_USAGE_SHORT);
			 	break;
			case INCORRECT_FILE_NAME:
			    System.out.println(bundle.getString("cisa_collectInventory_command_wrong_file"));
			    break;
			default:
			 	System.out.println(bundle.getString("cisa_collectInventory_command_info"));
			 	System.out.println(CORRECT_USAGE_LONG);
			 	break;
		}
	}

 	/**
	 * Checks the file name after -f
 	 */
 	public static void checkFile(CollectInventory collector) {

		try {
			File file = new File(collector.getOutputFileName());
			// Probes whether the -f path can be created by creating and then deleting an empty
			// file. An existing file is left in place and is deleted later by cacheData.
			if (!file.exists()) {
				file.createNewFile();
				file.delete();
			}
        } catch (Exception fnf) {
	 	 	System.err.println("checkFile() : The file " + collector.getOutputFileName() + " couldn't be created, using -f flag" );
	 	 	System.err.println(fnf);
	 	 	collector.printMessages(INCORRECT_FILE_NAME);
	 	 	collector.setRc(INCORRECT_FILE_NAME);
	 	}
    }
}
