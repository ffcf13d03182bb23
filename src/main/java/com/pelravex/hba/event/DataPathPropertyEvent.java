/*
 * Carries the state a path or its controller had before a change, alongside the path itself. A
 * listener compares it with the current state to see what changed.
 */
package com.pelravex.hba.event;

import com.pelravex.hba.mp.ControllerInfo;
import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;

/**
 * Event indicating a change in the state of a path or of its controller.
 */
public class DataPathPropertyEvent extends DataPathEvent {
    /**
     * Holds null when only the controller changed.
     */
    private final DataPath.Attributes previous;
    /**
     * Holds null when only the path changed.
     */
    private final ControllerInfo.Attributes previousController;

    public DataPathPropertyEvent(final DataPathSet source, final DataPath path, final DataPath.Attributes previous) {
        // This form reports a change to the path only; the previous controller state is null.
        this(source, path, previous, null);
    }

    /**
     * Either previous state is null when only the other one changed.
     */
    public DataPathPropertyEvent(final DataPathSet source, final DataPath path, final DataPath.Attributes previous,
            final ControllerInfo.Attributes previousController) {
        super(source, path);
        this.previous = previous;
        this.previousController = previousController;
    }

    /**
     * Retrieves the previous state of the path.
     * @return the state before the change, or null if the path's state did not change
     */
    public DataPath.Attributes getPreviousState() {
        return previous;
    }

    /**
     * Retrieves the previous state of the path's controller.
     * @return the state before the change, or null if the controller's state did not change
     */
    public ControllerInfo.Attributes getPreviousControllerState() {
        return previousController;
    }
}
