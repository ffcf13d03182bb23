/*
 * Makes a popup task wrapper whose dialog shows the caller's message above an indeterminate
 * progress bar, with a 10-pixel vertical gap between them. Each constructor builds that three-part
 * message array and passes it on, with all other arguments unchanged, to the matching
 * PopupTaskWrapper constructor.
 */
package com.pelravex.lib.swing.concurrent;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.Box;
import javax.swing.JProgressBar;

public class IndeterminateProgressPopupTaskWrapper<V> extends PopupTaskWrapper<V> {
/**
 * JOptionPane stacks the elements of an array message vertically in order, which produces the
 * message, gap and bar layout.
 */
private static final Object[] createMessageArray(Object message) {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        
        return new Object[] {
        	message,
        	Box.createVerticalStrut(10),
        	progressBar
        };
    }

    public IndeterminateProgressPopupTaskWrapper(Callable<V> callable, Component parentComponent, String title, String message, Object... options) {
        super(callable, parentComponent, title, createMessageArray(message), options);
    }

    public IndeterminateProgressPopupTaskWrapper(Runnable runnable, Component parentComponent, String title, String message, Object... options) {
        // A Runnable with no result value is passed on with a null result.
        super(runnable, null, parentComponent, title, createMessageArray(message), options);
    }

    public IndeterminateProgressPopupTaskWrapper(Runnable runnable, V result, Component parentComponent, String title, Object message, Object... options) {
        super(runnable, result, parentComponent, title, createMessageArray(message), options);
    }
}
