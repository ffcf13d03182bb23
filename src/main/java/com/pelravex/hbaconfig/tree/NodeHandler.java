package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.event.DataPathSetEvent;
import com.pelravex.hba.event.DataPathSetListener;
import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MpDirector;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.hbaconfig.branding.DefaultDeviceFilter;
import com.pelravex.hbaconfig.branding.DeviceFilter;
import com.pelravex.hbaconfig.branding.OemDeviceFilter;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Manages the storage topology of a {@link Host} as nodes in a tree.  This
 * type of handler provides the device connection and disconnection logic in the
 * 'deviceConnected' and 'deviceDisconnected' methods.
 */
public abstract class NodeHandler {
	// Note:  The structure of the storage nodes is as follows with the arrows
	// indicating the type of association:
	//  HostNode <- AdapterNode <- ChannelNode <- ...

    private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig"); //$NON-NLS-1$
    /** Node map key of the multipath director node. */
    private static final Device MP_HOST_DEVICE = null;

    /**
     * Only driver loads matter here, because they can require the multipath director node. Unloads
     * are ignored.
     */
    private final DeviceDriverListener listener =
        EventQueueTrampoline.newInstance(
            new DeviceDriverListener() {
                @Override
				public void driverLoaded(DeviceDriverEvent e) {
                    NodeHandler.this.driverLoaded(e);
                }
                @Override
				public void driverUnloaded(DeviceDriverEvent e) {
                }
            },
            DeviceDriverListener.class);

    protected final Host host;
    private final DefaultTreeModel treeModel;
    private final TreeSelectionModel selectModel;
    private final HostNode hostNode;
    /**
     * Maps each device to its node. A PCI device ends up mapped to its ChannelNode, not its
     * AdapterNode, because insertNode() overwrites the key. deviceDisconnected() relies on this.
     */
    private final Map<Device, CustomNode> nodeMap;
    /**
     * One entry per adapter node, keyed by the PCI device that created it. Sibling PCI functions
     * reuse that entry.
     */
    private final Map<PciDevice, AdapterNode> adapterMap;


    /**
     * Creates a node handler that manages device nodes for a server.
     */
    NodeHandler(DefaultTreeModel treeModel, TreeSelectionModel selectModel,
            Host host) {
        this.host = host;
        // "this" is handed out before treeModel and the maps are assigned. HostNode construction
        // must not call back into them.
        this.hostNode = new HostNode(host, this);
        this.treeModel = treeModel;
        this.selectModel = selectModel;
        this.nodeMap = new HashMap<Device, CustomNode>();
        this.adapterMap = new HashMap<PciDevice, AdapterNode>();

        host.addDeviceDriverListener(listener);
    }


    /**
     * Returns the operating system of this host.
     */
    public final OperatingSystem getOperatingSystem() {
        return host.getOperatingSystem();
    }


    /**
     * Returns the host node managed by this handler.
     */
    public final HostNode getHostNode() {
        return hostNode;
    }


    /**
     * Called when a host node is being removed.
     */
    public void remove() {
        // Only remove the host node if neither it nor any node below it is
        // selected.
        TreePath path = selectModel.getSelectionPath();
        Object selectedNode = null;
        if( path != null )
            selectedNode = path.getLastPathComponent();
        // getIndexOfChild returns -1 for a null selection or for a node that is not a direct
        // child. The descendant check covers deeper nodes.
        int index = treeModel.getIndexOfChild(hostNode, selectedNode);
        if( index == -1 && !(selectedNode instanceof CustomNode &&
                hostNode.isNodeDescendant((CustomNode)selectedNode)) ) {
            treeModel.removeNodeFromParent(hostNode);
            nodeMap.clear();
        }
        else
            System.out.println("Not removing server node, because it or a child is selected!"); //$NON-NLS-1$
    }


    @SuppressWarnings("javadoc")
	public abstract void addDriverListener(Device device, DeviceDriverListener l);

    @SuppressWarnings("javadoc")
	public abstract void removeDriverListener(Device device, DeviceDriverListener l);


