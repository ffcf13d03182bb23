/*
 * Models a SAS-attached device addressed by device port, host-adapter port and LUN.
 */
package com.pelravex.vda;

public interface SasDevice extends Device
{
  public interface Address extends Device.Address
  {
    WWN getDevPort( );

    WWN getHbaPort( );

    int getLun( );
  }
  
  @Override
  Address getAddress( );

  boolean isSata( );
}
