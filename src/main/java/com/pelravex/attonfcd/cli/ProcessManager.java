/*
 * Loads the attonfcdproc native library and exposes native calls for finding applications, waiting
 * on them, reading process ids and reporting errors. init must run first: it loads the library and
 * caches the native pid that getPid() later returns. Application identifiers collect in a list,
 * which release passes one by one to the native releaseApplication before emptying it; callers
 * only get a read-only view of it.
 */
package com.pelravex.attonfcd.cli;

import com.pelravex.attonfcd.library.NativeLibraryUser;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class ProcessManager extends NativeLibraryUser {
   private int pid;
   /**
    * Filled only through addApplicationToList, and a LinkedList keeps identifiers in the order
    * they were added.
    */
   private final List<Long> processIds;
   
   public ProcessManager() {
      super("attonfcdproc");
      
      processIds = new LinkedList<Long>();
   }
   
   /**
    * Call this before any native method. With the com.pelravex.attonfcd.cli.ProcessManager.debug
    * system property set to true, the library comes from the library path instead of being
    * extracted. Returns false when the native pid is -1.
    */
   public boolean init() throws IOException, UnsatisfiedLinkError {
      if(Boolean.getBoolean("com.pelravex.attonfcd.cli.ProcessManager.debug"))
         super.extractLibrary(true, true);
      else
         super.extractLibrary(true, false);
      pid = nativeGetPid();
      
      return (pid != -1);
   }
   
   public void release() {
      // Each identifier is released before the list is cleared, so a second call finds nothing
      // left to release.
      for(Long id : processIds)
         releaseApplication(id);
      processIds.clear();
   }
   
   public int getPid() {
      return pid;
   }
   
   public int getPid(Long identifier) {
      return nativeGetPid(identifier);
   }
   
   public List<Long> getApplicationIDs() {
      return Collections.unmodifiableList(processIds);
   }
   
   public native boolean discoverApplications();
   public native int waitForApplication(long applicationId);
   private native int nativeGetPid();
   private native int nativeGetPid(long identifier);
   private native void releaseApplication(long applicationId);
   public native int getErrorCode();
   public native String getErrorMessage(int errorCode);
   
   private void addApplicationToList(long identifier) {
      processIds.add(identifier);
   }
}
