package com.pelravex.vda;

import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidMemberListener;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RAID controller representation.
 *
 * This interface provides for the creation of, deletion of, and other various
 * adjustments to RAID groups, and for mapping their partitions to LUNs.
 */

public interface RaidManager
{
  /**
   * Keys for the argument maps passed to createGroup, addCapacity, migrate and setFeatures.
   */
  public enum Argument
  {
    FEATURE_SET,
    INITIALIZATION,
    PREFETCH;
  }
  
  /**
   * RAID modes.
   */
  
  public enum Mode
  {
    /**
     * When enabled, the builder limits groups of non-axle types to a single member.
     */
    JBOD_ONLY
  }
  
  /**
   * Container interface for various RAID and RAID group parameters.
   */

  public interface Parameters
  {
    /**
     * The builder reads its starting type, interleave and over-provision from here.
     */
    Defaults getDefaults( );
    
    EnumSet<Mode> getEnabledModes();
    
    /**
     * Reports an unusable name by throwing IllegalArgumentException, not by a return value.
     */
    void checkGroupName( String name )
        throws IllegalArgumentException;
    
    /**
     * Whether SSD groups can be built at all.
     */
    boolean supportsSsd();

    /**
     * Get the number of bytes reserved on each disk.
     */
    
    Number getReservedDiskSpace();
    
    /**
     * Inclusive bounds applied by checkOverProvision to both SSD and HDD groups.
     */
    int getMinOverprovision( );
    int getMaxOverprovision( );
    
    /**
     * Get the maximum number of RAID groups that can exist.
     */

    int getMaxGroupCount();

    /**
     * Get the maximum number of partitions that can exist.
     */
    
    int getMaxPartitionCount( );
    
    /**
     * Source of the interleaves that checkInterleave accepts for a type.
     */
    Number[] getSupportedInterleaves( RaidGroup.Type type );
    
    /**
     * checkType refuses any type missing from this set. SSD groups are restricted further.
     */
    Set<RaidGroup.Type> getSupportedTypes( );
    
    Set<RaidGroup.Type> getSupportedExpressSetups( );
    
    Set<RaidGroup.Type> getMigrationPaths( RaidGroup group );
    
    Set<RaidGroup.Feature> getMutableFeatures( RaidGroup group );
    
    boolean isSupported( RaidGroup group, RaidGroup.Feature feature );
    
    boolean isSupported( RaidGroup.Type type, RaidGroup.Initialization initialization );
    
    boolean isSupported( RaidGroup group, RaidGroup.Initialization initialization );
    
    /**
     * Depends on both the type and the current members. The builder asks again whenever these are
     * needed.
     */
    Number[] getSupportedBlockSizes( RaidGroup.Type type, Collection<BlockDevice> devices );
  }
  
  /**
   * Container interface for various RAID defaults.
   */
  
  public interface Defaults
  {
    /**
     * The type a new builder starts with.
     */
    RaidGroup.Type getDefaultType();
    
    Number getDefaultInterleave();
    
    /**
     * Used for a new builder's starting interleave, so it should belong to getSupportedInterleaves
     * for the same type.
     */
    Number getDefaultInterleave( RaidGroup.Type type );
    
    Set<RaidGroup.Feature> getDefaultFeatures( RaidGroup.Type type );
    
    /**
     * Used when no explicit sector size has been set in the builder.
     */
    Number getDefaultBlockSize( RaidGroup.Type type, Collection<BlockDevice> devices );
    
    RaidGroup.Initialization getDefaultInitialization();
    
    /**
     * Applied to new SSD builders only. HDD builders start at 0.
     */
    int getDefaultOverprovision( );
  }
  
  /**
   * A builder made from an existing group reads its parameters through this method.
   */
  Parameters getParameters();
  
  /**
   * Get the underlying DeviceManager implementation.
   */
  
  DeviceManager getDeviceManager( );
  
  /**
   * Get the drives reserved as hot spares.
   */
  
  Set<BlockDevice> getHotSpares( );
  
  /**
   * Get a RAID group by name.
   *
   * @param name identifying the RAID group
   *
   * @return the RAID group
   */

  RaidGroup getRaidGroup( String name );

  /**
   * Get the currently known RAID groups.
   *
   * @see #getRaidGroups(RaidGroup.Type)
   */

  Collection<RaidGroup> getRaidGroups( );

