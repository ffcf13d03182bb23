/*
 * Assembles the migrate wizard for one RAID group. A single Context is created and shared by the
 * Completion and by both pages, so choices made on one page are seen by the next page and by the
 * finish step. Pages are not built here: each factory creates its page when the wizard calls it,
 * passing in the wizard. The title is derived from the group name, e.g. group "rg0" gives "Migrate
 * RAID Group rg0".
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

public final class WizardFactory 
{
	/**
	 * One icon is shared by the completion and both pages.
	 */
	private static final Icon					ICON = ImageCache.getBlueDisksArrowsImage();
	
	public static Wizard<Context> createWizard(RaidGroup raidGroup,
			CompletionCallback complete ,ExecutorService executorService)
	{
		final String title = "Migrate RAID Group " + raidGroup.getName();
 				
		final Context context = new Context(raidGroup);

		Completion completion = new Completion(context, title, ICON, complete, executorService);
		
		// All five button types are registered, each with null text.
		EnumMap<Wizard.ButtonType, String> buttonTypeToTextMap = new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);
		buttonTypeToTextMap.put(Wizard.ButtonType.HELP, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.EXIT, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FINISH, null);
		
		return new Wizard<Context>(buttonTypeToTextMap, context,
			createPageFactoriesList(context, title), completion);
	}
	
	private static List<Wizard.PageFactory<Context>> createPageFactoriesList(
		final Context context, final String title)
	{
		// Factories are added in this order: configuration first, then device selection.
		ArrayList<Wizard.PageFactory<Context>> pageFactories =	new ArrayList<Wizard.PageFactory<Context>>();

		pageFactories.add(new Wizard.PageFactory<Context>()
		{
			@Override
			public WizardPage<Context> create(
				Wizard<Context> wizard) 
			{
				return new ConfigurationPage(wizard, context, title, ICON);
			}
		});

		pageFactories.add(new Wizard.PageFactory<Context>()
		{
			@Override
			public WizardPage<Context> create(
				Wizard<Context> wizard) 
			{
				return new SelectDevicesPage(wizard, context, title, ICON);
			}
		});
		
		return pageFactories;
	}
	
	/**
	 * The class offers only static methods and cannot be instantiated.
	 */
	private WizardFactory() { }	
}
