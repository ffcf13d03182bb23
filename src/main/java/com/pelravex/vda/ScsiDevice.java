package com.pelravex.vda;

/**
 * A device addressed by SCSI bus, target and LUN.
 */

public interface ScsiDevice extends Device
{
  /**
   * Bus, target and LUN together form the address.
   */
  public interface ScsiAddress extends Device.Address
  {
    public int getBus( );
    public int getTarget( );
    public int getLun( );
  }
  
  @Override
  ScsiAddress getAddress( );
}
