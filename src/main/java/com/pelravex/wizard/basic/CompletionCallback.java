/*
 * Lets a completion tell its owner whether the wizard finished confirmed or was cancelled.
 */
package com.pelravex.wizard.basic;

import com.pelravex.wizard.Wizard;

public interface CompletionCallback {
    public void complete(Wizard<?> owner, boolean confirm);
}
