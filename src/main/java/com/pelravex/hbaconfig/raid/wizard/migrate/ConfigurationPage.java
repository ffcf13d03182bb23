/*
 * First page of the migrate wizard, where the user picks a new RAID level from the migration paths
 * allowed for the group and an initialization option. loadData fills the controls from the shared
 * Context, saveData writes the selection back into the context's data map and geometry builder,
 * and saveDefaults resets those same values. The initialization panel is hidden for groups on SSD
 * media.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.RaidGroupInitPanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public final class ConfigurationPage extends RaidWizardPage<Context>
{
	/**
	 * Panel holding the initialization choice; hidden when the group's attributes report SSD
	 * media.
	 */
	private final RaidGroupInitPanel		m_initializationPanel;
	private final JComboBox	m_newRaidTypeControl;
	
	public ConfigurationPage(
		Wizard<Context> owner, Context context, String title, Icon icon)
	{
		super(owner, context, new BasicWizardPanel(title,
			icon, "Select options to configure the RAID Group."),
			"This page is used to select options for the migrate wizard.");
		
		m_initializationPanel = new RaidGroupInitPanel(context.getRaidGroup());
		m_initializationPanel.setToolTipText("Select the initialization option");
		m_initializationPanel.setVisible(!context.getRaidGroup().getAttributes().isSsdMedia());
		
		m_newRaidTypeControl = new JComboBox();
		m_newRaidTypeControl.setToolTipText("Select new RAID Level");
		// Changing the selected level is reported to the inherited data change handler.
		m_newRaidTypeControl.addActionListener(m_dataChangeHandler);
		
		BasicWizardPanel wizardPanel = getWizardPanel();
		wizardPanel.setCenterLayout(new GridBagLayout());
		wizardPanel.setInitialFocus(m_newRaidTypeControl);
		// All three controls sit on row 0 in columns 0, 1 and 2; the combo box and the
		// initialization panel each take half of the spare width.
		wizardPanel.addToCenter(new JLabel("New Level:"), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
	    wizardPanel.addToCenter(m_newRaidTypeControl, new GridBagConstraints(1, 0, 1, 1, .5, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
	    // A gridheight of 0 is GridBagConstraints.REMAINDER, so the panel spans the remaining
	    // rows.
	    wizardPanel.addToCenter(m_initializationPanel, new GridBagConstraints(2, 0, 1, 0, .5, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
	    
	    setButtonEnable(Wizard.ButtonType.EXIT, true);
	}
	
	@Override
	protected void loadData()
	{
		RaidGroup.Initialization initialization =
			(RaidGroup.Initialization)context.getDataValue(Context.INITIALIZATION_KEY);

		// A stored initialization is restored only when present; otherwise the panel keeps its own
		// selection.
		if(null != initialization)
		{
			m_initializationPanel.setSelectedType(initialization);
		}
		
		// The model is rebuilt on every load from the group's migration paths, then the builder's
		// current level is selected.
		m_newRaidTypeControl.setModel(new DefaultComboBoxModel(context.getParameters().getMigrationPaths(context.getRaidGroup()).toArray()));
		m_newRaidTypeControl.setSelectedItem(context.getGeometryBuilder().getType());
	}
		
	@Override
	protected void saveData() throws DataException
	{
		RaidGroup.Type newType = (RaidGroup.Type)m_newRaidTypeControl.getSelectedItem();
		
		// Initialization is stored before the geometry is touched, so it is kept even if setType
		// throws.
		context.setDataValue(Context.INITIALIZATION_KEY, m_initializationPanel.getSelectedType());
		try
		{
			RaidGeometryBuilder geom = context.getGeometryBuilder();

			geom.setType(newType);
			// The minimum mirror count is queried after setType, once the new level is in place in
			// the builder.
			geom.setMirrorCount(geom.getMinMirrorCount());
		}
		catch(RaidGeometryException rge)
		{
			// Geometry errors are rethrown as DataException, keeping the builder's message and the
			// original cause.
			throw new DataException(rge.getMessage(), rge);
		}
	}

	@Override
	protected void saveDefaults()
	{
		context.setDataValueToDefault(Context.INITIALIZATION_KEY);
		// Mirror count and level are reset together, undoing both values saveData changes.
		context.getGeometryBuilder().resetMirrorCount().resetType();
	}
	
	@Override
	protected void validateData() throws DataException
	{
		
	}
	
	@Override
	protected void updateButtonsEnable(boolean forwardAllowed)
	{
		// Forward follows the allowed flag; the device page enables FINISH instead.
		setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
	}
}
