package com.dalteren.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders dotted version strings so that older sorts first. Components compare as integers where
 * possible, so "2.10" is newer than "2.9".
 */
public class VersionComparator implements Comparator<String>
{
	// Handles cases of buildtypes or qualifiers ("d", "a", "b", "f", "r")
	private ArrayList<String> buildTypes = new ArrayList<String>();
	public VersionComparator()
	{
		// Add buildtypes in order of age
		buildTypes.add("d");
		buildTypes.add("a");
		buildTypes.add("b");
		buildTypes.add("f");
		buildTypes.add("r");
	}

	public int compare(String o1, String o2)
	{
		// Split strings by periods
		String[] components1 = o1.split("\\.");
		String[] components2 = o2.split("\\.");
		// Find the first point of difference
		int i = 0;
		while((i < components1.length) &&
			  (i <components2.length) &&
			  (components1[i].equals(components2[i])))
		{
			i++;
		}
		// Check to see if one of them ended before the first difference
		if ((i < components1.length) && (i < components2.length))
		{
			return compareComponents(components1[i], components2[i]);
		}
		else
		{
			// if so then the shorter one is older
			return components1.length - components2.length;
		}
	}
	
	public static int compareVersions(String o1, String o2)
	{
		VersionComparator comparator = new VersionComparator();
		return comparator.compare(o1, o2);
	}

	private int compareComponents(String o1, String o2)
	{
		try
		{
			// Non-numeric components such as "3b2", and numbers too large for int, fall through to
			// comparing digit and non-digit runs.
			return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
		}
		catch (NumberFormatException e)
		{
			String subcomponent1 = "";
			String subcomponent2 = "";
			int index1 = 0;
			int index2 = 0;
			do
			{
				subcomponent1 = getNextSubcomponent(o1, index1);
				subcomponent2 = getNextSubcomponent(o2, index2);
				index1 += subcomponent1.length();
				index2 += subcomponent2.length();
			}
			while ((subcomponent1.length() != 0) && (subcomponent2.length() != 0)
					&& (subcomponent1.equals(subcomponent2)));
			if ((subcomponent1.length() != 0) && (subcomponent2.length() != 0))
			{
				return compareSubcomponents(subcomponent1, subcomponent2);
			}
			else if (subcomponent1.length() != 0)
			{
				// A leftover number makes a side newer and a leftover qualifier makes it older. So
				// "3b1" is newer than "3b", and "3b" is older than "3".
				return isInteger(subcomponent1) ? 1 : -1;
			}
			else if (subcomponent2.length() != 0)
			{
				return isInteger(subcomponent2) ? -1 : 1;
			}
			else
			{
				return 0;
			}
		}
	}
	
	private int compareSubcomponents(String o1, String o2)
	{
		String lowerCase1 = o1.toLowerCase();
		String lowerCase2 = o2.toLowerCase();
		if (buildTypes.contains(lowerCase1))
		{
			if (buildTypes.contains(lowerCase2))
			{
				return buildTypes.indexOf(lowerCase1) - buildTypes.indexOf(lowerCase2);
			}
		}
		// Digit runs compare as numbers.
		if (isDigit(o1.charAt(0)) && isDigit(o2.charAt(0)))
		{
			return new BigInteger(o1).compareTo(new BigInteger(o2));
		}
		// Other runs outside the known build types compare as lowercase strings.
		return lowerCase1.compareTo(lowerCase2);
	}

	// Returns the run of digits or non-digits starting at index
	private String getNextSubcomponent(String str, int index)
	{
		// An empty result marks the end of the string for the loop in compareComponents.
		if (index >= str.length())
			return "";
		char c = str.charAt(index);
		boolean isNumber = isDigit(c);
		int end = index + 1;
		while (end < str.length()) {
			c = str.charAt(end);
			if (isDigit(c) == isNumber) {
				end++;
			} else {
				break;
			}
		}
		return str.substring(index, end);
	}
	
	private boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}
	
	private boolean isInteger(String str)
	{
		try
		{
			Integer.parseInt(str);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