  /**
   * Get the currently known RAID groups of the specified type.
   *
   * @param type
   */

  Collection<RaidGroup> getRaidGroups( RaidGroup.Type type );

  /**
   * Perform an express setup with the specified RAID type.
   *
   * @param type
   *          the RAID type to create
   *
   * @see Parameters#getSupportedExpressSetups()
   */
  
  void expressSetup( RaidGroup.Type type )
    throws IOException;
  
  /**
   * Create a builder for the geometry of a new RAID group.
   * 
   * @param ssd {@code true} for an SSD group, {@code false} for an HDD group
   * 
   * @see RaidManager#newGeometryBuilder(RaidGroup)
   * @see RaidGeometryBuilder#addMemberDevice(BlockDevice)
   */
  
  NewGeometryBuilder newGeometryBuilder( boolean ssd );
  
  /**
   * Create a RaidGeometryBuilder initialized from the geometry of the
   * specified RAID group, for use when modifying that group.
   * 
   * @see RaidManager#newGeometryBuilder(boolean)
   * @see #addCapacity(RaidGroup, RaidGeometry, Map)
   * @see #migrate(RaidGroup, RaidGeometry, Map)
   */

  ModifiedGeometryBuilder newGeometryBuilder( RaidGroup group );
  
  /**
   * Create a new RAID group.
   * 
   * @param name
   *              for the new group
   * @param geometry
   *              to use for the new group
   * @param arguments specifying features, prefetch, or initialization
   * 
   * @return the RAID group which was created
   */

  RaidGroup createGroup( String name, RaidGeometry geometry, Map<Argument, ?> arguments )
    throws IOException;
  
  /**
   * Delete a RAID group.
   *
   * @param group to delete
   */

  void deleteGroup( RaidGroup group )
      throws IOException;

  /**
   * Add new member drives to a RAID group, to increase the capacity.
   * 
   * @see #createGroup(String, RaidGeometry, Map)
   *
   * @param group
   *          to add capacity to
   * @param geometry
   *          describing the new member drives
   * @param arguments specifying features, prefetch, or initialization
   */

  void addCapacity( RaidGroup group, RaidGeometry geometry, Map<Argument, ?> arguments )
    throws IOException;
  
  /**
   * Changes an existing group to the geometry built from newGeometryBuilder(RaidGroup).
   */
  void migrate( RaidGroup group, RaidGeometry geometry, Map<Argument, ?> arguments )
      throws IOException;
  
  /**
   * Rebuild a RAID group.
   *
   * @param group
   *          to rebuild
   *
   * @throws IOException if an error occurs
   */

  void rebuild( RaidGroup group )
    throws IOException;

  /**
   * Rebuild a single member of a RAID group onto the specified device.
   *
   * @param member to replace
   *
   * @param device to rebuild with
   *
   * @throws IOException
   *           if the operation fails.
   */

  void rebuild( RaidMember member, BlockDevice device )
    throws IOException;

  /**
   * Start a RAID operation on a RAID Group.
   *
   * @param group
   *          to start operation on
   * @param operation
   *          to perform on {@code group}
   *
   * @throws IOException
   *   if the operation fails
   */

  void startOp( RaidGroup group, RaidOperation.Type operation )
      throws IOException;

  /**
   * Pause (halt) the specified RAID operation on a RAID Group.
   *
   * @param group
   * @param operation
   */

  void haltOp( RaidGroup group, RaidOperation.Type operation )
      throws IOException;
  
  /**
   * Resume a halted RAID operation on a RAID Group.
   *
   * @param group
   * @param operation
   */

  void resumeOp( RaidGroup group, RaidOperation.Type operation )
      throws IOException;
  
  /**
   * Cancels an operation on a group, the counterpart to startOp.
   */
  void cancelOp( RaidGroup group, RaidOperation.Type operation )
      throws IOException;
  
  /**
   * Set the enabled features of a RAID group.
   *
   * @param group
   *
   * @param features to enable
   *
   * @param arguments additional arguments
   */
  
  void setFeatures( RaidGroup group, Set<RaidGroup.Feature> features, Map<Argument, ?> arguments )
      throws IOException;
  
  /**
   * Turn identification of the member drives of a RAID group on or off.
   * 
   * @param group
   * @param on set to <code>true</code> to flash the drives
   */

