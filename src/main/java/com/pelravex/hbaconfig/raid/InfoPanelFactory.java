/*
 * Builds the property dialogs for a single device or a RAID group and keeps them current while
 * they are open. Each entry point lays out GridBagLayout panels of caption and value labels and
 * fills the values once through the static update helpers. It then registers a listener, wrapped
 * by EventQueueTrampoline, that refreshes the same labels when the manager reports a change to
 * that device or group. Both end in the shared newDialog(title, ...) helper, which wraps the panel
 * in a JOptionPane dialog and ties an optional action to its first button. The window-closed
 * handler unregisters the listeners, so they are dropped only when the dialog is disposed, not
 * merely hidden.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.Lun;
import com.pelravex.vda.Mappable;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.MapEvent;
import com.pelravex.vda.event.MapListener;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Utility methods for creating information dialogs.
 */
public class InfoPanelFactory {
  
  /**
   * Single shared instance returned by getInstance; the constructor is protected, so subclasses
   * can still be created.
   */
  private static final InfoPanelFactory INSTANCE = new InfoPanelFactory();
  
  static InfoPanelFactory getInstance() {
    return INSTANCE;
  }
  
  protected InfoPanelFactory() {}

  /**
   * Shown for an empty vendor, serial or enclosure serial; an empty revision shows the shorter
   * "N/A" instead.
   */
  private final static String NOT_AVAILABLE = "Not Available";
  
  
  /**
   * Receives the success or failure records for feature changes made through the RAID group
   * dialog's Accept action.
   */
  private final static Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
  
  /**
   * Insets for the four-column grids: kLeft/vLeft pad a caption and its value in the left half,
   * kRight/vRight the right half, with 20 pixels at the outer edges and 15 before a right-half
   * caption. These objects are assigned to constraints directly, so a variation must be made on a
   * clone, as the Addresses caption does.
   */
  private final Insets kLeftInsets = new Insets(6, 20, 6, 4);
  private final Insets vLeftInsets = new Insets(6, 4, 6, 15);
  private final Insets kRightInsets = new Insets(6, 15, 6, 4);
  private final Insets vRightInsets = new Insets(6, 4, 6, 20);
  
  /**
   * Listener base that joins block device, map and enclosure slot callbacks in one object, so a
   * single proxy can be registered for all three; map creation and removal both funnel into
   * updateMap.
   */
  private static abstract class DeviceUpdater extends BlockDeviceAdapter
                                              implements MapListener, EnclosureSlotListener
  {
    public void mapCreated(MapEvent e) { updateMap(e); }
    public void mapRemoved(MapEvent e) { updateMap(e); }

    protected abstract void updateMap(MapEvent e);
  }
  
  /**
   * Builds a property dialog for one device. The layout is built first with empty labels, then
   * filled by update. The Storage group exists only for a BlockDevice and the Enclosure group only
   * for an EnclosableDevice, but the labels for both are always created so the update helpers and
   * the listener can take them unconditionally.
   */
  JDialog newDialog(final Device device) {
    JLabel status = new JLabel();
    JLabel type = new JLabel();

    GridBagConstraints gbc;
    // Status row: gridy is fixed at 0 and gridx is RELATIVE, so each add goes to the next column,
    // giving caption, value, caption, value.
    gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                                 0.0, 0.0, GridBagConstraints.WEST,
                                 GridBagConstraints.NONE, kLeftInsets, 0, 0);
    
    JPanel statusGroup = new JPanel(new GridBagLayout());
    statusGroup.add(new JLabel("Status:"), gbc);
    gbc.insets = vLeftInsets;
    statusGroup.add(status, gbc);
    gbc.insets = kRightInsets;
    statusGroup.add(new JLabel("Device Type:"), gbc);
    gbc.insets = vRightInsets;
    statusGroup.add(type, gbc);
    
    JPanel deviceGroup = new JPanel(new GridBagLayout());
    deviceGroup.setBorder(BorderFactory.createTitledBorder("Device"));
    
    // A fixed column with RELATIVE rows stacks the four captions in column 0 at rows 0 to 3.
    gbc.gridx = 0;
    gbc.gridy = GridBagConstraints.RELATIVE;
    gbc.insets = kLeftInsets;
    deviceGroup.add(new JLabel("Product:"), gbc);
    deviceGroup.add(new JLabel("Vendor:"), gbc);
    deviceGroup.add(new JLabel("Serial:"), gbc);
    deviceGroup.add(new JLabel("Speed:"), gbc);
    