    // <editor-fold defaultstate="collapsed" desc="Device Event Interface">
    /**
     * Called when a device connection event occurs.  A node for this device is
     * added to the node tree according to the tree traversal strategy in place.
     * In addition, this method inserts any parent nodes so that hierarchical
     * device trees can be represented.
     */
    protected void deviceConnected(DeviceEvent e) {
        // All tree model changes must happen on the event dispatch thread.
        assert EventQueue.isDispatchThread();

        Device d = e.getDevice();
        d.getClass().getClasses();

        if( ignoreDevice(d) )
            return;

        // Resolve the parent node for this event, or bail if we don't have one.
        CustomNode parentNode = getParentNode(e);
        if( parentNode == null ) {
            LOG.warning("Could not find parent device for: " + //$NON-NLS-1$
                    d.getName() + ".  Parent is " + e.getSource()); //$NON-NLS-1$
            return;  // Disregard the connection event if we don't have a parent
        }

        // Create or resolve the child node
        CustomNode childNode = null;
        // The first PCI device adds its adapter under the host, then a ChannelNode under that
        // adapter, and nodeMap holds d -> ChannelNode. For the first device, nodeMap.size() is 1
        // and the host has 2 children (message + adapter), which triggers removal of the message
        // node.
        if( d instanceof PciDevice ) {
            // A sibling PCI function gets the existing adapter node back. That node already has a
            // parent, so only a new channel is inserted under it.
            childNode = getAdapterNode((PciDevice)d);

            // Refresh the adapter node when its driver is loaded or unloaded
            final CustomNode node = childNode;
            addDriverListener(d,
                new DeviceDriverListener() {
                    public void driverLoaded(DeviceDriverEvent e) {
                        treeModel.nodeChanged(node);
                    }
                    public void driverUnloaded(DeviceDriverEvent e) {
                        treeModel.nodeChanged(node);
                    }
                });
        }
        else if( d instanceof ScsiDevice )
            childNode = getScsiDeviceNode((ScsiDevice)d);
        else if( d instanceof ScsiTarget )
            childNode = getScsiTargetNode((ScsiTarget)d);
        else if( d instanceof AttoVirtualBus )
            childNode = new AttoVBusNode((AttoVirtualBus)d, this);
        else {   //unknown device type
            // With compareTo() returning 0, insertNode() walks past every sibling, so unknown
            // devices are always appended last.
            childNode = new DeviceNode(d, null, this) {
                @Override
                public int compareTo(Object o) {
                    return 0;
                }
            };
        }

        // Insert the node if it is not already present.
        if( childNode.getParent() == null )
            insertNode(parentNode, childNode, d);

        // Add a channel node for this PCI device under its adapter node.  An
        // adapter node may be shared by several PCI devices of the same card.
        if( d instanceof PciDevice )
            insertNode(childNode, new ChannelNode((PciDevice)d, this), d);

        // Remove the messageNode if we were waiting for devices previously
        if( nodeMap.size() == 1 && hostNode.getChildCount() == 2 )
            treeModel.removeNodeFromParent(messageNode);
    }


    /**
     * Called when a device removal event occurs.  The node for the removed
     * device is found and removed from the node tree.  An adapter node left
     * without channels is also removed.
     */
    protected void deviceDisconnected(DeviceEvent e) {
        assert EventQueue.isDispatchThread();

        // Filtered devices never got a node, so there is nothing to remove.
        if( ignoreDevice(e.getDevice()) ) {
            LOG.info("Ignoring device: " + e.getDevice().getName()); //$NON-NLS-1$
            return;
        }


        // Remove the node for the removed device
        MutableTreeNode devNode = nodeMap.remove(e.getDevice());
        if( devNode == null ) {
            LOG.warning("No node for removed device: " + //$NON-NLS-1$
                e.getDevice().getName());
            return;
        }

        // Track the selected path so we can restore it if removed
        TreePath selectPath = selectModel.getSelectionPath();

        // Remove the adapter node as well if this was its only channel.
        if( devNode instanceof ChannelNode ) {
            // ChannelNodes are only ever inserted under an AdapterNode, so this cast holds.
            AdapterNode parent = (AdapterNode)devNode.getParent();
            // When the last channel goes, the whole adapter node is removed and dropped from
            // adapterMap, so a later device creates a fresh one.
            if( parent.getChildCount() == 1 && parent.getChildAt(0) == devNode ) {
                adapterMap.remove(parent.getDevice());
                devNode = parent;
            }
        }

        // Are we removing the selected node?  If so change the selection.
        final TreePath removed = new TreePath(treeModel.getPathToRoot(devNode));

        // The removed path was taken while devNode was still attached. After detaching,
        // getPathToRoot() would no longer reach the root. When no device is left, the message node
        // comes back at index 0 and the host subtree is reloaded as a whole.
        if( nodeMap.isEmpty() ) {
            hostNode.insert(messageNode, 0);
            devNode.removeFromParent();
            treeModel.reload(hostNode);
        }
        else
            treeModel.removeNodeFromParent(devNode);

        // Select the host node instead
        if( selectPath != null && removed.isDescendant(selectPath) ) {
            // The selection moves to the host node when the removed node or anything under it was
            // selected.
            TreePath hostPath = new TreePath(treeModel.getPathToRoot(hostNode));
            selectModel.setSelectionPath(hostPath);
        }
    }


