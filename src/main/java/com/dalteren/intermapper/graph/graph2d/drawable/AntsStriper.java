/*
 * Declares one operation that turns a boolean array, a line range and several untyped inputs into
 * an untyped result.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

public interface AntsStriper
{
	Object getData(boolean[] data,
				   int line_start,
				   int line_count,
				   int ant_size,
				   Object vertex_data,
				   Object line_data,
				   int trans_key,
				   Object stroke_data,
				   int group_mask);
}