  void identify( RaidGroup group, boolean on )
      throws IOException;
  
  /**
   * Turn identification of the specified member of a RAID group on or off.
   * 
   * @param group
   * @param member index of the member to flash
   * @param on set to <code>true</code> to flash the drive
   */

  void identify( RaidGroup group, int member, boolean on )
      throws IOException;
  
  /**
   * Add hot spare drives for a RAID group.
   * 
   * @param group
   * @param devices to add
   *
   * @throws IOException if there is an error adding the drive
   */

  void addHotSpares( RaidGroup group, Set<BlockDevice> devices )
    throws IOException;
  
  /**
   * Remove all hot spare drives from the system.
   */
  
  void removeAllHotSpares( )
      throws IOException;
  
  /**
   * Remove the specified hot spare drives.
   * 
   * @param devices to remove
   *
   * @throws IOException if there is an error removing the drive
   *
   * @see #removeAllHotSpares()
   */

  void removeHotSpares( Set<BlockDevice> devices )
    throws IOException;
  
  /**
   * Merge a partition with neighbouring partitions.
   *
   * @param partition to merge
   *
   * @param newIndex
   *          index of the partition to merge with
   */

  void mergePartition( Partition partition, int newIndex )
    throws IOException;

  /**
   * Split a partition into the specified number of partitions.
   *
   * @param partition to split
   *
   * @param desiredPartitionCount
   *           desired number of partitions
   *
   * @return the partitions resulting from the split
   *
   * @see #mergePartition(Partition, int)
   */

  List<Partition> splitPartition( Partition partition, int desiredPartitionCount )
      throws IOException;
  
  /**
   * Split a partition into two partitions with the specified first-partition
   * capacity.
   *
   * @param partition
   *          to split
   *
   * @param newFirstPartitionCapacity
   *          the capacity of the first partition
   *
   * @return the new partition
   */

  Partition splitPartition( Partition partition, long newFirstPartitionCapacity )
      throws IOException;

  /**
   * Map the partitions of the named RAID group to LUNs automatically.
   *
   * @param group
   *           name of the RAID group to auto-map
   *
   * @throws IOException
   *           if unable to create the map.
   */
  
  void autoMap( String group )
      throws IOException;

  /**
   * Map a partition to the specified LUN and port.
   *
   * @param partition
   *           to map
   * @param lun
   * @param port
   *
   * @return the mapped LUN
   *
   * @throws IOException if unable to map the partition
   */

  RaidLun map( Partition partition, int lun, int port )
      throws IOException;

  /**
   * Unmap all LUNs associated with the specified RAID Group.
   *
   * @throws IOException
   *            if unable to unmap the LUNs
   */

  void unmap( RaidGroup group )
      throws IOException;

  /**
   * Unmap a single LUN.
   *
   * @see #unmap(RaidGroup)
   */

  void unmap( RaidLun lun )
      throws IOException;

  /**
   * Unmap all LUNs.
   */

  void unmapAll( )
      throws IOException;

  /**
   * Probe for RAID Engine or hardware changes.
   *
   * @throws IOException if an error occurs while probing for changes
   */

  void probe( )
      throws IOException;
  
  /**
   * Save the RAID configuration.
   *
   * @throws IOException if an error occurs while saving
   */

  void save( )
      throws IOException;

  /**
   * Get the task scheduler.
   */

  TaskScheduler getScheduler( );

  /**
   * Add a listener for asynchronous partition changes.
   */

  void addPartitionListener(PartitionListener l);

  /**
   * Add a listener for asynchronous RAID group changes.
   */

  void addRaidGroupListener( RaidGroupListener l );

  /**
   * Add a listener for asynchronous RAID member changes.
   *
   * @param listener whose callbacks will be invoked asynchronously
   */

  void addRaidMemberListener( RaidMemberListener listener );

  /**
   * Remove a partition listener.
   *
   * @see #addPartitionListener(PartitionListener)
   */

  void removePartitionListener( PartitionListener l );
  
  /**
   * Remove a RAID group listener.
   *
   * @see #addRaidGroupListener(RaidGroupListener)
   */

  void removeRaidGroupListener( RaidGroupListener l );

  /**
   * Remove a member listener.
   *
   * @param listener
   *
   * @see #addRaidMemberListener(RaidMemberListener)
   */

  void removeRaidMemberListener( RaidMemberListener listener );
}
