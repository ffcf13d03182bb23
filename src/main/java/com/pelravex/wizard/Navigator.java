/*
 * Drives page-to-page movement for a Wizard and owns its button bar. A bar click reaches
 * transition, which checks the thread and the button, lets the current page veto, then dispatches
 * through ButtonType.doAction to back, next, finish or exit. Each move calls leave on the outgoing
 * page, passes the returned context to enter on the incoming page, enables buttons from the map
 * enter returns, and only then swaps the shown panel. Subclasses supply the page order through
 * getPreviousPage, getCurrentPage and getNextPage; start must run once before any move.
 */
package com.pelravex.wizard;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.pelravex.wizard.Wizard.ButtonType;
import com.pelravex.wizard.Wizard.Completion;

abstract class Navigator<F extends Wizard.PageFactory<C>, C>
{
	private final Wizard<C> wizard;
	private final Bar bar;
	/**
	 * Set by start and never reset; non-null means the navigator has started.
	 */
	private WizardPage<C> first;
	private final Wizard.Completion<C> completion;

	Navigator(final Wizard<C> wizard, final Completion<C> completion, 
			final Map<ButtonType, String> buttons)
	{
		if (wizard == null)
		{
			throw new IllegalArgumentException();
		}
		if (completion == null)
		{
			throw new IllegalArgumentException();
		}
		
		this.wizard = wizard;
		this.completion = completion;
		// Built here so every button exists before start enables or disables it.
		this.bar = Bar.newInstance(this, buttons);
	}
	
	public Wizard<C> getWizard()
	{
		return wizard;
	}
	
	public Bar getBar()
	{
		return bar;
	}
	
	protected void start(F factory, C context)
	{
		if (first != null)
		{
			throw new IllegalStateException("already started");
		}
		
		first = factory.create(wizard);
		Map<Wizard.ButtonType, Boolean> states = first.enter(context, 
				Wizard.ButtonType.FORWARD);
		// Checked only with assertions enabled: nothing lies behind the first page, so its enter
		// must not report BACKWARD as enabled.
		assert(states.get(Wizard.ButtonType.BACKWARD) != Boolean.TRUE);
		updateButtons(states);
		
		// Buttons are updated before the swap, so page listeners notified by swapPages already see
		// the new enabled states; the null old page marks the first display.
		wizard.swapPages(null, first);
	}
	
	protected void back()
		throws IllegalStateException
	{
		WizardPage<C> cur = getCurrentPage();
		// Both pages are looked up before leave runs; the shown subclasses move their position
		// only after this method returns, so the lookups see the pre-move position.
		WizardPage<C> prev = getPreviousPage();
		
		// The context the outgoing page returns is exactly what the incoming page receives, which
		// is how state travels from page to page.
		C context = cur.leave(Wizard.ButtonType.BACKWARD);
		Map<Wizard.ButtonType, Boolean> states = prev.enter(context, 
				Wizard.ButtonType.BACKWARD);
		
		// Can't go back past first page.
		assert(!(prev == first && states.get(Wizard.ButtonType.BACKWARD) == 
			Boolean.TRUE));
		
		updateButtons(states);
		
		wizard.swapPages(cur, prev);
	}
	
	protected void next()
		throws IllegalStateException
	{
		WizardPage<C> cur = getCurrentPage();
		// getNextPage can throw IllegalStateException before leave is called, leaving the current
		// page untouched.
		WizardPage<C> next = getNextPage();
		
		C context = cur.leave(Wizard.ButtonType.FORWARD);
		Map<Wizard.ButtonType, Boolean> states = next.enter(context, 
				Wizard.ButtonType.FORWARD);
		
		updateButtons(states);
		
		wizard.swapPages(cur, next);
	}
	
	protected void exit()
	{
		// Leaves the page with EXIT and hands its context to the completion callback; no page swap
		// happens.
		C context = getCurrentPage().leave(Wizard.ButtonType.EXIT);
		completion.complete(wizard, Wizard.ButtonType.EXIT, context);
	}
	
	protected void finish()
	{
		C context = getCurrentPage().leave(Wizard.ButtonType.FINISH);
		completion.complete(wizard, Wizard.ButtonType.FINISH, context);
	}
	
