/*
 * Adapts RaidGroup identification to the shared identify-button model: whether a group is
 * identifying is read from its attributes, and switching goes through its manager. A
 * reconfiguration event for a group is passed to update, via the EventQueueTrampoline wrapper, so
 * the button can follow.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;

import java.io.IOException;

class RgIdentButtonModel extends AbstractIdentModel<RaidGroup> {
    RgIdentButtonModel(RaidManager manager) {
        RaidGroupListener l = new RaidGroupAdapter() {
            @Override
            public void groupReconfigured(RaidGroupPropertyEvent e) {
                update(e.getGroup());
            }
        };
        l = EventQueueTrampoline.newInstance(l, RaidGroupListener.class);
        manager.addRaidGroupListener(l);
    }

    @Override
    protected boolean isIdentifying(RaidGroup group) {
        return group.getAttributes().isIdentifying();
    }

    @Override
    protected void identify(RaidGroup group, boolean on) throws IOException {
        group.getManager().identify(group, on);
    }
}
