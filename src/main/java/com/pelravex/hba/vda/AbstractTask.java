/*
 * Base for serializable tasks. Each subclass schedules itself through BinaryCLIImpl and may fail
 * on I/O or on a configuration changed elsewhere.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;

import java.io.IOException;
import java.io.Serializable;

/**
 * A task the adapter firmware can schedule.
 */
public abstract class AbstractTask implements Task, Serializable {

  protected abstract VdaScheduleInfo schedule(BinaryCLIImpl cli, ScheduledTime time)
      throws IOException, ExternalModificationException;
}