	protected final void transition(ButtonType cause)
		throws IllegalArgumentException, 
		IllegalThreadStateException
	{
		// Must run on the Swing event thread because it changes button states and the shown panel.
		if (!SwingUtilities.isEventDispatchThread())
		{
			throw new IllegalThreadStateException("Not called from swing thread");
		}
		
		// Only configured types pass; HELP, for example, is rejected unless the button map had a
		// HELP key.
		if (!getBar().buttons.containsKey(cause))
		{
			throw new IllegalArgumentException(cause.toString());
		}
		
		// The current page can veto, receiving the wizard as its component argument; a vetoed
		// click only prints a message and changes nothing.
		if (getCurrentPage().clicked(cause, wizard))
		{
			cause.doAction(this);
		}
		else
		{
			System.err.println("-->> Operation blocked by current page");
		}
	}

	protected abstract WizardPage<C> getPreviousPage()
			throws IllegalStateException;
	
	protected abstract WizardPage<C> getCurrentPage();
	
	protected abstract WizardPage<C> getNextPage() 
			throws IllegalStateException;
	
	final WizardPage<C> getFirstPage()
	{
		return first;
	}
	
	private void updateButtons(Map<Wizard.ButtonType, Boolean> states)
	{	
		// Only configured types are visited, so entries for other types are ignored; a missing or
		// FALSE entry disables the button, so the empty map from the default enter disables all of
		// them.
		for (Wizard.ButtonType type : getBar().buttons.keySet())
		{
			bar.getButton(type).setEnabled(states.get(type) == Boolean.TRUE);
		}
	}
	
	/**
	 * Panel holding one button per key of the map given at construction, each wired to the
	 * navigator's transition with its own type.
	 */
	static class Bar extends JPanel
	{
		private static final long serialVersionUID = 0L;

		/**
		 * Always builds a plain Bar.
		 */
		static Bar newInstance(Navigator navigator, 
				Map<Wizard.ButtonType, String> buttons)
		{
			return new Bar(navigator, buttons);
		}

		/**
		 * EnumMap iterates in enum order, so setup adds buttons as BACKWARD, FORWARD, FINISH,
		 * EXIT, HELP whatever order the caller's map has.
		 */
		private final Map<Wizard.ButtonType, JButton> buttons = 
			new EnumMap<Wizard.ButtonType, JButton>(Wizard.ButtonType.class);

		private Bar(final Navigator navigator, 
				final Map<Wizard.ButtonType, String> buttons)
		{
			if (buttons.size() == 0)
			{
				throw new IllegalArgumentException("No buttons specified");
			}
			
			// Reverse lookup from button to type, shared by the single listener attached to every
			// button.
			final Map<JButton, Wizard.ButtonType> types = 
				new HashMap<JButton, Wizard.ButtonType>();
			ActionListener listener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Wizard.ButtonType type = types.get(e.getSource());
					navigator.transition(type);
				}
			};
			
			for (final Wizard.ButtonType type : buttons.keySet())
			{
				JButton button = this.createButton(buttons, type);
				this.buttons.put(type, button);
				types.put(button, type);
				button.addActionListener(listener);
			}
			
			// Runs from the constructor, so an overriding setup executes before the subclass's own
			// field initializers.
			this.setup();
		}
		
		protected String getDefaultLabel(final Wizard.ButtonType type)
		{
			return type.getDefaultLabel();
		}
		
		protected void setup()
		{
			((FlowLayout) this.getLayout()).setHgap(12);
			
			for (JButton button: this.buttons.values())
			{
				this.add(button);
			}
		}
		
		/**
		 * Throws IllegalArgumentException for unconfigured types, and the page helpers that call
		 * this inherit that behaviour.
		 */
		final JButton getButton(final ButtonType type)
			throws IllegalArgumentException
		{
			final JButton button = this.buttons.get(type);
			if (button != null)
			{
				return button;
			}
			
			throw new IllegalArgumentException("Unsupported button type: " + 
					type);
		}

		private JButton createButton(final Map<ButtonType, String> labels, 
				final ButtonType type)
		{
			String label = labels.get(type);
			// A non-empty label is used as given; a null or empty one falls back to the default,
			// so FORWARD mapped to "" shows "Next".
			if (label != null && label.length() != 0)
			{
				return new JButton(label);
			}
			
			// try getting default label if one wasn't specified
			if (labels.containsKey(type))
			{
				label = this.getDefaultLabel(type);
				
				if (label == null)
				{
					throw new NullPointerException(type.name());
				}
				return new JButton(label);
			}
			
			return null;
		}

		private static class MacOSX_NavBar extends Bar
		{
			private static final long serialVersionUID = 0L;

			private MacOSX_NavBar(final Navigator navigator, 
					final Map<ButtonType, String> buttons)
			{
				super(navigator, buttons);
			}
			
			@Override
			protected void setup()
			{
				((FlowLayout) this.getLayout()).setHgap(12);
				super.setup();
			}
		}
	}
}
