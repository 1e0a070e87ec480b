/*
 * Stand-in for the inventory-collection library, which no registry serves: collects this
 * machine's inventory from a file a collection type, /proc/cpuinfo for hardware and the dpkg
 * status file for software fixes. The system property "resource.collection." + type points a type
 * at another file. Each blank-line-separated stanza of "key: value" lines is one resource; a line
 * that starts with white space continues the value before it.
 */
package com.ibm.sysmgmt.resource.collection.service;

import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionScope;
import com.ibm.sysmgmt.resource.collection.client.ResourceCollectionService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ResourceCollectionServiceImpl implements ResourceCollectionService
{
	public ResourceCollection getResourceCollection(ResourceCollectionScope scope) throws IOException
	{
		ResourceCollectionCriteria criteria = scope.getCriteria();
		String type = criteria.getType();
		String source = SOURCES.get(type);
		if (source == null)
		{
			throw new IllegalArgumentException("Unknown collection type " + type);
		}
		File file = new File(System.getProperty("resource.collection." + type, source));
		Date timestamp = new Date();
		Date since = criteria.getLastRetrievedDate();
		List<Map<String, String>> resources = new ArrayList<Map<String, String>>();
		// A delta holds the resources only when the source changed after the last retrieval.
		if (since == null || file.lastModified() > since.getTime())
		{
			resources = read(file);
		}
		logger.info("Collected " + resources.size() + " resources of type " + type + " from " + file
			+ (since == null ? "" : " changed since " + since));
		return new ResourceCollection(type, criteria.getSchemaVersion(), timestamp, resources);
	}

	private static List<Map<String, String>> read(File file) throws IOException
	{
		List<Map<String, String>> resources = new ArrayList<Map<String, String>>();
		Map<String, String> resource = new LinkedHashMap<String, String>();
		String key = null;
		for (String line : Files.readAllLines(file.toPath()))
		{
			if (line.trim().isEmpty())
			{
				if (!resource.isEmpty())
				{
					resources.add(resource);
				}
				resource = new LinkedHashMap<String, String>();
				key = null;
			}
			else if (Character.isWhitespace(line.charAt(0)) && key != null)
			{
				resource.put(key, resource.get(key) + "\n" + line.trim());
			}
			else if (line.indexOf(':') > 0)
			{
				int colon = line.indexOf(':');
				key = line.substring(0, colon).trim();
				resource.put(key, line.substring(colon + 1).trim());
			}
		}
		if (!resource.isEmpty())
		{
			resources.add(resource);
		}
		return resources;
	}

	private static final Map<String, String> SOURCES = Map.of(
		"default.Hardware", "/proc/cpuinfo",
		"default.SoftwareFixes", "/var/lib/dpkg/status");

	private static Logger logger = Logger.getLogger(ResourceCollectionServiceImpl.class.getName());
}
