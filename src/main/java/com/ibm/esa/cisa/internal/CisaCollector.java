/*
 * Fetches a resource collection from the located collection service, serializes it and writes the
 * bytes to a data file in the bundle's state location. The collection's timestamp is then saved to
 * a second file with Java serialization, so the next delta run asks only for changes since that
 * time. Subclasses supply the criteria and both file names. The public methods and the file
 * helpers are synchronized on the instance, so a full run, a delta run and getLastCollection on
 * one collector do not interleave their file writes.
 */
package com.ibm.esa.cisa.internal;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionConfigInfo;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionScope;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionSerializer;
import com.ibm.sysmgmt.resource.collection.client.ResourceCollectionService;
import com.ibm.sysmgmt.resource.collection.client.ResourceCollectionServiceLocator;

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

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;

public abstract class CisaCollector 
{
	protected BundleContext context;
	protected File stateLocationPath;
	
	public CisaCollector(BundleContext context)
	{
		this.context = context;
		// Runs in the constructor, so context must already be assigned; a platform with no state
		// location makes construction fail.
		this.stateLocationPath = getStateLocationPath();
	}

	/**
	 * Unlike a delta, this asks for everything; the data file is written before the timestamp, so
	 * a failed write leaves the previous timestamp in place.
	 */
	public synchronized CisaCollection collectFull() throws Exception
	{
		ResourceCollectionScope scope = new ResourceCollectionScope(getCollectionCriteria());
		ResourceCollectionConfigInfo config = new ResourceCollectionConfigInfo();
		scope.setResourceCollectionConfigInfo(config);

		ResourceCollectionService collSvc = 
			ResourceCollectionServiceLocator.getService();
		ResourceCollection collection = collSvc.getResourceCollection(scope);
	    byte[] data = ResourceCollectionSerializer.serialize(collection);
	    
	    ByteArrayInputStream dataStrm = new ByteArrayInputStream(data);
	    File cisaFile = this.cacheData(dataStrm);
	    // kind 1: full collection
	    CisaCollection aCollection = new CisaCollection(1, cisaFile);
	    
	    // A null timestamp from the service throws here, after the data file has already been
	    // replaced.
	    this.cacheDelta(collection.getTimestamp());
	    
	    return aCollection;
	}
	
	public synchronized CisaCollection collectDelta() throws Exception
	{
		// Null means no usable timestamp (missing file, unreadable file or wrong object type), and
		// the code then falls back to a full collection reported as kind 1.
		Date deltaDate = this.retrieveDelta();
		if(null == deltaDate)
		{
			return this.collectFull();
		}
		ResourceCollectionCriteria criteria = getCollectionCriteria();
		// Criteria is a fresh object from the subclass on each call, so this date affects only
		// this request.
		criteria.setLastRetrievedDate(deltaDate);

		ResourceCollectionScope scope = new ResourceCollectionScope(criteria);
		
		ResourceCollectionService collSvc = ResourceCollectionServiceLocator.getService();
		ResourceCollection collection = collSvc.getResourceCollection(scope);
	    byte[] data = ResourceCollectionSerializer.serialize(collection);
	    
	    ByteArrayInputStream dataStrm = new ByteArrayInputStream(data);
	    File cisaFile = this.cacheData(dataStrm);
	    // kind 2: delta collection
	    CisaCollection aCollection = new CisaCollection(2, cisaFile);
	    
	    this.cacheDelta(collection.getTimestamp());
	    
	    return aCollection;
	}
	
	public synchronized CisaCollection getLastCollection()
	{
		File file = new File(stateLocationPath, getCisaFileName());
		if(!file.exists())
		{
			throw new RuntimeException();
		}

		// Always reported as kind 2, even when the stored file came from a full collection.
		return new CisaCollection(2, file);
	}
	
	/**
	 * Replaces the data file byte by byte; the caller's stream is closed in the finally block even
	 * when writing fails.
	 */
	protected synchronized File cacheData(InputStream dataStrm) throws IOException 
	{
		if(null == dataStrm)
		{
			throw new NullPointerException();
		}
		File file = new File(stateLocationPath, getCisaFileName());
		if(file.exists())
		{
			file.delete();
		}

		FileOutputStream outStrm = null;
		try
		{
			outStrm = new FileOutputStream(file);
			int temp;
			while((temp = dataStrm.read()) != -1)
			{
				outStrm.write(temp);
			}
		}
		finally
		{
			dataStrm.close();
			if(null != outStrm)
			{
				outStrm.flush();
				outStrm.close();
			}
		}
		return file;
	}
	
	protected synchronized File retrieveData() throws IOException
	{
		File file = new File(stateLocationPath, getCisaFileName());
		
		if(!file.exists())
		{
			throw new FileNotFoundException();
		}

		return file;
	}
	
	/**
	 * Write errors are only logged, and the old file is deleted first, so a failed write usually
	 * leaves no timestamp and the next collectDelta does a full collection.
	 */
	protected synchronized void cacheDelta(Date date)
	{
		if(null == date)
		{
			throw new IllegalArgumentException();
		}
		
		File file = new File(stateLocationPath, getDeltaCacheName());
		if(file.exists())
		{
			file.delete();
		}

		try (FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fileOut))
		{
			out.writeObject(date);
			out.flush();
			logger.info("successfully cached delta timestamp");   //$NON-NLS-1$
		}
		catch(FileNotFoundException e)
		{
			logger.warn(e.getMessage(), e);
		}
		catch(IOException e)
		{
			logger.warn(e.getMessage(), e);
		}
	}
	
	/**
	 * Every failure path ends in the same warning and a null return rather than an exception.
	 */
	protected synchronized Date retrieveDelta()
	{
		File file = new File(stateLocationPath, getDeltaCacheName());
		try (FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fileIn))
		{
			Object obj = in.readObject();
			if(obj instanceof Date)
			{
				logger.info("successfully retrieved delta timestamp");   //$NON-NLS-1$
				return (Date)obj;
			}
		}
		catch(FileNotFoundException e)
		{
			logger.warn(e.getMessage(), e);
		}
		catch(IOException e)
		{
			logger.warn(e.getMessage(), e);
		}
		catch(ClassNotFoundException e)
		{
			logger.warn(e.getMessage(), e);
		}
		logger.warn("no delta found");   //$NON-NLS-1$
		return null;
	}
	
	protected File getStateLocationPath()
	{
		// where on the disk the plugin can store stuff
		IPath path = Platform.getStateLocation(this.context.getBundle());
		if(null == path)
		{
			throw new RuntimeException();
		}
		return path.toFile();
	}
	
	protected abstract ResourceCollectionCriteria getCollectionCriteria();
	
	protected abstract String getCisaFileName();
	
	/**
	 * Both names resolve in the same state directory, so each must differ from the data file name,
	 * or the two caches overwrite each other.
	 */
	protected abstract String getDeltaCacheName();
	
	private static Log logger = LogFactory.getLog(CisaCollector.class);
}
