package com.pelravex.vda;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Representation of a RAID Group configured by the RAID engine.
 */

public interface RaidGroup
{
  /**
   * RAID Group status.
   */
  
  public static enum Status
  {
    /**
     * Each constant carries the label that toString returns.
     */
    UNKNOWN( "Unknown" ),
    NEW( "New" ),
    WAITING( "Waiting" ),
    ONLINE( "Online" ),
    DEGRADED( "Degraded" ),
    OFFLINE( "Offline" ),
    DELETED( "Deleted" ),
    RECOVERY_BASIC( "Recovery (Basic)" ),
    RECOVERY_EXTREME( "Recovery (Extreme)" );
    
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
  
  /**
   * The array types. Some might not be supported
   * by the active RAID mode.
   */

  public static enum Type
  {
    /**
     * Arguments are minimum stripe, minimum mirror and parity count. Axle depth defaults to 1.
     */
    UNKNOWN( 0, 0, 0 ),
    JBOD( 1, 1, 0 ),
    RAID0( 2, 1, 0 ),
    RAID1( 1, 2, 0 ),
    RAID4( 3, 1, 1 ),
    RAID5( 3, 1, 1 ),
    RAID5R( 3, 1, 1 ),
    RAID6( 4, 1, 2 ),
    RAID10( 2, 2, 0 ),
    /**
     * The nested types reuse the base type's minimums, double its parity and use an axle depth of
     * 2. RAID4 must be declared earlier, since reading a later constant here would fail during
     * class initialization.
     */
    RAID40( RAID4.getMinStripeDimension( ), RAID4.getMinMirrorDimension( ), RAID4.parityCnt * 2, 2 ),
    RAID50( RAID5.getMinStripeDimension( ), RAID5.getMinMirrorDimension( ), RAID5.parityCnt * 2, 2 ),
    RAID60( RAID6.getMinStripeDimension( ), RAID6.getMinMirrorDimension( ), RAID6.parityCnt * 2, 2 ),
    /**
     * Same minimums and parity as RAID4, with a single axle.
     */
    DVRAID( RAID4.getMinStripeDimension( ), RAID4.getMinMirrorDimension( ), RAID4.parityCnt ),
    /**
     * The only constant with a custom label. All the others print their constant name.
     */
    DVRAID_HS( DVRAID.getMinStripeDimension( ), DVRAID.getMinMirrorDimension( ), DVRAID.parityCnt, "DVRAID with hot spare" );
    
    private final String tostring;
    
    /**
     * These hold the minimum dimensions of each type. Actual group dimensions come from
     * Attributes.
     */
    private final int stripeDim, mirrorDim, parityCnt, axleDim;

    private Type( int stripeDim, int mirrorDim, int parityCnt )
    {
      this( stripeDim, mirrorDim, parityCnt, 1, null );
    }

    private Type( int stripeDim, int mirrorDim, int parityCnt, String toString )
    {
      this( stripeDim, mirrorDim, parityCnt, 1, toString );
    }
    
    private Type( int stripeDim, int mirrorDim, int parityCnt, int axleDim )
    {
      this( stripeDim, mirrorDim, parityCnt, axleDim, null );
    }
    
    /**
     * All other constructors delegate here. A null label means toString falls back to the constant
     * name.
     */
    private Type( int stripeDim, int mirrorDim, int parityCnt, int axleDim, String toString )
    {
      this.stripeDim = stripeDim;
      this.mirrorDim = mirrorDim;
      this.parityCnt = parityCnt;
      this.axleDim = axleDim;
      
      tostring = toString;
    }
    
    int getMinStripeDimension()
    {
      return stripeDim;
    }
    
    int getMinMirrorDimension()
    {
      return mirrorDim;
    }
    
    int getMinAxleDimension()
    {
      return axleDim;
    }
    
    /**
     * These predicates follow only from the minimum dimensions. For example, RAID10 is both
     * striped and mirrored, while JBOD is neither.
     */
    public boolean isStriped()
    {
      return stripeDim > 1;
    }

    public boolean isMirrored()
    {
      return mirrorDim > 1;
    }

    public boolean hasParity()
    {
      return parityCnt > 0;
    }

    /**
     * True only when the axle depth exceeds 1, which here means RAID40, RAID50 and RAID60.
     */
    public boolean hasAxles()
    {
      return axleDim > 1;
    }

