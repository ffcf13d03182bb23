/*
 * Keeps a host's device nodes in step with that host's own device events. A device listener,
 * registered in the constructor and removed in remove, forwards each connection and disconnection
 * to the inherited tree logic. Driver listeners are attached straight to each device.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.system.Host;
import com.pelravex.system.device.Device;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Handles devices discovered on the host machine.  The handler listens to the
 * host for device connections and disconnections and updates the nodes.
 */
public class LocalNodeHandler extends NodeHandler {

    private final DeviceListener listener =
        EventQueueTrampoline.newInstance(
            new DeviceListener() {
                @Override
				public void deviceConnected(DeviceEvent de) {
                    // The qualified call reaches the handler's method; unqualified, it would call
                    // this listener's own deviceConnected and recurse.
                    LocalNodeHandler.this.deviceConnected(de);
                }
                @Override
				public void deviceDisconnected(DeviceEvent de) {
                    LocalNodeHandler.this.deviceDisconnected(de);
                }
            },
            DeviceListener.class);


    @SuppressWarnings("nls")
    public LocalNodeHandler(Host host, DefaultTreeModel treeModel,
            TreeSelectionModel selectModel) {
        super(treeModel, selectModel, host );
        host.addDeviceListener(listener);
    }


    /**
     * Called when this host node handler is being removed.
     */
    @Override
    public void remove() {
        // Unregistering before the tree nodes are removed stops later device events from reaching
        // this handler.
        host.removeDeviceListener(listener);
        super.remove();
    }


    @SuppressWarnings("javadoc")
	@Override
    public void addDriverListener(Device device, DeviceDriverListener l) {
        // The listener is added to the device as given, with no wrapping.
        device.addDriverListener(l);
    }


    @SuppressWarnings("javadoc")
	@Override
    public void removeDriverListener(Device device, DeviceDriverListener l) {
        device.removeDriverListener(l);
    }
}
