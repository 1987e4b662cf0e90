package com.dalteren.gui.swing;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** <p>Represents the constraints for an entire row in a MigLayout JPanel, together with the components placed in that row.
  * Rows with no visible components are left out when building the row constraints string.</p> */
public class MigLayoutRow {

	/**
	 * A LinkedHashSet keeps insertion order and ignores duplicate components.
	 */
	private final Set<Component> components = new LinkedHashSet<>();
	private final String constraint;

	/** Construct an empty row.
	  * @param rowConstraints The row constraint string. */
	public MigLayoutRow(String rowConstraints) {
		constraint = rowConstraints;
	}

	/** Construct a row object that contains the specified components.
	  * @param rowConstraints The row constraint string.
	  * @param comps The components to register with this row. */
	public MigLayoutRow(String rowConstraints, Component... comps) {
		this(rowConstraints);
		addComponents(comps);
	}

	/** Retrieve the row constraints string.
	  * @return The constraints associated with this row. */
	public String getConstraintsString() {
		return(constraint);
	}

	/** Add components to the row.
	  * @param comps The components to add to this row. */
	public void addComponents(Component... comps) {
		for(Component c : comps) {
			addComponent(c);
		}
	}

	/** Add a single component.
	  * @see #addComponents(java.awt.Component[]) */
	public void addComponent(Component c) {
		components.add(c);
	}

	/** Remove a single component.
	  * @see #addComponents(java.awt.Component[]) */
	public void removeComponent(Component c) {
		components.remove(c);
	}

	/** Decide if this row contains the specified component.
	  * @param c The component to search for.
	  * @return true if the component is registered with this row. */
	public boolean contains(Component c) {
		return(components.contains(c));
	}

	/** Decide if this row is visible (contains any component that is visible and has a parent).
	  * @return true if any component is attached to a parent and visible.
	  * @see #addComponents(java.awt.Component[])
	  * @see java.awt.Component#getParent()
	  * @see java.awt.Component#isVisible() */
	public boolean isVisible() {
		boolean visible = false;
		Iterator<Component> itr = components.iterator();
		Component c;
		while(!visible && itr.hasNext()) {
			c = itr.next();
			// A null entry counts as invisible. A component must both have a parent and be
			// visible, and the loop stops at the first such component.
			visible = (c == null ? false : c.getParent() != null && c.isVisible());
		}
		return(visible);
	}

	/** <p>Convert a list of row elements into a constraints string for a MigLayout, skipping rows that are not visible.</p>
	  * @param rows The row objects to convert to a row constraints string. The row order determines the output order.
	  * @return The concatenated row constraints of the visible rows.
	  * @see com.dalteren.gui.swing.MigLayoutRow */
	public static String getRowConstraintsAsString(Iterable<MigLayoutRow> rows) {
		return(getRowConstraintsAsString(rows, false));
	}

	/** <p>Convert a list of row elements into a constraints string for a MigLayout, skipping rows that are not visible.</p>
	  * @param rows The row objects to convert to a row constraints string. The row order determines the output order.
	  * @param alwaysPushAtEnd If the result does not end with "push", replace anything after the last ']' with "push".
	  * @return The concatenated row constraints of the visible rows. */
	public static String getRowConstraintsAsString(Iterable<MigLayoutRow> rows, boolean alwaysPushAtEnd) {

		StringBuilder rowConstraintStr = new StringBuilder(200);

		// Constraint strings are joined with no separator, so each row must carry its own brackets
		// and gaps. For example, "[pref]" and "[grow]" with the second row hidden give "[pref]".
		for(MigLayoutRow row : rows) {
			if(row.isVisible()) {
				rowConstraintStr.append(row.getConstraintsString());
			}
		}

		String constraints = rowConstraintStr.toString();

		if(alwaysPushAtEnd && !constraints.endsWith("push")) {
			// Drop anything after the last row bracket and end with a push gap
			int lastGap = constraints.lastIndexOf(']');
			// For example, "[pref]5[grow]10" becomes "[pref]5[grow]push". A string with no ']', or
			// with ']' only at index 0, is returned unchanged, and so is an empty result.
			if(lastGap > 0) {
				constraints = constraints.substring(0, lastGap + 1);
				constraints += "push";
			}
		}

		return(constraints);
	}
}
