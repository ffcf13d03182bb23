/*
 * Swing form for choosing when a task runs: three exclusive frequency buttons, hour, minute and
 * AM/PM spinners, and a weekday combo box. The form starts with no button selected and every time
 * control disabled. ControlEnabledListener enables the spinners once any button is chosen, and
 * enables the day selector only for one-time and weekly. getTime turns the controls into a future
 * Calendar, while setTime and setFrequency load existing values into the controls.
 * TimeControlListener, on the daily button and the spinners, writes the rolled-forward daily time
 * back into the controls.
 */
package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.vda.ScheduledTime.Frequency;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FrequencySelectorPanel extends JPanel {

	private static final String TIME_LABEL_TEXT = "Time:";
	private static final String DAY_LABEL_TEXT = "Day:";
	
	/**
	 * Button captions come from the Frequency constants' toString, so they match the text
	 * MediaScanDetailPanel shows for a task's frequency.
	 */
	private static final String ONE_TIME_TEXT = Frequency.ONCE.toString();
	private static final String DAILY_TEXT    = Frequency.DAILY.toString();
	private static final String WEEKLY_TEXT   = Frequency.WEEKLY.toString();
	
	private static final int DEFAULT_HOUR = 12;
	private static final int DEFAULT_MINUTE = 0;
	/**
	 * The defaults show 12:00 AM, which getInputTime reads as midnight.
	 */
	private static final String DEFAULT_MERIDIEM = AmPmSpinnerModel.MORNING;
	
	private final JPanel buttonPanel;
	private final JPanel timeDayPanel;
	
	private final JRadioButton oneTimeButton;
	private final JRadioButton dailyButton;
	private final JRadioButton weeklyButton;
	
	private final ButtonGroup buttonGroup;
	
	private final JSpinner hourSpinner;
	private final JSpinner minuteSpinner;
	private final JSpinner amPmSpinner;
	private final JComboBox daySelector;
	
	private final JLabel timeLabel;
	private final JLabel dayLabel;
	
	public FrequencySelectorPanel() {
		super(new GridBagLayout());
		
		// panels
		this.buttonPanel = new JPanel(new GridBagLayout());
		this.timeDayPanel = new JPanel(new GridBagLayout());
		
		// One instance is shared by the daily button and all three spinners, but it is not
		// attached to the one-time or weekly buttons.
		TimeControlListener ctlListener = new TimeControlListener();
		
		// radio buttons
		oneTimeButton = new JRadioButton(ONE_TIME_TEXT);
		dailyButton   = new JRadioButton(DAILY_TEXT);
		dailyButton.addChangeListener(ctlListener);
		weeklyButton  = new JRadioButton(WEEKLY_TEXT);
		
		buttonGroup = new ButtonGroup();
		buttonGroup.add(oneTimeButton);
		buttonGroup.add(dailyButton);
		buttonGroup.add(weeklyButton);
		
		// labels
		timeLabel = new JLabel(TIME_LABEL_TEXT);
		dayLabel = new JLabel(DAY_LABEL_TEXT);
		
		// day selector
		daySelector = new JComboBox();
		daySelector.setModel(new DaySelectorModel());
		
		// spinners
		hourSpinner   = new JSpinner(new HourSpinnerModel(DEFAULT_HOUR));
		hourSpinner.addChangeListener(ctlListener);
		minuteSpinner = new JSpinner(new MinuteSpinnerModel(DEFAULT_MINUTE));
		minuteSpinner.addChangeListener(ctlListener);
		amPmSpinner   = new JSpinner(new AmPmSpinnerModel(DEFAULT_MERIDIEM));
		amPmSpinner.addChangeListener(ctlListener);
		
		configureButtonPanel();
		configureTimePanel();
		
		// Time and day controls sit in column 0, and the frequency buttons sit in column 1 with a
		// 40-pixel gap between them.
		this.add(this.timeDayPanel, new GridBagConstraints(
				0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, 
				GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 0), 0, 0));
		
		this.add(this.buttonPanel, new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, 
				GridBagConstraints.VERTICAL, new Insets(5, 40, 5, 5), 0, 0));
		
		// This must run after every control exists, because it resets and wires all of them.
		configureControls();
	}
	
	private void configureButtonPanel() {
		buttonPanel.add(this.oneTimeButton, 
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
		buttonPanel.add(this.dailyButton, 
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
		buttonPanel.add(this.weeklyButton, 
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	private void configureTimePanel() {
		// time
		timeDayPanel.add(this.timeLabel, 
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		timeDayPanel.add(this.hourSpinner,
				new GridBagConstraints(1, 0, 1, 1, 0.3, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(0, 5, 7, 0), 0, 0));
		
		timeDayPanel.add(this.minuteSpinner,
				new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(0, 5, 7, 0), 0, 0));
		
		timeDayPanel.add(this.amPmSpinner,
				new GridBagConstraints(3, 0, 1, 1, 0.3, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(0, 5, 7, 0), 0, 0));
		
		// day controls
		timeDayPanel.add(this.dayLabel, 
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the combo box spans the rest of the
		// row under the three spinners.
		timeDayPanel.add(this.daySelector, 
				new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, 
						GridBagConstraints.FIRST_LINE_START, 
						GridBagConstraints.HORIZONTAL, new Insets(7, 5, 5, 0), 0, 0));
	}
	
	/**
	 * Calendar.HOUR runs from 0 to 11, so 0 is shown as 12; for example, 00:30 gives HOUR 0 with
	 * AM and displays as 12:30 AM, and 12:15 displays as 12:15 PM.
	 */
	public void setTime(Calendar calendar) {
		// update spinners with the values from the calendar passed in
		// hour
		int hour = calendar.get(Calendar.HOUR);
		// special case, 12 is represented as 12:00 AM, not 0:00 AM
		if(hour == 0) hour = 12;
		hourSpinner.setValue(hour);
		// minute
		minuteSpinner.setValue(calendar.get(Calendar.MINUTE));
		// AM/PM
		int amPm = calendar.get(Calendar.AM_PM);
		if(amPm == Calendar.AM)
			amPmSpinner.setValue(AmPmSpinnerModel.MORNING);
		else
			amPmSpinner.setValue(AmPmSpinnerModel.EVENING);
		// day
		daySelector.setSelectedIndex( calendar.get(Calendar.DAY_OF_WEEK) - 1);
	}
	
	private void configureControls() {
		// reset default values
		oneTimeButton.setSelected(false);
		dailyButton.setSelected(false);
		weeklyButton.setSelected(false);
		
		// the hourSpinner, minuteSpinner, and amPmSpinner stay disabled
		// until a frequency button is selected
		hourSpinner.setEnabled(false);
		minuteSpinner.setEnabled(false);
		amPmSpinner.setEnabled(false);
		
		// the dayLabel and daySelector are only enabled when the
		// oneTimeButton or the weeklyButton is selected
		dayLabel.setEnabled(false);
		daySelector.setEnabled(false);
		
		// The listener is attached after the reset, so the reset fires nothing; once a ButtonGroup
		// member is selected, one stays selected, and no branch ever disables the controls again.
		ChangeListener cl = new ControlEnabledListener();
		oneTimeButton.addChangeListener(cl);
		dailyButton.addChangeListener(cl);
		weeklyButton.addChangeListener(cl);
	}
	
	public Frequency getFrequency(){
		Frequency frequency = null;
		if(oneTimeButton.isSelected()) {
			frequency = Frequency.ONCE;
		} else if( dailyButton.isSelected()) {
			frequency = Frequency.DAILY;
		} else if( weeklyButton.isSelected()) {
			frequency = Frequency.WEEKLY;
		}
		return frequency;
	}
	
	public Calendar getTime() {
		// Combo index 0 (Sunday) becomes 1, which equals Calendar.SUNDAY.
		int selectedDay = daySelector.getSelectedIndex() + 1;
		
		Calendar now = new GregorianCalendar();
		
		Calendar scheduled = getInputTime();
		
		// Every case except DAILY takes the weekly branch, including ONCE and no selection (null),
		// and uses the chosen day.
		if(this.getFrequency() == Frequency.DAILY ) {
			// Example: at Tuesday 3:00 PM, a daily 9:00 AM input is earlier today, so it moves to
			// Wednesday 9:00 AM.
			if(scheduled.before(now)) {
				scheduled.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else {
			// set the day of the week
			scheduled.set(Calendar.DAY_OF_WEEK, selectedDay);
			if(scheduled.before(now)) {
				scheduled.add(Calendar.WEEK_OF_YEAR, 1);
			}
		}
		
		return scheduled;
	}
	
	private Calendar getInputTime() {
		// The calendar starts at the current date and time. Only AM_PM, HOUR and MINUTE are
		// overwritten, so the seconds and milliseconds of the creation instant remain.
		Calendar input = new GregorianCalendar();
		
		// set the meridiem
		String amPmValue = (String) amPmSpinner.getValue();
		if(amPmValue.equals(AmPmSpinnerModel.MORNING)) {
			input.set(Calendar.AM_PM, Calendar.AM);
		} else {
			input.set(Calendar.AM_PM, Calendar.PM);
		}
		
		// set the hour
		int hour = (Integer) hourSpinner.getValue();
		// special case: 12 is represented as 12:00 AM, not 0:00 AM
		if(hour == 12) hour = 0;
		input.set(Calendar.HOUR, hour);
		
		// set the minutes
		int minute = Integer.parseInt( (String) minuteSpinner.getValue() );
		input.set(Calendar.MINUTE, minute);
		
		return input;
	}
	
	public void setFrequency(Frequency freq) {
		// A null freq throws NullPointerException at the switch. Selecting a button fires
		// ControlEnabledListener, which enables the matching controls.
		switch(freq) {
		
		case ONCE:
			oneTimeButton.setSelected(true);
			break;
			
		case DAILY:
			dailyButton.setSelected(true);
			break;
			
		case WEEKLY:
			weeklyButton.setSelected(true);
			break;
		}
	}

	// custom button model for the Hour of Day spinner
	static private final class HourSpinnerModel extends SpinnerNumberModel {
		/**
		 * Hours are shown on a 12-hour dial from 1 to 12 in steps of 1.
		 */
		private static final int MIN_VALUE = 1;
		private static final int MAX_VALUE = 12;
		private static final int STEP = 1;
		
		/**
		 * Constructor for an HourSpinnerModel, with 0 representing 12.
		 * @param value	One of the values described in Calendar.HOUR
		 */
		public HourSpinnerModel(int value) {
			super(value, MIN_VALUE, MAX_VALUE, STEP);
			
			// handle special case
			if(value == 0) value = 12;
			
			setValue(value);
		}
	}
	
	static private final class MinuteSpinnerModel extends SpinnerListModel {
		/**
		 * Holds "00" through "59", indexed by minute value.
		 */
		private final static List<String> SPINNER_ITEMS = new ArrayList<String>(60);
		static {
			for(int i = 0; i < 60; i++) {
				if(i < 10) {
					SPINNER_ITEMS.add(i, "0" + Integer.toString(i));
				} else {
					SPINNER_ITEMS.add(i, Integer.toString(i));
				}
			}
		}
		
		public MinuteSpinnerModel(int value) {
			super(SPINNER_ITEMS);
			setValue(value);
		}
		
		/**
		 * Integer input is converted to the padded string form, so 7 becomes "07". Other objects
		 * pass through unchanged, and SpinnerListModel rejects any value not in the list with
		 * IllegalArgumentException.
		 */
		public void setValue(Object elt) {
			if(elt instanceof Integer) {
				Integer i = (Integer) elt;
				String value = "";
				if( i < 10) {
					value = "0" + Integer.toString(i);
				} else {
					value = Integer.toString(i); 
				}
				super.setValue(value);
			} else {
				super.setValue(elt);
			}
		}
	}
	
	static private final class AmPmSpinnerModel extends SpinnerListModel {
		private final static List<String> SPINNER_ITEMS = new ArrayList<String>(2);
		/**
		 * These exact strings are compared with equals in getInputTime and assigned in setTime.
		 */
		private final static String MORNING = "AM";
		private final static String EVENING = "PM";
		static {
			SPINNER_ITEMS.add(MORNING);
			SPINNER_ITEMS.add(EVENING);
		}
		
		public AmPmSpinnerModel(String value) {
			super(SPINNER_ITEMS);
			setValue(value);
		}
	}
	
	static private final class DaySelectorModel extends DefaultComboBoxModel {
		
		public DaySelectorModel() {
			// The order starts with Sunday so that index + 1 equals Calendar's DAY_OF_WEEK value,
			// from SUNDAY = 1 to SATURDAY = 7.
			super(new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", 
							   "Thursday", "Friday", "Saturday"});
		}
	}
	
	private final class TimeControlListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// While daily is selected, any spinner change moves the time to its next occurrence
			// and writes it back, which also sets the day selector to that day. The write-back
			// fires this listener again, but spinner models only notify when a value actually
			// changes, so it settles.
			if(getFrequency() == Frequency.DAILY && dailyButton.isSelected()) {
				// get the time in the forms of a calendar
				Calendar calendar = getTime();
				setTime(calendar);
			}
		}
	}
	
	private final class ControlEnabledListener implements ChangeListener {
		
		public void stateChanged(ChangeEvent e) {
			// update the enabled status of the spinners and labels depending on
			// the selected button
			if(oneTimeButton.isSelected()) {
				// One-time needs both a time and a day, so everything is enabled.
				hourSpinner.setEnabled(true);
				minuteSpinner.setEnabled(true);
				amPmSpinner.setEnabled(true);
				
				dayLabel.setEnabled(true);
				daySelector.setEnabled(true);
			} else if( dailyButton.isSelected()) {
				dayLabel.setEnabled(false);
				daySelector.setEnabled(false);
				
				hourSpinner.setEnabled(true);
				minuteSpinner.setEnabled(true);
				amPmSpinner.setEnabled(true);
			} else if( weeklyButton.isSelected()) {
				dayLabel.setEnabled(true);
				daySelector.setEnabled(true);
				
				hourSpinner.setEnabled(true);
				minuteSpinner.setEnabled(true);
				amPmSpinner.setEnabled(true);
			}
		}
	}
}
