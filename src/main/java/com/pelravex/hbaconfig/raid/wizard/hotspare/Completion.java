/*
 * Finishes the hot spare wizard: it builds an HTML confirmation summary, a progress text, and the
 * final call that asks the RAID manager to add the selected drives as hot spares. All three read
 * the same Context that the selection page filled, through the inherited m_context. A null group
 * gives the global wording; a non-null group gives the local wording with the group's name.
 */
package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * Completion class for performing hot spare creation.
 */
public final class Completion extends BasicWizardCompletion<Context> {
	/**
	 * Null means global spares. Otherwise the spares are local to this group, which is passed
	 * unchanged to addHotSpares.
	 */
	private final RaidGroup group;

	/**
	 * Constructs a new completion instance.
	 *
	 * @param complete
	 * A callback that chooses the proper wizard processing service.
	 */
	public Completion(Context context, String title, Icon icon, RaidGroup group, CompletionCallback complete, ExecutorService executorService) {
		super(context, title, icon, complete, executorService);
		this.group = group;
	}

	@Override
	protected String getConfirmationMessage() {
		// With no group, the list holds the HDD builder's drives followed by the SSD builder's
		// drives. With a group, both builders are the same object, so its drives are counted only
		// once.
		List<BlockDevice> devices = m_context.getSelectedDevices();
		if (group == null)
			return  "<html><body>" +
						"<p align=\"center\"><font size=\"3\"><u><b>Would you like to create Hot Spares?</b></u></font></p>" +
						"<table align=\"center\">"+
							"<tr><td>Drive Count:</td>" + 			"<td>" + devices.size() + "</td></tr>" +
						"</table>" +
					"</body></html>";

		return  "<html><body>" +
	 				"<p align=\"center\"><font size=\"3\"><u><b>Would you like to create Local Hot Spares?</b></u></font></p>" +
					"<table align=\"center\">"+
						"<tr><td>Drive Count:</td>" + 			"<td>" + devices.size() + "</td></tr>" +
						"<tr><td>Assigned To:</td>" + 			"<td>" + group.getName() + "</td></tr>" +
					"</table>" +
				"</body></html>";
	}

	@Override
	protected Object getProgressMessage() {
		if (group == null)
			return "Creating Hot Spares.";

		return "Creating Hot Spares for " + group.getName() + ".";
	}

	@Override
	protected void performFinish() throws IOException {
		RaidManager raidManager = m_context.getRaidManager();
		// The LinkedHashSet keeps the selection order and drops any device that appears twice. An
		// IOException from the manager propagates out of performFinish.
		raidManager.addHotSpares(group, new LinkedHashSet<BlockDevice>(m_context.getSelectedDevices()));
	}
}
