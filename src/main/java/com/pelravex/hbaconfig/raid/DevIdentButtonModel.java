/*
 * Adapts the generic identify model to devices by reading each device's identifying flag from its
 * attributes and switching it through the device's own manager. The constructor registers a
 * listener, wrapped by EventQueueTrampoline.newInstance, on the given manager so that a device
 * whose identifying flag flips is passed to update.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.event.DeviceAdapter;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;

import java.io.IOException;

class DevIdentButtonModel extends AbstractIdentModel<Device> {

    DevIdentButtonModel(DeviceManager manager) {
        /*
         * Create a device listener for changes such as becoming buzzed and unbuzzed.
         */
        DeviceListener listener = EventQueueTrampoline.newInstance(
                new DeviceAdapter() {
                    @Override
                    public void devicePropertiesChanged(DevicePropertyEvent e) {
                        // Only a change in the identifying flag triggers an update; every other
                        // property change is ignored.
                        if (e.getPreviousState().isIdentifying() != e.getNewState().isIdentifying()) {
                            DevIdentButtonModel.this.update(e.getDevice());
                        }
                    }
                }, DeviceListener.class
        );
        
        manager.addDeviceListener(listener);
    }

    @Override
    protected boolean isIdentifying(Device device) {
        return device.getAttributes().isIdentifying();
    }

    @Override
    protected void identify(Device device, boolean on) throws IOException {
        // The request goes through the manager that owns the device rather than the one passed to
        // the constructor.
        device.getManager().identify(device, on);
    }

}