    gbc.gridwidth = 1;
    gbc.gridx = 1;
    gbc.insets = vLeftInsets;
    JLabel name = new JLabel();
    JLabel vendor = new JLabel();
    JLabel serial = new JLabel();
    JPanel address = new JPanel(new GridBagLayout());
    JLabel speed = new JLabel();
    
    // Value labels fill horizontally and take the spare width; serial spans to the end of row 2,
    // which is why the right-hand captions below skip row 2.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    deviceGroup.add(name, gbc);
    deviceGroup.add(vendor, gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    deviceGroup.add(serial, gbc);
    gbc.gridwidth = 1;
    deviceGroup.add(speed, gbc);
    
    // The Addresses caption lands on row 4 of column 0, the next free row. Its bottom inset is
    // zeroed on a clone so the shared kLeftInsets keeps its 6-pixel bottom for later uses.
    gbc.gridx = 0;
    gbc.gridwidth = 4;
    gbc.insets = (Insets)kLeftInsets.clone();
    gbc.insets.bottom = 0;
    deviceGroup.add(new JLabel("Addresses:"), gbc);
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.gridx = 0;
    // The address panel is placed explicitly on row 5 under its caption and spans every column;
    // updateAddresses refills it with one label per address.
    gbc.gridy = 5;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    deviceGroup.add(address, gbc);
    gbc.gridwidth = 1;
    
    // The right half uses explicit rows: Revision on row 0, LUN on row 1, and Index on row 3
    // beside Speed, leaving row 2 to the wide serial value.
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.insets = kRightInsets;
    deviceGroup.add(new JLabel("Revision:"), gbc);
    gbc.gridy = 1;
    deviceGroup.add(new JLabel("LUN:"), gbc);
    gbc.gridy = 3;
    deviceGroup.add(new JLabel("Index:"), gbc);
    
    JLabel index = new JLabel();
    JLabel lun = new JLabel();
    JLabel revision = new JLabel();
    gbc.gridx = 3; gbc.gridy = 0; gbc.insets = vRightInsets;
    deviceGroup.add(revision, gbc);
    gbc.gridy = 1;
    deviceGroup.add(lun, gbc);
    gbc.gridy = 3;
    deviceGroup.add(index, gbc);

    JPanel storageGroup = null;
    JLabel capacity = new JLabel();
    JLabel usage = new JLabel();
    JLabel blockSize = new JLabel();
    
    // Capacity and Usage stack in columns 0 and 1. Usage spans to the row end, so Sector Size goes
    // back on row 0 in columns 2 and 3.
    if (device instanceof BlockDevice) {
      storageGroup = new JPanel(new GridBagLayout());
      storageGroup.setBorder(BorderFactory.createTitledBorder("Storage"));
      gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                                   0.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, kLeftInsets, 0, 0);
      
      storageGroup.add(new JLabel("Capacity:"), gbc);
      storageGroup.add(new JLabel("Usage:"), gbc);

      gbc.gridx = 1;
      gbc.insets = vLeftInsets;
      
      storageGroup.add(capacity, gbc);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      storageGroup.add(usage, gbc);

      gbc.gridwidth = 1;
      gbc.gridx = 2;
      gbc.gridy = 0;
      gbc.insets = kRightInsets;
      storageGroup.add(new JLabel("Sector Size:"), gbc);

      gbc.gridx = 3;
      gbc.insets = vRightInsets;
      storageGroup.add(blockSize, gbc);
    }
    
    JPanel enclosureGroup = null;
    JLabel encTarget = new JLabel();
    JLabel encLun = new JLabel();
    JLabel encSlot = new JLabel();
    JLabel encSerial = new JLabel();
    
    // One row of three caption/value pairs, with zero-inset empty labels of weight 0.5 between
    // them as spacers that absorb the extra width. The enclosure serial follows on row 1 and spans
    // the rest.
    if (device instanceof EnclosableDevice) {
      gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                                   0.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, kLeftInsets, 0, 0);
      enclosureGroup = new JPanel(new GridBagLayout());
      enclosureGroup.setBorder(BorderFactory.createTitledBorder("Enclosure"));

      Insets fillInsets = new Insets(0, 0, 0, 0);

      enclosureGroup.add(new JLabel("Target:"), gbc);
      gbc.insets = vLeftInsets;
      enclosureGroup.add(encTarget, gbc);
      gbc.insets = fillInsets;
      gbc.weightx = .5;
      enclosureGroup.add(new JLabel(), gbc);
      gbc.weightx = 0;
      gbc.insets = kRightInsets;
      enclosureGroup.add(new JLabel("LUN:"), gbc);
      gbc.insets = vLeftInsets;
      enclosureGroup.add(encLun, gbc);
      gbc.insets = fillInsets;
      gbc.weightx = .5;
      enclosureGroup.add(new JLabel(), gbc);
      gbc.weightx = 0;
      
