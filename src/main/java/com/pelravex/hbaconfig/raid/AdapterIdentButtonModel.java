/*
 * Toggle model that starts and stops identification on a device manager as a whole, so there is no
 * per-item selection. A single null element in the inherited selected set acts as the one item,
 * which makes the base model's loops call identify or isIdentifying exactly once.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hba.vda.Identifiable;
import com.pelravex.vda.DeviceManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * A ToggleButtonModel that stops and starts a ServerDevice from flashing
 * so it may be identified.
 */
class AdapterIdentButtonModel extends AbstractIdentModel<Void> {
    private final Identifiable manager;

    AdapterIdentButtonModel(DeviceManager manager) {
        this.manager = (Identifiable)manager;
        // Seeds the selected set with the single null placeholder and takes the initial button
        // state from isIdentifying.
        super.setSelected(Collections.singleton((Void)null));
    }

    @Override protected boolean isIdentifying(Void fauxUnderscore) {
        return manager.isIdentifying();
    }

    @Override protected void identify(Void fauxUnderscore, boolean on)  throws IOException {
        manager.identify(on);
    }

    @Override public void setSelected(Set<Void> set) {
        super.setEnabled(true);
    }

    /**
     * Emptying the set first means the base setSelected loop sends no identify command, so only
     * the button state is brought in line with the manager; finally puts the placeholder back even
     * if that call throws.
     */
    void sync() {
        selected.clear();
        try {
            super.setSelected(manager.isIdentifying());
        } finally {
            selected.add(null);
        }
    }
}
