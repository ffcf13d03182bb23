/*
 * Extends the RAID driver with a buzzer and a CacheAssure sensor, each built lazily on first
 * request from the shared CLI and EXECUTOR, and asks VdaRaidManager for the _6GB adapter type
 * instead of _3GB.
 */
package com.pelravex.hba;

import com.pelravex.hba.vda.BinaryCLIImpl;
import com.pelravex.hba.vda.BuzzerImpl;
import com.pelravex.hba.vda.CacheAssureImpl;
import com.pelravex.hba.vda.VdaRaidManager;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;

/**
 * Subclass of ExpressSasRaid for RAID adapters that also provide
 * buzzer and CacheAssure sensors.
 */
class ExpressSasRaid2 extends ExpressSasRaid implements BuzzerSupport, CacheAssureSupport {

    /**
     * Cached sensor instances, null until first requested.
     */
    private Buzzer buzzer;
    private CacheAssure cacheAssure;

    protected ExpressSasRaid2(final PciDevice parent, final SystemObject.Handle handle, final DeviceDriver.Properties properties) {
        super(parent, handle, properties);
    }

    @Override
    public Buzzer getBuzzer() throws SensorUnavailableException {
        // Reads the field into a local and builds and stores an instance only when it is null; an
        // IOException from getCli becomes SensorUnavailableException with the cause kept.
        Buzzer buzzer = this.buzzer;
        if (buzzer == null) {
            try {
                buzzer = BuzzerImpl.newInstance((BinaryCLIImpl) this.getCli(), EXECUTOR);
            } catch (IOException ioe) {
                throw new SensorUnavailableException("Internal error", ioe);
            }
            this.buzzer = buzzer;
        }

        return buzzer;
    }

    @Override
    public CacheAssure getCacheAssureSensor() throws SensorUnavailableException {
        CacheAssure cacheAssure = this.cacheAssure;
        if (cacheAssure == null) {
            try {
                BinaryCLIImpl cli = (BinaryCLIImpl) this.getCli();
                // getCli runs first and sets the inherited vda field before returning, so the vda
                // passed to CacheAssureImpl is non-null here.
                cacheAssure = CacheAssureImpl.newInstance(vda, cli, EXECUTOR);
            } catch (IOException ioe) {
                throw new SensorUnavailableException("Internal error", ioe);
            }
            this.cacheAssure = cacheAssure;
        }

        return cacheAssure;
    }

    @Override
    RaidManager createRaidManager() throws IOException {
        return VdaRaidManager.newInstance((BinaryCLIImpl) this.getCli()
            , VdaRaidManager.AdapterType._6GB, EXECUTOR);
    }

}
