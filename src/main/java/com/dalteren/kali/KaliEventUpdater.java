/*
 * Lets a lambda handle updates only, since responses fall into an empty default.
 */
package com.dalteren.kali;

@FunctionalInterface
public interface KaliEventUpdater extends KaliEventListener
{
	@Override
	default void handleKaliResponse(KaliResponse evt)
	{
	}
}
