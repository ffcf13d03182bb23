package com.pelravex.hbaconfig;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.jar.AppComponent;
import com.pelravex.version.VersionNumber;
import com.pelravex.version.Versionable;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 *  This class provides information about the product.
 */
public class ProductInfo
{
    /**
     * Returns the module name
     * @return the OEM product name, or the default product name
     */
    public static String getModuleName()
    {
        // Falls back to the built-in product name when no OEM name is configured.
        return HBAConfigApp.getOemProperty("Product.Name", "ATTO ConfigTool");
    }
    
    /**
     * Returns the Version string
     */
    public static String getVersionString()
    {
        String verStr = null;
        // getJarComponentVersion never returns null, but its version can be null, which gives
        // "Unknown".
        VersionNumber version = getJarComponentVersion("HBAConfig.jar").getVersion();
        if (version != null)
            verStr = version.toString();
        return verStr != null ? verStr : "Unknown";
    } // End getVersionString()
    
    /**
     * Returns the Build Date string
     */
    public static String getBuildDate()
    {
        Date date = getJarComponentVersion("HBAConfig.jar").getDate();
        // The month is written out in full, using the default locale.
        return date != null ? new SimpleDateFormat("MMMM d, yyyy").format(date) : "Unknown";
    } // End getBuildDate()

    /**
     * Returns the Copyright string
     */
    public static String getCopyrightString()
    {
        Date date = getJarComponentVersion("HBAConfig.jar").getDate();
        String year = date != null ? new SimpleDateFormat("yyyy").format(date) : "Unknown";
        return "ATTO Technology, Inc.  \u00a9 2001-" + year + ".";
    } // End getCopyrightString()
    

    /**
     * Returns the OEM icon if one is configured, otherwise the ATTO logo
     */
    public static ImageIcon getIcon()
    {
        ImageIcon icon = null;
        String oemIconPath = HBAConfigApp.getOemProperty("Company.Icon", null);
        // An empty property counts the same as a missing one, so the built-in banner is used.
        if ( (oemIconPath == null) || "".equals(oemIconPath) )
        {
            // Use product default
            icon = ImageCache.getAttoLogoBanner();
        }
        else
        {
           // A path without a leading slash is resolved against this class's package.
           URL url = ProductInfo.class.getResource(oemIconPath);
           icon = new ImageIcon(url);
        }
        
        return icon;
    } // End getIcon()
    
    
    /**
     * Returns the version information about the components of the Module
     */
    public static Versionable[] getComponentVersions()
    {
        Vector v = new Vector();
        
        int numberOfComponents = 0;

        // java virtual machine
        v.add( getVirtualMachineVersion() );

        v.add( getJarComponentVersion("HBAConfig.jar") );

        numberOfComponents = v.size();
        
        // The array keeps the order of insertion: the JVM entry comes first, then the jar.
        Versionable[] versions = new Versionable[numberOfComponents];
        
        int index = 0;
        for (int i=0; i < v.size(); i++)
        {
            versions[ index ] = (Versionable)v.get(i);
            index++;
        }
        
        return versions;
        
    } // End getComponentVersions()
    
    /**
     * Returns the version information for the virtual machine
     */
    private static Versionable getVirtualMachineVersion()
    {
        // Parse the java.version property into a version number.
        VersionNumber version1 = null;
        // If java.version cannot be parsed, version1 stays null and the entry reports no version.
        try
        {
            version1 = VersionNumber.createVersionNumber(System.getProperty("java.version"));
        }
        catch (java.text.ParseException e1) {}

        // Use java.version.date if available, otherwise the timestamp of a runtime class.
        long time = 0;
        // The java.version.date property is only set by newer runtimes. When it is absent, the
        // String.class timestamp is used as an approximation.
        String verDate = System.getProperty("java.version.date");
        if (verDate != null)
        {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            try
            {
                time = sdf.parse(verDate).getTime();
            }
            catch (java.text.ParseException ignoreExc) {} // Ignore
        }
        else
        {
            // The class file "java/lang/String" probably has the same date as the runtime.
            try
            {
                ProductInfo.class.getClassLoader();
                // The last-modified time of a core class resource stands in for the runtime's
                // build date.
                java.net.URL srcURL = java.lang.ClassLoader.getSystemResource("java/lang/String.class");
                java.net.URLConnection srcConn = srcURL.openConnection();
                // getLastModified returns 0 when the time is unknown, and 0 turns into a null date
                // below.
                time = srcConn.getLastModified();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        final String name = System.getProperty("java.vendor") + " JRE";
        // A time of 0 means no date was found, whether from a parse failure or an unknown
        // timestamp.
        final Date date = time != 0 ? new Date(time) : null;
        final VersionNumber version = version1;
        
        return new Versionable()
        {
            @Override public String getName() { return name; }
            @Override public VersionNumber getVersion() { return version; }
            @Override public Date getDate() { return date; }
        };            
    } // End getVirtualMachineVersion()

    /**
     * Returns the version information for the specified jar file
     */
    private static Versionable getJarComponentVersion(String component)
    {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        try
        {
            // The info is read as a serialized Versionable from the "VersionInfo/HBAConfig"
            // resource.
            InputStream is = cl.getResourceAsStream("VersionInfo/HBAConfig");
            ObjectInputStream ois = new ObjectInputStream(is);
            Versionable version = (Versionable)ois.readObject();
            return version;
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            return new AppComponent(component, null, null);
        }
    } // End getJarComponentVersion()
    
} // End ProductInfo Class
