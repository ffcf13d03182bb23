package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;

import javax.swing.JPanel;

/**
 * A panel that paints its background with a gradient fill.
 */
public class GradientFillPanel extends JPanel
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant maps the panel's width and height to the gradient's start and end points.
	 * GradientPaint defaults to acyclic, so colour is constant past the endpoints.
	 */
	public static enum FillOrientation
	{
		/**
		 * A FillOrientation member that indicates that background fill
		 * operations paint from upper-left to bottom-right.
		 */
		FILL_DIAGONAL
		{
			@Override
			public Paint getPaint(Color startColor, Color endColor, int width, int height)
			{
				// For a 200 by 100 panel, the gradient runs from (0,0) to (200,100).
				return new GradientPaint(0, 0, startColor, width, height, endColor);
			}
		},
		
		/**
		 * A FillOrientation member that indicates that background fill
		 * operations paint from upper-right to bottom-left.
		 */
		FILL_DIAGONAL_REVERSE
		{
			@Override
			public Paint getPaint(Color startColor, Color endColor, int width, int height)
			{
				// The gradient starts at the top-right corner (width,0) and ends at the
				// bottom-left (0,height).
				return new GradientPaint(width, 0, startColor, 0, height, endColor);
			}
		},
		/**
		 * A FillOrientation member that indicates that background fill
		 * operations paint horizontally.
		 */
		FILL_HORIZONTAL
		{
			@Override
			public Paint getPaint(Color startColor, Color endColor, int width, int height)
			{
				// Both points lie on y = 0, so colour varies only along x.
				return new GradientPaint(0, 0, startColor, width, 0, endColor);
			}
		},
		
		/**
		 * A FillOrientation member that indicates that background fill
		 * operations paint vertically.
		 */
		FILL_VERTICAL
		{
			@Override
			public Paint getPaint(Color startColor, Color endColor, int width, int height)
			{
				// Both points lie on x = 0, so colour varies only along y.
				return new GradientPaint(0, 0, startColor, 0, height, endColor);
			}
		};
		
		/**
		 * Get the appropriate paint object to use for gradient fill using the
		 * specified parameters.
		 * @param startColor - the starting color for the gradient fill
		 * @param endColor - the ending color for the gradient fill
		 * @param width - the width of the fill area.
		 * @param height - the height of the fill area.
		 * @return the painter to be used to perform the gradient fill.
		 */
		public abstract Paint getPaint(Color startColor, Color endColor, int width, int height);
	}
	
	private final Color m_endColor;
	private final FillOrientation m_fillOrientation;
	private final Color m_startColor;
	
	/**
	 * Create a GradientFill panel using an orientation of {@code vertically}, a
	 * start color equal to the panel's background color, and a
	 * &#160;{@code Color.GRAY} end color.
	 */
	public GradientFillPanel()
	{
		
		// A null start colour resolves to the background colour read during construction.
		this(FillOrientation.FILL_VERTICAL, null, Color.GRAY, new FlowLayout());
	}
	
	/**
	 * Create a GradientFill panel using a start color equal to the panel's
	 * background color and a {@code Color.GRAY} end color.
	 * @param fillOrientation - the fill orientation to be used when painting
	 *            the panel's background.
	 */
	public GradientFillPanel(FillOrientation fillOrientation)
	{
		this(fillOrientation, null, Color.GRAY, new FlowLayout());
	}
	
	/**
	 * Create a GradientFill panel using the specified gradient parameters.
	 * @param fillOrientation - the fill orientation to be used when painting
	 *            the panel's background.
	 * @param startColor - the starting color to be used for the gradient. A
	 *            value of {@code null} indicates
	 *            that the panel's background color should be used.
	 * @param endColor - the ending color to be used for the gradient. A value
	 *            of {@code null} indicates
	 *            that the panel's background color should be used.
	 */
	public GradientFillPanel(FillOrientation fillOrientation, Color startColor, Color endColor)
	{
		this(fillOrientation, startColor, endColor, new FlowLayout());
	}
	
	/**
	 * Create a GradientFill panel using the specified gradient parameters. The
	 * layout manager for the panel is set using {@code layoutManager}.
	 * @param fillOrientation - the fill orientation to be used when painting
	 *            the panel's background.
	 * @param startColor - the starting color to be used for the gradient. A
	 *            value of {@code null} indicates that the panel's background
	 *            color should be used.
	 * @param endColor - the ending color to be used for the gradient. A value
	 *            of {@code null} indicates that the panel's background color
	 *            should be used.
	 * @param layoutManager - the layout manager to be used by the panel.
	 */
	public GradientFillPanel(FillOrientation fillOrientation, Color startColor, Color endColor, LayoutManager layoutManager)
	{
		super(layoutManager);
		
		// The background colour is read once here. Later setBackground calls do not change the
		// gradient colours, which are final.
		m_startColor = null != startColor ? startColor : getBackground();
		m_endColor = null != endColor ? endColor : getBackground();
		m_fillOrientation = fillOrientation;
		
		// Opaque tells Swing this panel fills its own bounds, and paintComponent draws only while
		// it is opaque.
		setOpaque(true);
	}
	
	/**
	 * @return the ending color used by this panel
	 */
	
	public Color getEndColor()
	{
		return m_endColor;
	}
	
	/**
	 * @return the fillOrientation used by this panel
	 */
	
	public FillOrientation getFillOrientation()
	{
		return m_fillOrientation;
	}
	
	/**
	 * @return the starting color used by this panel
	 */
	
	public Color getStartColor()
	{
		return m_startColor;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
	
		// A non-opaque panel paints no background at all, not even the default, so whatever lies
		// behind shows through.
		if (!isOpaque())
		{
			return;
		}
		
		if (g instanceof Graphics2D)
		{
			Graphics2D g2D = (Graphics2D) g;
			// The caller's paint is saved and restored afterwards, so later drawing with this
			// Graphics is unaffected by the gradient.
			Paint savedPaint = g2D.getPaint();
			
			int width = getWidth();
			int height = getHeight();
			
			// The gradient is rebuilt on every paint from the current size, so it follows
			// resizing.
			g2D.setPaint(m_fillOrientation.getPaint(m_startColor, m_endColor, width, height));
			
			g2D.fillRect(0, 0, width, height);
			
			g2D.setPaint(savedPaint);
		}
		else
		{
			// Without Graphics2D no gradient is possible, so the default background painting is
			// used instead.
			super.paintComponent(g);
		}
	}
	
}
