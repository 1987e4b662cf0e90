package com.dalteren.util.logging;

import java.io.PrintWriter;

/**
 * Objects implementing <code>ProfileDetailLogger</code> are able to log 
 * additional profile details.
 */
public interface ProfileDetailLogger
{
	int getOrder();
	void logProfileDetails(PrintWriter writer);
}
