/*
 * Sounds the controller buzzer without blocking the caller: activate queues the request on the
 * task executor, and the queued task calls the CLI and logs any failure.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class BuzzerImpl implements Buzzer
  {
    private final BinaryCLIImpl cli;
    private final VdaTaskExecutor executor;
    
    public static Buzzer newInstance(BinaryCLIImpl cli, VdaTaskExecutor executor)
      throws SensorUnavailableException
      {
        return new BuzzerImpl(cli, executor);
      }
    
    private BuzzerImpl(BinaryCLIImpl cli, VdaTaskExecutor executor)
      {
        this.cli = cli;
        this.executor = executor;
      }
    
    /**
     * Returns at once; the duration is passed unchanged to the CLI when the executor runs the
     * task.
     */
    public void activate(final int duration)
      {
        executor.execute(new Runnable()
          {
            public void run()
              {
                deferredActivate(duration);
              }
          });
      }
    
    private void deferredActivate(int duration)
      {
        try
          {
            cli.activateBuzzer(duration);
          }
        catch (Throwable th)
          {
            // Catches every Throwable, so a failed activation only logs a warning to the root
            // logger and never reaches the executor or the caller.
            Logger.getLogger("").log(Level.WARNING, "Buzzer activation failed", th);
          }
      }
  }
