/*
 * Turns log records into text with MessageFormat patterns. fillArgumentArray copies the level,
 * date, message, stack trace, logger details and line separator into a reused argument array at
 * fixed indices. format then applies either the plain pattern or, when stack traces are on and the
 * record carries a throwable, the stack trace pattern.
 */
package com.pelravex.attonfcd.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
   private static final DateFormat DATE_FORMATTER;
   
   /**
    * Placeholders match the index constants: {0} level, {1} date, {2} message and {10} line
    * separator, giving one line per record ending in the platform separator.
    */
   public static final String FORMAT_STRING = "{0} {1} {2} {10}";
   /**
    * Adds {3}, the printed stack trace, after the line separator, so the trace starts on its own
    * line.
    */
   public static final String FORMAT_STRING_EX = "{0} {1} {2} {10}{3}";
   
   private static final String LINE_SEPARATOR;
   
   // Log format string elements
   public static final int LEVEL_INDEX;
   public static final int DATE_INDEX;
   public static final int MSG_INDEX;
   public static final int TRACE_INDEX;
   public static final int LOGNAME_INDEX;
   public static final int RSCBDLE_INDEX;
   public static final int SEQNUM_INDEX;
   public static final int SRCMTHD_INDEX;
   public static final int SRCCLS_INDEX;
   public static final int THRDID_INDEX;
   public static final int LINESEP_INDEX;
   
   private Object[] arguments;
   private final MessageFormat formatter;
   private MessageFormat stackTraceFormatter;
   private final boolean printStackTraces;
   
   public LogFormatter(String formatString, boolean printStackTraces, String stackTraceFmtString) {
      if(formatString == null || "".equals(formatString))
         throw new IllegalArgumentException("The format string cannot be null or the empty string");
      
      arguments = new Object[12];
      formatter = new MessageFormat(formatString);
      this.printStackTraces = printStackTraces;
      // The second pattern is only checked and built when stack traces are requested; otherwise it
      // stays null and format never reaches it.
      if(this.printStackTraces) {
         if(stackTraceFmtString == null || "".equals(stackTraceFmtString))
            throw new IllegalArgumentException("The format string cannot be null or the empty string");
         stackTraceFormatter = new MessageFormat(stackTraceFmtString);
      }
   }
   
   @Override
   public String format(LogRecord record) {
      if(record == null)
         return "";
      fillArgumentArray(record);
      // The trace slot holds the empty string when the record has no throwable, so such records
      // use the plain pattern.
      if(printStackTraces && !"".equals(arguments[TRACE_INDEX]))
         return stackTraceFormatter.format(arguments);
      return formatter.format(arguments);
   }
   
   private void fillArgumentArray(LogRecord record) {
      // %-7S upper-cases the level and left-justifies it to seven characters, so INFO becomes INFO
      // followed by three spaces and the columns line up.
      arguments[LEVEL_INDEX] = String.format("%-7S", record.getLevel().toString());
      arguments[DATE_INDEX] = DATE_FORMATTER.format(record.getMillis());
      arguments[MSG_INDEX] = formatMessage(record);
      String loggerName = record.getLoggerName();
      arguments[TRACE_INDEX] = getStackTrace(record.getThrown());
      arguments[LOGNAME_INDEX] = loggerName;
      arguments[RSCBDLE_INDEX] = record.getResourceBundleName();
      arguments[SEQNUM_INDEX] = record.getSequenceNumber();
      arguments[SRCMTHD_INDEX] = record.getSourceMethodName();
      arguments[SRCCLS_INDEX] = record.getSourceClassName();
      arguments[THRDID_INDEX] = record.getThreadID();
      arguments[LINESEP_INDEX] = LINE_SEPARATOR;
   }
   
   private String getStackTrace(Throwable thrown) {
      if(thrown == null)
         return "";
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
      // Flushing before toString makes sure the buffered trace text has reached the byte stream.
      PrintWriter writer = new PrintWriter(baos);
      thrown.printStackTrace(writer);
      writer.flush();
      
      return baos.toString();
   }
   
   static {
      DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      LINE_SEPARATOR = System.getProperty("line.separator");
      
      // Log format string elements
      LEVEL_INDEX = 0;
      // Each index follows the previous one, giving 0 through 10 in the order the fields are
      // declared.
      DATE_INDEX = LEVEL_INDEX + 1;
      MSG_INDEX = DATE_INDEX + 1;
      TRACE_INDEX = MSG_INDEX + 1;
      LOGNAME_INDEX = TRACE_INDEX + 1;
      RSCBDLE_INDEX = LOGNAME_INDEX + 1;
      SEQNUM_INDEX = RSCBDLE_INDEX + 1;
      SRCMTHD_INDEX = SEQNUM_INDEX + 1;
      SRCCLS_INDEX = SRCMTHD_INDEX + 1;
      THRDID_INDEX = SRCCLS_INDEX + 1;
      LINESEP_INDEX = THRDID_INDEX + 1;
   }
}
