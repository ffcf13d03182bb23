package com.pelravex.hbaconfig.raid;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JToggleButton;

/**
 * ButtonModel associated with a ToggleButton to start/stop an attribute of
 * one or more parameterized objects.
 *
 * @param <E> the type of the object to stop/start some attribute.
 */
abstract class AbstractToggleButtonModel<E> extends JToggleButton.ToggleButtonModel {
    /**
     * Package-visible so AdapterIdentButtonModel can empty and refill it directly.
     */
    final Set<E> selected = new HashSet<E>();
    private boolean accessible = false;

    /**
     * Sets the currently-selected objects that this model is associated with.
     * The set may be empty to indicate no such object.
     *
     * @param selected the set of objects or <code>null</code> if none.
     *
     */
    public void setSelected(Set<E> selected) {
        // A null argument counts as an empty set when computing the selection state.
        if (selected == null) {
            selected = Collections.emptySet();
            this.selected.clear();
        } else {
            // Dropping the items that are absent from the new set, and then adding the new items,
            // keeps this set equal to the argument.
            this.selected.retainAll(selected);
        }
        // The button is on only if the set is non-empty and every item has the attribute. For
        // example, with three drives of which two are identifying, the button is off.
        boolean on = !selected.isEmpty();
        for (E e : selected) {
            this.selected.add(e);
            on &= getAttributeState(e);
        }
        // Calling super changes only the button state. The override below would send commands to
        // every item.
        super.setSelected(on);
        update();
    }

    /* (non-Javadoc)
     * @see javax.swing.JToggleButton.ToggleButtonModel#setSelected(boolean)
     */
    @Override public void setSelected(boolean b) {
        // This is the path a button click takes. If one item throws, the items before it have
        // already changed, and the button state is left as it was.
        try {
            for (E e : selected) {
                setAttributeState(e, b);
            }
            super.setSelected(b);
        } catch (IOException ioe) {
            handleSetAttrException(ioe, b);
        }
    }

    /**
     * In case of IOException, allow subclass to force a selection state.
     */
    protected final void setSelectedBypass(boolean b) {
        super.setSelected(b);
    }

    public boolean isAccessible() {
        return accessible;
    }

    /**
     * The enabled state is recomputed only on a real change.
     */
    public void setAccessible(boolean accessible) {
        boolean changed = this.accessible != accessible;
        this.accessible = accessible;
        if (changed) update();
    }

    /**
     * Enabled only when something is selected and access has been granted.
     */
    void update() {
        super.setEnabled(!selected.isEmpty() && accessible);
    }

    /**
     * If selected intersects with original list, recompute attribute state
     * and update this model.
     * @param changed object in the original list.
     */
    protected void update(E changed) {
        // A change to an item that is not selected does not affect the button.
        if (selected.contains(changed)) {
            boolean on = super.isSelected();
            boolean attrEnabled = getAttributeState(changed);
            // The item turned on while the button was off: the button turns on only if every
            // selected item now has the attribute.
            if (attrEnabled && !on) {
                for (E e : selected) {
                    attrEnabled &= getAttributeState(e);
                }
            } else if (!attrEnabled && on) {
                attrEnabled = false;
            }
            super.setSelected(attrEnabled);
            update();
        }
    }

    /**
     * Tells whether the parameterized object is in a state used to determine
     * whether this model is selected or not.
     *
     * @param item the object to check.
     *
     * @return the state of the item matching what it means to be selected.
     */
    protected abstract boolean getAttributeState(E item);

    /**
     * Sets whether the parameterized object is in a state used to determine
     * whether this model is selected or not.
     *
     * @param item the object to modify.
     *
     * @throws IOException if an I/O error occurs, possibly leaving
     * selection state out of synch.
     */
    protected abstract void setAttributeState(E item, boolean on) throws IOException;

    /**
     * Method invoked if an exception occurs calling <code>setAttributeState</code>
     * method..
     *
     * @param ioe the exception
     * @param on whether attribute flag was set to true or false.
     */
    protected abstract void handleSetAttrException(IOException ioe, boolean on);
}