    @Override
    public String toString()
    {
      return tostring != null ? tostring : super.toString( );
    }
  };
  
  /**
   * Features which can be toggled on and off.
   */
  
  public enum Feature
  {
    AUTO_REBUILD( "Auto-Rebuild" ),
    SPEED_READ( "SpeedRead (Always)" ),
    SPEED_READ_AUTO( "SpeedRead (Adaptive)" ),
    REBUILD_PRI_HIGH( "High Rebuild Priority" ),
    REBUILD_PRI_SAME( "Same Rebuild Priority" ),
    REBUILD_PRI_LOW( "Low Rebuild Priority" ),
    WRITE_CACHE( "Write Caching" ),
    AUTO_RESUME_REBUILD( "Auto Resume Rebuild" ),
    AUTO_RESUME_SECTOR_SCAN( "Auto Resume Media Scan" ),
    AUTO_RESUME_INITIALIZATION( "Auto Resume Initialization" ),
    BOOTABLE( "Bootable" );
    
    private final String tostring;
    
    private Feature( String tostring )
    {
      this.tostring = tostring;
    }
    
    @Override
    public String toString()
    {
      return tostring;
    }
    
    /**
     * Get mask which includes all SpeedRead related features.
     * 
     * @return an unmodifiable set containing all SpeedRead features.
     * 
     * @see RaidManager.Parameters#getMutableFeatures(RaidGroup)
     */
    
    public static Set<Feature> getSpeedReadMask()
    {
      // A new unmodifiable set is built on each call, so callers cannot alter a shared mask.
      return Collections.unmodifiableSet( EnumSet.of( SPEED_READ_AUTO, SPEED_READ ) );
    }
    
    /**
     * Get mask which includes all rebuild-priority-related features.
     * 
     * @return an unmodifiable set containing all rebuild-priority features.
     * 
     * @see RaidManager.Parameters#getMutableFeatures(RaidGroup)
     */
    
    public static Set<Feature> getRebuildPriorityMask()
    {
      // Groups the three mutually related rebuild-priority features for masking.
      EnumSet<Feature> mask = EnumSet.of( REBUILD_PRI_HIGH, REBUILD_PRI_SAME, REBUILD_PRI_LOW );
      return Collections.unmodifiableSet( mask );
    }
  }
  
  /**
   * Initialization types.
   */

  public enum Initialization
  {
    ADVANCED( "Advanced" ),
    EXPRESS( "Express" );
    
    private final String tostring;
    
    private Initialization( String tostring )
    {
      this.tostring = tostring;
    }
    
    @Override
    public String toString()
    {
      return tostring;
    }
  }
  
  /**
   * Container for RAID Group attributes.
   */

  public interface Attributes
  {
    /**
     * Get the capacity of this RAID Group.
     *
     * @return the capacity, in bytes.
     */
    
    Number getCapacity( );
    
    /**
     * Get this RAID Group's sector size.
     * 
     * @return the sector size, in Bytes
     */
    
    int getBlockSize( );
  
    Type getType( );

    Status getStatus();

    int getInterleave();

    /**
     * Get the enabled features.
     *
     * @return The collection of currently active features
     *
     * @see RaidManager#setFeatures
     */

    Set<Feature> getEnabledFeatures( );
    
    /**
     * Get the current prefetch value.
     */

    int getPrefetchValue( );
    
    /**
     * Get the raid operation currently being performed.
     */
    
    RaidOperation getOperation( );

    int getSpanDepth( );
    int getMirrorWidth( );
    int getStripeWidth( );
    int getAxleDepth( );
    
    boolean isIdentifying( );
    /**
     * Identification state of the member at the given index.
     */
    boolean isIdentifying( int index );
    
    boolean isSsdMedia( );

    /**
     * Over-provision as a percentage. The builder copies this value unchanged.
     */
    int getOverprovision( );
  }
  
  /**
   * The builder reads parameters and defaults through this manager.
   */
  RaidManager getManager( );
  
  boolean isValid( );
  
  String getName( );
  
  Attributes getAttributes( );
  
  List<? extends RaidMember> getMembers( );
  
  List<? extends Partition> getPartitions( );
  
  List<? extends RaidLun> getLuns( );
}
