/*
 * Handles the end of a wizard. On FINISH it asks the user to confirm; on a yes it submits a
 * FinishTask to the executor and reports true to the parent callback. On EXIT it logs the
 * cancellation and reports false. A declined confirmation and any other button type report
 * nothing. Subclasses supply the confirmation and progress messages and performFinish, which the
 * executor runs inside FinishTask.
 */
package com.pelravex.wizard.basic;

import com.pelravex.hbaconfig.raid.wizard.WizardTask;
import com.pelravex.hbaconfig.raid.wizard.gui.windows.ConfirmationDialog;
import com.pelravex.wizard.Wizard;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class BasicWizardCompletion<T> implements Wizard.Completion<T> {
    private static final Logger APPLICATION_STATUS_LOGGER = Logger.getLogger("com.pelravex.hbaconfig.status");
	/**
	 * The second entry, "No", is passed as the dialog's default choice, so a careless confirm does
	 * not start the operation.
	 */
	private static final String[] CONFIRMATION_OPTIONS = {"Yes", "No"};
	private final Icon m_icon;
	protected final T m_context;
	private final CompletionCallback m_parentComplete;
	private final String m_title;
	private final ExecutorService m_executorService;

	public BasicWizardCompletion(T context, String title, Icon icon, CompletionCallback complete, ExecutorService executorService) {
		m_context = context;
		m_executorService = executorService;
		m_icon = icon;
		m_parentComplete = complete;
		m_title = title;
	}

	@Override
    public final void complete(final Wizard<T> owner, Wizard.ButtonType reason, final T context) {
		switch (reason) {
			case FINISH:
				ConfirmationDialog confirmationDialog = new ConfirmationDialog(m_title, m_icon, "", getConfirmationMessage(), CONFIRMATION_OPTIONS, CONFIRMATION_OPTIONS[1]);
				
				// Respect the results of asking for confirmation.
				if (confirmationDialog.getConfirmation(JOptionPane.getRootFrame(), "Confirm Operation")) {
					// The task is handed to the executor before the parent is told true, and the
					// parent callback never receives the task's result or exceptions.
					m_executorService.execute(getFinishTask());
					m_parentComplete.complete(owner, true);
				}
				break;

            case EXIT:
                APPLICATION_STATUS_LOGGER.log(Level.INFO, "Operation canceled: " + m_title);
                m_parentComplete.complete(owner, false);
                break;
		}
	}
	
	public Icon getIcon() {
		return m_icon;
	}
	
	public CompletionCallback getParentComplete() {
		return m_parentComplete;
	}

    public String getTitle() {
        return m_title;
    }

	protected abstract Object getProgressMessage();

	protected abstract String getConfirmationMessage();

	protected abstract void performFinish() throws IOException;
	
	/**
	 * Overridable; by default, the task is named after the wizard title and carries the subclass's
	 * progress message.
	 */
	protected WizardTask getFinishTask() {
		return new FinishTask(m_title, getProgressMessage());
	}
	
	/**
	 * An inner class, so performTask can call the enclosing completion's performFinish.
	 */
	protected class FinishTask extends WizardTask {
		public FinishTask(String name, Object progressMessage) {
			super(name, progressMessage);
		}
		
		@Override
		protected void performTask() throws Exception {
			performFinish();
		}
	}
}
