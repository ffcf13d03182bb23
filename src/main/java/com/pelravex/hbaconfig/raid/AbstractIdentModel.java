package com.pelravex.hbaconfig.raid;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AbstractToggleButtonModel subclass that enables device identificatin via
 * a JToggleButton.
 */
abstract class AbstractIdentModel<E> extends AbstractToggleButtonModel<E>{
    /**
     * Failures go to the shared status logger rather than to the caller.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    /* (non-Javadoc)
     * @see com.pelravex.hbaconfig.raid.AbstractToggleButtonModel#getAttributeState(java.lang.Object)
     */
    @Override
    protected final boolean getAttributeState(E item) {
        // The button counts as selected exactly when the item is flashing for identification.
        return isIdentifying(item);
    }

    /* (non-Javadoc)
     * @see com.pelravex.hbaconfig.raid.AbstractToggleButtonModel#setAttributeState(java.lang.Object, boolean)
     */
    @Override
    protected final void setAttributeState(E item, boolean on) throws IOException {
        identify(item, on);
    }

    /* (non-Javadoc)
     * @see com.pelravex.hbaconfig.raid.AbstractToggleButtonModel#handleSetAttrException(java.io.IOException, boolean)
     */
    @Override
    protected final void handleSetAttrException(IOException ioe, boolean on) {
        // Message example: "Unable to start identification of the selected objects: <reason>".
        String msg = String.format("Unable to %s identification of the selected objects: %s",
                             on ? "start" : "end",
                             ioe.getMessage());
        // The base model skips its own state change when the command throws, so after this the
        // button keeps its previous selection.
        STATUS.log(Level.SEVERE, msg, ioe);
    }

    /**
     * Tells whether the parameterized object is currently being flashed
     * to identify it visually.
     *
     * @param item the object to check.
     *
     * @return isIdentifying the flash state of this adapter.
     */
    protected abstract boolean isIdentifying(E item);

    /**
     * Issue a command to start this adapter flashing.
     *
     * @param item the object to identify.
     * @param on whether to enable or disable adapter identification.
     *
     * @throws IOException if an I/O error occurs, possibly leaving
     * flash state out of synch.
     */
    protected abstract void identify(E item, boolean on) throws IOException;
}
