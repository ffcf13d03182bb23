/*
 * Assembles the hot spare wizard from a single Context, a Completion and a single selection page.
 * Whether group is null decides between the global and local titles, and the same group is handed
 * to the Context, the Completion and the page.
 */
package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * Wizard factory for RAID Hot Spare Creation wizard.
 */
public final class WizardFactory {
	private static final Icon ICON = ImageCache.getInsertBlueDiskImage();
	private static final String TITLE = "Create Hot Spares";
	private static final String LOCAL_HS_TITLE = "Create Local Hot Spares";

	/**
	 * Creates a RAID Hot Spare Creation wizard.
	 * @param complete A callback that chooses the proper wizard processing service.
	 */
	public static Wizard<Context> createWizard(
			RaidManager raidManager,
			RaidGroup group,
			CompletionCallback complete,
			ExecutorService executorService)
	{
		// A single instance is shared by the completion and the page, so the drives chosen on the
		// page are the ones that performFinish adds.
		final Context context = new Context(raidManager, group);

		Wizard.Completion<Context> completion =
				new Completion(context, group == null ? TITLE : LOCAL_HS_TITLE, ICON, group, complete, executorService);

		EnumMap<Wizard.ButtonType, String> buttonTypeToTextMap = new EnumMap<>(Wizard.ButtonType.class);
		buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.EXIT, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FINISH, null);

		// The page list is built from the same context and group that the completion received.
		return new Wizard<>(buttonTypeToTextMap, context, createPageFactoriesList(context, group), completion);
	}

	/**
	 * Only the static factory method is used, so no instances are created.
	 */
	private WizardFactory() {}

	private static List<Wizard.PageFactory<Context>> createPageFactoriesList(final Context context, final RaidGroup group) {
		final List<Wizard.PageFactory<Context>> pageFactories = new ArrayList<>();

		pageFactories.add(
				new Wizard.PageFactory<Context>() {
					@Override
					public WizardPage<Context> create(Wizard<Context> wizard) {
						// This is the same title choice the completion makes, so the page and the
						// confirmation stay consistent.
						String title = group == null ? TITLE : LOCAL_HS_TITLE;
						return new SelectDevicesPage(wizard, context, title, ICON);
					}
				});


		return pageFactories;
	}
}
