/*
 * Builds the HTML confirmation summary for migrating a RAID group, supplies the progress label,
 * and runs the migration, which are the hooks BasicWizardCompletion calls. Every value comes from
 * the shared Context: the existing group, the geometry the wizard's pages have built, and the
 * stored initialization choice. The summary compares the group's current attributes with that
 * geometry, and the finish step sends the geometry and initialization to the RaidManager.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

public final class Completion
	extends BasicWizardCompletion<Context>
{
	private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();
	
	public Completion(Context context, String title, Icon icon, CompletionCallback complete ,ExecutorService executorService)
	{
		super(context, title, icon, complete, executorService);
	}
	
	@Override
	protected String getConfirmationMessage()
	{
		RaidGroup raidGroup = m_context.getRaidGroup();
		RaidGeometry geometry = m_context.getGeometry();
		Object initialization = m_context.getDataValue(Context.INITIALIZATION_KEY);
		RaidGroup.Type type = geometry.getType();
		
		String newCapacity = CAPACITY_FORMAT.format(geometry.getCapacity());
		// A null initialization value is shown as "Not Supported" rather than the text "null".
		String init = null == initialization ? "Not Supported" : initialization.toString();
		
		String warning = "";
		RaidGroup.Attributes attrs = raidGroup.getAttributes();
		// The data-loss warning is added only when the new stripe width differs from the group's
		// current one; otherwise the empty string adds nothing after the table.
		if(geometry.getStripeWidth() != attrs.getStripeWidth())
		{
			warning = "<p><p align=\"center\"><b><font size=\"2\" color=\"red\">Warning: Failure during this operation may cause data loss." +
				"<br>You should back up this group before continuing.</font></b></p>";
		}
		
		String html = "<html><body>"
				+ "<p align=\"center\">"
				+ "<font size=\"3\"><u>"
				+ "<b>Would you like to migrate the RAID Group?</b></u></font></p>"
				+ "<table align=\"center\">"
				+ "<tr><td>RAID Group:</td>"
				+ "<td>" + raidGroup.getName() + "</td></tr>"
				+ "<tr><td>New Capacity:</td>"
				+ "<td>" + newCapacity + "</td></tr>"
				+ "<tr><td>Old Level:</td>"
				+ "<td>" + raidGroup.getAttributes().getType() + "</td></tr>"
				+ "<tr><td>New Level:</td>"
				+ "<td>" + type + "</td></tr>"
		;
		
		// The axle depth row appears only for levels whose type reports axles.
		if(type.hasAxles())
		{
			html += "<tr><td>New Axle Depth:</td>"
				+ "<td>" + geometry.getAxleDepth() + "</td></tr>"
			;
		}
		
		html += "<tr><td>Additional Drive Count:</td>"
				+ "<td>" + geometry.getNewMembers().size() + "</td></tr>"
				+ "<tr><td>Initialization:</td>"
				+ "<td>" + init + "</td></tr>"
				+ "</table>"
				+ warning
				+ "</body></html>";
		
		return html;
	}
	
	@Override
	protected Object getProgressMessage()
	{
		return "Migrating " + m_context.getRaidGroup().getName();
	}
	
	@Override
	protected void performFinish() throws IOException
	{
		RaidManager raidManager = m_context.getRaidManager();
		
		Map<RaidManager.Argument, Object> parametersMap = new HashMap<>();
		// The initialization value may be null, which HashMap accepts as a value.
		parametersMap.put(RaidManager.Argument.INITIALIZATION, m_context.getDataValue(Context.INITIALIZATION_KEY));
		
		raidManager.migrate(m_context.getRaidGroup(), m_context.getGeometry(), parametersMap);
		// Auto-mapping runs only after migrate returns; if migrate throws IOException this line is
		// skipped and the exception propagates.
		raidManager.autoMap(m_context.getRaidGroup().getName());
	}
}