      gbc.insets = kRightInsets;
      enclosureGroup.add(new JLabel("Slot:"), gbc);
      gbc.insets = vRightInsets;
      enclosureGroup.add(encSlot, gbc);
      gbc.insets = kLeftInsets;
      
      gbc.gridx = 0;
      gbc.gridy = 1;
      enclosureGroup.add(new JLabel("Serial:"), gbc);
      gbc.gridx = 1;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = vLeftInsets;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      enclosureGroup.add(encSerial, gbc);
      
      // Hidden while the device sits in no enclosure slot; the slot callbacks below show or hide
      // it later and repack the dialog.
      boolean visible =
        ((EnclosableDevice)device).getEnclosureSlot() != null;
      enclosureGroup.setVisible(visible);
    }
    
    // The outer panel stacks the groups vertically, each stretched to the full width.
    JPanel panel = new JPanel(new GridBagLayout());
    gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 
                                 GridBagConstraints.REMAINDER, 1,
                                 1.0, 0.0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                                 new Insets(3, 7, 7, 7), 0, 0);
    panel.add(statusGroup, gbc);
    panel.add(deviceGroup, gbc);
    if (storageGroup != null)
      panel.add(storageGroup, gbc);
    if (enclosureGroup != null)
      panel.add(enclosureGroup, gbc);
    
    // Fills every label from the current state before any listener is registered.
    update(device, status, type,
           name, vendor, revision, serial, address, lun, 
           speed, index, usage, capacity, blockSize,
           encTarget, encLun, encSerial, encSlot);
    
    
    // Final copy of the enclosure group, which may be null, for use inside the anonymous listener.
    final JPanel enclosurePanel = enclosureGroup;
    DeviceUpdater updater = new DeviceUpdater() {
      // After the refresh, the owning dialog is repacked, because the address panel is rebuilt and
      // its row count may differ.
      public void devicePropertiesChanged(BlockDevicePropertyEvent e) {
        if (e.getDevice() == device) {
          updateDevice(device, status, type, name, vendor, revision,
                       serial, address, lun, speed, index, usage,
                       capacity, blockSize);
          ((JDialog)SwingUtilities.getWindowAncestor(address)).pack();
        }
      }

      // A usage change refreshes the same labels but does not repack.
      public void deviceUsageChanged(BlockDeviceUsageChangeEvent e) {
        if (e.getDevice() == device) {
          updateDevice(device, status, type, name, vendor,
                       revision, serial, address, lun, speed,
                       index, usage, capacity, blockSize);
        }
      }

      // Filling a slot rewrites the enclosure labels from the event's slot, reveals the group and
      // repacks. Clearing only hides the group, so its old text stays until the next fill.
      public void enclosureSlotFilled(EnclosureSlotEvent e) {
        if (e.getDevice() == device) {
          updateEnclosure(e.getSlot(), encTarget, encLun,
                          encSerial, encSlot);
          enclosurePanel.setVisible(true);
          ((JDialog)SwingUtilities.getWindowAncestor(enclosurePanel)).pack();
        }
      }
      
      public void enclosureSlotCleared(EnclosureSlotEvent e) {
        if (e.getDevice() == device) {
          enclosurePanel.setVisible(false);
          ((JDialog)SwingUtilities.getWindowAncestor(enclosurePanel)).pack();
        }
      }
      
      // When a mapped enclosure holds this device, the enclosure labels are re-read from the
      // device's current slot, since their target and LUN come from that enclosure.
      protected void updateMap(MapEvent e) {
        Mappable mapped = e.getMappedObject();
        if ((mapped instanceof EnclosureDevice) &&
            (((EnclosureDevice)mapped).getEnclosedDevices().contains(device)))
        {
          updateEnclosure(((EnclosableDevice)device).getEnclosureSlot(),
                          encTarget, encLun, encSerial, encSlot);
        }
      }
    };
    
    
    // Proxy that delivers the listener callbacks on the event dispatch thread
    final Object proxy = EventQueueTrampoline.newInstance(updater, MapListener.class,
                                                          BlockDeviceListener.class, 
                                                          EnclosureSlotListener.class);
    
    // The same proxy object is added to all three listener lists, so the close handler can remove
    // exactly what was added.
    final DeviceManager manager = device.getManager();
    manager.addBlockDeviceListener((BlockDeviceListener)proxy);
    manager.addEnclosureSlotListener((EnclosureSlotListener)proxy);
    manager.addMapListener((MapListener)proxy);
    
    // Only an OK button and no action, so nothing can be changed from this dialog.
    JDialog dlg = newDialog(device.getName() + " Properties", panel,
                            JOptionPane.OK_OPTION, null);
    
    // windowClosed fires on dispose, which both the close operation and the option handler
    // trigger; without this removal the manager would keep calling back into the closed dialog's
    // labels.
    dlg.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        manager.removeBlockDeviceListener((BlockDeviceListener)proxy);
        manager.removeEnclosureSlotListener((EnclosureSlotListener)proxy);
        manager.removeMapListener((MapListener)proxy);
      }
    });
    
    return dlg;
  }

  
  /**
   * Builds a property dialog for a RAID group, with status, geometry and an editable feature panel
   * whose Accept action applies changes through the RaidManager. The fourth geometry row shows
   * Axles or Mirrors based on the RAID type read here, once; a later reconfiguration updates the
   * values but does not swap that caption.
   */
  JDialog newDialog(final RaidGroup group) {
    final RaidManager manager = group.getManager();
    
    JLabel grpStatus = new JLabel();
    JLabel operation = new JLabel();
    
    GridBagConstraints gbc;
    gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                                 0.0, 0.0, GridBagConstraints.WEST,
                                 GridBagConstraints.NONE, kLeftInsets, 0, 0);
    
    JPanel statusGroup = new JPanel(new GridBagLayout());
    statusGroup.add(new JLabel("Status:"), gbc);
    gbc.insets = vLeftInsets;
    statusGroup.add(grpStatus, gbc);
    gbc.insets = kRightInsets;
    statusGroup.add(new JLabel("Rebuild:"), gbc);
    gbc.insets = vRightInsets;
    statusGroup.add(operation, gbc);
    
    JPanel geometryGroup = new JPanel(new GridBagLayout());
    geometryGroup.setBorder(BorderFactory.createTitledBorder("Geometry"));
    
    gbc.gridx = 0;
    gbc.gridy = GridBagConstraints.RELATIVE;
    gbc.insets = kLeftInsets;
    geometryGroup.add(new JLabel("Raid Type:"), gbc);
    geometryGroup.add(new JLabel("Members:"), gbc);
    geometryGroup.add(new JLabel("Partitions:"), gbc);
    
    RaidGroup.Type level = group.getAttributes().getType();
    if (level.hasAxles())
      geometryGroup.add(new JLabel("Axles:"), gbc);
    else
      geometryGroup.add(new JLabel("Mirrors:"), gbc);
    
    
    gbc.gridx = 1;
    gbc.insets = vLeftInsets;
    JLabel type = new JLabel();
    JLabel members = new JLabel();
    JLabel partitions = new JLabel();
    // Both the axles and mirrors labels are always created and updated, but only the one matching
    // the type is added to the grid.
    JLabel axles = new JLabel();
    JLabel mirrors = new JLabel();
    geometryGroup.add(type, gbc);
    geometryGroup.add(members, gbc);
    geometryGroup.add(partitions, gbc);
    if (level.hasAxles())
      geometryGroup.add(axles, gbc);
    else
      geometryGroup.add(mirrors, gbc);
    
    gbc.gridx = 2;
    gbc.insets = kRightInsets;
    geometryGroup.add(new JLabel("Media Type:"), gbc);
    geometryGroup.add(new JLabel("Capacity:"), gbc);
    geometryGroup.add(new JLabel("Interleave:"), gbc);
    geometryGroup.add(new JLabel("Sector Size:"), gbc);
    
    gbc.gridx = 3;
    gbc.insets = vRightInsets;
    JLabel mediaType = new JLabel();
    JLabel capacity = new JLabel();
    JLabel interleave = new JLabel();
    JLabel blockSize = new JLabel();
    JLabel overProv = new JLabel();
    geometryGroup.add(mediaType, gbc);
    geometryGroup.add(capacity, gbc);
    geometryGroup.add(interleave, gbc);
    geometryGroup.add(blockSize, gbc);
    
    // SSD groups get an extra centred row under the grid that holds the over-provision value. For
    // other media the overProv label is still updated but never shown.
    if (group.getAttributes().isSsdMedia()) {
      JPanel geoBottom = new JPanel(new GridBagLayout());
      gbc.gridx = GridBagConstraints.RELATIVE;
      gbc.gridy = 0;
      gbc.insets = kLeftInsets;
      geoBottom.add(new JLabel("Over-Provision:"), gbc);
      gbc.insets = vRightInsets;
      geoBottom.add(overProv, gbc);
      gbc.gridx = 0;
      gbc.gridy = GridBagConstraints.RELATIVE;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 0, 0);
      geometryGroup.add(geoBottom, gbc);
    }
    
    final RaidGroupFeaturePanel featureGroup =
        new RaidGroupFeaturePanel(manager, true);
    featureGroup.setBorder(BorderFactory.createTitledBorder("Features"));
    
    // The current enabled features and prefetch value seed the panel; a prefetch of -1 leaves the
    // panel's own prefetch setting as it is.
    RaidGroup.Attributes attrs = group.getAttributes();
    final Set<RaidGroup.Feature> features = attrs.getEnabledFeatures();
    featureGroup.setFeatures(features);
    if (attrs.getPrefetchValue() != -1)
      featureGroup.setPrefetchValue(attrs.getPrefetchValue());
    
    // Accept starts disabled and is enabled only by the change listener below, once the panel
    // differs from its initial state.
    final AbstractAction ok = new AbstractAction("Accept") {
      {
        setEnabled(false);
      }
      
      public void actionPerformed(ActionEvent e) {
        try {
          Set<RaidGroup.Feature> newFeatures = featureGroup.getFeatures();
          Map<RaidManager.Argument, ?> newArgs = featureGroup.getFeatureArgs();
          manager.setFeatures(group, newFeatures, newArgs);
          // After applying, the attributes are re-read and compared with the request, with a
          // missing PREFETCH argument counting as -1. For example, requesting prefetch 8 while the
          // group then reports 4 logs a SEVERE partial failure instead of the success message.
          RaidGroup.Attributes attrs = group.getAttributes();
          Object val = newArgs.get(RaidManager.Argument.PREFETCH);
          int prefetch = (val != null) ? ((Number)val).intValue() : -1;
          if (!newFeatures.equals(attrs.getEnabledFeatures()) ||
              prefetch != attrs.getPrefetchValue())
          {
            STATUS.log(Level.SEVERE, "Not all of the selected features could be changed on \"{0}\".", group.getName());
          }
          else {
            STATUS.log(Level.INFO, "Updated operational features on \"{0}\".", group.getName());
          }
        } catch (IOException ioe) {
          STATUS.log(Level.SEVERE, "Unable to update features on \"" + group.getName() + "\": " + ioe.getMessage() + ".", ioe);
        }
      }
    };
    
    featureGroup.addChangeListener(new ChangeListener()
    {
      // Compares against the feature set and prefetch value read when the dialog was built, so
      // returning the panel to that state disables Accept again.
      public void stateChanged(ChangeEvent e) {
        Set<RaidGroup.Feature> newFeatures = featureGroup.getFeatures();
        int prefetch = featureGroup.getPrefetchValue();
        ok.setEnabled(!features.equals(newFeatures) ||
                      prefetch != attrs.getPrefetchValue());
      }
    });

    
    JPanel panel = new JPanel(new GridBagLayout());
    gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 
                                 GridBagConstraints.REMAINDER, 1,
                                 1.0, 0.0,
                                 GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                                 new Insets(3, 7, 7, 7), 0, 0);
    panel.add(statusGroup, gbc);
    panel.add(geometryGroup, gbc);
    panel.add(featureGroup, gbc);
    
    update(group, grpStatus, operation, type, members, partitions,
           mirrors, capacity, interleave, blockSize, mediaType,
           overProv, axles);
    
    // Reconfiguration events for other groups are ignored; for this group, every label is
    // rewritten from the event's group.
    RaidGroupListener l = new RaidGroupAdapter() {
      @Override
      public void groupReconfigured(RaidGroupPropertyEvent e) {
        RaidGroup g = e.getGroup();
        if (g != group) return;
        
        update(g, grpStatus, operation, type, members, partitions,
               mirrors, capacity, interleave, blockSize, mediaType,
               overProv, axles);
      }
    };
    
    // The proxy replaces the listener so that registration and removal use the same object; l2 is
    // a final copy because l is reassigned.
    l = EventQueueTrampoline.newInstance(l, RaidGroupListener.class);
    
    manager.addRaidGroupListener(l);
    // OK/Cancel with the Accept action, so the first button reads "Accept".
    JDialog dlg = newDialog(group.getName() + " Properties", panel,
                            JOptionPane.OK_CANCEL_OPTION, ok);
    
    final RaidGroupListener l2 = l;
    dlg.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        manager.removeRaidGroupListener(l2);
      }
    });
    
    return dlg;
  }
  
  /**
   * Writes the group's attributes into the labels. The Rebuild text is "None" with no tooltip
   * unless an operation is present; then it shows the operation's short form, and a progress of 40
   * gives the tooltip "40% Complete".
   */
  private static void update(RaidGroup group, JLabel status, JLabel op,
                             JLabel type, JLabel members, JLabel partitions,
                             JLabel mirrors, JLabel capacity, JLabel interleave,
                             JLabel blockSize, JLabel mediaType,
                             JLabel overProv, JLabel axles)
  {
    String opText = "None";
    String opTip = null;
    
    RaidGroup.Attributes attrs = group.getAttributes();
    status.setText(attrs.getStatus().toString());
    
    RaidOperation raidOp = attrs.getOperation();
    if (raidOp != null) {
      opText = raidOp.toShortString();
      opTip = raidOp.getProgress() + "% Complete";
    }
    
    op.setText(opText);
    op.setToolTipText(opTip);
    
    type.setText(attrs.getType().toString());
    members.setText(Integer.toString(group.getMembers().size()));
    partitions.setText(Integer.toString(group.getPartitions().size()));
    // One less than the mirror width is shown: width 2 gives 1, and width 1 or less gives "None".
    int numMirrors = attrs.getMirrorWidth() - 1;
    mirrors.setText(numMirrors > 0 ? Integer.toString(numMirrors) : "None");
    
    // Axle depth is shown only when the type has axles; otherwise the label reads "None".
    int numAxles = attrs.getAxleDepth();
    axles.setText(attrs.getType().hasAxles() ? Integer.toString(numAxles) : "None");
    
    // The number format is adjusted between calls: capacity gets exactly two fraction digits, then
    // the maximum drops to zero so interleave and block size print as whole values.
    CapacityFormat capFormat = CapacityFormat.getInstance();
    capFormat.getNumberFormat().setMaximumFractionDigits(2);
    capFormat.getNumberFormat().setMinimumFractionDigits(2);
    capacity.setText(capFormat.format(attrs.getCapacity()));
    capFormat.getNumberFormat().setMaximumFractionDigits(0);
    interleave.setText(capFormat.format(attrs.getInterleave()));
    blockSize.setText(capFormat.format(attrs.getBlockSize()));
    
    mediaType.setText(attrs.isSsdMedia() ? "SSD" : "HDD");
    // Zero over-provision reads "None"; any other value becomes a percentage, so 7 gives "7%".
    int overprov = attrs.getOverprovision();
    if (overprov != 0)
      overProv.setText(overprov + "%");
    else
      overProv.setText("None");
  }
  
  /**
   * Refreshes all device labels, then the enclosure labels only for an EnclosableDevice. A null
   * slot leaves the enclosure labels untouched.
   */
  private static void update(Device device, JLabel status, JLabel type,
                             JLabel name, JLabel vendor, JLabel revision,
                             JLabel serial, JPanel addresses, JLabel lun,
                             JLabel speed, JLabel index, JLabel usage,
                             JLabel capacity, JLabel blockSize,
                             JLabel encTarget, JLabel encLun, JLabel encSerial,
                             JLabel encSlot)
  {
    updateDevice(device, status, type, name, vendor, revision,
                  serial, addresses, lun, speed, index, usage,
                  capacity, blockSize);
    
    if (device instanceof EnclosableDevice) {
      EnclosureDevice.Slot slot = 
        ((EnclosableDevice)device).getEnclosureSlot();
      updateEnclosure(slot, encTarget, encLun, encSerial, encSlot);
    }
  }
  
  /**
   * Writes the identity, status, addresses and, for block devices, usage and capacity into the
   * labels. Called both at build time and from the device listener, so it must overwrite every
   * label it owns.
   */
  private static void updateDevice(Device device, JLabel status,
                                   JLabel type, JLabel name,
                                   JLabel vendor, JLabel revision,
                                   JLabel serial, JPanel addresses,
                                   JLabel lun, JLabel speed,
                                   JLabel index, JLabel usage,
                                   JLabel capacity, JLabel blockSize)
  {
    Device.Attributes attrs = device.getAttributes();

    status.setText(attrs.getStatus().toString());
    
    type.setText(getScsiDevType(device));
    
    String rev = device.getRevision();
    String ven = device.getVendor();
    String ser = device.getSerialNumber();
    
    name.setText(device.getName());
    // Empty vendor and serial strings become "Not Available" and an empty revision becomes "N/A";
    // non-empty values are shown as returned.
    vendor.setText("".equals(ven) ? NOT_AVAILABLE : ven);
    revision.setText("".equals(rev) ? "N/A" : rev);
    serial.setText("".equals(ser) ? NOT_AVAILABLE : ser);
    speed.setText(attrs.getLinkSpeed().toString());

    index.setText(Integer.toString(device.getDeviceID()));

    // Only a SAS address carries a LUN. Any other address type, or a null address, shows "N/A".
    Device.Address addr = device.getAddress();
    if (addr instanceof SasDevice.Address) {
      SasDevice.Address saddr = (SasDevice.Address)addr;
      lun.setText(Integer.toString(saddr.getLun()));
    }
    else {
      lun.setText("N/A");
    }
    
    updateAddresses(device, addresses);
    
    if (device instanceof BlockDevice) {
      BlockDevice bd = (BlockDevice)device;
      BlockDevice.Usage u = bd.getUsage();
      
      // A RaidMember shows the group name and a one-based position, so index 0 in group g0 gives
      // "g0, member 1". Unallocated has fixed text, and any other usage falls back to toString.
      if (u instanceof RaidMember) {
        RaidMember rm = (RaidMember)u;
        String str = String.format("%s, member %d", rm.getGroup().getName(), rm.getIndex() + 1);
        usage.setText(str);
      }
      else if (u instanceof Unallocated) {
        usage.setText("Unallocated");
      }
      else {
        usage.setText(u.toString());
      }

      // Same format adjustment as the group dialog: two fraction digits for capacity, whole values
      // for sector size.
      CapacityFormat capFormat = CapacityFormat.getInstance();
      capFormat.getNumberFormat().setMaximumFractionDigits(2);
      capFormat.getNumberFormat().setMinimumFractionDigits(2);
      capacity.setText(capFormat.format(bd.getCapacity()));
      capFormat.getNumberFormat().setMaximumFractionDigits(0);
      blockSize.setText(capFormat.format(bd.getBlockSize()));
    }
    
  }
  
  /**
   * A null slot leaves all four labels as they were. Target and LUN come only from an enclosure
   * that is a PassthruDevice with a non-null LUN; otherwise both read "N/A".
   */
  private static void updateEnclosure(EnclosureDevice.Slot slot,
                                      JLabel encTarget,
                                      JLabel encLun,
                                      JLabel encSerial,
                                      JLabel encSlot)
  {
    if (slot != null) {
      EnclosureDevice enclosure = slot.getEnclosure();
      Lun l = enclosure instanceof PassthruDevice ?
              ((PassthruDevice)enclosure).getLun() : null;
      
      if (l != null) {
        encTarget.setText(Integer.toString(l.getTarget()));
        encLun.setText(Long.toString(l.getValue()));
      }
      else {
        encTarget.setText("N/A");
        encLun.setText("N/A");
      }
      
      String encSer = enclosure.getSerialNumber();
      encSerial.setText("".equals(encSer) ? NOT_AVAILABLE : encSer);
      encSlot.setText(Integer.toString(slot.getValue()));
    }
  }
  
  /**
   * Clears the panel and adds one label per address down column 0, showing a SAS address by its
   * device port. The window is not resized here; the property listener repacks after the refresh.
   */
  private static JPanel updateAddresses(Device device, JPanel panel) {
    GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                                                    0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(4, 20, 6, 20), 0, 0);
    panel.removeAll();
    for (Device.Address addr : device.getAddresses()) {
      if (addr instanceof SasDevice.Address) {
        SasDevice.Address saddr = (SasDevice.Address)addr;
        panel.add(new JLabel(saddr.getDevPort().toString()), gbc);
      }
      else {
        panel.add(new JLabel(addr.toString()), gbc);
      }
    }
    
    return panel;
  }
  
  /**
   * Builds text such as "SATA Disk (SSD)": a SATA or SAS prefix for SasDevice, the name of the
   * numeric type, and an SSD suffix for block devices that report SSD media.
   */
  private static String getScsiDevType(Device dev) {
    StringBuilder str = new StringBuilder(50);
    
    if (dev instanceof SasDevice) {
      SasDevice sd = (SasDevice)dev;
      if (sd.isSata())
        str.append("SATA ");
      else str.append("SAS ");
    }
    
    str.append(getScsiDevType(dev.getType()));
    
    if (dev instanceof BlockDevice) {
      BlockDevice bd = (BlockDevice)dev;
      if (bd.isSsd())
        str.append(" (SSD)");
    }
    
    return str.toString();
  }
  
  /**
   * Codes without a case fall back to the number, so 7 gives "SCSI type 7".
   */
  private static String getScsiDevType(int type) {
    switch (type) {
    case 0x0: // DIRECT_ACCESS;
      return "Disk";
    case 0x1: //SEQ_ACCESS:
      return "Tape";
    case 0x5: //CDROM_DEVTYPE:
      return "CDROM";
    case 0x8: //CHANGER_DEVTYPE:
      return "Medium Changer";
    case 0x2: //PRINTER_DEVTYPE:
      return "Printer";
    case 0xc: //STORAGE_ARRAY_DEVTYPE:
      return "Storage Array Controller";
    case 0xd: // ENCLOSURE_DEVTYPE:
      return "Enclosure";
    case 0x3: // PROC_DEVTYPE:
      return "Processor";
    default:
      return "SCSI type " + Integer.toString(type);
    }
  }

  /**
   * Wraps a panel in a plain JOptionPane dialog. Only OK_OPTION and OK_CANCEL_OPTION are accepted;
   * any other type throws IllegalArgumentException. The first button carries the action's NAME, or
   * "OK" when no action is given.
   */
  protected static JDialog newDialog(final String title,
                                     JPanel message,
                                     int type, final AbstractAction okAction)
  {
    Object okLabel = okAction != null ? okAction.getValue(AbstractAction.NAME) : "OK";
    Object[] options;
    
    switch (type) {
    case JOptionPane.OK_OPTION:
      options = new Object[]{ okLabel };
      break;
    case JOptionPane.OK_CANCEL_OPTION:
      options = new Object[]{ okLabel, "Cancel" };
      break;
    default: throw new IllegalArgumentException();
    }
    
    // The last option is the initial value, so Cancel starts selected in an OK/Cancel dialog.
    final JOptionPane opt = new JOptionPane(message,
                                            JOptionPane.PLAIN_MESSAGE,
                                            type, null, options, options[options.length - 1]);
    
    // The pane's buttons are found by their text, and the one matching the OK label becomes ok. If
    // none matches, ok stays null and the value listener runs the action instead.
    Map<String, JButton> buttons = new HashMap<String, JButton>();
    getButtons(opt, buttons);
    
    final JButton ok = buttons.get(okLabel);
    
    final JDialog dlg = opt.createDialog(JOptionPane.getRootFrame(), title);
    // Disposing on close makes the window fire windowClosed, which the callers rely on to
    // unregister their listeners.
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
    PropertyChangeListener propListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pce) {
        Object source = pce.getSource();
        
        if (source instanceof JOptionPane) {
          Object[] opts = ((JOptionPane)source).getOptions();
          Object newVal = pce.getNewValue();
          
          // Fallback path: when no OK button was found, choosing the first option (index
          // OK_OPTION, which is 0) runs the action here, because it is attached to no button.
          if (ok == null && okAction != null &&
              newVal == opts[JOptionPane.OK_OPTION])
          {
            ActionEvent e = new ActionEvent(pce.getSource(),
                                            ActionEvent.ACTION_PERFORMED,
                                            newVal.toString());
            okAction.actionPerformed(e);
          }
          
          // Any non-null selection, Cancel included, disposes the dialog.
          if (pce.getNewValue() != null) {
            dlg.dispose();
          }
        }
        else if (source == okAction) {
          // Property events from the action are mirrored onto the OK button.
          updateButton(ok, pce);
        }
      }
    };
    
    // With both a button and an action, the button copies the action's enabled state and tooltip,
    // runs the action directly on click, and follows the action's later property changes.
    if (ok != null && okAction != null) {
      ok.setEnabled(okAction.isEnabled());
      ok.setToolTipText((String)okAction.getValue(AbstractAction.SHORT_DESCRIPTION));
      ok.addActionListener(okAction);
      okAction.addPropertyChangeListener(propListener);
    }
    
    // Registering for VALUE_PROPERTY only keeps other option pane property changes out of
    // propListener.
    opt.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, propListener);
    
    return dlg;
  }
  
  /**
   * Only enabled and NAME changes reach the button; other action properties are ignored.
   */
  private static void updateButton(JButton button, PropertyChangeEvent pce) {
    if (pce.getPropertyName().equals("enabled"))
      button.setEnabled((Boolean)pce.getNewValue());
    else if (pce.getPropertyName().equals(AbstractAction.NAME))
      button.setText(pce.getNewValue().toString());
  }

  /**
   * Depth-first walk that maps each button's text to the button, so a later button with the same
   * text replaces an earlier one. Buttons are not searched for nested buttons.
   */
  private static void getButtons(Container c, Map<String, JButton> buttons) {
    for (Component comp : c.getComponents()) {
      if (comp instanceof JButton) {
        JButton button = (JButton)comp;
        buttons.put(button.getText(), button);
      }
      else if (comp instanceof Container) {
        getButtons((Container)comp, buttons);
      }
    }
  }
}
