package com.pelravex.jar;

import com.pelravex.version.VersionNumber;
import com.pelravex.version.Versionable;

import java.io.Serializable;
import java.util.Date;

/**
 * This class is used for keeping track of individual components of the application.
 */
public class AppComponent implements Serializable, Versionable {
   private static final long serialVersionUID = 3063766248599753988L;
   
   /**
    * Name of the directory in the jar file that holds the version information
    */
   public static final String LOCATION = "VersionInfo/";
   
   private String name = null;
   private String version = null;
   private Date date = null;
   
   /**
    * Leaves name, version and date null.
    */
   public AppComponent () {
   }
   
   public AppComponent(String name, String version, Date date) {
      // Only the name is required. Version and date may be null.
      if (name == null) {
	 throw new NullPointerException("name must be specified for this component.");
      }
      
      this.name = name;
      this.version = version;
      this.date = date;
   }
   

   public String getName() {
      return name;
   }

   /**
    * The string is parsed on every call. Any Throwable from parsing is printed and gives null, so
    * callers must handle a null version.
    */
   public VersionNumber getVersion() {
      try {
	 return VersionNumber.createVersionNumber(version);
      }
      catch (Throwable th) {
	 th.printStackTrace();
	 return null;
      }
   }

   public Date getDate() {
      return date;
   }

}
