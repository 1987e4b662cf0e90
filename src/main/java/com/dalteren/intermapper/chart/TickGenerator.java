package com.dalteren.intermapper.chart;

public interface TickGenerator
{
	/**
	 * Given the specified value, generate the next major tick mark.
	**/
	double nextTick(double start);


	/**
	 * Given the specified value, generate the next sub tick mark.
	 */
	double nextSubTick(double start);


	/**
	 * The counterpart of nextSubTick, stepping toward smaller values.
	 */
	double previousSubTick(double start);


	boolean hasSubTicks();
}
