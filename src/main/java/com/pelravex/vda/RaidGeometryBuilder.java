package com.pelravex.vda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builder-pattern class used for specifying the physical characteristics of a
 * RAID group or configuration. RAID geometry controls how data and parity are
 * distributed across member drives.
 * <p>
 * Refer to the {@link RaidManager.Parameters} and
 * {@link RaidManager.Defaults} classes to get the preferred values for these
 * parameters as dictated by the VDA configuration settings.
 * <p>
 * Use {@link RaidManager#newGeometryBuilder(boolean)} or
 * {@link RaidManager#newGeometryBuilder(RaidGroup)} to build a new
 * RaidGeometryBuilder.
 *
 * @see RaidManager#newGeometryBuilder(boolean)
 * @see RaidManager#newGeometryBuilder(RaidGroup)
 */

public abstract class RaidGeometryBuilder
{
  /**
   * Insertion-ordered and duplicate-free. Adding a device that is already present leaves the set
   * unchanged, and add returns false.
   */
  protected LinkedHashSet<BlockDevice> newMembers = new LinkedHashSet<>();
  protected final RaidManager.Parameters parameters;
  protected final RaidManager.Defaults defaults;

  protected RaidGroup.Type type;
  
  protected final boolean ssd;
  protected int overProvision;
  
  private int blockSize;
  protected int interleave;
  
  protected int mirrorWidth;
  protected int stripeWidth;
  protected int spanDepth;
  protected int axleDepth;
  
  protected int reservedDiskSpace;
  
  /**
   * Marker meaning "no explicit sector size chosen". It is resolved on each read from the defaults
   * for the current type and members.
   */
  private static final int DEFAULT_BLOCK_SIZE = -1;
  
  /**
   * Constructor used by {@link RaidManager}.
   * 
   * @param parameters
   * @param ssd
   */
  
  RaidGeometryBuilder( RaidManager.Parameters parameters, boolean ssd )
  {
    this.parameters = parameters;
    defaults = parameters.getDefaults( );
    
    this.ssd = ssd;
    
    // The type is set first because the interleave, mirror, axle and stripe starting values below
    // are all derived from it.
    type = defaults.getDefaultType( );
    
    blockSize = DEFAULT_BLOCK_SIZE;

    // Reading the interleave default for the chosen type means it starts out as a value the
    // defaults consider valid for that type.
    interleave = defaults.getDefaultInterleave( type ).intValue( );

    // Starts at the type's minimum width, so getMirrorCount returns one less. For example, RAID1's
    // width of 2 gives a count of 1.
    mirrorWidth = type.getMinMirrorDimension( );

    axleDepth = type.getMinAxleDimension( );
    stripeWidth = type.getMinStripeDimension( );
    // New groups always start with a span depth of 1, whatever the type.
    spanDepth = 1;
    
    // HDD groups start at 0, the only value checkOverProvision accepts for HDD.
    overProvision = ssd ? defaults.getDefaultOverprovision( ) : 0;
    
    reservedDiskSpace = parameters.getReservedDiskSpace( ).intValue( );
  }

  /**
   * Constructor used by {@link RaidManager}.
   * 
   * @param group
   */
  
  RaidGeometryBuilder( RaidGroup group )
  {
    // Every geometry value is copied from the existing group, so an unchanged builder describes
    // that group as it is.
    RaidGroup.Attributes attrs = group.getAttributes( );
    parameters = group.getManager( ).getParameters( );
    defaults = parameters.getDefaults( );
    
    ssd = attrs.isSsdMedia( );
    
    type = attrs.getType( );
    
    // Taken as an explicit size, so the marker's lazy default never applies to a builder made from
    // a group.
    blockSize = attrs.getBlockSize( );
    interleave = attrs.getInterleave( );
    
    mirrorWidth = attrs.getMirrorWidth( );

    axleDepth = attrs.getAxleDepth( );
    stripeWidth = attrs.getStripeWidth( );
    spanDepth = attrs.getSpanDepth( );
    
    overProvision = attrs.getOverprovision( );
    
    reservedDiskSpace = parameters.getReservedDiskSpace( ).intValue( );
  }
  
  /**
   * Do devices associated with this group use solid state (flash) media?
   * 
   * @return {@code true} to use SSD, {@code false} for HDD
   */
  
  public final boolean isSsdMedia( )
  {
    return ssd;
  }
  
  /**
   * Get the RAID type for this RAID Geometry.
   * 
   * @return Returns the RAID type
   */

  public final RaidGroup.Type getType( )
  {
    return type;
  }

  /**
   * Set the RAID type for this RAID Geometry. The selected type must be
   * supported by the current parameters and by the media type of the group.
   * 
   * @param type
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @throws RaidGeometryException
   *          if the specified type is not supported
   */
  
  public final RaidGeometryBuilder setType( RaidGroup.Type type )
      throws RaidGeometryException
  {
    // The check runs before the assignment, so a rejected type leaves the builder unchanged. Only
    // the type is checked; other settings keep their values.
    checkType( type );
    this.type = type;

    return this;
  }

  /**
   * Set the RAID type for this RAID Geometry to the preferred RAID
   * type for the appropriate VDA configuration settings.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   */
  
  public abstract RaidGeometryBuilder resetType( );
  
  /**
   * Check if the specified RAID Geometry type is supported.
   * 
   * @param type whose support status is to be tested
   * 
   * @throws RaidGeometryException
   *          if the specified RAID type is not supported
   * 
   * @see RaidManager.Parameters#getSupportedTypes()
   */
  
  protected void checkType( RaidGroup.Type type )
      throws RaidGeometryException
  {
    if ( !parameters.getSupportedTypes( ).contains( type ) )
      throw new RaidGeometryException( type
          + " is not supported" );
    
    // These two types are refused for SSD groups even when the parameters list them as supported.
    if ( ssd && ( type == RaidGroup.Type.RAID4 || type == RaidGroup.Type.RAID40 ) )
      throw new RaidGeometryException( type
          + " is not supported with SSD drives" );
  }

  /**
   * Get the current sector size. If no sector size has been selected, the
   * default for the current type and member devices is returned.
   * 
   * @return Returns the sector size, in Bytes
   */
  
  public final int getBlockSize( )
  {
    // Resolved against the current type and members on every call, so changing either can change
    // the reported size.
    if ( blockSize == DEFAULT_BLOCK_SIZE )
      return defaults.getDefaultBlockSize( type, newMembers ).intValue( );
    
    return blockSize;
  }
  
  /**
   * Specify the sector size.
   * 
   * @param blockSize
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @throws RaidGeometryException
   *           if the specified sector size is not supported
   * 
   * @see RaidManager.Parameters
   */
  
  public final RaidGeometryBuilder setBlockSize( int blockSize )
      throws RaidGeometryException
  {
    // The check uses the current type and members, so set those before choosing a sector size.
    checkBlockSize( blockSize );
    this.blockSize = blockSize;

    return this;
  }
  
  /**
   * Reset the sector size to its default.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   */
  
  public final RaidGeometryBuilder resetBlockSize( )
  {
    // Stores whatever getDefaultBlockSize returns without checking it. The base class returns the
    // marker, which restores lazy resolution.
    blockSize = getDefaultBlockSize( );
    return this;
  }
  
  /**
   * Get an array listing all sector sizes which are supported
   * for the current type and member devices.
   * 
   * @return An array of integral (Number) block sizes.
   */
  
  public final Number[] getSupportedBlockSizes()
  {
    // With no members yet, both device sector sizes accepted by checkDevice are offered without
    // asking the parameters.
    if ( newMembers.isEmpty( ) ) // No members yet: offer both device block sizes
      return new Number[] { 512, 4096 };
    
    return parameters.getSupportedBlockSizes( type, newMembers );
  }

  /**
   * Get the sector size used by {@link #resetBlockSize()}. The base
   * implementation returns a marker value meaning that the sector size is
   * taken from {@link RaidManager.Defaults} for the current type and member
   * devices.
   * 
   * @return the sector size to use, or the marker value for the default
   */
  
  protected int getDefaultBlockSize()
  {
    return DEFAULT_BLOCK_SIZE;
  }
  
  /**
   * Check if the specified sector size is supported for the current type
   * and member devices.
   * 
   * @param blockSize whose support status is to be tested
   * 
   * @throws RaidGeometryException
   *           if the specified sector size is not supported
   * 
   * @see RaidManager.Parameters
   */

  protected void checkBlockSize( int blockSize )
      throws RaidGeometryException
  {
    // Values are compared by intValue, so any Number type the parameters return works.
    for ( Number i : parameters.getSupportedBlockSizes( type, newMembers ) )
    {
      if ( i.intValue( ) == blockSize )
        return;
    }

    throw new RaidGeometryException( "A " + blockSize
        + " byte block size is not supported" );
  }

  /**
   * Get the current interleave.
   * <p>
   * The interleave specifies the amount of data to store on a single drive
   * before rotating to the next drive.
   * 
   * @return Returns the interleave, in Bytes
   */
  
  public final int getInterleave( )
  {
    return interleave;
  }

  /**
   * Specify the interleave to use. Valid values depend on the RAID type.
   * 
   * @param interleave in bytes
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @throws RaidGeometryException
   *           if the interleave is invalid
   * 
   * @see RaidGeometryBuilder#getInterleave()
   */

  public final RaidGeometryBuilder setInterleave( int interleave )
      throws RaidGeometryException
  {
    checkInterleave( interleave );
    this.interleave = interleave;
    
    return this;
  }
  
  /**
   * Set the interleave to the preferred value dictated by the current VDA settings.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   */
  
  public abstract RaidGeometryBuilder resetInterleave( );

  /**
   * Check if a specified interleave can be used with the current RAID type.
   * 
   * @param interleave in bytes
   * 
   * @throws RaidGeometryException
   *           if the specified interleave is not supported for the type
   * 
   * @see RaidManager.Parameters#getSupportedInterleaves(RaidGroup.Type)
   */

  protected void checkInterleave( int interleave )
      throws RaidGeometryException
  {
    // An interleave is accepted only if it appears in the list for the current type.
    for ( Number i : parameters.getSupportedInterleaves( type ) )
      {
        if ( i.intValue( ) == interleave )
          return;
      }
    throw new RaidGeometryException( "A " + interleave + " byte interleave is not supported" );
  }
  
  /**
   * Get the mirror redundancy level.
   * 
   * @return Returns the mirror count (mirror width minus one)
   */
  
  public final int getMirrorCount( )
  {
    // The count excludes the primary copy. Width 3 gives 2 mirrors.
    return mirrorWidth - 1;
  }
  
  /**
   * Specify the mirror redundancy level.
   * 
   * @param mirrors
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @throws RaidGeometryException
   *           if the specified mirror count is unsupported by the current configuration
   */

  public final RaidGeometryBuilder setMirrorCount( int mirrors )
      throws RaidGeometryException
  {
    checkMirrorCount( mirrors );
    // Stored as a width, the inverse of getMirrorCount.
    this.mirrorWidth = mirrors + 1;

    return this;
  }

  /**
   * Set the mirror redundancy level value to the preferred value dictated
   * by the current VDA settings.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @see #getMinMirrorCount()
   * @see #getMaxMirrorCount()
   */
  
  public abstract RaidGeometryBuilder resetMirrorCount( );

  /**
   * Check if the specified mirror count is within the allowed bounds.
   * 
   * @param mirrors
   * 
   * @throws RaidGeometryException
   *          if the specified mirror count is unsupported by the current configuration
   */
  
  protected void checkMirrorCount( int mirrors )
      throws RaidGeometryException
  {
    if ( mirrors < 0 )
      throw new RaidGeometryException( "The minimum mirror count is 0" );

    // At most one fewer mirror than the absolute member limit. That gives 15 for plain types, 127
    // for axle types and 0 in JBOD-only mode.
    if ( mirrors > getAbsoluteMaxMemberCount( ) - 1 )
      throw new RaidGeometryException(
          "The maximum mirror count is " + ( getAbsoluteMaxMemberCount( ) - 1 ) );
  }

  /**
   * Get the current axle dimension.
   * 
   * @return Returns the axle dimension.
   */

  public final int getAxleCount( )
  {
    return axleDepth;
  }

  /**
   * Specify the axle dimension.
   * 
   * @param axles
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @throws RaidGeometryException
   *           if the specified axle dimension is out of bounds.
   */

  public final RaidGeometryBuilder setAxleCount( int axles )
      throws RaidGeometryException
  {
    checkAxleCount( axles );
    this.axleDepth = axles;

    return this;
  }

  /**
   * Set the axle dimension to the preferred value dictated by the current
   * RAID settings.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   * 
   * @see #getMinAxleDepth()
   * @see #getMaxAxleDepth()
   */

  public abstract RaidGeometryBuilder resetAxleCount( );
  
  /**
   * Check if a specified axle dimension is within the allowed bounds.
   * 
   * @param axles
   * 
   * @throws RaidGeometryException
   *           if the specified axle dimension is out of bounds.
   */
  
  protected void checkAxleCount( int axles )
      throws RaidGeometryException
  {
    // Allowed range is 1 to 8 inclusive. The upper bound comes from getAbsoluteMaxAxleCount.
    if ( axles < 1 )
      throw new RaidGeometryException( "The minimum axle count is 1" );

    if ( axles > getAbsoluteMaxAxleCount() )
      throw new RaidGeometryException(
        "The maximum axle count is " + getAbsoluteMaxAxleCount() );
  }

  /**
   * Add a member drive to this RAID Group.
   * 
   * @param dev to add
   * 
   * @return {@code true} if the device set was modified by this call,
   *         {@code false} otherwise
   * 
   * @throws IllegalArgumentException
   *           if {@code dev} is null
   * @throws RaidGeometryException
   *           if {@code dev} cannot be used for this RAID geometry.
   */

  public boolean addMemberDevice( BlockDevice dev ) 
      throws RaidGeometryException
  {
    // Rejected here so that checkDevice never runs on null.
    if ( dev == null )
      throw new IllegalArgumentException( );
    
    // A device that fails the check is never added, so the set holds only devices that passed it.
    checkDevice( dev );
    
    // Duplicates are detected with BlockDevice equality and reported as false, not as an error.
    return newMembers.add( dev );
  }
  
  /**
   * Check if the specified block device could be added to this RAID geometry.
   * 
   * @param dev to check
   * 
   * @throws RaidGeometryException
   *           if {@code dev} is unsupported for this RAID geometry.
   */

  public void checkDevice( BlockDevice dev )
      throws RaidGeometryException
  {
    // Any usage other than Unallocated, such as membership in another group, is refused.
    if ( !( dev.getUsage( ) instanceof Unallocated ) )
      throw new RaidGeometryException( "Only unallocated disks can be added to a RAID Group" );
    
    // Media must match the group. Each of these two checks rules out one mismatch.
    if ( ssd && !dev.isSsd( ) )
      throw new RaidGeometryException( "SSD drives are required for this RAID group" );
    
    if ( !ssd && dev.isSsd( ) )
      throw new RaidGeometryException( "HDD drives are required for this RAID group" );
    
    // Only 512-byte and 4096-byte sector devices are accepted.
    if ( dev.getBlockSize( ) != 512 && dev.getBlockSize( ) != 4096 )
      throw new RaidGeometryException( "Devices with a block size of " + dev.getBlockSize( ) +
          " bytes are not supported" );
  }

  /**
   * Reset to an empty collection of member devices.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   */
  
  public final RaidGeometryBuilder resetMemberDevices( )
  {
    newMembers.clear( );
    return this;
  }
  
  /**
   * Remove a member drive from the devices to be added.
   * 
   * @param dev to remove
   * 
   * @return {@code true} if the device set was modified by this call,
   *         {@code false} otherwise
   */
  
  public boolean removeMemberDevice( BlockDevice dev )
  {
    // Removing an absent device, or null, simply returns false.
    return newMembers.remove( dev );
  }
  
  /**
   * Get the devices to be added, in the order they were added.
   *
   * @return an unmodifiable, ordered snapshot of the new member devices
   */

  public final List<BlockDevice> getNewMemberDevices( )
  {
    // The set is copied before wrapping, so later changes to the builder do not show up in the
    // returned list.
    List<BlockDevice> devices = new ArrayList<>( newMembers );
    return Collections.unmodifiableList( devices );
  }
  
  /**
   * Get the over-provision value for this RAID Geometry.
   * The over-provision adds spare space to the SSD drives to increase
   * write endurance and lifespan.
   * 
   * @return Returns the over-provision, as a percent value
   */

  public final int getOverProvision()
  {
    return overProvision;
  }

  /**
   * Specify the over-provision value for this RAID Group.
   * Over-provision is an SSD-only feature which adds spare
   * space to the SSD drives to increase write endurance
   * and lifespan.
   * 
   * @param op the over-provision value, as a percent value
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   */

  public final RaidGeometryBuilder setOverProvision( int op )
      throws RaidGeometryException
  {
    checkOverProvision( op );
    overProvision = op;
    
    return this;
  }
  
  /**
   * Set the over-provision value to the preferred value dictated
   * by the current VDA settings.
   * Over-provision is an SSD-only feature which adds spare
   * space to the SSD drives to increase write endurance
   * and lifespan.
   * 
   * @return Returns a reference to the calling RaidGeometryBuilder instance.
   */
  
  public abstract RaidGeometryBuilder resetOverProvision( );
  
  /**
   * Check if the selected over-provision level is permitted.
   * 
   * @throws RaidGeometryException if over-provisioning is requested for
   * an HDD group, or because the selected level is outside legal
   * limits.
   */
  
  protected void checkOverProvision( int op )
      throws RaidGeometryException
  {
    // HDD groups pass this check only with 0.
    if ( !ssd && op != 0 )
      throw new RaidGeometryException( "HDD groups cannot be Over-Provisioned" );
    
    int min = parameters.getMinOverprovision( );
    int max = parameters.getMaxOverprovision( );
    
    // Both bounds are inclusive.
    if ( op >= min && op <= max )
      return;

    throw new RaidGeometryException( "The Over-Provision value must be between " + min + "% and "
        + max + "%" );
  }
  
  /**
   * Get the total proposed capacity of this RAID geometry.
   */

  public abstract long getProposedCapacity( );

  /**
   * Get the minimum member drive capacity, given the parameters
   * currently associated with this RAID Group.
   */

  public abstract long getMinMemberSize( );

  /**
   * Get the minimum number of member drives.
   */

  public abstract int getMinMemberCount( );

  /**
   * Get the maximum number of member drives that can legally exist
   * in this RAID Group.
   */

  public abstract int getMaxMemberCount( );
  
  /**
   * Get the minimum number of additional drives required to bring
   * this RAID Group into compliance.
   * 
   * @return 0 if the drive count is sufficient, otherwise the number of
   *         drives that must still be added
   */

  public abstract int getMinAdditionalMembers();

  /**
   * Get the minimum mirror count for this RAID Group, given the member
   * count and currently selected RAID type.
   */
  
  public abstract int getMinMirrorCount( );

  /**
   * Get the maximum mirror count for this RAID Group, given the member
   * count and currently selected RAID type.
   */

  public abstract int getMaxMirrorCount( );

  /**
   * Get the minimum axle dimension.
   */

  public abstract int getMinAxleDepth();
  
  /**
   * Get the maximum axle dimension.
   */

  public abstract int getMaxAxleDepth( );
  
  /**
   * Get the number of integral member drives.
   */

  protected abstract int getIntegralMemberCount();
  
  /**
   * Validate the geometry and throw a RaidGeometryException
   * if the size or geometry settings are illegal or unsupported.
   * 
   * @throws RaidGeometryException on error
   */

  protected void validateGeometry( )
      throws RaidGeometryException
  {
    // Checks the maximum before the minimum. For example, a maximum of 16 with 10 current members
    // allows at most 6 new devices.
    int max = getMaxMemberCount();
    int cur = getCurrentMemberCount( );
    
    if ( getNewMemberDevices( ).size( ) > max - cur )
      throw new RaidGeometryException( "The maximum number of drives allowed for this " +
          "operation is " + ( max - cur ) );

    int more = getMinAdditionalMembers( );
    
    // Any nonzero shortfall is an error, so a geometry that is valid in every other respect still
    // fails here.
    if ( more != 0 )
      throw new RaidGeometryException(
          "The minimum number of additional drives required to perform this " +
          "operation is " + more );
  }

  protected final long getUsableMemberSize( BlockDevice dev )
  {
    // Reserved bytes come off before converting to blocks. Integer division then drops any partial
    // trailing block.
    long rawSize = dev.getCapacity( ).longValue( ) - reservedDiskSpace;
    
    int blkSize = dev.getBlockSize( );
    
    rawSize /= blkSize;
    
    // Remove the over-provisioned share of the blocks
    long blks = rawSize - ( rawSize * overProvision ) / 100;
    
    // Valid only for power-of-two interleaves. The int mask is negative, so it sign-extends when
    // ANDed with the long and keeps the high bits.
    int alignMask = ~( interleave - 1 ); // Round down to a multiple of the interleave
    // For example, 1758 blocks of 512 bytes is 900,096 bytes, which rounds down to 851,968 with a
    // 65,536-byte interleave.
    return ( blks * blkSize ) & alignMask;
  }
  
  /**
   * Inverse of the over-provision cut. Usable 900 at 10% gives 1000 raw. At 100%, the double
   * division gives infinity and the cast yields Long.MAX_VALUE.
   */
  protected static long getRawMemberSize( long usableSize, int overProvision )
  {
    // Raw size whose usable part after over-provisioning is usableSize
    return (long) ( ( 100L * usableSize ) / (double) ( 100 - overProvision ) );
  }
  
  protected final long getAbsoluteMinMemberSize( )
  {
    // A member must hold at least the reserved space. Any usable space is on top of this.
    return reservedDiskSpace;
  }
  
  /**
   * Get the maximum number of possible member devices.
   *
   * @return 128 for types with axles, 1 in JBOD-only mode, otherwise 16
   */

  protected final int getAbsoluteMaxMemberCount( )
  {
    // Tested first, so axle types get 128 even in JBOD-only mode.
    if ( type.hasAxles( ) )
      return 128;
    
    if ( parameters.getEnabledModes( ).contains( RaidManager.Mode.JBOD_ONLY ) )
      return 1;
    
    return 16;
  }

  /**
   * Upper bound enforced by checkAxleCount.
   */
  protected final int getAbsoluteMaxAxleCount()
  {
    return 8;
  }
  
  protected abstract int getCurrentMemberCount( );

  public abstract RaidGeometry toGeometry( ) 
      throws RaidGeometryException;
}
