/*
 * Loads localized message strings into public static fields as soon as the class is initialized,
 * by handing the bundle name and this class to the Eclipse NLS loader. Each field is filled from
 * the properties key of the same name, and the inventory providers read these fields, for example
 * the service description.
 */
package com.ibm.esa.cisa;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; the locale-specific files are resolved from this name on
	 * the bundle's class path.
	 */
	private static final String BUNDLE_NAME = "com.ibm.esa.cisa.messages";//$NON-NLS-1$

	/**
	 * These fields must stay public static and non-final, and each name must match a key, because
	 * NLS assigns them by reflection.
	 */
	public static String plugin_start;

	public static String plugin_stop;

	public static String service_start;

	public static String service_stop;

	public static String notification_subject;

	/**
	 * Used as the service.description property when both inventory providers register themselves.
	 */
	public static String platform_service_description;

	public static String platform_collecting_info_error;

	public static String platform_collecting_platform_info;

	public static String platform_collecting_output_file;

	public static String platform_collecting_complete;

	public static String platform_collecting_parsing_info;

	public static String platform_collecting_parsing_error;

	public static String cisa_service_description;

	public static String cisa_polled;

	public static String cisa_starting_collection;

	public static String cisa_collection_error;

	public static String cisa_returning_collection;

	public static String cisa_copying_error;

	public static String cisa_closing_error;

	public static String cisa_reading_error;

	public static String cisa_no_ecc_root_dir;
	
	public static String cisa_ecc_root_dir;
	
	public static String cisa_using_full_instead;
	
	public static String cisa_prior_not_found;
	
	public static String cisa_ecc_collection_error;
	
	public static String cisa_working_dir;
	
	public static String cisa_inventory_failed;
	
	public static String cisa_collectInventory_command_success;

	public static String cisa_collectInventory_command_collect_full;
	
	public static String cisa_collectInventory_command_collect_delta;

	public static String cisa_collectInventory_command_failed;

	public static String cisa_collectInventory_command_few_args;

	public static String cisa_collectInventory_command_unrecognized_flag;

	public static String cisa_collectInventory_command_incorrect_usage;

	public static String cisa_collectInventory_command_wrong_file;
	
	public static String cisa_collectInventory_command_info;
	
	private static final String COPYRIGHT =
		"(C) Copyright IBM Corp. 2006.";//$NON-NLS-1$

	static final long serialVersionUID = 10000L;
	
	static {
		// initialize resource bundle
		reloadMessages();
	}

	/**
	 * Called once from the static initializer; any later call overwrites every field again with
	 * the bundle's current values.
	 */
	public static void reloadMessages() {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
