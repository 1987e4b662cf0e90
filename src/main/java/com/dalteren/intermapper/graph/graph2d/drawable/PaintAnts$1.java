package com.dalteren.intermapper.graph.graph2d.drawable;

/**
 * Has no members or behaviour.
 */
class PaintAnts$1
{
	// not used
}
