/*
 * Describes one drive's place in a RAID group: the device it wraps, the group it belongs to, its
 * index, its health status and any operation running on it.
 */
package com.pelravex.vda;

public interface RaidMember extends BlockDevice.Usage
{
  public static enum Status
  {
    UNKNOWN( "Unknown" ),
    ONLINE( "Online" ),
    DEGRADED( "Degraded" ),
    UNAVAILABLE( "Unavailable" ),
    FAULTED( "Faulted" ),
    CANT_READ( "Read error" ),
    INCOMPATIBLE( "Incompatible" );
    
    /**
     * Display text that toString returns instead of the constant name.
     */
    private final String tostring;
    
    private Status( String tostring )
    {
      this.tostring = tostring;
    }
    
    @Override
    public String toString()
    {
      return tostring;
    }
  }
  
  @Override
  BlockDevice getDevice( );
  
  RaidGroup getGroup( );
  
  int getIndex( );
  
  boolean isValid( );
  
  Status getStatus( );

  RaidOperation getOperation( );
}
