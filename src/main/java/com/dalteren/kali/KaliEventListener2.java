/*
 * Adds to KaliEventListener two methods, each taking a list of Interface objects.
 */
package com.dalteren.kali;

import com.dalteren.intermapper.Interface;

import java.util.List;

public interface KaliEventListener2 extends KaliEventListener
{
	void onPeriodicKaliResponse(List<Interface> interfaces);

	boolean isPeriodicUpdateTime(List<Interface> interfaces);
}
