/*
 * Holds a server's host and port, plus an optional map id and name, so a server or map can be
 * reopened later. open never works on the event dispatch thread: there it hands itself to a daemon
 * pool thread, whose run calls open again and takes the other path. With neither name nor id it
 * opens the server, otherwise the map. save writes the fields as XML through ShortcutParser, and
 * load parses that XML back; the parser is built on the reader before parsing and supplies the
 * resulting shortcut.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ShortcutParser;
import com.dalteren.util.ThreadPool;
import com.dalteren.xml.XMLReader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

public class Shortcut implements Runnable
{
	private final String host;
	private final int port;
	private final String mapName;
	private final Object mapID;

	public Shortcut(Map map)
	{
		this(map.getServer(), map.getID(), map.getName());
	}

	public Shortcut(IMConnection server, Object mapID, String mapName)
	{
		this(server.getHost(), server.getPort(), mapID, mapName);
	}

	public Shortcut(final String host, final int port, final Object mapID,
		final String mapName)
	{
		this.host = host;
		this.port = port;
		this.mapID = mapID;
		this.mapName = mapName;
	}

	public void run() { open(); }

	public void open()
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			// Open off the event dispatch thread.
			ThreadPool.runDaemon(this, "Open shortcut");
		}
		else if (mapName == null && mapID == null) {
			Chooser.openServer(host, port, null);
		} else {
			Chooser.openMap(host, port, mapName, mapID, null, null);
		}
	}

	public void save(Writer out) throws IOException {
		out.write(ShortcutParser.createXML(host, port, mapID, mapName));
	}

	public static Shortcut load(final Reader input)
		throws IOException, SAXException
	{
		XMLReader reader = new XMLReader();
		ShortcutParser parser = new ShortcutParser(reader);
		CDebug.debug("Shortcut", "ShortcutParser started.");
		reader.parse(input);
		CDebug.debug("Shortcut", "parsing done");
		return parser.getShortcut();
	}
}
