package com.dalteren.intermapper;

import java.util.ArrayList;
import java.util.List;

public class ProbeParameterData
{
	//////////////////////////
	// Instance Variables
	//////////////////////////
	private final String	ID;
	private final String	name;
	
	private final String[]	values;		// Valid values of name.
	
	private final boolean	visible;
	private final boolean	obscured;	// ie Password
	private final boolean	singleSelection;
	private final boolean	multipleSelection;

	private final boolean	resolveAtRuntime;
	private final boolean	requiredForResolve;

	/**
	 * Parses a parameter definition.
	 * A "[a,b,...]" suffix gives single-selection values, a "{a,b,...}" suffix multiple-selection values;
	 * a single value starting with '&' means the parameter is resolved at runtime.
	 * Without a value list, a leading '!' marks the parameter as required for resolution,
	 * a trailing '*' marks it obscured (e.g. a password) and a trailing '/' marks it invisible;
	 * otherwise a leading '^' is stripped from the name.
	 */
	public ProbeParameterData(String definition)
	{
		ID = definition;

		String key = definition;

		char endChar;
		// '[' is searched for first, so a definition holding both kinds of bracket is read as a
		// single-selection list. definition must be non-null, and non-empty when it has no
		// bracket, or charAt(0) throws.
		int index = key.indexOf('[', 0);
		boolean list = (index >= 0);

		if (list)
			endChar = ']';
		else {
			index = key.indexOf('{', 0);
			list = (index >= 0);
			if (list)
				endChar = '}';
			else
				endChar = 0;
		}

		singleSelection = endChar == ']';
		multipleSelection = endChar == '}';
		String[] valueArray = null;
		boolean requiredASAP = false;

		if (list) {	// Deal with choices in a list
			int start = index++;
			int end = key.indexOf(endChar, index);
			// An empty "[]" or a missing closing bracket gives no values. The name is still cut at
			// the opening bracket, and the trailing-flag checks below then apply to it.
			if (end > index) {

				List<String> valueList = new ArrayList<String>(10);
				int comma = key.indexOf(',', index);	// ","s separate elemts: [APPLE,ORANGE,CHERRY,etc]
				for ( ; comma > 0 && (index < end); index = comma, comma = key.indexOf(',', index)) {
					// Values are trimmed and empty ones are kept, so "Color[red, ,blue]" gives
					// "red", "", "blue".
					valueList.add(key.substring(index, comma++).trim());
				}
				if (index < end)	// add the element after the last comma
					valueList.add(key.substring(index, end).trim());
				valueArray = new String[valueList.size()];
				valueList.toArray(valueArray);
			}
			key = key.substring(0, start);	// Strip the '[...]' bracketry
		} else {	// Deal with flags
			// '!' is stripped before the trailing-flag and '^' checks, so "!^Host" becomes a
			// required "Host".
			requiredASAP = key.charAt(0) == '!';
			if (requiredASAP)
				key = key.substring(1);
		}
	
		boolean enabled = true;
		boolean hidden = false;
		boolean resolveLater = false;

		if (valueArray != null)
		{
			// A single value starting with '&' is resolved at runtime
			resolveLater = valueArray.length == 1 && valueArray[0] != null && valueArray[0].length() > 0
					&& valueArray[0].charAt(0) == '&';
		}
		else if(key.length() > 0)
		{
			int lastChar = key.length() - 1;
			hidden = key.charAt(lastChar) == '*';
			
			// Only one trailing flag is stripped, and '^' only when no flag was stripped. So
			// "^Pass*" keeps its '^', and "Hidden/" becomes an invisible "Hidden".
			enabled = hidden || (key.charAt(lastChar) != '/');
			
			if(hidden || !enabled)	// Strip the trailing flag character.
				key = key.substring(0, lastChar);
			else  if(key.charAt(0) == '^')	// Remove the ^ prefix
				key = key.substring(1);
		}

		this.name = key;
		this.visible = enabled;
		this.obscured = hidden;
		this.values = valueArray;
		this.resolveAtRuntime = resolveLater;
		this.requiredForResolve = requiredASAP;
	}
	
	public String getID()
			{ return ID; }
	
	public String getName()
			{ return name; }
	
	public boolean isVisible()
			{ return visible;}
	
	public boolean isObscured()
			{ return obscured; }
	
	public String[] getValues()
			{ return values;	}

	public boolean isSingleSelection()
			{ return singleSelection; }

	public boolean isMultipleSelection()
			{ return multipleSelection; }

	public boolean needsResolving()
			{ return resolveAtRuntime; }

	public boolean isRequiredForResolution()
			{ return requiredForResolve;	}

	public boolean requiresAddress()
			{ return needsResolving(); }

	// Hashing and equality are based on the unparsed ID string.
	@Override
	public int hashCode()
		{ return getID().hashCode(); }

	// True iff o is exactly a ProbeParameterData with the same ID.
	@Override
	public boolean equals(Object o)
	{
		// IDs are raw definitions, so "Pass*" and "Pass" are distinct keys even though getName()
		// returns "Pass" for both.
		return (o == this) || (o != null) && (o.getClass() == ProbeParameterData.class)
				&& getID().equals(((ProbeParameterData)o).getID());
	}

	@Override
	public String toString()
		{ return getID(); }

}
