/*
 * Swing panel showing one wizard page at a time above a bar of navigation buttons. A Navigator
 * decides which page comes next: the static one walks a fixed list of page factories by index, the
 * dynamic one asks each page for its successor and stacks the pages behind it. Each move ends in
 * swapPages, which puts the incoming page's panel into a card layout and notifies registered
 * PageListeners. Button clicks and programmatic transition calls both go through the navigator's
 * transition on the Swing thread.
 */
package com.pelravex.wizard;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * A Wizard implementation.
 */
public final class Wizard<Context> extends JPanel
{
	private static final long serialVersionUID = 0L;

	/**
	 * Each type carries its default label and dispatches a click to the matching Navigator method;
	 * HELP has no navigation action.
	 */
	public static enum ButtonType
	{
		BACKWARD("Back")
		{
			void doAction(Navigator n)
			{
				n.back();
			}
		},
		
		FORWARD("Next")
		{
			void doAction(Navigator n)
			{
				n.next();
			}
		},
		
		FINISH("Finish")
		{
			void doAction(Navigator n)
			{
				n.finish();
			}
		},
		
		EXIT("Cancel")
		{
			void doAction(Navigator n)
			{
				n.exit();
			}
		},
		
		HELP("Help")
		{
			void doAction(Navigator n)
			{
				; // Do nothing.
			}
		};
		
		private final String value;
		
		ButtonType(final String value)
		{
			this.value = value;
		}
		
		/*package*/ String getDefaultLabel()
		{
			return value;
		}

		abstract void doAction(Navigator n);
	}
	
	/**
	 * Pages are created lazily, each receiving the wizard that will own it; the navigators reject
	 * a page whose owner is another wizard.
	 */
	public interface PageFactory<Context>
	{
		public WizardPage<Context> create(Wizard<Context> parent);
	}
	
	public interface DynamicPageFactory<Context> extends PageFactory<Context>
	{
		@Override
		public DynamicWizardPage<Context> create(Wizard<Context> parent);
	}
	
	/**
	 * Called on Finish or Cancel with the cause and the context the current page returned from
	 * leave.
	 */
	public interface Completion<Context>
	{
		public void complete(Wizard<Context> wiz, ButtonType exit, 
				Context context);
	}
	
	/**
	 * Card-layout holder for page panels, placed above the navigation bar.
	 */
	private final JPanel page = new JPanel(new CardLayout());
	private final Navigator<? extends PageFactory<Context>, Context> navigator;
	/**
	 * Copy-on-write, so a listener can add or remove listeners during delivery without a
	 * ConcurrentModificationException.
	 */
	private final List<PageListener> listeners = 
		new CopyOnWriteArrayList<PageListener>();
	
	public Wizard(final Map<ButtonType, String> buttons, final Context context,
			final List<? extends PageFactory<Context>> factories, 
			final Completion<Context> completion)
	{
		final Navigator<PageFactory<Context>, Context> n = 
			new StaticWizardNavigator(buttons, factories, completion);
		// Set before init because init reads this.navigator to place the bar.
		this.navigator = n;
		// An empty list fails here with IndexOutOfBoundsException; a null first factory has
		// already failed in the navigator constructor.
		this.init(n, factories.get(0), context);
	}

	public Wizard(final Map<ButtonType, String> buttons, final Context context,
			final DynamicPageFactory<Context> first,
			final Completion<Context> completion)
	{
		final Navigator<DynamicPageFactory<Context>, Context> n = 
			new DynamicWizardNavigator(buttons, completion);
		this.navigator = n;
		this.init(n, first, context);
	}

	private static String LAYERS[] = { "LAYER1", "LAYER2" };
	/**
	 * Flipped by every swap so consecutive pages go under alternating card names.
	 */
	private boolean layer = false;
	
	/*package*/ void swapPages(WizardPage<?> old, WizardPage<?> current)
	{
		// With layer false this picks LAYER2 and flips to true, and the next swap picks LAYER1;
		// the incoming panel always goes under the name not currently showing before it is shown.
		final String layer = this.layer ? LAYERS[0] : LAYERS[1];
		this.layer = !this.layer;
		page.add(layer, current.getPanel());
		((CardLayout) page.getLayout()).show(page, layer);
		
		// Fired after the card is shown; old is null for the very first page.
		this.firePageChangeEvent(new PageEvent(this, old, current));
	}

