package com.dalteren.gui.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Short-hand utility for using the invisible components: rigid areas and glue.
 * Though this isn't a bean, it is an equivalent to a layout manager. It is a
 * text processor that eases working with Box objects.
 */
public class BoxTool
	{
	private static final char NONE = '\0';

	private static final char ESCAPE = '%';

	private static final char STRUT = 's';
	private static final char GLUE = 'g';
	private static final char RIGID = 'r';
	private static final char RALIGN = '>';
	private static final char COMPONENT = '@';

	/**
	 * Builds a vertical layout from lines of text with embedded commands.
	 *
	 * A line consisting of a single command is placed on the vertical axis,
	 * a line without any '%' becomes a label, and any other line becomes a
	 * horizontal box.
	 *
	 * "%%"      a literal '%'
	 * "%ns"     a strut of n pixels (default 3)
	 * "%g"      glue
	 * "%w,hr"   a rigid area of w by h pixels
	 * "%n>"     the preceding text as a right-aligned label of width group n
	 * "%n@"     the next component of the array, in width group n (1-9)
	 */
	public static JPanel createJPanel(Object[] ob)
		{
		// BoxLayout needs its target panel, so the panel is built first and the layout set
		// afterwards.
		JPanel panel = new JPanel(null);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		return (JPanel) createLayout(panel, ob);
		}

	/**
	 * With no container, a vertical box is created when needed; a single horizontal line is
	 * returned as its own Box.
	 */
	public static Container createLayout(Object[] ob)
		{
		return createLayout(null, ob);
		}

	public static Container createLayout(Container container, Object[] ob)
		{
		Box newB = null;
		int counter = 0;
		StringBuffer line = new StringBuffer();
		JLabel lastLabel = null;

		Format format = new Format();

		boolean jumped = false;
		ArrayList labels = new ArrayList();
		int[] labelGroups = new int[50];
		// Indexed by position in ob; 0 means the component is in no width group.
		int[] componentGroups = new int[ob.length];
		String header;

		while(counter < ob.length)
			{
			// The first horizontal line is added only here, once a later line needs a vertical
			// container; later lines are added at the end of their loop.
			if((container == null) && (newB != null))
				{
				container = Box.createVerticalBox();
				container.add(newB); // Flush
				}

			// Every entry not consumed by a "%@" must be a String.
			if((header = (String) ob[counter++]).length() == 0)
				continue;

			if((header.charAt(0) == ESCAPE) && format.isVertical(header))
				{
				if(container == null)
					container = Box.createVerticalBox();
				if(format.kind == STRUT)
					container.add(Box.createRigidArea(new Dimension(0, format.value)));
				else if(format.kind == GLUE)
					container.add(Box.createVerticalGlue());
				else if(format.kind == RIGID)
					container.add(Box.createRigidArea(new Dimension(format.value, format.value2)));

				jumped = false;
				continue;
				}

			// A line without commands is a plain label
			if(header.indexOf(ESCAPE) < 0)
				{
				if(container == null)
					container = Box.createVerticalBox();
				addToBox(container, new JLabel(header));
				continue;
				}

			newB = Box.createHorizontalBox();

			// Text after the last command is added to the line as a final label
			int i = 0, j;
			for(; (j = header.indexOf(ESCAPE, i)) >= 0; )
				{
				line.append(header.substring(i, j));

				if(format.scan(header, j))
					{
					switch(format.kind)
						{
						case ESCAPE:
							line.append(ESCAPE);
							break;
						case RALIGN: // Has strut too
							if(line.length() > 0)
								{
								lastLabel = addLabelToBox(newB, line, SwingConstants.RIGHT);
								newB.add(Box.createHorizontalStrut(3));
								}
							jumped = true;

							// Align it to the right of the largest label in this group
							//
							if(lastLabel != null)
								{
								// Kept in step with labels; there is room for 50 right-aligned
								// labels.
								labelGroups[labels.size()] = format.value;
								labels.add(lastLabel);
								}

							break;
						case STRUT: // 's'
							if(line.length() > 0)
								lastLabel = addLabelToBox(newB, line, SwingConstants.LEFT); // Flush
							newB.add(Box.createRigidArea(new Dimension(format.value, 0)));
							break;
						case GLUE:
							if(line.length() > 0)
								lastLabel = addLabelToBox(newB, line, SwingConstants.LEFT); // Flush before glue

							newB.add(Box.createHorizontalGlue());
							break;
						case RIGID: // "%1,2r"
							if(line.length() > 0)
								lastLabel = addLabelToBox(newB, line, SwingConstants.LEFT); // Flush
							newB.add(Box.createRigidArea(new Dimension(format.value, format.value2)));
							break;
						case COMPONENT:
							if(line.length() > 0)
								lastLabel = addLabelToBox(newB, line, SwingConstants.LEFT);

							JComponent c = (JComponent) ob[counter++];

							// A group outside 1-9 leaves the component ungrouped.
							if((format.value >= 1) && (format.value <= 9))
								componentGroups[counter - 1] = format.value;

							addToBox(newB, c);

							// The label is linked only if a "%>" came after the last component.
							if((lastLabel != null) && jumped)
								lastLabel.setLabelFor(c);

							jumped = false;
							break;
						}
					}
				else
					line.append(header.substring(j, j + format.length));

				i = j + format.length;
				}

			line.append(header.substring(i));
			if(line.length() > 0)
				lastLabel = addLabelToBox(newB, line, SwingConstants.LEFT); // Flush

			if(container != null) container.add(newB);

			lastLabel = null;
			jumped = false;
			}

		// Group 0 is included, so "%>" without a number still aligns with other unnumbered labels.
		for(int i = 0; i <= 9; i++)
			{
			int w = 0;
			int j;

			for(j = 0; j < labels.size(); j++)
				{
				if(i == labelGroups[j])
					{
					Dimension d = ((JComponent) labels.get(j)).getMaximumSize();
					if(d.width > w) w = d.width;
					}
				}

			for(j = 0; j < labels.size(); j++)
				{
				if(i == labelGroups[j])
					{
					JComponent ls = (JComponent) labels.get(j);
					Dimension d = ls.getMaximumSize();
					if(d.width < w)
						{
						d.width = w;
						ls.setPreferredSize(d);
						}
					}
				}
			}

		// Starts at 1 because 0 marks ungrouped components. Raising the maximum width lets
		// BoxLayout stretch each one to the group's widest preferred width.
		for(int i = 1; i <= 9; i++)
			{
			int w = 0;
			int j;

			for(j = 0; j < componentGroups.length; j++)
				{
				if(i == componentGroups[j])
					{
					Dimension d = ((JComponent) ob[j]).getPreferredSize();
					if(d.width > w) w = d.width;
					}
				}

			for(j = 0; j < componentGroups.length; j++)
				{
				if(i == componentGroups[j])
					{
					JComponent ls = (JComponent) ob[j];
					Dimension d = ls.getMaximumSize();
					if(d.width < w)
						{
						d.width = w;
						ls.setMaximumSize(d);
						}
					}
				}
			}
		return (container != null) ? container : newB;
		}

	private static void addToBox(Container content, JComponent c)
		{
		if(c instanceof JTextField)
			{
			Dimension d = c.getPreferredSize();
			Dimension maxSizeX = c.getMaximumSize();
			// Pinning the maximum height stops BoxLayout from stretching text fields vertically.
			maxSizeX.height = d.height; // same
			c.setMaximumSize(maxSizeX);
			}

		content.add(c);
		}

	// Flush - adds a label to the specified Box
	private static JLabel addLabelToBox(Container content, StringBuffer line, int at)
		{
		JLabel lastLabel = new JLabel(line.toString(), at);
		line.setLength(0); // need to flush
		content.add(lastLabel);

		return lastLabel;
		}

	// Parses a single '%' command
	private static class Format
		{
		protected int length = 0;
		protected int value = 0;
		protected int value2 = 0;
		protected char kind = NONE;

		protected boolean scan(String subString, int start)
			{
			char c;
			int counter = start;

			value = 0;
			value2 = 0;

			// The command letter must lie within the string; a line ending in '%' or in digits
			// makes charAt throw.
			for(counter++, c = subString.charAt(counter);
				Character.isDigit(c); counter++, c = subString.charAt(counter))
				value = (value * 10) + Character.digit(c, 10);
			if(c == ',')
				for(counter++, c = subString.charAt(counter);
					Character.isDigit(c); counter++, c = subString.charAt(counter))
					value2 = (value2 * 10) + Character.digit(c, 10);

			switch(c)
				{
				case STRUT:
					// Falls through on purpose to set kind; a missing or zero count becomes 3.
					if(value == 0)
						value = 3;
				case ESCAPE:
				case RALIGN:
				case COMPONENT:
				case GLUE:
				case RIGID:
					kind = c;
					break;
				default:
					kind = NONE;
				}

			// Covers '%' through the command letter: "%12s" at 0 gives length 4 and value 12.
			length = counter - start + 1;

			return(kind != NONE);
			}

		protected boolean isVertical(String subString)
			{
			// Only one s, g or r command spanning the whole line counts as vertical.
			return(scan(subString, 0) && (length == subString.length())
				&& ((kind == STRUT) || (kind == GLUE) || (kind == RIGID)));
			}
		}

	private static final boolean debug = false;
	}