    private String message = "Connecting";  //$NON-NLS-1$
    private Timer messageAnimator;
    /**
     * Created once and reused for every connect/disconnect cycle.
     */
    private MutableTreeNode messageNode = new DefaultMutableTreeNode(message);

    void expandStarting() {
        if( messageAnimator == null ) {
            // Each 250 ms tick advances the dots 1, 2, 3, 0: "Connecting.", "Connecting..",
            // "Connecting...", "Connecting". That is one full cycle per second.
            messageAnimator = new Timer(250, new ActionListener() {
                int dots = 0;

                // The timer update travels around and replaces the canned
                // message with a message that has some number of dots at the
                // end, and then back to the canned message with no dots
                public void actionPerformed(ActionEvent e) {
                    dots = (dots + 1) % 4;
                    messageNode.setUserObject(getMessage());
                    treeModel.nodeChanged(messageNode);
                }

                private String getMessage() {
                    // Reads the current field, so a setMessage() call shows up on the next tick.
                    String message = NodeHandler.this.message;
                    switch( dots ) {
                    case 1:
                        return message + "."; //$NON-NLS-1$
                    case 2:
                        return message + ".."; //$NON-NLS-1$
                    case 3:
                        return message + "..."; //$NON-NLS-1$
                    default:
                        return message;
                    }
                }
            });
        }

        messageAnimator.setRepeats(true);
        // Coalescing collapses ticks that queue up while the event thread is busy.
        messageAnimator.setCoalesce(true);
        messageAnimator.start();
    }


    /**
     * The timer is dropped, so the next expandStarting() creates a new one.
     */
    void expandFinished() {
        if( messageAnimator != null )
            messageAnimator.stop();
        messageAnimator = null;
        setMessage("No devices found"); //$NON-NLS-1$
    }


    void installed() {
        // The message node stays the host's first child until the first device node arrives.
        treeModel.insertNodeInto(messageNode, hostNode, 0);
    }


    void setMessage(String message) {
        this.message = message;
        if( messageNode != null ) {
            messageNode.setUserObject(message);
            treeModel.nodeChanged(messageNode);
        }
    }


    /**
     * While expanded, device nodes are kept even if the host disconnects.
     */
    void subtreeExpanded(TreeExpansionEvent e) {
        host.setPurgeOnDisconnect(false);
    }


    void subtreeCollapsed(TreeExpansionEvent e) {
        // On collapse, a host that is already disconnected is purged now. All device nodes go, and
        // only the message node remains.
        host.setPurgeOnDisconnect(true);

        if( host.getState() == Host.State.DISCONNECTED ) {
            nodeMap.clear();
            adapterMap.clear();

            TreePath selection = selectModel.getSelectionPath();

            hostNode.removeAllChildren();
            hostNode.add(messageNode);
            // A single reload replaces per-node events after the bulk child removal.
            treeModel.reload(hostNode);

            // Select the host node if a removed node was selected
            if( selection != null ) {
                TreePath hostPath = new TreePath(treeModel.getPathToRoot(hostNode));
                // isDescendant() is also true when the host node itself is selected, in which case
                // the same path is simply reselected.
                if( hostPath.isDescendant(selection) )
                    selectModel.setSelectionPath(hostPath);
            }
        }
    }


    private void driverLoaded(DeviceDriverEvent e) {
        Object driver = e.getDriver();

        // Outside Windows, loading a multipath-capable driver with MpDirector enabled creates the
        // director node once. The null-key lookup prevents a duplicate.
        if( !host.getOperatingSystem().isWindows() &&
                driver instanceof MpIoctlSupport &&
                MpDirector.isEnabled((MpIoctlSupport)driver) ) {
            CustomNode mpHost = nodeMap.get(MP_HOST_DEVICE);
            if( mpHost == null )
                insertVirtualBusNode();
        }
    }