	private <F extends PageFactory<Context>, N extends Navigator<F, Context>> 
	void init(final N navigator, final F factory, final Context context)
	{
		this.setLayout(new GridBagLayout());
		this.add(page, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(this.navigator.getBar(), new GridBagConstraints(0, 1, 1, 1, 
				1.0, 0.0, GridBagConstraints.SOUTH, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// start creates and enters the first page, so the constructor returns with a page already
		// visible.
		navigator.start(factory, context);
	}
	
	public void setDefaultButton(ButtonType type)
	{
		// The wizard must already sit inside a root pane; a null type clears the default button.
		JRootPane root = SwingUtilities.getRootPane(Wizard.this);
		root.setDefaultButton(type == null ? 
				null : this.navigator.getBar().getButton(type));
	}
	
	public void transition(ButtonType cause)
		throws IllegalArgumentException, 
		IllegalThreadStateException
	{
		this.navigator.transition(cause);
	}
	
	public String getButtonText(ButtonType button)
	{
		return this.navigator.getBar().getButton(button).getText();
	}

	public WizardPage<Context> getCurrentPage()
	{
		return this.navigator.getCurrentPage();
	}
	
	public void addPageListener(PageListener l)
	{
		listeners.add(l);
	}
	
	public void removePageListener(PageListener l)
	{
		listeners.remove(l);
	}
	
	private void firePageChangeEvent(PageEvent e)
	{
		Iterator<PageListener> i = listeners.iterator();
		
		while (i.hasNext())
		{
			i.next().pageChanged(e);
		}
	}
	
	/*package*/ final Navigator.Bar getNavigationBar()
	{
		return this.navigator.getBar();
	}

	/*package*/ final Navigator getNavigator()
	{
		return this.navigator;
	}
	
	private final class StaticWizardNavigator 
		extends Navigator<PageFactory<Context>, Context>
	{
		/**
		 * Pages created so far, in order, with index pointing at the current one; pages are kept,
		 * so returning to one reuses the same instance and its state.
		 */
		private final List<WizardPage<Context>> pages;
		private final List<? extends PageFactory<Context>> factories;
		private int index = 0;
		
		StaticWizardNavigator(final Map<ButtonType, String> buttons,
				final List<? extends PageFactory<Context>> factories, 
				final Completion<Context> completion)
		{
			super(Wizard.this, completion, buttons);
			
			pages = new ArrayList<WizardPage<Context>>();
			
			// Copied so later changes to the caller's list do not affect navigation; every entry
			// is checked for null up front.
			this.factories = 
				new ArrayList<PageFactory<Context>>(factories);
			for (int i = 0; i < this.factories.size(); i++)
			{
				if (this.factories.get(i) == null)
				{
					throw new IllegalArgumentException("null factory: " + i);
				}
			}
		}
		
		@Override
		protected void start(PageFactory<Context> factory, Context context)
		{
			super.start(factory, context);
			// super.start has created the first page; storing it at position 0 makes index 0 refer
			// to it.
			pages.add(0, super.getFirstPage());
		}
		
		@Override
		protected void back() throws IllegalStateException
		{
			// index moves only after the superclass move succeeds, because super.back reads the
			// old index through getPreviousPage.
			super.back();
			index--;
		}
		
		@Override
		protected void next() throws IllegalStateException
		{
			// A page is built only the first time its position is reached. With factories A, B, C:
			// at index 0 with pages [A], next creates B, pages become [A, B] and index 1; back
			// sets index 0; next again reuses B without calling its factory. Going past the last
			// factory makes get throw IndexOutOfBoundsException.
			if (index == pages.size() - 1)
			{
				final WizardPage<Context> page = 
					this.factories.get(index + 1).create(Wizard.this);
				if (page.getOwner() != this.getWizard())
				{
					throw new IllegalStateException("Page owner switched");
				}
				pages.add(index + 1, page);
			}
			super.next();
			index++;
		}

		@Override
		protected WizardPage<Context> getPreviousPage() 
		throws IllegalStateException
		{
			if (index == 0)
			{
				throw new IllegalStateException();
			}
			return pages.get(index - 1);
		}

		@Override
		protected WizardPage<Context> getCurrentPage()
		{
			return pages.get(index);
		}

		@Override
		protected WizardPage<Context> getNextPage()
		throws IllegalStateException
		{
			if (index == pages.size() - 1)
			{
				throw new IllegalStateException();
			}
			return pages.get(index + 1);
		}
	}

	private final class DynamicWizardNavigator 
		extends Navigator<DynamicPageFactory<Context>, Context>
	{
		/**
		 * Pages behind the current one, most recent on top; back pops the top to become current.
		 */
		private Stack<DynamicWizardPage<Context>> pages = 
			new Stack<DynamicWizardPage<Context>>();
		private DynamicWizardPage<Context> current;
		/**
		 * Holds the successor only while next runs, so getNextPage can hand it to super.next.
		 */
		private DynamicWizardPage<Context> next;
		
		DynamicWizardNavigator(final Map<ButtonType, String> buttons, 
				final Completion<Context> completion)
		{
			super(Wizard.this, completion, buttons);
		}
		
		@Override
		protected void start(final DynamicPageFactory<Context> factory, 
				final Context context)
		{
			super.start(factory, context);
			
			// The cast holds because a DynamicPageFactory returns a DynamicWizardPage.
			current = (DynamicWizardPage<Context>) super.getFirstPage();
		}
		
		@Override
		protected void back()
			throws IllegalStateException
		{
			super.back();
			current = pages.pop();
		}
		
		@Override
		protected void next()
			throws IllegalStateException
		{
			// The current page chooses its successor each time Next is taken.
			next = current.getNextPage();
			if (next.getOwner() != this.getWizard())
			{
				throw new IllegalStateException("Page owner switched");
			}
			try
			{
				super.next();
				// Pushed only after super.next returns, so a failed move leaves the stack and
				// current page unchanged. From A, next to B gives stack [A] with B current; back
				// peeks A as previous, then pops it, leaving an empty stack with A current.
				pages.push(current);
				current = next;
			}
			finally
			{
				// Cleared even on failure, so getNextPage throws outside a move.
				next = null;
			}
		}
		
		@Override
		protected WizardPage<Context> getPreviousPage() 
			throws IllegalStateException
		{
			if(pages.empty())
			{
				throw new IllegalStateException();
			}
			return pages.peek();
		}
		
		@Override
		protected WizardPage<Context> getCurrentPage()
		{
			return current;
		}
		
		@Override
		protected WizardPage<Context> getNextPage() 
			throws IllegalStateException
		{
			if (next == null)
			{
				throw new IllegalStateException();
			}
			return next;
		}
	}
}
