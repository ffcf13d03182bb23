/*
 * Vertical split pane with a scheduled-task panel on top and a media-scan detail panel below, the
 * latter starting with its labels hidden. Each side is wrapped in its own GridBagLayout holder
 * panel. The overridden top and bottom setters and getters work on the single child of those
 * holders, not on the split pane's own slots, so swapping a side keeps the holders and the divider
 * in place. As a Scrollable, the pane is sized to the viewport in both directions when placed in a
 * scroll pane. tabSelected asks the task panel to refresh.
 */
package com.pelravex.hbaconfig.scheduling;

import com.pelravex.hbaconfig.scheduling.panels.MediaScanDetailPanel;
import com.pelravex.hbaconfig.scheduling.panels.ScheduledTaskPanel;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Scrollable;

public class SchedulingPane extends JSplitPane implements Scrollable {
	
	
	private final ScheduledTaskPanel taskPanel;
	private final JPanel topComponent;
	private final JPanel bottomComponent;
	private final GridBagConstraints constraints;
	
	public SchedulingPane(TaskScheduler scheduler, RaidManager manager) {
		super(JSplitPane.VERTICAL_SPLIT, true);
		this.setResizeWeight(0.5);
		this.setOneTouchExpandable(true);
		
		// One shared constraint set: a single cell that fills both holders in both directions with
		// a 10-pixel margin.
		constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
				new Insets(10, 10, 10, 10), 0, 0);
		
		taskPanel = new ScheduledTaskPanel(scheduler, this, manager);
		topComponent = new JPanel(new GridBagLayout());
		topComponent.add(taskPanel, constraints);
		
		MediaScanDetailPanel bottomPanel= new MediaScanDetailPanel();
		bottomPanel.hideLabels();
		bottomComponent = new JPanel(new GridBagLayout());
		bottomComponent.add(bottomPanel, constraints);
		
		// The super calls are needed here, because the overrides would try to add each holder
		// panel into itself.
		super.setTopComponent(topComponent);
		super.setBottomComponent(bottomComponent);
	}

	public void tabSelected() {
		this.taskPanel.refresh();
	}

	@Override
	public void setTopComponent(Component comp) {
		// Removing everything first keeps exactly one child in the holder, which the getters rely
		// on when they read index 0.
		this.topComponent.removeAll();
		this.topComponent.add(comp, constraints);
		this.topComponent.revalidate();
	}
	
	@Override
	public void setBottomComponent(Component comp) {
		this.bottomComponent.removeAll();
		this.bottomComponent.add(comp, constraints);
		this.bottomComponent.revalidate();
	}
	
	@Override
	public Component getTopComponent() {
		return this.topComponent.getComponent(0);
	}
	
	@Override
	public Component getBottomComponent() {
		return this.bottomComponent.getComponent(0);
	}
	
	// methods for the Scrollable interface
	
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return this.getPreferredSize();
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Tracking both viewport dimensions makes a surrounding scroll pane stretch or shrink this
		// pane rather than scroll it.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		// Each scroll step moves a fixed 100 pixels, regardless of orientation or direction.
		return 100;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 100;
	}
}