    /**
     * Returns the node that the specified event should be attached to as a
     * child.  This step is separate from inserting a child node under the
     * parent, because it allows the parent to be checked for special handling.
     */
    private CustomNode getParentNode(DeviceEvent e) {
        Device d = e.getDevice();
        OperatingSystem os = hostNode.getHost().getOperatingSystem();
        System.err.printf("-->>> OS for %s is %s%n", hostNode.toString(), os);

        // Check to see if this is a multipathed device
        if( !os.isWindows() && d instanceof MultipathedTarget ) {

            // The multipath director node is only created for additions;
            // otherwise no parent is returned.
            CustomNode mpHost = nodeMap.get(MP_HOST_DEVICE);
            // Only ADDED events create the director node. For other events the result may be null,
            // and the caller then drops the event.
            if( mpHost == null && e.getType() == DeviceEvent.Type.ADDED )
                mpHost = insertVirtualBusNode();
            return mpHost;
        }
        else {  // Adapters and virtual buses without a parent go under the host node
            // The event source is the parent device. A PCI source maps to its ChannelNode, so
            // devices found through a PCI device attach under that channel.
            CustomNode parentNode = nodeMap.get(e.getSource());
            if( parentNode == null && (d instanceof PciDevice || d instanceof AttoVirtualBus) )
                return hostNode;
            return parentNode;
        }
    }


    /**
     * HBAs use isSibling(). Other PCI devices match on bus and device number, ignoring the
     * function, so bus 3 device 0 functions 0 and 1 share one adapter node.
     */
    private AdapterNode getAdapterNode(PciDevice device) {
        AttoHBA hba = (device instanceof AttoHBA) ? (AttoHBA)device : null;

        // If there are two or more HBAs on the same physical card, then they
        // share one adapter node.
        for( Map.Entry<PciDevice, AdapterNode> entry : adapterMap.entrySet() ) {
            PciDevice dev = entry.getKey();
            if( hba != null ) {
                if( hba.isSibling(dev) )
                    return entry.getValue();
            }
            else {
                if( dev.properties.getBusNumber() == device.properties.getBusNumber() &&
                        dev.properties.getDeviceNumber() == device.properties.getDeviceNumber() )
                    return entry.getValue();
            }
        }
        AdapterNode node = new AdapterNode(device, this);
        adapterMap.put(device, node);
        return node;
    }


    /**
     * Creates a tree node for the specified SCSI target.  If this target can be
     * multipathed, then the node is refreshed whenever its paths change.
     */
    private ScsiTargetNode getScsiTargetNode(ScsiTarget target) {
        final ScsiTargetNode node = new ScsiTargetNode(target, this);

        if( target instanceof MultipathedTarget ) {
            MultipathedTarget mpTarget = (MultipathedTarget)target;
            DataPathListener l =
                EventQueueTrampoline.newInstance(
                    new DataPathListener() {
                        @Override
						public void pathAdded(DataPathEvent event) {
                            treeModel.nodeChanged(node);
                        }
                        @Override
						public void pathRemoved(DataPathEvent event) {
                            treeModel.nodeChanged(node);
                        }
                        @Override
						public void pathChanged(DataPathPropertyEvent event) {
                            treeModel.nodeChanged(node);
                        }
                    },
                    DataPathListener.class);
            mpTarget.getPathSet().addPathListener(l);
        }

        return node;
    }


    /**
     * Creates a tree node for the specified SCSI device.  If its target can be
     * multipathed, then the node is refreshed whenever the device's path set
     * changes.
     */
    private ScsiDeviceNode getScsiDeviceNode(ScsiDevice device) {
        final ScsiDeviceNode node = new ScsiDeviceNode(device, this);

        // The target is taken from the device's virtual parent. With no path set for this device,
        // no listener is added and the node is not refreshed on path changes.
        Object target = device.getVirtualParent();
        if( target instanceof MultipathedTarget ) {

            MultipathedTarget mpTarget = (MultipathedTarget)target;
            DataPathSetListener l =
                EventQueueTrampoline.newInstance(
                    new DataPathSetListener() {
                        @Override
						public void pathSetChanged(DataPathSetEvent e) {
                            treeModel.nodeChanged(node);
                        }
                    },
                    DataPathSetListener.class);
            DataPathSet ps = mpTarget.getPathSet(device);
            if( ps != null )
                ps.addPathSetListener(l);
        }

        return node;
    }


    private CustomNode insertVirtualBusNode() {
        CustomNode mpHost = new VirtualNode("MultiPath Director", AttoVBusNode.ICON, this); //$NON-NLS-1$
        insertNode(hostNode, mpHost, MP_HOST_DEVICE);
        return mpHost;
    }


