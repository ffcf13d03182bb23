/*
 * Drives a three-page Wizard through forward, back, a vetoed forward and finish, then checks which
 * pages were entered and how the wizard completed. Each Page appends its name to the shared
 * context list on entry and enables buttons by position: no back on one, and finish instead of
 * forward on three. All wizard calls run inside invokeAndWait, on the Swing event thread.
 */
package com.pelravex.wizard;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WizardTest
{
	static class Page extends WizardPage<List<String>>
	{
		private final String name;
		/**
		 * When false, clicked vetoes FORWARD so the wizard stays on this page; every other button
		 * still passes.
		 */
		boolean allowForward = true;

		Page(Wizard<List<String>> owner, String name)
		{
			super(owner, new JPanel());
			this.name = name;
		}

		public String getDescription()
		{
			return name;
		}

		protected boolean clicked(Wizard.ButtonType cause, JComponent component)
		{
			return cause != Wizard.ButtonType.FORWARD || allowForward;
		}

		protected Map<Wizard.ButtonType, Boolean> enter(List<String> context, Wizard.ButtonType from)
		{
			// The base class's enter runs first, but its returned map is dropped in favour of the
			// states built here.
			super.enter(context, from);
			context.add(name);
			Map<Wizard.ButtonType, Boolean> states = new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);
			states.put(Wizard.ButtonType.BACKWARD, !name.equals("one"));
			states.put(Wizard.ButtonType.FORWARD, !name.equals("three"));
			states.put(Wizard.ButtonType.FINISH, name.equals("three"));
			return states;
		}
	}

	/**
	 * Pages are built by the wizard through create, with the wizard passed in as their parent.
	 */
	static Wizard.PageFactory<List<String>> factory(final String name)
	{
		return new Wizard.PageFactory<List<String>>()
		{
			public WizardPage<List<String>> create(Wizard<List<String>> parent)
			{
				return new Page(parent, name);
			}
		};
	}

	@Test
	public void navigatesForwardBackAndFinishes() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Every label is null; the "Next" assertion below shows the wizard then uses its
				// own default text.
				Map<Wizard.ButtonType, String> buttons = new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);
				for (Wizard.ButtonType type : Wizard.ButtonType.values())
				{
					buttons.put(type, null);
				}
				final List<Wizard.ButtonType> completed = new ArrayList<Wizard.ButtonType>();
				List<String> visited = new ArrayList<String>();
				Wizard<List<String>> wizard = new Wizard<List<String>>(buttons, visited,
						Arrays.asList(factory("one"), factory("two"), factory("three")),
						new Wizard.Completion<List<String>>()
						{
							public void complete(Wizard<List<String>> wiz, Wizard.ButtonType exit, List<String> context)
							{
								completed.add(exit);
							}
						});
				assertEquals("Next", wizard.getButtonText(Wizard.ButtonType.FORWARD));

				// The wizard already entered one on construction, so this enters two and the back
				// step enters one again.
				wizard.transition(Wizard.ButtonType.FORWARD);
				wizard.transition(Wizard.ButtonType.BACKWARD);
				assertEquals("one", wizard.getCurrentPage().getDescription());
				wizard.transition(Wizard.ButtonType.FORWARD);
				((Page) wizard.getCurrentPage()).allowForward = false;
				// The veto leaves the wizard on two without entering any page, so visited gains
				// nothing.
				wizard.transition(Wizard.ButtonType.FORWARD);
				assertEquals("two", wizard.getCurrentPage().getDescription());
				((Page) wizard.getCurrentPage()).allowForward = true;
				// The page reached on the first transition after the veto is three.
				wizard.transition(Wizard.ButtonType.FORWARD);
				assertEquals("three", wizard.getCurrentPage().getDescription());
				assertFalse(wizard.getNavigationBar().getButton(Wizard.ButtonType.FORWARD).isEnabled());
				assertTrue(wizard.getNavigationBar().getButton(Wizard.ButtonType.FINISH).isEnabled());
				// FINISH is enabled only on three, as its enter map says.
				wizard.transition(Wizard.ButtonType.FINISH);

				// The leading "one" comes from construction; after that, every transition that
				// moved adds one entry.
				assertEquals(Arrays.asList("one", "two", "one", "two", "three"), visited);
				// The completion runs exactly once, with the button that ended the wizard.
				assertEquals(Arrays.asList(Wizard.ButtonType.FINISH), completed);
			}
		});
	}
}
