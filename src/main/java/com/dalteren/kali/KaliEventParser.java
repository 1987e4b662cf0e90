package com.dalteren.kali;

import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.io.Base64Util;
import com.dalteren.util.Queue;
import com.dalteren.xml.XMLName;

import java.io.CharArrayWriter;
import java.util.zip.Inflater;

/**
 * <p>
 * A parser for events from the InterMapper RemoteAccess server. KaliResponse
 * and KaliUpdate elements are handed to prebound parsers, which place the
 * resulting KaliEvents on the Queue; all other elements are handled by
 * KaliParser.
 * </p>
 * <p>
 * This class is Event Dispatching Implementation internal and should never be
 * instanciated outside of it.
 * </p>
 */
public final class KaliEventParser extends KaliParser
{
	// Prebound parsers
	protected final KaliResponseParser mResponseParser;

	protected final KaliUpdateParser mUpdateParser;

	private volatile boolean busy;

	private final Base64Util fileUtil;

	/**
	 * A specialized KaliParser that can filter events.
	 *
	 * @param eventQueue
	 *            The Queue this KaliEventParser pushes events to.
	 */
	public KaliEventParser(Queue<KaliEvent> eventQueue, IMConnection im, KaliProtocolReader reader)
	{
		// The CharArrayWriter becomes the buffer shared by both prebound parsers.
		super(eventQueue, null, reader, null, null, new CharArrayWriter());
		// Routes protocol elements back to this class so KR and KU elements are intercepted here.
		parser.setProtocolHandler(this);

		fileUtil = new Base64Util(MediaManager.getIconPath());
		// One Inflater is shared by the response and update parsers.
		Inflater zipInflater = new Inflater();

		{
			mResponseParser = new KaliResponseParser(parser, this, queue, fileUtil, zipInflater, buffer);
		}

		mUpdateParser = new KaliUpdateParser(parser, this, queue, im, fileUtil, zipInflater, buffer);
	}

	/**
	 * <p>
	 * Checks events.
	 * </p>
	 *
	 * @param name
	 *            Event Name.
	 * @param attributes
	 *            The event attributes.
	 */
	public void startElement(XMLName name, KaliAttributes attributes) throws ParseException
	{
		if(name.uniqueID == KaliResponseParser.KALI_RESPONSE)
		{
			event = mResponseParser.parse(attributes);
			// busy stays true until the element closes, so a poll timeout is ignored while this
			// event is still being read.
			busy = true;
		}
		else if(name.charAt(0) == 'K' && name.charAt(1) == 'U')
		{
			event = mUpdateParser.parse(name, attributes);
			busy = true;
		}
		else
		{
			super.startElement(name, attributes);
		}
	}

	/**
	 * <p>
	 * Checks events.
	 * </p>
	 *
	 * @param name
	 *            Event Name.
	 */
	public void endElement(XMLName name)
	{
		// Closing any element whose name starts with KR or KU clears busy and the current event.
		// Other end tags are ignored here.
		if(name.charAt(0) == 'K')
		{
			char ch = name.charAt(1);
			if(ch == 'R' || ch == 'U')
			{
				busy = false;
				event = null;
			}
		}
	}

	/**
	 * Returns true if there are any pending events being parsed.
	 */
	public final boolean isBusy()
	{
		return busy;
	}

	/**
	 * Returns the Base64Util used to decode any received files.
	 */
	public final Base64Util getBase64Util()
	{
		return fileUtil;
	}
}
