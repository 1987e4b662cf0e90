/*
 * Pairs a display label and description with a variable name, and builds a "<label>" format
 * string.
 */
package com.dalteren.intermapper;

public class LabelVariable 
{
	final String label;
	final String format;
	final String variable;
	final String description;

	public LabelVariable(String a_label, String a_descrip, String a_varName) 
	{
		label = a_label;
		// A label "Name" gives the format "<Name>".
		format = new String(new StringBuilder(a_label.length()+2).append('<').append(a_label).append('>'));
		description = a_descrip;
		variable = a_varName;
	}
	
	public String toString() 
	{
		return label;
	}
	
	public int hashCode()
	{
		return variable.hashCode();
	}
	
	/**
	 * Requires exactly the same class and an equal variable; label and description are ignored,
	 * matching hashCode.
	 */
	public boolean equals( Object o )
	{
		boolean equal = (this == o);
		if( !equal && o != null && o.getClass() == this.getClass() )
		{
			LabelVariable var = (LabelVariable)o;
			equal = variable.equals(var.variable);
		}
		return equal;
	}

}
