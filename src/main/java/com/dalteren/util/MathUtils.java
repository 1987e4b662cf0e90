/*
 * Small helpers over int arrays. Null or empty arrays make each method do nothing or return -1,
 * and the two-array methods work only over the shorter length.
 */
package com.dalteren.util;

/**
 * This class consists exclusively of static utility methods that are used to deal with integral mutiple number objects
 *
 * 
 */
public class MathUtils
{
	public static void initCounts(int[] counts, int initVal)
	{
		if (counts != null && counts.length > 0)
		{
			for (int k=0; k<counts.length; k++)
			{
				counts[k] = initVal;
			}
		}
	}
	public static void copyCounts(int[] countsFrom, int[] countsTo)
	{
		if (countsFrom != null && countsFrom.length > 0 && countsTo != null && countsTo.length > 0)
		{
			int count = Math.min(countsFrom.length, countsTo.length);
			for (int k=0; k<count; k++)
			{
				countsTo[k] = countsFrom[k];
			}
		}
	}
	/**
	 * {1,2,3} against {1,5} returns 1. {1,2} against {1,2,9} returns -1, since only the shared
	 * prefix is compared.
	 */
	public static int firstChangedIndex(int[] counts1, int[] counts2)
	{
		if (counts1 != null && counts1.length > 0 && counts2 != null && counts2.length > 0)
		{
			int len = Math.min(counts1.length, counts2.length);
			for (int k=0; k<len; k++)
			{
				if (counts1[k] != counts2[k])
				{
					return k;
				}
			}
		}
		return -1;
	}
	/**
	 * Linear scan returning the first matching index, or -1 when absent.
	 */
	public static int indexOfInt(int[] values, int value)
	{
		if (values != null && values.length > 0)
		{
			for (int k=0; k<values.length; k++)
			{
				if (values[k] == value)
				{
					return k;
				}
			}
		}
		return -1;
	}
	private MathUtils() {}
}
