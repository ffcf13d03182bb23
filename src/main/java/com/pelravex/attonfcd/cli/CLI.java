/*
 * Reads the command line and either prints usage or stops the running notifiers. Stopping first
 * tries to set up a ProcessManager and find the running processes, then sends the TERM packet
 * through the AlertService singleton and releases it. Only if discovery succeeded does it wait on
 * each process it found, skipping its own, and then release the manager.
 */
package com.pelravex.attonfcd.cli;

import com.pelravex.attonfcd.AttonfcdApp;
import com.pelravex.service.AlertPacket;
import com.pelravex.service.AlertPacketHeader;
import com.pelravex.service.AlertService;

import java.util.logging.Logger;

/**
 * Command line mode. "-stop" sends the TERM alert packet, which ends every notifier running on
 * this host, and then waits until their processes are gone. Waiting needs the "attonfcdproc"
 * native library; without it the packet is still sent.
 */
public class CLI {
   private static final Logger LOGGER = Logger.getLogger(AttonfcdApp.class.getName());
   
   private CLI() {
   }
   
   public static void handleCommandLineArguments(String[] args) {
      // Any other argument list gets the usage line, so "-stop -x" prints usage and stops nothing.
      if(args.length == 1 && "-stop".equals(args[0]))
         stop();
      else
         System.out.println("Usage: attonfcd [-stop]");
   }
   
   private static void stop() {
      ProcessManager pm = new ProcessManager();
      boolean canWait = false;
      
      // The running notifiers are discovered before they are told to exit
      try {
         // The && skips discoverApplications when init fails, and canWait is true only when both
         // steps succeed.
         canWait = pm.init() && pm.discoverApplications();
         if(!canWait)
            LOGGER.warning("The running notifiers could not be discovered: "
               + pm.getErrorMessage(pm.getErrorCode()) + " (Code " + pm.getErrorCode() + ")");
      }
      catch(Exception | UnsatisfiedLinkError e) {
         LOGGER.warning("The process library is not available, so there is no waiting for the notifiers to exit (" + e + ")");
      }
      
      AlertService service = AlertService.getInstance();
      // If the alert service cannot start, the method returns without sending and without waiting,
      // even when discovery worked.
      if(!service.init()) {
         LOGGER.severe("The running notifiers could not be told to exit");
         return;
      }
      service.sendPacket(new AlertPacket(AlertPacketHeader.OPCODE_TERM, 0));
      service.release();
      LOGGER.info("The running notifiers were told to exit");
      
      if(canWait) {
         // The discovered list may hold this process too, which must not wait for itself
         for(Long id : pm.getApplicationIDs()) {
            int pid = pm.getPid(id);
            // A return of -1 from waitForApplication marks a failed wait; the loop logs it and
            // moves on to the next process.
            if(pid != pm.getPid() && pm.waitForApplication(id) == -1)
               LOGGER.warning("An error occurred waiting for process " + pid + ": "
                  + pm.getErrorMessage(pm.getErrorCode()) + " (Code " + pm.getErrorCode() + ")");
         }
         pm.release();
         LOGGER.info("The notifiers have exited");
      }
   }
}
