/*
 * Stand-in for the inventory-collection library, which no registry serves: writes a collection
 * as UTF-8 XML.
 */
package com.ibm.sysmgmt.resource.collection;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ResourceCollectionSerializer
{
	public static byte[] serialize(ResourceCollection collection) throws XMLStreamException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		xml.writeStartDocument("UTF-8", "1.0");
		xml.writeStartElement("resourceCollection");
		xml.writeAttribute("type", collection.getType());
		if (collection.getSchemaVersion() != null)
		{
			xml.writeAttribute("schemaVersion", collection.getSchemaVersion());
		}
		xml.writeAttribute("timestamp", collection.getTimestamp().toInstant().toString());
		for (Map<String, String> resource : collection.getResources())
		{
			xml.writeStartElement("resource");
			for (Map.Entry<String, String> property : resource.entrySet())
			{
				xml.writeStartElement("property");
				xml.writeAttribute("name", property.getKey());
				xml.writeCharacters(property.getValue());
				xml.writeEndElement();
			}
			xml.writeEndElement();
		}
		xml.writeEndElement();
		xml.writeEndDocument();
		xml.close();
		return out.toByteArray();
	}
}
