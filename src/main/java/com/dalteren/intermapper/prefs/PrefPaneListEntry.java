/*
 * Holds one row of the preference pane list, either a pane or a group separator, and orders rows
 * so that a sorted list shows each group's separator followed by that group's panes. compareTo
 * maps each entry to a pair (group order, order in group) and compares the pairs.
 */
package com.dalteren.intermapper.prefs;

/**
 * One entry of the preference pane list: a pane (name, shown label, the order of its parent group
 * and its own order within the group) or a separator that opens a group. Entries sort by group,
 * with a group's separator before its panes.
 */
public final class PrefPaneListEntry implements Comparable<PrefPaneListEntry>
{
	private final String name;
	private String label;
	private final int parentOrder;
	private final int order;

	/**
	 * @param name the pane's key in the pane list bundle
	 * @param label the text shown in the list
	 * @param parentOrder the order of the parent group, or -1 for a group itself
	 * @param order the order of this entry
	 */
	public PrefPaneListEntry(String name, String label, int parentOrder, int order)
	{
		this.name = name;
		this.label = label;
		this.parentOrder = parentOrder;
		this.order = order;
	}

	/** A separator has no label (toString() gives null) and leads the group of the given order. */
	public static PrefPaneListEntry createSeparator(int order)
	{
		// The name is empty and the label null. isSeparator() tests only for a null label, so a
		// later setLabel with a non-null text turns this entry into an ordinary row.
		return new PrefPaneListEntry("", null, -1, order);
	}

	public String getName()
	{
		return name;
	}

	public int getOrder()
	{
		return order;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public boolean isSeparator()
	{
		return label == null;
	}

	/** The label shown in the list; null for a separator. */
	@Override
	public String toString()
	{
		return label;
	}

	// A group (parentOrder < 0) sorts at its own order, ahead of its children.
	private int groupOrder()
	{
		return parentOrder < 0 ? order : parentOrder;
	}

	private int orderInGroup()
	{
		// Integer.MIN_VALUE puts a group entry ahead of every child. Example: a separator of order
		// 2 maps to (2, MIN_VALUE), and a pane with parentOrder 2 and order 0 maps to (2, 0), so
		// the separator sorts first.
		return parentOrder < 0 ? Integer.MIN_VALUE : order;
	}

	@Override
	public int compareTo(PrefPaneListEntry other)
	{
		int c = Integer.compare(groupOrder(), other.groupOrder());
		return c != 0 ? c : Integer.compare(orderInGroup(), other.orderInGroup());
	}
}
