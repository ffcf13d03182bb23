/*
 * Final step of the media-scan wizard: it shows an HTML summary of the choices held in a
 * MediaScanContext and then schedules the scan. The summary and performFinish both read the
 * context when they are called, so the group, scan type, frequency and time must already be set by
 * the earlier pages. performFinish turns the calendar and frequency into a ScheduledTime and the
 * group name and scan type into a MediaScanTask, then hands both to the TaskScheduler. A
 * scheduling failure is shown in a dialog and rethrown to the base completion class.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class MediaScanCompletion extends BasicWizardCompletion<SchedulingContext> {

  private static final String TITLE = "Create Scheduled Task";
  private static final ImageIcon ICON = ImageCache.getWandClockImage();
  /**
   * Kept as the concrete MediaScanContext so the scan-specific getters need no cast.
   */
  private final MediaScanContext context;
  private final TaskScheduler scheduler;

  public MediaScanCompletion(MediaScanContext context,
                             CompletionCallback callback,
                             ExecutorService executor,
                             TaskScheduler scheduler) {
    super(context, TITLE, ICON, callback, executor);
    this.context = context;
    this.scheduler = scheduler;
  }

  @Override
  protected String getConfirmationMessage() {
    // "hh:mm aa" gives a 12-hour clock with an AM/PM marker, so 14:05 prints as 02:05 PM. The long
    // EEEE pattern prints the full weekday name, such as Tuesday. Both formatters are built fresh
    // on each call.
    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEEEEEEE");
    MediaScanTask.Type scanType = context.getScanType();
    String scanTypeDesc;
    // Only NO_PARITY and PARITY_SCAN get their own labels here. Any other type, PARITY_FIX
    // included, takes the default text.
    switch (scanType) {
      case NO_PARITY:
        scanTypeDesc = "Scan Only";
        break;
      case PARITY_SCAN:
        scanTypeDesc = "Parity Verify";
        break;
      default:
        scanTypeDesc = "Unknown Scan Type";
        break;
    }
    // The group key's registered default is null, so this summary throws NullPointerException on
    // getName unless GroupPage has already stored a group.
    return "<html><body><p align=\"center\"><font size=\"3\"><u><b>Would you like to schedule this task?</b></u></font></p>"
                                                                            + "<table align=\"center\"><tr><td><b>Group:</td></b><td>"
                                                                            + context.getRaidGroup()
                                                                                     .getName()
                                                                            + "</td></tr>"
                                                                            + "<tr><td><b>Media Scan Type:</td></b><td>"
                                                                            + scanTypeDesc
                                                                            + "</td></tr>"
                                                                            + "<tr><td><b>Frequency:</td></b><td>"
                                                                            + context.getFrequency()
                                                                                     .toString()
                                                                            + "</td></tr>"
                                                                            + "<tr><td><b>Time:</td></b><td>"
                                                                            + sdf.format(context.getTime()
                                                                                                .getTime())
                                                                            + "</td></tr>"
                                                                            + "<tr><td><b>Day:</td></b><td>"
                                                                            + dayFormat.format(context.getTime()
                                                                                                      .getTime())
                                                                            + "</td></tr>"
                                                                            + "</table></html>";
  }

  @Override
  protected Object getProgressMessage() {
    return "Creating New Scheduled Media Scan";
  }

  @Override
  protected void performFinish() throws IOException {
    RaidGroup group = context.getRaidGroup();
    MediaScanTask.Type scanType = context.getScanType();
    ScheduledTime.Frequency freq = context.getFrequency();
    Calendar time = context.getTime();
    ScheduledTime st = new ScheduledTime(time,
                                         freq);
    // The scheduler receives only the group's name, not the RaidGroup object itself.
    MediaScanTask mst = new MediaScanTask(group.getName(),
                                          scanType);
    try {
      scheduler.scheduleTask(st, mst);
    } catch (IOException ioe) {
      // The dialog uses the shared root frame as its parent. The rethrow lets the base class see
      // the failure after the user has been told.
      JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                    "Error: " + ioe.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
      throw ioe;
    }
  }
}
