/*
 * Tracks the cache-protection state read from the controller and tells listeners when it changes.
 * newInstance wraps the object in a proxy built with a SynchronizedDelegateHandler and the
 * executor, reads the state once through that proxy, then registers a VDA event listener that
 * rereads the state on matching notifications. Each refresh replaces the volatile data snapshot
 * and fires a change event only when the new value differs from the old.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.event.CacheAssureEvent;
import com.pelravex.vda.event.CacheAssureListener;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureData;
import com.pelravex.vda.sensor.SensorReadException;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.logging.Level;

import javax.swing.event.EventListenerList;

public final class CacheAssureImpl implements CacheAssure
  {
    public static CacheAssure newInstance(final VdaProvider vda, final BinaryCLIImpl cli, VdaTaskExecutor executor)
      throws SensorUnavailableException
      {
        final CacheAssureImpl impl = new CacheAssureImpl(cli);
        final SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(impl, executor);
        
        // Callers only ever receive this proxy, typed as CacheAssure; the unwrapped impl stays
        // private to the factory and the event listener below.
        final CacheAssure ca = (CacheAssure) Proxy.newProxyInstance(impl.getClass().getClassLoader(), new Class[] { CacheAssure.class }, h);
        try
          {
            // If this first read fails, no VDA listener is added and the failure surfaces as
            // SensorUnavailableException.
            ca.refresh();
            vda.addVdaEventListener(new VdaProvider.VdaEventListener()
              {
                public void eventReceived(byte[] data)
                  {
                    // Notifications shorter than 4 bytes, or whose bytes 2 and 3 are not 0 and 9,
                    // are ignored.
                    if ((data.length < 4) || (data[2] != 0) || (data[3] != 9))
                      return;

                    try
                      {
                        impl.refresh();
                      }
                    catch (SensorReadException sre)
                      {
                        // A failed reread is logged and the old snapshot is kept, since the
                        // listener cannot throw.
                        vda.logger.log(Level.WARNING, "Unable to update CacheAssure state after receiving a change notification.", sre);
                      }
                  }
              });
            return ca;
          }
        catch (SensorReadException sre)
          {
            throw new SensorUnavailableException("An error occurred accessing the CacheAssure state: " + sre.getMessage(), sre);
          }
      }
    
    private final EventListenerList listeners = new EventListenerList();
    
    /**
     * Null until the first successful refresh; volatile so that readers on other threads see the
     * latest snapshot.
     */
    private volatile CacheAssureData data;
    private final BinaryCLIImpl cli;
    
    private CacheAssureImpl(BinaryCLIImpl cli)
      {
        this.cli = cli;
      }
    
    public CacheAssureData getCacheAssureData()
      {
        return data;
      }
    
    public void refresh() throws SensorReadException
      {
        try
          {
            final VdaNvCacheInfo info = cli.getNvCacheInfo();
            // The old snapshot is kept for the comparison and as the event's previous value; on
            // the first refresh it is null.
            final CacheAssureData old = data;
            data = new CacheAssureData(info.getSuperCapStatus(), info.getNvCacheStatus());
            // Unchanged readings fire nothing, so repeated notifications without a real change
            // produce no events.
            if (!data.equals(old))
              fireCacheAssureChanged(old);
          }
        catch (IOException ioe)
          {
            // An IOException from the CLI is rethrown as SensorReadException with the same message
            // and cause.
            throw new SensorReadException(ioe.getMessage(), ioe);
          }
      }
    
    public void addCacheAssureListener(CacheAssureListener l)
      {
        listeners.add(CacheAssureListener.class, l);
      }

    public void removeCacheAssureListener(CacheAssureListener l)
      {
        listeners.remove(CacheAssureListener.class, l);
      }
    
    protected void fireCacheAssureChanged(CacheAssureData previous)
      {
        final CacheAssureListener[] listeners = this.listeners.getListeners(CacheAssureListener.class);
        // Created lazily, so no event is built when there are no listeners; every listener gets
        // the same instance, whose source is this object rather than the proxy.
        CacheAssureEvent e = null;
        
        for (int i=0; i<listeners.length; i++)
          {
            if (e == null)
              e = new CacheAssureEvent(this, previous);
            
            listeners[i].cacheAssureDataChanged(e);
          }
      }
  }
