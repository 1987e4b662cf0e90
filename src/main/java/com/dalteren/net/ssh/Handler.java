/*
 * URL stream handler whose openConnection always throws IllegalStateException naming this class,
 * so URLs handed to it cannot be opened.
 */
package com.dalteren.net.ssh;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
	protected URLConnection openConnection(
		URL url
	)
		throws IOException
	{
		throw new IllegalStateException("Method \"" + this.getClass().getName() + ".openConnection()\" is not implemented!");
	}

}
