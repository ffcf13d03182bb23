/*
 * Reports logging failures by publishing them as SEVERE records, with the passed exception
 * attached, to a console handler held by one shared instance.
 */
package com.pelravex.attonfcd.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AttoErrorManager extends ErrorManager {
   private static final AttoErrorManager INSTANCE;
   private final ConsoleHandler console;
   
   private AttoErrorManager() {
      console = new ConsoleHandler();
   }
   
   @Override
   public synchronized void error(String msg, Exception ex, int code) {
      LogRecord rec = new LogRecord(Level.SEVERE, msg);
      rec.setThrown(ex);
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      // Index 0 is normally getStackTrace and 1 this method, so index 3 skips the code that called
      // error and records that code's own caller as the source.
      rec.setSourceClassName(stackTrace[3].getClassName());
      rec.setSourceMethodName(stackTrace[3].getMethodName());
      console.publish(rec);
   }
   
   public static AttoErrorManager getInstance() {
      return INSTANCE;
   }
   
   static {
      INSTANCE = new AttoErrorManager();
   }
}
