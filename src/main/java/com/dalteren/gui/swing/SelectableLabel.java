package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

import net.miginfocom.layout.PlatformDefaults;

/**
 * A {@link javax.swing.JTextField}-based, borderless, non-opaque, read-only text field that looks
 * like a {@code javax.swing.JLabel}, but whose text can be selected and copied.
 * <p/>
 * <strong>Features:</strong><ul>
 *     <li>cursor is I-shaped, text cannot be edited,
 *     <li>colors and font are those of a {@code javax.swing.JLabel},
 *     <li>contrary to a {@code javax.swing.JLabel} text/selection can be copied.
 * </ul>
 */
public class SelectableLabel extends GenericTextField
{
	/**
	 * Creates a label showing the given text.
	 */
	public SelectableLabel(String txt)
	{
		super(txt);
		// Focus should not select the whole text, as a label would not.
		setSelectAllOnFocus(false);
	}

	/**
	 * Configure the JTextField as a JLabel.
	 */
	@Override
	public void updateUI()
	{
		// The basic text field UI is used under every look and feel. setUI then applies the label
		// colors, font and borderless style.
		setUI((TextUI) BasicTextFieldUI.createUI(this));
		invalidate();
	}
	
	/**
	 * Configure the JTextField as a JLabel.
	 */
	@Override
	public void setUI(TextUI ui)
	{
		super.setUI(ui);

		// Use the LookAndFeel's label colors:
		Color c = UIManager.getColor("Label.background");
		// Copying strips the UIResource marking, so a later look-and-feel install does not replace
		// these label colors.
		if (c != null)
		{ c = new Color(c.getRGB()); }
		setBackground(c);				// Label's default
		c = UIManager.getColor("Label.foreground");
		if (c != null)
		{ c = new Color(c.getRGB()); }
		setForeground(c);				// Label's default
		Color dfg = UIManager.getColor("Label.disabledForeground");
		if (dfg != null)
		{ dfg = new Color(dfg.getRGB()); }
		else
		{ dfg = c; }
		setDisabledTextColor(dfg);

		// Use the LookAndFeel's label font:
		Font f = UIManager.getFont("Label.font");
		if (f != null)
		{ f = f.deriveFont(f.getSize2D()); }
		setFont(f);						// Label's default

		// This JComponent now looks like a JLabel:
		setOpaque(false);
		setEditable(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		setBorder(null);
		// Zero MigLayout visual padding lets the field align with real labels.
		putClientProperty(PlatformDefaults.VISUAL_PADDING_PROPERTY, new int[] {0, 0, 0, 0});
	}

	/**
	 * Compute the preferred size of the instance.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// Widen by the margin, the insets and a small pad.
		Dimension d = super.getPreferredSize();
		// Example: margin 2 left and 2 right plus insets 0 widens the width by 4, plus the fixed
		// 2.
		Insets i = getMargin();
		d.width += i.left + i.right;
		i = getInsets();
		d.width += i.left + i.right;
		d.width += 2;
		return d;
	}
}
