/*
 * Holds one data type row. The list builds it from a reply's attributes, and later changes
 * overwrite its values through update. The retention policy can also be set on its own through
 * setRetentionPolicyID, which tells the entry's property listeners.
 */
package com.dalteren.intermapper.dataset;

import com.dalteren.intermapper.DefaultListEntry;

/**
 * One type of chartable data of the selected data sources (a row of the data type list): its ID
 * and name, description, variable name, how many datasets have it, and the retention policy set
 * for it and the one it inherits.
 */
public class DataTypeInfo extends DefaultListEntry
{
	private String description;
	private String variableName;
	private int count;
	/**
	 * The policy set on this type itself, taken from the retentionpolicy attribute; it is null
	 * when the element had no such attribute.
	 */
	private String retentionPolicyID;
	/**
	 * Read from the inheritedpolicy attribute and changed only by update.
	 */
	private String inheritedPolicyID;

	public DataTypeInfo(Object id, String name, String description, String variableName, int count,
			String retentionPolicyID, String inheritedPolicyID)
	{
		super(id, name);
		this.description = description;
		this.variableName = variableName;
		this.count = count;
		this.retentionPolicyID = retentionPolicyID;
		this.inheritedPolicyID = inheritedPolicyID;
	}

	public String getDescription()
	{
		return description;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public int getCount()
	{
		return count;
	}

	public Object getRetentionPolicyID()
	{
		return retentionPolicyID;
	}

	public void setRetentionPolicyID(String policyID)
	{
		String old = retentionPolicyID;
		retentionPolicyID = policyID;
		// Fires "retentionpolicy" with the old and new IDs so listeners of the entry see the
		// change. Update below changes the same field without firing.
		firePropertyChange("retentionpolicy", old, policyID);
	}

	public Object getInheritedPolicyID()
	{
		return inheritedPolicyID;
	}

	/** Takes the changeable values (count and policies) of another entry for the same type. */
	void update(DataTypeInfo info)
	{
		// Copies every field except the ID and name, and fires no property change, so DataTypeList
		// renames or fires its own list event afterwards.
		description = info.description;
		variableName = info.variableName;
		count = info.count;
		retentionPolicyID = info.retentionPolicyID;
		inheritedPolicyID = info.inheritedPolicyID;
	}
}
