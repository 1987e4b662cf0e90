/*
 * Lets a lambda handle responses only, since updates fall into an empty default.
 */
package com.dalteren.kali;

@FunctionalInterface
public interface KaliEventResponder extends KaliEventListener
{
	@Override
	default void handleKaliUpdate(KaliUpdate evt)
	{
	}
}
