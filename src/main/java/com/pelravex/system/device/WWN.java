package com.pelravex.system.device;

/**
 * Interface to tag wwn identifiers.
 */
public interface WWN {

    /**
     * Gets a byte array that uniquely identifies the device.
     *
     * @return  A byte array identification.
     */
    public byte[] toBytes();

    /**
     * Redeclared to stress that equal identifiers must give equal hash codes.
     */
    @Override
    public boolean equals(Object o);

    @Override
    public int hashCode();

}
