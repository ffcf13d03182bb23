/*
 * Loads a table of PCI adapter and driver entries from the classpath resource adapters.xml once,
 * while the class initialises, and answers lookups against it. The static block builds the single
 * instance only when the system property is present. The private constructor fills two maps, keyed
 * by ID strings, from the Adapter and Driver elements. getAdapterInfo turns a PCI device's four
 * IDs into a key and checks the expected base class. getDriverInfo looks up a given ID, and the
 * returned info objects turn their class names into Class objects only when first asked.
 */
package com.pelravex.system;

import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Adapter and driver mappings read once from the classpath resource adapters.xml. An instance
 * exists only when the system property com.pelravex.hbaconfig.oem is set; otherwise getInstance
 * returns null, so callers must check for null.
 */
public class OemConfig
{
	private static OemConfig INSTANCE;
	private static final Logger LOGGER = Logger.getLogger(OemConfig.class.getName());
	
	static
	{
		if (null != System.getProperty("com.pelravex.hbaconfig.oem"))
		{
			INSTANCE = new OemConfig();
		}
		else
		{
			INSTANCE = null;
		}
	}

	/**
	 * Keyed by the text of each Adapter's ID element; a repeated ID keeps only the last entry
	 * read.
	 */
	private final Map<String, AdapterInfo> adapters = new HashMap<>();
	/**
	 * Keyed by each ID found under a Driver's IDs elements, so one Driver element can yield
	 * several entries.
	 */
	private final Map<String, DriverInfo> drivers = new HashMap<>();

	private OemConfig()
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		InputStream in = this.getClass().getClassLoader().getResourceAsStream("adapters.xml");
		// With no resource both maps stay empty, so every lookup on the instance returns null.
		if (null != in)
		{
			try
			{
				Node oem = (Node) xpath.evaluate("/Oem", new InputSource(in), XPathConstants.NODE);

				NodeList adaptList = (NodeList) xpath.evaluate("/Oem/Adapters/Adapter", oem, XPathConstants.NODESET);
				for (int i = 0; i < adaptList.getLength(); ++i)
				{
					Node node = adaptList.item(i);
					if (node.hasChildNodes())
					{
						// Evaluated as strings, so a missing child element gives an empty string
						// rather than null.
						String name = xpath.evaluate("Name", node);
						String id = xpath.evaluate("ID", node);
						String clazz = xpath.evaluate("Class", node);
						String zuper = xpath.evaluate("Super", node);
						adapters.put(id, new AdapterInfo(name, clazz, zuper));
					}
				}

				NodeList drvList = (NodeList) xpath.evaluate("/Oem/Drivers/Driver", oem, XPathConstants.NODESET);
				for (int i = 0; i < drvList.getLength(); ++i)
				{
					Node node = drvList.item(i);
					if (node.hasChildNodes())
					{
						NodeList ids = (NodeList) xpath.evaluate("IDs", node, XPathConstants.NODESET);
						String clazz = xpath.evaluate("Class", node);
						String ctrls = xpath.evaluate("Controls", node);
						
						// Each ID gets its own DriverInfo holding the same class and Controls
						// text, so each one caches its loaded class separately.
						for (int j = 0; j < ids.getLength(); ++j)
						{
							Node nid = ids.item(j);
							
							String id = xpath.evaluate("ID", nid);
							drivers.put(id, new DriverInfo(clazz, ctrls));
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				// A parse failure keeps whatever entries were added before it.
				LOGGER.log(Level.WARNING, "An error occurred parsing the OEM adapter file.", e);
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// Nothing to do
				}
			}
		}
		else
		{
			LOGGER.warning("The OEM adapter file is missing.");
		}
	}

	public static OemConfig getInstance() { return INSTANCE; }

	public AdapterInfo getAdapterInfo(Class<? extends PciDevice> base, PciDevice.Properties props)
	{
		// Builds the key from four-digit upper-case hex fields, e.g. vendor 0xA and device 0x1B
		// give VEN_000A#DEV_001B; the comparison below ignores case, so lower-case hex in the file
		// still matches, which is why the map is scanned rather than read with get.
		String id = String.format("PCI\\VEN_%04X#DEV_%04X#SSVID_%04X#SSDID_%04X", props.getVendorID(), props.getDeviceID(), props.getSubSystemVendorID(), props.getSubSystemID());
		for (Map.Entry<String, AdapterInfo> e : adapters.entrySet())
		{
			if (id.equalsIgnoreCase(e.getKey()))
			{
				// The first key that matches decides the result: a Super name that differs from
				// the base class name returns null without trying other entries.
				if (base.getName().equals(e.getValue().zuper))
				{
					return e.getValue();
				}
				else
				{
					// Only a direct match on the super class name is supported.
					return null;
				}
			}
		}
		return null;
	}
	
	public DriverInfo getDriverInfo(String id)
	{
		// Case-insensitive linear scan; a null id throws NullPointerException as soon as any entry
		// exists.
		for (Map.Entry<String, DriverInfo> e : drivers.entrySet())
		{
			if (id.equalsIgnoreCase(e.getKey()))
			{
				return e.getValue();
			}
		}
		return null;
	}

	public static final class AdapterInfo
	{
		final String name;
		final String clazz;
		final String zuper;
		private Class<?> impl;
		
		AdapterInfo(String name, String clazz, String zuper)
		{
			this.name = name;
			this.clazz = clazz;
			this.zuper = zuper;
		}
		
		public String getName() { return name; }
		
		public Class<? extends PciDevice> getAdapterClass()
		{
			try
			{
				// Loads the named class on the first call and caches it; asSubclass throws
				// ClassCastException when the class does not extend PciDevice.
				Class<?> impl = this.impl;
				if (null == impl)
				{
					impl = Class.forName(clazz);
					this.impl = impl;
				}
				return impl.asSubclass(PciDevice.class);
			}
			catch (ClassNotFoundException cnfe)
			{
				// ClassNotFoundException is rethrown unchecked as NoClassDefFoundError, with the
				// original exception kept as its cause.
				throw (Error) new NoClassDefFoundError(cnfe.getMessage()).initCause(cnfe);
			}
		}
	}
	
	public static final class DriverInfo
	{
		final String clazz;
		final String ctrls;
		private Class<?> impl;
		
		DriverInfo(String clazz, String ctrls)
		{
			this.clazz = clazz;
			this.ctrls = ctrls;
		}
		
		public Class<? extends DeviceDriver> getDriverClass()
		{
			try
			{
				// Same lazy load and cache as AdapterInfo, but checked against DeviceDriver.
				Class<?> impl = this.impl;
				if (null == impl)
				{
					impl = Class.forName(clazz);
					this.impl = impl;
				}
				return impl.asSubclass(DeviceDriver.class);
			}
			catch (ClassNotFoundException cnfe)
			{
				throw (Error) new NoClassDefFoundError(cnfe.getMessage()).initCause(cnfe);
			}
		}
	}
}
