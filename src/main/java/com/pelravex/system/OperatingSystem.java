/*
 * Identifies the host operating system once, during class initialisation, from the os.name,
 * os.version and os.arch system properties and, on Linux, from a distribution release file under
 * /etc. The static block settles NAME first and then builds the shared instance. Its private
 * constructor sorts NAME and VERSION into a Type constant, picks a display name and a full name,
 * and splits the version into three integers. The Type enum groups its constants into Windows, Mac
 * OS X and Linux families through an int code that drives the isWindows, isMacOSX and isLinux
 * checks. A public constructor builds instances from given values instead of the host.
 */
package com.pelravex.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class OperatingSystem
{
    private static final String NAME;
    private static final String VERSION = System.getProperty("os.version");
    /**
     * Family codes stored in each Type; UNKNOWN uses -1, so none of the family checks is true for
     * it.
     */
    static final int WINDOWS = 0x01;
    static final int OSX     = 0x02;
    static final int LINUX   = 0x03;
    
    /**
     * VERSION is already set because field initializers run in textual order. NAME is a blank
     * final, so this block must assign it on every path before the constructor that reads it is
     * called at the end.
     */
    static
    {
        String name = System.getProperty("os.name");
        
        if (name.startsWith("Linux"))
        {
        	// Accepts regular files in /etc whose names end in -release, except lsb-release.
        	File[] files = new File("/etc").listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File f)
				{
					String name = f.getName();
					return f.isFile() && name.endsWith("-release") && !name.equals("lsb-release");
				}
			});
        	// Only a lone candidate is used; with no candidates, several, or a null result from
        	// listFiles, NAME keeps the os.name value.
        	if ((null != files) && (files.length == 1))
        	{
        		FileInputStream fis = null;
        		InputStreamReader isr = null;
        		BufferedReader br = null;
        		try
        		{
        			fis = new FileInputStream(files[0]);
        			isr = new InputStreamReader(fis);
        			br = new BufferedReader(isr);
        			// The first line, trimmed, becomes NAME; an empty file yields Linux, and an
        			// IOException leaves the os.name value in place.
        			name = br.readLine();
        			if (null != name)
        			{
        				name = name.trim();
        			}
        			else
        			{
        				name = "Linux";
        			}
        		}
        		catch (IOException ioe)
        		{
        			ioe.printStackTrace();
        		}
        		finally
        		{
        			try
        			{
	        			// Closing the outermost reader that was opened also closes the streams it
	        			// wraps, so one close is enough.
	        			if (null != br)
	        			{
	        				br.close();
	        			}
	        			else if (null != isr)
	        			{
	        				isr.close();
	        			}
	        			else if (null != fis)
	        			{
	        				fis.close();
	        			}
        			}
        			catch (IOException ioe2)
        			{
        				
        			}
        		}
        	}
        }

        // Get the OS info
        NAME = name;
        
		// Boolean.getBoolean is true only when the property is set to true, ignoring case.
		if (Boolean.getBoolean("com.pelravex.operatingsystem.display"))
		{
			System.out.println("Operating system is \"" + NAME + "\", version \"" + VERSION + "\"");
		}
        
        // Create the OperatingSystem for the current host
        OS = new OperatingSystem();
    }
    
    public static enum Type
    {
		UNKNOWN("Unknown", -1),
    	
		WIN_UNKNOWN("Windows", WINDOWS),
		WIN_2K("Windows 2000", WINDOWS), // 5.0
		WIN_XP("Windows XP", WINDOWS), // 5.1
		WIN_XP_X64("Windows XP Professional x64 Edition", "Windows 2003", WINDOWS), // 5.2
		WIN_2K3("Windows 2003 Server", "Windows 2003", WINDOWS), // 5.2
		WIN_2K3_R2("Windows 2003 Server R2", "Windows 2003", WINDOWS), // 5.2
		WIN_VISTA("Windows Vista", WINDOWS), // 6.0
		WIN_2K8("Windows 2008 Server", "Windows 2008", WINDOWS), // 6.0
		WIN_2K8_R2("Windows 2008 Server R2", "Windows 2008", WINDOWS), // 6.1
		WIN_7("Windows 7", WINDOWS), // 6.1
		WIN_2012("Windows 2012 Server", "Windows 2012", WINDOWS), // 6.2
		WIN_8("Windows 8", "Windows 8", WINDOWS), // 6.2
		WIN_2012_R2("Windows 2012 Server R2", "Windows 2012", WINDOWS), // 6.3
		WIN_8_1("Windows 8.1", "Windows 8.1", WINDOWS), // 6.3
		WIN_10("Windows 10", "Windows 10", WINDOWS), // 10.0
		WIN_2016("Windows Server 2016", "Windows 2016", WINDOWS), // 10.0
		
		MAC_OSX_UNKNOWN("Mac OS X", OSX),
		
		MAC_OSX_0("Mac OS X (Cheetah)", OSX), // 10.0
		MAC_OSX_1("Mac OS X (Puma)", OSX), // 10.1
		MAC_OSX_2("Mac OS X (Jaguar)", OSX), // 10.2
		MAC_OSX_3("Mac OS X (Panther)", OSX), // 10.3
		MAC_OSX_4("Mac OS X (Tiger)", OSX), // 10.4
		MAC_OSX_5("Mac OS X (Leopard)", OSX), // 10.5
		MAC_OSX_6("Mac OS X (Snow Leopard)", OSX), // 10.6
		MAC_OSX_7("Mac OS X (Lion)", OSX), // 10.7
		MAC_OSX_8("Mac OS X (Mountain Lion)", OSX), // 10.8
		MAC_OSX_9("Mac OS X (Mavericks)", OSX), // 10.9
		MAC_OSX_10("Mac OS X (Yosemite)", OSX), // 10.10
		MAC_OSX_11("Mac OS X (El Capitan)", OSX), // 10.11

		LINUX_UNKNOWN("Linux", LINUX),
		LINUX_24("Linux 2.4", LINUX),
		LINUX_25("Linux 2.5", LINUX),
		LINUX_26("Linux 2.6", LINUX),
		LINUX_30("Linux 3.0", LINUX),
		;
		
		private final String name;
		private final String osDotName; // OS family name, or the specific name for Windows
		final int os;
		
        /**
         * Mac OS X and Linux types take their family name as osDotName; all others, Windows and
         * UNKNOWN, use their own name.
         */
        Type(String name, int os)
        {
    		this.name = name;
    		this.os = os;
    		
    		if (os == OSX)
    		{
    			osDotName = "Mac OS X";
    		}
    		else if (os == LINUX)
    		{
    			osDotName = "Linux";
    		}
    		else
    		{
    			osDotName = name;
    		}
        }

        /**
         * Lets a type give its own osDotName, such as the shared Windows 2003 of the 5.2 server
         * editions.
         */
        Type(String name, String osDotName, int os)
        {
    		this.name = name;
    		this.os = os;
    		this.osDotName = osDotName;
        }
        
        public boolean isWindows() { return (os == WINDOWS); }
        public boolean isMacOSX() { return (os == OSX); }
        public boolean isLinux() { return (os == LINUX); }
        
        public String toString() { return name; }
        
        String getOsDotName() { return osDotName; }
    }
    
    /**
     * On Windows this may be a standard edition name put in place of os.name; on Linux it is the
     * plain os.name value.
     */
    private final String name; // simple name
    private final String fullName; // on Linux, the first line of the distribution's release file
    private final String version;
    private final Architecture arch;
    private final ByteOrder order;
    private final Type type;
    private final int major;
    private final int minor;
    private final int subminor;
    
    private static final OperatingSystem OS; // host OS
    
	/**
	 * Each branch must assign type and fullName exactly once, since both are final.
	 */
	private OperatingSystem()
	{
		String name = NAME; // initialized up above

		if (NAME.startsWith("Windows"))
		{
			// Windows types come only from the exact os.version value. For each listed version,
			// name is replaced by a standard edition name when os.name lacks its marker text, e.g.
			// os.name Windows Unknown with version 6.1 contains no 7 and becomes Windows 7.
			// Unlisted versions give WIN_UNKNOWN with the name unchanged.
			if (VERSION.equals("5.0"))
			{
    			if (NAME.indexOf("2000") == -1)
    			{
    				name = "Windows 2000";
    			}
    			
	            type = Type.WIN_2K;
			}
	        else if (VERSION.equals("5.1"))
	        {
	            if (NAME.indexOf("XP") == -1)
	            {
	            	name = "Windows XP";
	            }
	            
	            type = Type.WIN_XP;
	        }
	        else if (VERSION.equals("5.2"))
	        {
	            if (NAME.indexOf("2003") == -1)
	            {
	            	name = "Windows 2003";
	            }
	            
	            type = Type.WIN_2K3;
	        }
	        else if (VERSION.equals("6.0"))
	        {
	            if (NAME.indexOf("Vista") == -1)
	            {
	            	name = "Windows Vista";
	            }
	            
	            type = Type.WIN_VISTA;
	        }
	        else if (VERSION.equals("6.1"))
	        {
	            if (NAME.indexOf("7") == -1)
	            {
	            	name = "Windows 7";
	            }
	            
	            type = Type.WIN_7;
	        }
	        else if (VERSION.equals("6.2"))
	        {
	            if (NAME.indexOf("8") == -1)
	            {
	            	name = "Windows 8";
	            }
	            
	            type = Type.WIN_8;
	        }
	        else if (VERSION.equals("6.3"))
	        {
	            if (NAME.indexOf("8.1") == -1)
	            {
	            	name = "Windows 8.1";
	            }
	            
	            type = Type.WIN_8_1;
	        }
	        else if (VERSION.equals("10.0"))
	        {
	            if (NAME.indexOf("10") == -1)
	            {
	            	name = "Windows 10";
	            }
	            
	            type = Type.WIN_10;
	        }
	        else
	        {
	            type = Type.WIN_UNKNOWN;
	        }
			
			fullName = name;
		}
		else if (NAME.equals("Mac OS X"))
		{
	        // Each test pairs a prefix ending in a dot with an exact match, so 10.10.5 does not
	        // match the 10.1 case: its fifth character is 0, not a dot.
	        if (VERSION.startsWith("10.0.") || VERSION.equals("10.0"))
	        {
	            type = Type.MAC_OSX_0;
	        }
	        else if (VERSION.startsWith("10.1.") || VERSION.equals("10.1"))
	        {
	            type = Type.MAC_OSX_1;
	        }
	        else if (VERSION.startsWith("10.2.") || VERSION.equals("10.2"))
	        {
	            type = Type.MAC_OSX_2;
	        }
	        else if (VERSION.startsWith("10.3.") || VERSION.equals("10.3"))
	        {
	            type = Type.MAC_OSX_3;
	        }
	        else if (VERSION.startsWith("10.4.") || VERSION.equals("10.4"))
	        {
	            type = Type.MAC_OSX_4;
	        }
	        else if (VERSION.startsWith("10.5.") || VERSION.equals("10.5"))
	        {
	            type = Type.MAC_OSX_5;
	        }
	        else if (VERSION.startsWith("10.6.") || VERSION.equals("10.6"))
	        {
	            type = Type.MAC_OSX_6;
	        }
	        else if (VERSION.startsWith("10.7.") || VERSION.equals("10.7"))
	        {
	            type = Type.MAC_OSX_7;
	        }
	        else if (VERSION.startsWith("10.8.") || VERSION.equals("10.8"))
	        {
	            type = Type.MAC_OSX_8;
	        }
	        else if (VERSION.startsWith("10.9.") || VERSION.equals("10.9"))
	        {
	            type = Type.MAC_OSX_9;
	        }
	        else if (VERSION.startsWith("10.10.") || VERSION.equals("10.10"))
	        {
	            type = Type.MAC_OSX_10;
	        }
	        else if (VERSION.startsWith("10.11.") || VERSION.equals("10.11"))
	        {
	            type = Type.MAC_OSX_11;
	        }
	        else
	        {
	            type = Type.MAC_OSX_UNKNOWN;
	        }
			
			fullName = name;
		}
		else // Linux or unknown
		{
	        // os.name is read again because on Linux NAME may already hold the release file's
	        // first line, which need not start with Linux.
	        String s = System.getProperty("os.name");
	        
	        if (s.startsWith("Linux"))
	        {
				if (VERSION.startsWith("2.4."))
		        {
		            type = Type.LINUX_24;
		        }
		        else if (VERSION.startsWith("2.5."))
		        {
		            type = Type.LINUX_25;
		        }
		        else if (VERSION.startsWith("2.6."))
		        {
		            type = Type.LINUX_26;
		        }
		        else if (VERSION.startsWith("3.0."))
		        {
		            type = Type.LINUX_30;
		        }
		        else
		        {
		            type = Type.LINUX_UNKNOWN;
		        }
				
				// fullName keeps the distribution line while name goes back to the plain os.name
				// value.
				fullName = NAME;
				name = System.getProperty("os.name");
	        }
	        else
	        {
		        // Neither Windows, Mac OS X nor Linux: name and fullName both stay as NAME.
		        type = Type.UNKNOWN;
		        fullName = name;
	        }
		}
		
		this.name = name;
        this.arch = getSystemPropArch();
        order = ByteOrder.nativeOrder();
        
        this.version = VERSION;
        
        int major = 0;
        int minor = 0;
        int subminor = 0;
        
        Scanner s = new Scanner(version);
        // Any run of non-digits separates numbers, so 2.6.32-431.el6 gives major 2, minor 6,
        // subminor 32, and 10.0 gives 10, 0 and 0; absent parts stay 0.
        s.useDelimiter("\\D+");
        try
        {
			if (s.hasNextInt())
			{
				major = s.nextInt();
			}
			
			if (s.hasNextInt())
			{
				minor = s.nextInt();
			}
			
			if (s.hasNextInt())
			{
				subminor = s.nextInt();
			}

            s.close();
        }
        catch (NoSuchElementException nsee)
        {
        	nsee.printStackTrace();
        	major = 0;
        	minor = 0;
        	subminor = 0;
        }

        this.major = major;
        this.minor = minor;
        this.subminor = subminor;
	}
	
	public OperatingSystem(String name, String nameExtra, String version, Type type, Architecture arch, ByteOrder order, int major, int minor, int subminor)
	{
		this.name = name;
		this.version = version;
		this.type = type;
		this.arch = arch;
		this.order = order;
		this.major = major;
		this.minor = minor;
		this.subminor = subminor;

		// nameExtra is appended after two spaces only for Windows types; otherwise it is ignored
		// and fullName equals name.
		if ((null != nameExtra) && type.isWindows())
		{
			fullName = name + "  " + nameExtra;
		}
		else
		{
			fullName = name;
		}
	}

    public String toString() { return name; }

    /**
     * Both accessors return the one instance built for the running host.
     */
    public static OperatingSystem getInstance() { return OS; }
    public static OperatingSystem getLocalInstance() { return OS; }

    public Architecture getArchitecture() { return arch; }
    public ByteOrder getByteOrder() { return order; }

    public int getKernelMajor() { return major; }
    public int getKernelMinor() { return minor; }
    public int getKernelSubminor() { return subminor; }
    
    public boolean isWindows() { return type.isWindows(); }
    public boolean isMacOSX() { return type.isMacOSX(); }
    public boolean isLinux() { return type.isLinux(); }
    
    public Type getType() { return type; }
    
    public String getName() { return name; }
    public String getFullName() { return fullName; }
    public String getOsDotName() { return type.getOsDotName(); }
    
    public String getVersion() { return version; }

    private static Architecture getSystemPropArch()
    {
        // Maps os.arch to an Architecture; amd64 and x86_64 both mean X64, and a missing or
        // unlisted value gives UNKNOWN.
        String arch = System.getProperty("os.arch");
        
        if (arch != null)
        {
            if ("x86".equals(arch))
            {
                return Architecture.X86; 
            }
            else if ("amd64".equals(arch) || "x86_64".equals(arch))
            {
                return Architecture.X64;
            }
            else if ("ppc".equals(arch))
            {
                return Architecture.PPC;
            }
            else if ("ppc64".equals(arch))
            {
                return Architecture.PPC64;
            }
        }
        
        return Architecture.UNKNOWN;
    }
}
