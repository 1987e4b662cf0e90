/*
 * Benchmark that times ArrayList.indexOf against HashSortedList.indexOfObject for the same probe
 * objects and prints both durations in milliseconds per list size.
 */
package com.dalteren.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class IDEXABLE_OBJECT_TEST
{
	static final int MAX_HASHCODE = Integer.MAX_VALUE-1;
	/**
	 * Both lists get upperSize objects with random keys in [0, upperSize), so duplicates are
	 * likely. Probes are drawn only from the first half of the unsorted list, so each linear
	 * indexOf scan ends within that half.
	 */
	static void DoTestObject1(int upperSize)
	{
		final Random diceRoller = new Random();
		final int halfSize = upperSize/2;
		final List<TestObjest1> nonSortedList = new ArrayList<TestObjest1>(upperSize);
		final INDEXABLE_OBJECT.HashSortedList<TestObjest1> sortedList = new INDEXABLE_OBJECT.HashSortedList<TestObjest1>("test1_");
		for (int index=0; index<upperSize; index++)
		{
			final int randNum = diceRoller.nextInt(upperSize);
			final TestObjest1 t1 = new TestObjest1(randNum);
			nonSortedList.add(t1);
			sortedList.add(t1);
		}
		final TestObjest1[] testObjs = new TestObjest1[halfSize];
		// get some objects that are for both sets of lists
		int k = 0;
		for (k=0; k<testObjs.length; k++)
		{
			// get some random items from BOTH lists
			int randIndex = diceRoller.nextInt(halfSize);
			testObjs[k] = nonSortedList.get(randIndex);
		}
		// now do some lookups
		long start1 = System.currentTimeMillis();
		for (k=0; k<testObjs.length; k++)
		{
			nonSortedList.indexOf(testObjs[k]);
		}
		long end1 = System.currentTimeMillis();
		long delta1 = end1 - start1;
		// now do some OTHER lookups
		long start2 = System.currentTimeMillis();
		for (k=0; k<testObjs.length; k++)
		{
			sortedList.indexOfObject(testObjs[k]);
		}
		long end2 = System.currentTimeMillis();
		long delta2 = end2 - start2;
		long diff = delta2 - delta1;
		System.out.println("N = " + upperSize + ": Non-sorted = " + delta1 + ", Sorted = " + delta2);
	}
	public static void main(String[] args)
	{
		// Sizes run from 50,000 (k=0) to 295,000 (k=49) in steps of 5,000.
		for (int k=0; k<50; k++)
		{
			DoTestObject1((k+10)*5000);
		}
	}
/**
 * The prime key uses the same "test1_" prefix given to the sorted list. The prime hash code is the
 * raw random key, and the secondary key is always -1.
 */
static class TestObjest1 implements INDEXABLE_OBJECT
{
	final int primeHashCode;
	final String primeKey;
	TestObjest1 (int key)
	{
		primeKey = "test1_" + key;
		primeHashCode = key;
	}
	@Override
	public Object getPrimeKey()
	{
		return primeKey;
	}
	@Override
	public long getSecondaryKey()
	{
		return -1L;
	}
	@Override
	public int getPrimeHashCode()
	{
		return primeHashCode;
	}

	@Override
	public String toString()
	{
		return primeKey;
	}
}
}
