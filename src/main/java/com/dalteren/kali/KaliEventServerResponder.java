package com.dalteren.kali;

/**
* A KaliEventResponder whose property changes are deferred.
*/
@FunctionalInterface
public interface KaliEventServerResponder extends KaliEventResponder
{
	/**
	 * Property changes are always deferred for this responder type.
	 */
	@Override
	default boolean isPropertyChangeDeferred()
	{
		return true;
	}
}
