/*
 * Titled "Details" panel that shows a scheduled media-scan task as four caption/value label rows.
 * updateLabels fills the value labels from a ScheduledTask whose inner task must be a
 * MediaScanTask. hideLabels and showLabels toggle all eight labels together and leave the titled
 * border visible. SchedulingPane calls hideLabels at construction, so only the empty border shows
 * at first.
 */
package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskDetailPanel;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.Task;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MediaScanDetailPanel extends JPanel implements TaskDetailPanel {

	private static final String DEFAULT_BORDER_TITLE = "Details";
	/**
	 * Four or more E letters give the full weekday name, hh gives the 12-hour clock and aa gives
	 * the AM/PM marker, for example "Monday 09:30 PM". The text follows the default locale.
	 */
	private static final String DATE_FORMAT_STRING = "EEEEEEEEE hh:mm aa";
	private static final String OP_LABEL_TEXT = "Operation:";
	private static final String DEVICE_LABEL_TEXT = "Target:";
	private static final String FREQ_LABEL_TEXT = "Frequency:";
	private static final String TIME_LABEL_TEXT = "Time:";
	
	/**
	 * The d_ labels are fixed captions, while the unprefixed labels below hold values that stay
	 * empty until updateLabels runs.
	 */
	private final JLabel d_operationLabel;
	private final JLabel d_targetLabel;
	private final JLabel d_frequencyLabel;
	private final JLabel d_runTimeLabel;
	
	private final JLabel operationLabel;
	private final JLabel targetLabel;
	private final JLabel frequencyLabel;
	private final JLabel runTimeLabel;
	
	public MediaScanDetailPanel() {
		super();
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(DEFAULT_BORDER_TITLE));
		
		d_operationLabel = new JLabel(OP_LABEL_TEXT);
		d_targetLabel = new JLabel(DEVICE_LABEL_TEXT);
		d_frequencyLabel = new JLabel(FREQ_LABEL_TEXT);
		d_runTimeLabel = new JLabel(TIME_LABEL_TEXT);
		
		operationLabel = new JLabel();
		targetLabel = new JLabel();
		frequencyLabel = new JLabel();
		runTimeLabel = new JLabel();
		
		initComponents();
	}
	
	private final void initComponents() {
		// Each caption sits in column 0. Its value sits in column 1 with gridwidth 0 (REMAINDER),
		// so it takes the rest of that row.
		add(d_operationLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
		add(operationLabel,   new GridBagConstraints(1, 0, 0, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));

		add(d_targetLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
		add(targetLabel,   new GridBagConstraints(1, 1, 0, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
		
		add(d_frequencyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
		add(frequencyLabel,   new GridBagConstraints(1, 2, 0, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
		
		add(d_runTimeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
		add(runTimeLabel,   new GridBagConstraints(1, 3, 0, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 15, 5, 0), 0, 0));
	}
	
	@Override
	public void updateLabels(ScheduledTask task) {
		// get the underlying task
		Task theTask = task.getTask();
		
		// Any other task type throws IllegalArgumentException naming its class, and the labels
		// keep their previous text.
		if(theTask instanceof MediaScanTask) {
			MediaScanTask mst = (MediaScanTask)theTask;
			
			operationLabel.setText(mst.getDescription());
			targetLabel.setText(mst.getGroupName());
			frequencyLabel.setText(task.getTime().getFrequency().toString());
			
			// A new formatter is built on each call with the pattern above.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING);
			runTimeLabel.setText(sdf.format(task.getTime().getTime().getTime()));
		} else {
			throw new IllegalArgumentException("Invalid task type: " 
					+ theTask.getClass().getSimpleName());
		}
	}

	@Override
	public void hideLabels() {
		// Both the captions and the values are hidden, so the panel keeps its size slot in the
		// layout but shows only its border.
		d_operationLabel.setVisible(false);
		d_targetLabel.setVisible(false);
		d_frequencyLabel.setVisible(false);
		d_runTimeLabel.setVisible(false);
		
		operationLabel.setVisible(false);
		targetLabel.setVisible(false);
		frequencyLabel.setVisible(false);
		runTimeLabel.setVisible(false);
	}

	@Override
	public void showLabels() {
		d_operationLabel.setVisible(true);
		d_targetLabel.setVisible(true);
		d_frequencyLabel.setVisible(true);
		d_runTimeLabel.setVisible(true);
		
		operationLabel.setVisible(true);
		targetLabel.setVisible(true);
		frequencyLabel.setVisible(true);
		runTimeLabel.setVisible(true);
	}
}