    /**
     * Adds the given node as a subTree to the specified parent using the
     * comparable semantics if the new child supports them.
     */
    @SuppressWarnings("unchecked")
    private void insertNode(CustomNode parent, CustomNode newChild,
            Device childKey) {
        // Finds the first sibling that sorts after newChild, so equal siblings keep arrival order.
        // This assumes the siblings are already sorted. Example: with siblings A, C, inserting B
        // gives index 1.
        int childCount = parent.getChildCount();
        if( childCount > 0 && newChild instanceof Comparable ) {
            int index = 0;
            Enumeration<?> siblings = parent.children();
            while( siblings.hasMoreElements() &&
                    compareTo((Comparable<Object>)newChild, siblings.nextElement()) >= 0 )
                index++;
            treeModel.insertNodeInto(newChild, parent, index);
        }
        else
            treeModel.insertNodeInto(newChild, parent, childCount);

        // Overwrites an earlier mapping for the same key. For PCI devices this replaces the
        // adapter with the channel.
        nodeMap.put(childKey, newChild);
    }


    private static int compareTo(Comparable<Object> newChild, Object existing) {
        if( newChild.getClass().equals(existing.getClass()) )
            return newChild.compareTo(existing);

        // Adapter nodes sort before nodes of any other class, including the message node.
        if( ((Object) newChild) instanceof AdapterNode )
            return -1;

        return 0;  // Nodes of different types are treated as equal
    }
    //</editor-fold>


    private static final boolean OEMED =
        System.getProperty("com.pelravex.hbaconfig.oem") != null; //$NON-NLS-1$
    private static final DeviceFilter FILTER =
        OEMED ? new OemDeviceFilter() : new DefaultDeviceFilter();

    private boolean ignoreDevice(Device device) {
        return !FILTER.include(device);
    }


    /**
     * Node for the multipath director. It has no device of its own and carries a description tab
     * and a Rescan menu.
     */
    private static class VirtualNode extends CustomNode {
		private final String toString;
		private final NodeHandler handler;

		@SuppressWarnings("nls")
		String description = "<html>The MultiPath Director provides a singular " +
            "location for all targets that are capable of being configured for multipathing " +
            "through an ATTO storage controller in the system.  Devices under this item " +
            "that currently have only a single path can still have more paths connected to them " +
            "in order to support multipathing.<p><p>If a device cannot be multipathed for any reason, " +
            "it remains under the adapter channel to which it is connected.</html>";

		VirtualNode(String name, ImageIcon icon, NodeHandler handler) {
			super(name, icon);

			AbstractAction rescanAction =
			    new AbstractAction("Rescan") { //$NON-NLS-1$
				@Override
				public void actionPerformed(ActionEvent e) {
					rescan(e);
				}
			};

            NonScrollingPanel panel = new NonScrollingPanel(new BorderLayout());
			panel.add(Box.createHorizontalStrut(20), BorderLayout.WEST);
			panel.add(Box.createHorizontalStrut(20), BorderLayout.EAST);
			panel.add(new JLabel(description), BorderLayout.CENTER);

			JMenu menu = new JMenu("Multipath"); //$NON-NLS-1$
			menu.add(new JMenuItem(rescanAction));
			panel.putClientProperty(JMenu[].class, new JMenu[] { menu });

			// Add a container panel
			panels.add(new ContainerTabPanel(
			    "Basic Info", "", panel)); //$NON-NLS-1$ //$NON-NLS-2$

			// The handler is used only when Rescan runs, so assigning it after the action is built
			// is enough.
			this.handler = handler;
			this.toString = name;
		}

		@Override
		public NodeHandler getHandler() {
			return handler;
		}

		@Override
		public String toString() {
			return toString;
		}

		@SuppressWarnings("nls")
		private void rescan(ActionEvent e) {
			// Rescans every mapped device whose driver has MpDirector enabled. A failure is logged
			// and the loop continues. The success message appears only if no rescan failed.
			boolean success = true;
			Logger status = Logger.getLogger("com.pelravex.hbaconfig.status");

			for( Device device : handler.nodeMap.keySet() ) {

				if( device == null ) // Multipath virtual bus node
					continue;

				Object driver = device.getDriver();
				if( driver instanceof MpIoctlSupport &&
						MpDirector.isEnabled((MpIoctlSupport)driver) ) {
					try {
						MpDirector.rescan((MpIoctlSupport)driver);
					}
					catch (IOException ioe) {
					    status.log(Level.SEVERE, ioe.getMessage(), ioe);
					    success = false;
					}
				}
			}
			if( success )
			    status.info("The Multipath Director has been rescanned.");
		}
	}
}
