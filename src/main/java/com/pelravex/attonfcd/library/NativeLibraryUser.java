package com.pelravex.attonfcd.library;

import com.pelravex.system.OperatingSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * Base class for classes whose native methods live in a shared library packaged inside the archive
 * this class is loaded from.
 */
public class NativeLibraryUser {
   private final String libraryName;
   
   /**
    * Creates a new native library user that needs to extract a shared library
    * @param libraryName The name of the library to extract and use
    */
   protected NativeLibraryUser(String libraryName) {
      if(libraryName == null || "".equals(libraryName))
         throw new IllegalArgumentException("The native library name cannot be null or the empty string");
      this.libraryName = libraryName;
   }
   
   /**
    * Extracts and loads the native library corresponding to this library user 
    * @param deleteOnExit  true to delete the extracted library file when the JVM exits
    * @param debug         true to load the library from the library path instead of extracting it
    * @throws IOException
    * @throws UnsatisfiedLinkError
    */
   protected void extractLibrary(boolean deleteOnExit, boolean debug) throws IOException, UnsatisfiedLinkError {
      if(debug)
         System.loadLibrary(libraryName);
      else {
         File libraryFile = File.createTempFile("attonfcd-", getLibrarySuffix());
         // The code source location is the archive holding this class. Its URL path encodes spaces
         // as %20, so they are decoded before the file is opened. Other escaped characters are
         // left as they are.
         URL location = NativeLibraryUser.class.getProtectionDomain().getCodeSource().getLocation();
         String path = location.getPath().replace("%20", " ");
         ZipFile zipFile = new ZipFile(path);
         // If the archive has no entry for this platform, getEntry returns null and this lookup
         // fails with an exception.
         InputStream inStream = zipFile.getInputStream(zipFile.getEntry(getInternalLibraryPath()));
         FileOutputStream outStream = new FileOutputStream(libraryFile);
         
         if(deleteOnExit)
            libraryFile.deleteOnExit();
         
         byte[] buffer = new byte[1024];
         int length = 0;
         
         while((length = inStream.read(buffer)) > 0)
            outStream.write(buffer, 0, length);
         
         inStream.close();
         outStream.close();
         
         // Load the extracted native library
         System.load(libraryFile.getAbsolutePath());
      }
   }
   
   /**
    * Builds paths such as libs/linux/x86_64/libattonfcdproc.so, libs/win32/i386/attonfcdproc.dll
    * or libs/osx/libattonfcdproc.jnilib. OS X has no architecture folder, and any os.arch other
    * than amd64 maps to i386.
    */
   private String getInternalLibraryPath() {
      String path = "libs/";
      
      if(OperatingSystem.getInstance().isWindows())
         path += "win32/";
      else if(OperatingSystem.getInstance().isMacOSX())
         path += "osx/";
      else
         path += "linux/";
      
      if(!OperatingSystem.getInstance().isMacOSX()) {
         if(System.getProperty("os.arch").equalsIgnoreCase("amd64"))
            path += "x86_64/";
         else
            path += "i386/";
      }
      
      return path + getLibraryPrefix() + libraryName + getLibrarySuffix();
   }
   
   private String getLibraryPrefix() {
      if(OperatingSystem.getInstance().isMacOSX() || OperatingSystem.getInstance().isLinux())
         return "lib";
      return "";
   }
   
   private String getLibrarySuffix() {
      if(OperatingSystem.getInstance().isWindows())
         return ".dll";
      else if(OperatingSystem.getInstance().isMacOSX())
         return ".jnilib";
      else
         return ".so";
   }
}
